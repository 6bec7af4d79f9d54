/*
 * Builds cave passage cross-section profiles and 3D corridor meshes for a CaveFile as a JavaFX
 * background Task. call() picks a single-station refresh when singleIDtoUpdate is set, otherwise a
 * full rebuild. The full rebuild resets caveFile.listProfile and calls CaveFile's profile-creation
 * methods. Unless ignore3DWalls is set, it then fills the per-station radius cache and walks the
 * survey graph from each start station with a work queue, making one Corridor per segment.
 * getRadiusList turns a station's shape radii into evenly spaced radius vectors, and
 * buildCorridorProfiles places those radii in 3D; it reads the cache, so the cache must be filled
 * first.
 */
package com.garribex.cavelib.task;

import com.garribex.cavelib.CaveFile;
import com.garribex.cavelib.component.SurveyData;
import com.garribex.cavelib.component.TypeShot;
import com.garribex.cavelib.component.corridor.Corridor;
import com.garribex.cavelib.component.corridor.HermiteSpline;
import com.garribex.cavelib.component.corridor.PointWithDouble;
import com.garribex.cavelib.component.corridor.ProfilePoints;
import com.garribex.cavelib.component.corridor.ProfileType;
import com.garribex.cavelib.component.corridor.RadiusVector;
import com.garribex.types.tools.Profiling;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javafx.concurrent.Task;
import javafx.geometry.Point2D;
import javafx.geometry.Point3D;

import static com.garribex.types.Constant.PROFILING_CAVELIB;
import static java.lang.Math.PI;
import static java.lang.Math.cos;
import static java.lang.Math.sin;

/**
 * Result type is Void, so call() returns null. Progress is reported while the radius cache fills,
 * and cancellation is checked there and between queued corridor segments.
 */
public class ProfileCorridorTask extends Task<Void> {

    /**
     * When true, call() stops after the 2D profiles and neither refreshes the radius cache nor
     * builds any corridor mesh.
     */
    private final boolean ignore3DWalls;
    /**
     * Guards adds to caveFile.getCorridors(), because build3DCorridors runs buildCorridor for
     * several start stations in a parallel stream and each of them can add corridors.
     */
    private final ReentrantLock lockCorridor = new ReentrantLock();
    /**
     * Copied into every Corridor that createCorridor makes or updateSingleCorridor rebuilds.
     */
    private boolean usesSpline;
    /**
     * Must be set through setCaveFile before the task runs; every build step reads it.
     */
    private CaveFile caveFile;
    /**
     * -1 selects the full rebuild; any other value is the ID of the one station whose profiles and
     * corridors call() refreshes.
     */
    private int singleIDtoUpdate = -1;

    public ProfileCorridorTask(boolean ignore3DWalls) {
        this.ignore3DWalls = ignore3DWalls;
    }

    public boolean isUsesSpline() {
        return usesSpline;
    }

    public void setUsesSpline(boolean usesSpline) {
        this.usesSpline = usesSpline;
    }

    /**
     * In single mode the station's own corridor is rebuilt first, which also refreshes its radius
     * cache entry. Then the corridor of each station listed under its ID in comeFromStationMap is
     * rebuilt. getOrDefault with an empty list means a station with no entry adds nothing more.
     */
    @Override
    public Void call() {

        if (singleIDtoUpdate != -1) {
            // single update
            if (PROFILING_CAVELIB) {
                Profiling.startClock("ProfileCorridorTask.call(Single)");
            }
            build2DProfiles(singleIDtoUpdate);

            if (!ignore3DWalls) {
                buildSingle3DCorridor(singleIDtoUpdate);
                caveFile.comeFromStationMap.getOrDefault(singleIDtoUpdate, new ArrayList<>()).forEach(this::buildSingle3DCorridor);
            }
            if (PROFILING_CAVELIB) {
                Profiling.getClock("ProfileCorridorTask.call(Single)", "End");
            }

        } else {
            // update everything
            if (PROFILING_CAVELIB) {
                Profiling.startClock("ProfileCorridorTask.call");
            }

            build2DProfiles();
            if (PROFILING_CAVELIB) {
                Profiling.getClock("ProfileCorridorTask.call", "build2DProfiles");
            }

            if (!ignore3DWalls) {
                build3DCorridors();
            }
            if (PROFILING_CAVELIB) {
                Profiling.getClock("ProfileCorridorTask.call", "build3DCorridors");
            }
        }
        return null;
    }

    /**
     * Shifts an azimuth in degrees by -90 and wraps it into [-180, 180), so azimuth 0 gives -90
     * and azimuth 300 gives 210, which wraps to -150.
     */
    private double getTrigoAngleFromAzimut(double azimut) {
        return getPlusMinus180(azimut - 90);
    }

