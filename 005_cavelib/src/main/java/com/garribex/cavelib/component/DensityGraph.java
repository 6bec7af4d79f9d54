/*
 * Builds a 2D histogram of where a station may land under survey measurement error.
 * getPositionSimulatedStation walks a list of shots from a start point, adding errors drawn from
 * normal distributions. addSimulatedStation snaps each resulting position to a grid anchored at
 * center and bumps that cell's count. merge adds another graph's counts cell by cell, and resize
 * coarsens the grid by doubling gridSize until at most maxCell cells remain. Cells are matched by
 * exact Point2D equality, so graphs that are merged need the same center and gridSize.
 */
package com.garribex.cavelib.component;

import com.garribex.cavelib.utils.DataStationFast;
import com.garribex.types.tools.NormalDistribution;
import com.garribex.types.tools.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javafx.geometry.Point2D;
import javafx.geometry.Point3D;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

@XmlRootElement(name = "DensityGraph")
public final class DensityGraph {

    public double gridSize;
    public double stdAzimut = 5, stdLength = 0.1, stdDepth = 0.2, confidencePercent = 95;
    /**
     * The cell cap that resize enforces; the no-arg constructor leaves it at 0.
     */
    private int maxCell;

    private List<DensityCell> cells = new ArrayList<>();

    @XmlTransient
    private Point2D center;

    public DensityGraph() {
        center = new Point2D(0, 0);
    }

    public DensityGraph(Point2D Center, double gridSize, int maxCells) {
        center = Center;
        this.gridSize = gridSize;
        maxCell = maxCells;
    }

    public static Point3D getPositionSimulatedStation(List<DataStationFast> way, Point3D posistart, NormalDistribution distributionLength, NormalDistribution distributionAzimut, NormalDistribution distributionDepth) {

        // Only shots with positive length move the position. A null distribution means no error on
        // that component. The length error is relative to the shot length, while the azimuth and
        // depth errors are added directly. The result is the position after the last shot.
        Point3D posiact = posistart;

        //localisation des stations
        for (DataStationFast stationData : way) { 
            if (stationData.length > 0) {
                
                double errorLength, errorAzimut, errorDepth;
                 
                errorLength = distributionLength == null ? 0 : stationData.length * getSample(distributionLength);
                errorAzimut = distributionAzimut == null ? 0 : getSample(distributionAzimut);
                errorDepth = distributionDepth == null ? 0 : getSample(distributionDepth); 
                
                // If the perturbed length is shorter than the perturbed vertical drop, the shot
                // cannot reach its depth, so all three errors are dropped for this shot.
                if ((stationData.length + errorLength) < Math.abs(posiact.getZ() - (stationData.depth + errorDepth))) {
                    errorAzimut = errorDepth = errorLength = 0;
                }

                // The horizontal run is sqrt(L² − dz²), and abs keeps it from going NaN on
                // inconsistent data. For example, L = 5 and a depth change of 3 give 4.
                double factecr = Math.sqrt(Math.abs(((stationData.length + errorLength) * (stationData.length + errorLength)) - ((posiact.getZ() - ((stationData.depth + errorDepth))) * (posiact.getZ() - ((stationData.depth + errorDepth))))));
                // x grows with sin(azimuth) and y shrinks with cos(azimuth), so azimuth 0 moves
                // toward −y and 90 toward +x; the new z is the shot depth itself. For example,
                // azimuth 90 with a run of 4 moves x by +4 and leaves y unchanged.
                posiact = new Point3D(posiact.getX() + (factecr * Math.sin(Utils.convertDegreetoRadian((stationData.angle + errorAzimut)))), posiact.getY() - (factecr * Math.cos(Utils.convertDegreetoRadian((stationData.angle + errorAzimut)))), ((stationData.depth + errorDepth)));
            }
        }

        return posiact;
    }

    private static double getSample(NormalDistribution distribution) {
        return distribution.sample();
    }

    public List<DensityCell> getCells() {
        return cells;
    }

    public void setCells(List<DensityCell> cells) {
        this.cells = cells;
    }

    @XmlTransient
    public Point2D getCenter() {
        return center;
    }

    public void setCenter(Point2D center) {
        this.center = center;
    }

    public double getCenterY() {
        return center.getY();
    }

    public void setCenterY(double centerY) {
        this.center = new Point2D(this.center.getX(), centerY);
    }

    public double getCenterX() {
        return center.getX();
    }

    public void setCenterX(double centerX) {
        this.center = new Point2D(centerX, this.center.getY());
    }

    public DensityGraph merge(DensityGraph grm) {

        ArrayList<DensityCell> toAdd = new ArrayList<>();
        grm.cells.forEach(item -> {
            // Each incoming cell is searched linearly by center. Unmatched cells are added by
            // reference, so both graphs then hold the same DensityCell objects.
            DensityCell cellin = cells.stream().filter(s -> s.getCenter().equals(item.getCenter())).findAny().orElse(null);
            if (cellin != null) {
                cellin.setCount(cellin.getCount() + item.getCount());
            } else {
                toAdd.add(item);
            }
        });
        cells.addAll(toAdd);
        // Returns this, so merges can be chained.
        return this;
    }

    public void resize() {

        // Each pass folds 2×2 blocks of cells into one cell with the summed count, anchored at the
        // lower-left grid index. For example, with gridSize 1, center (0,0) and cells (0,0)=1,
        // (1,0)=2, (1,1)=3, the pass yields one cell (0,0)=6 with gridSize 2.
        while (cells.size() > maxCell) {

            double minx = cells.stream().mapToDouble(s -> s.getCenter().getX()).min().getAsDouble();
            double maxx = cells.stream().mapToDouble(s -> s.getCenter().getX()).max().getAsDouble();
            double miny = cells.stream().mapToDouble(s -> s.getCenter().getY()).min().getAsDouble();
            double maxy = cells.stream().mapToDouble(s -> s.getCenter().getY()).max().getAsDouble();

            ArrayList<DensityCell> newCells = new ArrayList<>();
            for (int i = (int) Math.floor((minx - center.getX()) / gridSize); i <= Math.ceil((maxx - center.getX()) / gridSize); i += 2) {
                for (int j = (int) Math.floor((miny - center.getY()) / gridSize); j <= Math.ceil((maxy - center.getY()) / gridSize); j += 2) {
                    int ctnews = 0;
                    Point2D pa = new Point2D(center.getX() + i * gridSize, center.getY() + j * gridSize);
                    // A lookup only hits when the candidate, computed as center plus an integer
                    // times gridSize, equals a cell center exactly; only the first matching cell's
                    // count is taken.
                    if (cells.stream().anyMatch(s -> s.getCenter().equals(pa))) {
                        ctnews += cells.stream().filter(s -> s.getCenter().equals(pa)).findFirst().get().getCount();
                    }

                    Point2D pb = new Point2D(center.getX() + (i + 1) * gridSize, center.getY() + j * gridSize);
                    if (cells.stream().anyMatch(s -> s.getCenter().equals(pb))) {
                        ctnews += cells.stream().filter(s -> s.getCenter().equals(pb)).findFirst().get().getCount();
                    }

                    Point2D pc = new Point2D(center.getX() + (i + 1) * gridSize, center.getY() + (j + 1) * gridSize);
                    if (cells.stream().anyMatch(s -> s.getCenter().equals(pc))) {
                        ctnews += cells.stream().filter(s -> s.getCenter().equals(pc)).findFirst().get().getCount();
                    }

                    Point2D pd = new Point2D(center.getX() + i * gridSize, center.getY() + (j + 1) * gridSize);
                    if (cells.stream().anyMatch(s -> s.getCenter().equals(pd))) {
                        ctnews += cells.stream().filter(s -> s.getCenter().equals(pd)).findFirst().get().getCount();
                    }
                    if (ctnews > 0) {
                        newCells.add(new DensityCell(new Point2D(center.getX() + i * gridSize, center.getY() + j * gridSize), ctnews));
                    }
                }
            }
            // gridSize doubles after the pass, so the next loop test and any further pass use the
            // coarser grid.
            gridSize = gridSize * 2;
            cells = newCells;
        }
    }

    public void addSimulatedStation(Point2D stationPosition) {

        Point2D cellCenter = findCell(new Point2D(stationPosition.getX(), stationPosition.getY()));
        // Math.round turns NaN into 0, so a NaN here comes only through center or gridSize. Such a
        // position is counted in the fixed cell (1,1).
        if (Double.isNaN(cellCenter.getX())) {
            cellCenter = new Point2D(1.0, 1.0);
        }
        updateCellState(cellCenter);
    }

    private void updateCellState(Point2D cellCenter) {
        // The first cell with this center is incremented; otherwise a new cell with count 1 is
        // added.
        Optional<DensityCell> cell = cells.stream().filter(s -> s.getCenter().equals(cellCenter)).findAny();
        if (cell.isPresent()) {
            cell.get().setCount(cell.get().getCount() + 1);
        } else {
            cells.add(new DensityCell(cellCenter, 1));
        }
    }

    private Point2D findCell(Point2D position) {

        // Rounds each offset from center to the nearest multiple of gridSize. For example, with
        // center (0,0) and gridSize 2, position (3.1,−0.9) gives 1.55→2 and −0.45→0, so the cell
        // is (4,0).
        return new Point2D(this.center.getX() + (Math.round((position.getX() - this.center.getX()) / gridSize) * gridSize), this.center.getY() + (Math.round((position.getY() - this.center.getY()) / gridSize) * gridSize));
    }
}