    /**
     * Returns the angle of the bi-section, in degrees
     */
    public static double getBetaAngle(Point3D pfrom, Point3D pcurrent, Point3D pto) {
        //calculate the angles of plane (1,Vn) vs plane(Vn,Z) for Vf and Vt

        Point3D Vf = pcurrent.subtract(pfrom);
        // A zero-length leg (two stations at the same point) has no direction, so the tilt is 0
        // instead of normalizing a zero vector.
        if (Vf.magnitude() == 0) {
            return 0;
        }
        Vf = Vf.normalize();

        Point3D Vt = pto.subtract(pcurrent);
        if (Vt.magnitude() == 0) {
            return 0;
        }
        Vt = Vt.normalize();

        // bisection of planes
        Point3D vn = Vt.add(Vf);
        // The sum of the two unit legs, flattened to the horizontal plane, gives the horizontal
        // bisector. If the legs cancel horizontally it stays zero, and the angles below become
        // NaN.
        vn = new Point3D(vn.getX(), vn.getY(), 0);
        if(vn.magnitude() != 0) {
            vn = vn.normalize();
        }
        
        //projections
        Point3D vncalc = vn;
        // Projects the incoming leg onto the vertical plane through vn and Z: its component along
        // vn plus its full vertical component.
        vncalc = vncalc.multiply(Vf.dotProduct(vn));
        Point3D vcalc = new Point3D(0, 0, 1);
        vcalc = vcalc.multiply(Vf.getZ());
        Point3D vfproj = vncalc.add(vcalc);

        // angle between
        double thetafrom = angleBetween(vfproj, vn) * Math.signum(Vf.getZ());
        // NaN comes from acos on a zero-length vector; such a leg contributes no tilt.
        if (Double.isNaN(thetafrom)) {
            thetafrom = 0;
        }

        // projections
        Point3D vncalc2 = vn;
        vncalc2 = vncalc2.multiply(Vt.dotProduct(vn));
        Point3D vcalc2 = new Point3D(0, 0, 1);
        vcalc2 = vcalc2.multiply(Vt.getZ());
        Point3D vtproj = vncalc2.add(vcalc2);

        // angle between
        double thetato = angleBetween(vtproj, vn) * Math.signum(Vt.getZ());
        if (Double.isNaN(thetato)) {
            thetato = 0;
        }

        // Averages the two signed elevations in radians and returns degrees. Example: from-leg
        // rising 30° and horizontal to-leg on the same bearing gives thetafrom = π/6 and thetato =
        // 0 (signum of a zero Z is 0), so the result is 15.
        return (thetafrom + thetato) / 2.0 * 180.0 / PI;
    }

    /**
     * acos of the normalized dot product, in radians from 0 to π. A zero-length vector gives 0/0,
     * and so NaN.
     */
    private static double angleBetween(Point3D v1, Point3D v2) {
        return Math.acos(v1.dotProduct(v2) / (v1.magnitude() * v2.magnitude()));
    }

    /**
     * Degrees to radians: 180 gives π, 90 gives π/2.
     */
    public static double DtoR(double angle) {
        return angle / 180.0 * PI;
    }

    /**
     * Wraps by whole turns into [-180, 180): 540 becomes 180, then -180; -190 becomes 170. NaN
     * fails both comparisons and comes back unchanged.
     */
    private double getPlusMinus180(double angle) {
        final double fullTurn = 360d;

        while (angle < -180) {
            angle += fullTurn;
        }
        while (angle >= 180) {
            angle -= fullTurn;
        }

        return angle;
    }

    /**
     * Creates the 2D profiles of the given station
     *
     * @param stationID
     */
    private void build2DProfiles(int stationID) {
        // Scans all survey data for the station with this ID. For each non-closure station listed
        // under its ID in comeFromStationMap, it creates a start profile when the station has no
        // from station (fromID -1), otherwise a through profile from-current-next. Here the last
        // argument is true; the full rebuild passes false.
        caveFile.getSurveyData().stream().filter(station -> station.getID() == stationID).forEach(currentstation -> {
            if (caveFile.comeFromStationMap.containsKey(currentstation.getID())) {
                caveFile.comeFromStationMap.get(currentstation.getID()).stream().map(s -> caveFile.findFastByID(s)).forEach(s -> {
                    if (!s.getType().equals(TypeShot.CLOSURE.name())) {
                        if (currentstation.getFromID() == -1) { // starting
                            caveFile.createProfileStart(currentstation.getID(), s.getID(), true);

                        } else {
                            if (s.getSectionNoTags().equals(currentstation.getSectionNoTags())) {
                                // NORMAL CASE
                                caveFile.createProfile(currentstation.getFromID(), currentstation.getID(), s.getID(), false, true);
                            } else {
                                // NORMAL CASE
                                caveFile.createProfile(currentstation.getFromID(), currentstation.getID(), s.getID(), false, true);

                            }
                        }

                    }
                });

                // An empty successor list, or one holding only closure shots, marks the end of a
                // passage and gets an end profile from the from station to the current one.
                if (caveFile.comeFromStationMap.get(currentstation.getID()).isEmpty()) {
                    // end of passage
                    caveFile.createProfileEnd(currentstation.getFromID(), currentstation.getID(), true);

                } else {
                    if (caveFile.comeFromStationMap.get(currentstation.getID()).stream().map(s -> caveFile.findFastByID(s)).allMatch(s -> s.getType().equals(TypeShot.CLOSURE.name()))) {
                        // end of passage
                        caveFile.createProfileEnd(currentstation.getFromID(), currentstation.getID(), true);
                    }
                }

            } else {
                // A station missing from comeFromStationMap is treated the same way, as a passage
                // end.
                caveFile.createProfileEnd(currentstation.getFromID(), currentstation.getID(), true);
            }
        });
    }

    /**
     * Creates the 2D profiles of all stations
     *
     */
    private void build2DProfiles() {
        // A fresh list is set so the full rebuild starts with no profiles from an earlier run.
        caveFile.listProfile = new ArrayList<>();

        if (PROFILING_CAVELIB) {
            Profiling.startClock("build2DProfiles");
        }

        // Stations are handled in a parallel stream, so the CaveFile profile-creation calls made
        // here can run on several threads at once.
        caveFile.getSurveyData().parallelStream().forEach(currentstation -> {
            if (caveFile.comeFromStationMap.containsKey(currentstation.getID())) {
                caveFile.comeFromStationMap.get(currentstation.getID()).stream().map(s -> caveFile.findFastByID(s)).forEach(s -> {
                    if (!s.getType().equals(TypeShot.CLOSURE.name())) {
                        if (currentstation.getFromID() == -1) { // starting
                            caveFile.createProfileStart(currentstation.getID(), s.getID(), false);

                        } else {
                            if (s.getSectionNoTags().equals(currentstation.getSectionNoTags())) {
                                // NORMAL CASE
                                caveFile.createProfile(currentstation.getFromID(), currentstation.getID(), s.getID(), false, false);
                            } else {
                                // NORMAL CASE
                                caveFile.createProfile(currentstation.getFromID(), currentstation.getID(), s.getID(), false, false);

                            }
                        }

                    }
                });

                if (caveFile.comeFromStationMap.get(currentstation.getID()).isEmpty()) {
                    // end of passage
                    caveFile.createProfileEnd(currentstation.getFromID(), currentstation.getID(), false);

                } else {
                    if (caveFile.comeFromStationMap.get(currentstation.getID()).stream().map(s -> caveFile.findFastByID(s)).allMatch(s -> s.getType().equals(TypeShot.CLOSURE.name()))) {
                        // end of passage
                        caveFile.createProfileEnd(currentstation.getFromID(), currentstation.getID(), false);
                    }
                }

            } else {
                caveFile.createProfileEnd(currentstation.getFromID(), currentstation.getID(), false);
            }
        });

        if (PROFILING_CAVELIB) {
            Profiling.getClock("build2DProfiles", "end");
        }
    }

    /**
     * Recomputes this station's radius cache entry, then rebuilds in place the first corridor
     * whose stored build station ID matches. Corridors that createCorridor built but did not add
     * (those starting a new section) are not found, and nothing more happens.
     */
    private void buildSingle3DCorridor(int stationID) {
        caveFile.getRadiusListCache()
                .put(stationID, getRadiusList(stationID, caveFile.getCircularslices(), caveFile.getSplineTolerancePercentage()));

        Corridor corridorToUpdate = caveFile.getCorridors().stream().filter(c -> c.getBuildParameterStationID() == stationID).findFirst().orElse(null);

        if (corridorToUpdate != null) {
            updateSingleCorridor(corridorToUpdate);
        }

    }

    /**
     * Empties the corridor's profiles, mesh lists and tensions, then reruns buildCorridorProfiles
     * with the parameters stored when createCorridor first made it. A stored to-station ID of -1
     * finds no station, and buildCorridorProfiles then uses the current station as the to station.
     */
    private void updateSingleCorridor(Corridor corridor) {

        corridor.setInProfile(new ProfilePoints());
        corridor.setOutProfile(new ProfilePoints());
        corridor.setListPointswithNormal(new ArrayList<>());
        corridor.setListTriangleIndices(new ArrayList<>());
        corridor.setTensionIn(new ArrayList<>());
        corridor.setTensionOut(new ArrayList<>());

        SurveyData fromStation = caveFile.getSurveyData().stream().filter(s -> s.getID() == corridor.getFromID()).findFirst().orElse(null);
        SurveyData currentStation = caveFile.getSurveyData().stream().filter(s -> s.getID() == corridor.getID()).findFirst().orElse(null);

        SurveyData toStation = caveFile.getSurveyData().stream().filter(s -> s.getID() == corridor.getBuildParameterToStationID()).findFirst().orElse(null);

        corridor.setUsesSpline(usesSpline);

        corridor.setTensionIn(fromStation.getShape().getRadiusCollection());
        corridor.setTensionOut(currentStation.getShape().getRadiusCollection());

        buildCorridorProfiles(corridor.getBuildParameterRelativeToFirstStartPosition(), fromStation, corridor.getBuildParameterBetaAngleFrom(),
                currentStation, toStation, corridor, corridor.getBuildParameterFirstOfNewSection());

        // The mesh is built only when the profiles produced points, using caveFile's inline slice
        // count.
        if (!corridor.isEmpty()) {
            corridor.build(caveFile.getInlineslices());
        }

    }

    /**
     * Rebuilds the radius cache and all the 3D corridors, starting from each
     * start station
     */
    private void build3DCorridors() {
        if (PROFILING_CAVELIB) {
            Profiling.startClock("build3DCorridors");
        }

        // Both collections are emptied first. If the task is cancelled while the cache fills, it
        // returns with no corridors.
        caveFile.getCorridors().clear();
        caveFile.getRadiusListCache().clear();
        // Shared across the parallel threads. Each tenth station (old counter value 0, 10, 20, and
        // so on) reports progress and checks cancellation. Returning false stops allMatch, which
        // is how cancelled becomes true.
        final AtomicInteger counter = new AtomicInteger();
        boolean cancelled = !caveFile.getSurveyData().parallelStream().allMatch((SurveyData s) -> {
            if ((counter.getAndIncrement() % 10) == 0) {
                updateProgress(counter.get(), caveFile.getSurveyData().size());
                if (isCancelled()) {
                    return false;
                }
            }
            caveFile.getRadiusListCache()
                    .put(s.getID(), getRadiusList(s.getID(), caveFile.getCircularslices(), caveFile.getSplineTolerancePercentage()));
            return true;
        });

        if (cancelled) {
            return;
        }

        if (PROFILING_CAVELIB) {
            Profiling.getClock("build3DCorridors", "radiuscache");
        }
        // build the corridors from every start station

        caveFile.getSurveyData().parallelStream().filter(s -> s.getType().contains(TypeShot.START.name())).forEach(itemfrom -> {

            // The first start station anchors the shared frame at (0, 0). Every other start
            // station is offset by the map-pane distance from the first start's geolocation to its
            // own, so separate systems line up. An exception in one start station's walk is
            // printed and ends only that walk.
            if (itemfrom.getID() == caveFile.getFirstStartId()) {
                try {
                    buildCorridor(itemfrom, new Point2D(0.0, 0.0));
                } catch (Exception ex) {
                    System.out.println("Error in 3D corridor calculation");
                }
            } else {
                try {
                    buildCorridor(itemfrom, caveFile.geolocationToMapPaneCoordinates(caveFile.stationGeolocation[caveFile.getFirstStartId()], caveFile.stationGeolocation[itemfrom.getID()]));
                } catch (Exception ex) {
                    System.out.println("Error in 3D corridor calculation");
                }
            }
        });
    }

    /**
     * Produces circularslices radius vectors at angles 2πk/n, read from a Hermite spline through
     * the station's shape radii. A missing shape, or one whose radii are all zero, yields
     * defaultRadiusList. An exception is printed, and the vectors added up to that point are
     * returned.
     */
    private List<RadiusVector> getRadiusList(int indexstation, int circularslices, double splineTolerancePercentage) {
        ArrayList<RadiusVector> resultlist = new ArrayList<>();
        try {
            double max = caveFile.getDataArray()[indexstation].getShape().getRadiusCollection()
                    .stream()
                    .mapToDouble(RadiusVector::getLength).max().orElse(0);
            if (max == 0) {
                return defaultRadiusList(circularslices);
            }

            // Sorting by angle gives the spline its points in circular order.
            List<RadiusVector> listVector = caveFile.getDataArray()[indexstation].getShape().getRadiusCollection()
                    .stream()
                    .sorted(Comparator.comparing(RadiusVector::getAngle))
                    .collect(Collectors.toList());

            // Each radius becomes a 2D point at its azimuth, with length floored at 0.1 so that no
            // point sits on the center.
            List<Point2D> pointcollection = listVector.stream()
                    .map(radius -> new Point2D(Math.max(radius.getLength(), 0.1) * cos(DtoR(getTrigoAngleFromAzimut(radius.getAngle()))),
                    Math.max(radius.getLength(), 0.1) * sin(DtoR(getTrigoAngleFromAzimut(radius.getAngle())))))
                    .collect(Collectors.toList());

            // Tolerance is the smallest point distance (at least 0.1) times the percentage.
            // Example: smallest radius 2 and 5 % gives 0.1.
            double tolerance = Math.max(0.1, pointcollection.stream().mapToDouble(Point2D::magnitude).min().orElse(0)) * splineTolerancePercentage / 100;

            // Holds each vector's tension profile in the same sorted order as pointcollection.
            double[] tableau = new double[listVector.size()];
            listVector.forEach(v -> tableau[listVector.indexOf(v)] = v.getTensionProfile());

            List<PointWithDouble> splinePointWithAngle = new HermiteSpline(pointcollection.toArray(new Point2D[pointcollection.size()]),
                    0, tableau, true,
                    false, tolerance)
                    .getPoints2D()
                    .stream()
                    .map(point -> {
                        // Pairs each spline point with its polar angle in [0, 2π). When y < 0 the
                        // angle is 2π minus the acos; for example (0, -1) gives 3π/2. Points
                        // closer than 0.1 use exact Math.acos, the rest use the lookup table.
                        if (point.magnitude() < 0.1) {
                            return new PointWithDouble(point, point.getY() < 0 ? 2 * PI - Math.acos(point.getX() / point.magnitude()) : Math.acos(point.getX() / point.magnitude()));
                        } else {
                            return new PointWithDouble(point, point.getY() < 0 ? 2 * PI - FastACos.get(point.getX() / point.magnitude()) : FastACos.get(point.getX() / point.magnitude()));
                        }
                    }).collect(Collectors.toList()); // create the point sets with Angle

            // Kept across slices: slice angles only grow, so each search resumes from the pair
            // that matched the previous slice.
            int splinePointIndex = 0;
            int splinePointWithAngleSize = splinePointWithAngle.size();

            // Slice angles are 2πk/n; with n = 8 they are 0, π/4, π/2, and so on up to 7π/4.
            for (int slice = 0; slice < circularslices; slice++) {
                double angleSlice = 2 * PI * slice / circularslices;

                while (true) {
                    // A slice matches a consecutive pair when its angle lies between their angles,
                    // or when the pair wraps past 2π and the slice falls in that wrapped gap. The
                    // modulo joins the last point to the first. Example: pair angles 6.1 and 0.2
                    // with slice 0 gives 6.1 − 2π ≈ −0.18 ≤ 0 ≤ 0.2, so it matches. The radius is
                    // the lower point's distance, with no interpolation.
                    if (splinePointWithAngle.get(splinePointIndex % splinePointWithAngleSize).getValue() <= angleSlice && splinePointWithAngle.get((splinePointIndex + 1) % splinePointWithAngleSize).getValue() >= angleSlice
                            || (splinePointWithAngle.get(splinePointIndex % splinePointWithAngleSize).getValue() > splinePointWithAngle.get((splinePointIndex + 1) % splinePointWithAngleSize).getValue())
                            && splinePointWithAngle.get(splinePointIndex % splinePointWithAngleSize).getValue() - (2 * PI) <= angleSlice && splinePointWithAngle.get((splinePointIndex + 1) % splinePointWithAngleSize).getValue() >= angleSlice) {

                        resultlist.add(new RadiusVector(2 * PI * slice / circularslices, splinePointWithAngle.get(splinePointIndex % splinePointWithAngleSize).point.magnitude()));
                        break;
                    } else {
                        splinePointIndex++;
                        // If more than twice the list length has been searched without a match,
                        // the slice gets radius 0.1 and the search restarts at index 0.
                        if (splinePointIndex > 2 * splinePointWithAngleSize) {
                            resultlist.add(new RadiusVector(2 * PI * slice / circularslices, 0.1));
                            splinePointIndex = 0;
                            break;
                        }
                    }
                }
            }

        } catch (Exception ex) {
            System.out.println(ex.getMessage());
        }

        return resultlist;
    }

    /**
     * Gives a near-zero radius of 0.01 at steps of 360/n degrees; n = 4 gives 0, 90, 180 and 270
     * degrees, stored in radians. At 0.01 these fall under the 0.02 no-show limit in
     * buildCorridorProfiles.
     */
    private List<RadiusVector> defaultRadiusList(int circularslices) {
        ArrayList<RadiusVector> radiusList = new ArrayList<>();
        for (double i = 0; i < 360; i += 360d / circularslices) {
            radiusList.add(new RadiusVector(DtoR(i), 0.01d));
        }

        return radiusList;
    }

    /**
     * build all the corridors connected from the stationFrom
     *
     * @param fromStation
     */
    private void buildCorridor(SurveyData fromStation, Point2D relativelocationofstart) {

        // Used as a FIFO queue (remove(0)), so segments are built breadth first. It is local to
        // this call, so parallel start stations never share it.
        ArrayList<CorridorToBuildWork> workStack = new ArrayList<>();

        if (PROFILING_CAVELIB) {
            Profiling.startClock("buildCorridor");
        }

        //build list of fromstation going to all distinct current station between those
        caveFile.getSurveyData().stream()
                .filter(s -> s.getFromID() == fromStation.getID() && !s.getType().equals(TypeShot.CLOSURE.name())).forEach(itemcurrent -> {
            List<SurveyData> stationGoingTo = caveFile.getSurveyData().stream()
                    .filter(s -> s.getFromID() == itemcurrent.getID() && !s.getType().equals(TypeShot.CLOSURE.name()))
                    .collect(Collectors.toList());

            //for each current station, 
            ProfileType currentProfileType = ProfileType.valueOf(fromStation.getProfileType());
            // The seeding tilt comes from the start station's profile type. PERPENDICULAR feeds
            // getBetaAngle a straight continuation of the leg, so the result equals the leg's own
            // elevation: a leg rising 30° gives 30. BISECTION uses any one successor, or the leg
            // end itself when there is none, which makes the outgoing leg zero and the tilt 0.
            double angleBetaCurrent = 0;
            switch (currentProfileType) {
                case VERTICAL:
                    angleBetaCurrent = 0;
                    break;
                case HORIZONTAL:
                    angleBetaCurrent = 90;
                    break;
                case PERPENDICULAR: {
                    Point3D pointfrom = caveFile.getCoordinateStation(fromStation.getID());
                    Point3D pointcurrent = caveFile.getCoordinateStation(itemcurrent.getID());
                    angleBetaCurrent = getBetaAngle(pointfrom, pointcurrent, pointcurrent.add(pointcurrent.subtract(pointfrom)));

                }
                break;
                case BISECTION: {

                    Point3D pointfrom = caveFile.getCoordinateStation(fromStation.getID());
                    Point3D pointcurrent = caveFile.getCoordinateStation(itemcurrent.getID());
                    SurveyData elementTo = stationGoingTo.stream().findAny().orElse(itemcurrent);
                    Point3D pointto = caveFile.getCoordinateStation(elementTo.getID());
                    angleBetaCurrent = getBetaAngle(pointfrom, pointcurrent, pointto);

                }
                break;

            }

            // A first leg with no further legs gets two items: the leg itself with no to station,
            // and a self item at its end station.
            if (stationGoingTo.isEmpty()) {
                workStack.add(new ProfileCorridorTask.CorridorToBuildWork(relativelocationofstart, fromStation, angleBetaCurrent,
                        itemcurrent, null, false, false));
                workStack.add(new ProfileCorridorTask.CorridorToBuildWork(relativelocationofstart, itemcurrent, angleBetaCurrent,
                        itemcurrent, null, false, false));
            }

            // Each further leg is queued, with startNewSection set when its section label differs
            // from the leg end's.
            double angleBetaCurrentfinal = angleBetaCurrent;
            stationGoingTo.forEach(itemto
                    -> workStack.add(new CorridorToBuildWork(relativelocationofstart, fromStation, angleBetaCurrentfinal,
                    itemcurrent, itemto, !itemto.getSectionNoTags().equals(itemcurrent.getSectionNoTags()), false)));
        });

        // run workstack stepping recursively
        if (PROFILING_CAVELIB) {
            Profiling.getClock("buildCorridor", "Entering workstack");
        }
        // createCorridor appends follow-up segments, so the loop runs until the walk runs out of
        // stations or the task is cancelled.
        while (!workStack.isEmpty()) {
            CorridorToBuildWork work = workStack.remove(0);

            createCorridor(workStack, work.relativeToFirstStartPosition, work.fromStation, work.betaAngleFrom, work.currentStation,
                    work.toStation, work.startNewSection, work.firstOfNewSection);
            if (isCancelled()) {
                break;
            }
        }

        if (PROFILING_CAVELIB) {
            Profiling.getClock("buildCorridor", "Exiting workstack");
        }

    }

    /**
     * Writes the in-profile ring at the from station and the out-profile ring at the current
     * station into the corridor. It returns the tilt used at the current station, which the caller
     * passes on as the next segment's betaAngleFrom.
     */
    private double buildCorridorProfiles(Point2D relativeToStartPoint, SurveyData fromStation, double angleBetaFrom,
            SurveyData currentStation, SurveyData toStation, Corridor corridor, boolean centerZero) {
        int toID = toStation == null ? -1 : toStation.getID();
        int currentID = currentStation == null ? -1 : currentStation.getID();
        int fromID = fromStation == null ? -1 : fromStation.getID();

        Point3D pointfrom;
        Point3D pointcurrent;
        Point3D pointto;

        if (fromStation != null && toStation != null) {
            pointfrom = caveFile.getCoordinateStation(fromID);
            pointcurrent = caveFile.getCoordinateStation(currentID);
            pointto = caveFile.getCoordinateStation(toID);

        } else {
            // With no from station, the segment starts at the current station and the current
            // station stands in as from. With no to station, the current station stands in as to.
            if (fromStation == null) {
                pointfrom = caveFile.getCoordinateStation(currentID);
                pointcurrent = pointfrom;
                pointto = caveFile.getCoordinateStation(toID);
                fromStation = currentStation;

            } else {
                pointfrom = caveFile.getCoordinateStation(fromID);
                pointcurrent = caveFile.getCoordinateStation(currentID);
                pointto = pointcurrent;
                toStation = currentStation;
            }

        }

        // The current station's own profile type picks its tilt, computed as in buildCorridor. A
        // profile tilt set on the shape overrides it.
        ProfileType profiletypecurrent = ProfileType.valueOf(caveFile.getDataArray()[currentStation.getID()].getProfileType());
        double angleBetaCurrent = 0;
        switch (profiletypecurrent) {
            case VERTICAL:
                angleBetaCurrent = 0;
                break;
            case HORIZONTAL:
                angleBetaCurrent = 90;
                break;
            case PERPENDICULAR:
                angleBetaCurrent = getBetaAngle(pointfrom, pointcurrent, pointcurrent.add(pointcurrent.subtract(pointfrom)));
                break;
            case BISECTION:
                angleBetaCurrent = getBetaAngle(pointfrom, pointcurrent, pointto);
                break;
        }
        SurveyData fromdata = fromStation;

        if (currentStation.getShape().isHasProfileTilt()) {
            angleBetaCurrent = currentStation.getShape().getProfileTilt();
        }
        double trigocurrent = getTrigoAngleFromAzimut(currentStation.getAzimut());
        double trigoto = getTrigoAngleFromAzimut(toStation == null ? currentStation.getAzimut() : toStation.getAzimut());
        // A START from station has no useful leg azimuth of its own, so the current station's
        // azimuth stands in for it.
        double trigofrom = getTrigoAngleFromAzimut(fromdata.getType().equals(TypeShot.START.name()) ? currentStation.getAzimut() : fromStation.getAzimut());
        Point2D fromvector = new Point2D((float) cos(DtoR(trigofrom)), (float) sin(DtoR(trigofrom)));
        Point2D currentvector = new Point2D((float) cos(DtoR(trigocurrent)), (float) sin(DtoR(trigocurrent)));
        Point2D tovector = new Point2D((float) cos(DtoR(trigoto)), (float) sin(DtoR(trigoto)));

        // The horizontal section axis is perpendicular to the sum of the from and current
        // direction vectors. Example: both azimuths 0 give vectors (0, -1) and sum (0, -2). The
        // axis is then (1, 0, 0), and N = Z × axis = (0, 1, 0).
        Point3D profileXYUnitVector = new Point3D(fromvector.add(currentvector).getY(), -fromvector.add(currentvector).getX(), 0).normalize().multiply(-1);
        Point3D profileZUnitVector = new Point3D(0, 0, 1);
        Point3D profileNUnitVector = profileZUnitVector.crossProduct(profileXYUnitVector).normalize();

        // A profile azimuth set on the from station's shape replaces the computed axis.
        if (fromdata.getShape().isHasProfileAzimut()) {
            double profileangle = getTrigoAngleFromAzimut(fromdata.getShape().getProfileAzimut());
            Point2D profilevector = new Point2D((float) cos(DtoR(profileangle)), (float) sin(DtoR(profileangle)));
            profileXYUnitVector = new Point3D(profilevector.getX(), profilevector.getY(), 0).normalize();
            profileNUnitVector = profileZUnitVector.crossProduct(profileXYUnitVector).normalize();

        }

        // build points for "in" station
        List<RadiusVector> radiusvectorsfrom = caveFile.getRadiusListCache().get(fromID);

        // Each cached radius splits into a part along the horizontal axis and a part rotated by
        // the tilt between Z (cos β) and N (sin β). Example: radius 2 at angle π/2 gives (0, 0, 2)
        // above the station with β = 0, and 2 along N with β = 90.
        for (RadiusVector radiusvector : radiusvectorsfrom) {
            double angle = radiusvector.getAngle();
            double rayonX = radiusvector.getLength() * cos(angle);
            double rayonZ = radiusvector.getLength() * sin(angle);
            Point3D rayonvector = profileXYUnitVector.multiply(rayonX).add(profileZUnitVector.multiply(rayonZ * cos(DtoR(angleBetaFrom))))
                    .add(profileNUnitVector.multiply(rayonZ * sin(DtoR(angleBetaFrom))));
            // The first segment of a new section collapses its in-profile onto the from station
            // point.
            if (centerZero) {
                rayonvector = new Point3D(0, 0, 0);
            }
            corridor.getInProfile().addPoint(pointfrom.add(new Point3D(relativeToStartPoint.getX(), relativeToStartPoint.getY(), 0)
                    .add(rayonvector)));
            // Stored angle in degrees, shifted by 90 and taken mod 360: radian 0 gives 90, π/2
            // gives 180, and 3π/2 gives 0.
            corridor.getInProfile().getListAngle().add((angle * 360 / (2 * PI) + 90) % 360);

        }

        List<RadiusVector> radiusvectorscurrent = caveFile.getRadiusListCache().get(currentID);
        // When from and current are the same station (a self item, or a missing from station), the
        // cached vectors themselves are set to length 0.001. Later readers of that station's cache
        // entry see the shortened lengths.
        if (fromStation == currentStation) {
            radiusvectorscurrent.forEach(s -> s.setLength(0.001));
        }

        // The out-profile axis is worked out the same way from the to and current directions, and
        // can be replaced by the current station's own profile azimuth.
        profileXYUnitVector = new Point3D(tovector.add(currentvector).getY(), -tovector.add(currentvector).getX(), 0).normalize().multiply(-1);
        profileZUnitVector = new Point3D(0, 0, 1);
        profileNUnitVector = profileZUnitVector.crossProduct(profileXYUnitVector).normalize();

        // override the profile azimuth
        if (currentStation.getShape().isHasProfileAzimut()) {
            double profileanglecurrent = getTrigoAngleFromAzimut(currentStation.getShape().getProfileAzimut());
            Point2D profilevectorcurrent = new Point2D(cos(DtoR(profileanglecurrent)), sin(DtoR(profileanglecurrent)));
            profileXYUnitVector = new Point3D(profilevectorcurrent.getX(), profilevectorcurrent.getY(), 0).normalize();
            profileNUnitVector = profileZUnitVector.crossProduct(profileXYUnitVector).normalize();
        }

        // build points for "out" (current) station
        for (RadiusVector radiusvector : radiusvectorscurrent) {

            double angle = radiusvector.getAngle();

            double rayonX = radiusvector.getLength() * cos(angle);
            double rayonZ = radiusvector.getLength() * sin(angle);
   
            Point3D rayonvector = profileXYUnitVector.multiply(rayonX).add(profileZUnitVector.multiply(rayonZ * cos(DtoR(angleBetaCurrent))))
                    .add(profileNUnitVector.multiply(rayonZ * sin(DtoR(angleBetaCurrent))));
            corridor.getOutProfile().addPoint(pointcurrent.add(new Point3D(relativeToStartPoint.getX(), relativeToStartPoint.getY(), 0).add(rayonvector)));
            corridor.getOutProfile().getListAngle().add((angle * 360 / (2 * PI) + 90) % 360);

        }

        double maxCurrentLength = radiusvectorscurrent.stream().mapToDouble(RadiusVector::getLength).max().orElse(0);
        double maxFromLength = radiusvectorsfrom.stream().mapToDouble(RadiusVector::getLength).max().orElse(0);
        // When both rings stay within 0.02, which includes the 0.01 defaults, the corridor is
        // marked no-show.
        if (maxCurrentLength <= .02 && maxFromLength <= .02) {
            corridor.setNoShow(true);
        }

        return angleBetaCurrent;

    }

    /**
     * Builds the corridor from the current station and queues the following
     * segments on the work stack
     *
     * @param workStack
     * @param relativeToFirstStartPosition
     * @param fromStation
     * @param betaAngleFrom
     * @param currentStation
     * @param toStation
     * @param startNewSection
     * @param firstOfNewSection
     */
    private void createCorridor(ArrayList<CorridorToBuildWork> workStack,
            Point2D relativeToFirstStartPosition, SurveyData fromStation, double betaAngleFrom,
            SurveyData currentStation, SurveyData toStation, boolean startNewSection, boolean firstOfNewSection) {

        // A null current station ends this chain. Example: an item (from A, current B, to null)
        // builds A-B and then queues (B, null) and (null, null), and both of those return here.
        if (currentStation == null) {
            return;
        }

        // The legs leaving the to station, excluding closure shots; these decide which segments
        // are queued next.
        List<SurveyData> segmentto = caveFile.getSurveyData()
                .stream()
                .filter(s -> toStation != null && s.getFromID() == toStation.getID()
                && !s.getType().equals(TypeShot.CLOSURE.name()))
                .collect(Collectors.toList());

        Corridor corridor = new Corridor();

        corridor.setUsesSpline(usesSpline);
        corridor.setTensionIn(fromStation.getShape().getRadiusCollection());
        corridor.setTensionOut(currentStation.getShape().getRadiusCollection());
        corridor.setBuildParameterBetaAngleFrom(betaAngleFrom);
        corridor.setBuildParameterRelativeToFirstStartPosition(relativeToFirstStartPosition);
        corridor.setBuildParameterStationID(currentStation.getID());
        corridor.setBuildParameterFirstOfNewSection(firstOfNewSection);
        corridor.setBuildParameterToStationID(toStation == null ? -1 : toStation.getID());

        // Fills the corridor's two profiles. The tilt it returns becomes betaAngleFrom for every
        // follow-up segment.
        double AngleBetaCurrent = buildCorridorProfiles(relativeToFirstStartPosition, fromStation, betaAngleFrom,
                currentStation, toStation, corridor, firstOfNewSection);

        // A mesh is built only when there are profile points and at least one end has a positive
        // raw shape radius.
        if (!corridor.isEmpty()
                && (fromStation.getShape().getRadiusCollection()
                        .stream()
                        .mapToDouble(RadiusVector::getLength)
                        .max()
                        .orElse(0) > 0
                || currentStation.getShape().getRadiusCollection()
                        .stream()
                        .mapToDouble(RadiusVector::getLength)
                        .max()
                        .orElse(0) > 0)) {

            corridor.build(caveFile.getInlineslices());

            // The corridor's from ID is the current station's own from ID, not necessarily the
            // from station of this work item.
            corridor.setFromID(currentStation.getFromID());
            corridor.setID(currentStation.getID());

            // Segments that start a new section are built but never added, so they are not in
            // caveFile's corridor list.
            if (!startNewSection) {

                lockCorridor.lock();
                try {

                    caveFile.getCorridors().add(corridor);
                } finally {
                    lockCorridor.unlock();
                }

            }

        }

        // No further legs: queue the next segment with no to station plus a self item at the to
        // station, mirroring the seeding in buildCorridor.
        if (segmentto.isEmpty()) {
            workStack.add(new CorridorToBuildWork(relativeToFirstStartPosition, currentStation, AngleBetaCurrent,
                    toStation, null, false, false));
            workStack.add(new CorridorToBuildWork(relativeToFirstStartPosition, toStation, AngleBetaCurrent,
                    toStation, null, false, false));

        } else {
            // With one next leg, startNewSection is passed on as firstOfNewSection, so a segment
            // after a section break starts from a collapsed ring. With several next legs, each one
            // whose section differs from the to station's is flagged to start a new section.
            if (segmentto.size() == 1) {
                segmentto.forEach(itemto
                        -> workStack.add(new CorridorToBuildWork(relativeToFirstStartPosition, currentStation, AngleBetaCurrent,
                        toStation, itemto, false, startNewSection)));
            } else {
                segmentto.forEach(itemAfterTo -> {
                    if (itemAfterTo.getSectionNoTags().equals(toStation.getSectionNoTags())) {
                        workStack.add(new CorridorToBuildWork(relativeToFirstStartPosition, currentStation, AngleBetaCurrent,
                                toStation, itemAfterTo, false, startNewSection));

                    } else {
                        workStack.add(new CorridorToBuildWork(relativeToFirstStartPosition, currentStation, AngleBetaCurrent,
                                toStation, itemAfterTo, true, startNewSection));
                    }
                });
            }

        }

    }

    /**
     * Converts radii to 2D points around center, using the same azimuth-to-angle conversion as
     * getRadiusList but without the 0.1 length floor.
     */
    private ArrayList<Point2D> buildPointCollection(Point2D center, ArrayList<RadiusVector> orderedradisucorrection) {

        ArrayList<Point2D> pointcollection = new ArrayList<>();
        orderedradisucorrection
                .stream()
                .map(radius -> new Point2D(center.getX() + radius.getLength() * cos(DtoR(getTrigoAngleFromAzimut(radius.getAngle()))),
                center.getY() + radius.getLength() * sin(DtoR(getTrigoAngleFromAzimut(radius.getAngle())))))
                .forEach(pointcollection::add);

        return pointcollection;
    }

    public CaveFile getCaveFile() {
        return caveFile;
    }

    public void setCaveFile(CaveFile caveFile) {
        this.caveFile = caveFile;
    }

    public int getSingleIDtoUpdate() {
        return singleIDtoUpdate;
    }

    public void setSingleIDtoUpdate(int singleIDtoUpdate) {
        this.singleIDtoUpdate = singleIDtoUpdate;
    }

    /**
     * Holds the arguments of one queued createCorridor call. The fields match its parameters in
     * order.
     */
    static class CorridorToBuildWork {

        final Point2D relativeToFirstStartPosition;
        final SurveyData fromStation;
        final double betaAngleFrom;
        final SurveyData currentStation;
        final SurveyData toStation;
        final boolean startNewSection;
        final boolean firstOfNewSection;

        CorridorToBuildWork(Point2D relativeToFirstStartPosition, SurveyData fromStation, double betaAngleFrom,
                SurveyData currentStation, SurveyData toStation, boolean startNewSection, boolean firstOfNewSection) {
            this.relativeToFirstStartPosition = relativeToFirstStartPosition;
            this.fromStation = fromStation;
            this.betaAngleFrom = betaAngleFrom;
            this.currentStation = currentStation;
            this.toStation = toStation;
            this.startNewSection = startNewSection;
            this.firstOfNewSection = firstOfNewSection;
        }

    }

    /**
     * Approximates acos with a table of 100001 values for inputs 0 through 1, in steps of 0.00001.
     * The table is built on the first get.
     */
    public static final class FastACos {

        private static final int ACOS_TABLE_SIZE = 100000;
        /**
         * Lookup table of acos values for inputs 0 through 1
         */
        private static final double[] aCosTable = new double[ACOS_TABLE_SIZE + 1];
        /**
         * Not synchronized, so concurrent first calls may each build the table; they all write the
         * same values.
         */
        private static boolean initiated = false;

        public static void buildACosArray() {
            IntStream.rangeClosed(0, ACOS_TABLE_SIZE).forEach(i -> aCosTable[i] = Math.acos(i * 1d / ACOS_TABLE_SIZE));
            initiated = true;
        }

        static double get(double x) {
            if (!initiated) {
                buildACosArray();
            }

            // Clamps |x| to 1 and rounds it to the nearest index, so the error is at most about
            // half a step. Negative inputs use acos(−x) = π − acos(x): x = −0.5 reads index 50000
            // (π/3) and returns 2π/3.
            double acos = aCosTable[(int) Math.round(Math.min(1, Math.abs(x)) * ACOS_TABLE_SIZE)];
            return Math.signum(x) >= 0 ? acos : Math.PI - acos;
        }

        /**
         * Exact Math.acos, with no table lookup.
         */
        public static double getRealACos(double x) {
            return Math.acos(x);
        }
    }
}
