/*
 * Computes cave survey geometry. Shot records are indexed into ID-keyed arrays, then each START
 * shot is drawn breadth-first in plan from its own local origin. The resulting segments, station
 * positions and per-station geolocations feed loop search, loop closure, exit distances, corridor
 * profiles and spline constraint updates. buildDisplayData must run first, because nearly every
 * other method reads the positionArray, dataArray, stationGeolocation or station list it fills.
 * Loop closure produces per-station Correction vectors, either by spreading each loop's misclosure
 * along its path in closeLoop or by reading them from the shared Graph in
 * buildCorrectionFromGraph. Several steps run in parallel streams and share FastData under one
 * ReentrantLock or synchronized setters.
 */
package com.garribex.cavelib;

import com.garribex.IGRF.Declination;
import com.garribex.cavelib.api.CaveGeoInterface;
import com.garribex.cavelib.api.StationInterface;
import com.garribex.cavelib.carto.CaveCarto;
import com.garribex.cavelib.carto.Constraint;
import com.garribex.cavelib.carto.ElementType;
import com.garribex.cavelib.carto.SplineElement;
import com.garribex.cavelib.carto.SplineGrip;
import com.garribex.cavelib.component.DataError;
import com.garribex.cavelib.component.LineColored;
import com.garribex.cavelib.component.Loop;
import com.garribex.cavelib.component.Shot;
import com.garribex.cavelib.component.Station;
import com.garribex.cavelib.component.SurveyData;
import com.garribex.cavelib.component.TypeShot;
import com.garribex.cavelib.component.WayRequest;
import com.garribex.cavelib.component.WayResult;
import com.garribex.cavelib.component.corridor.Profile;
import com.garribex.cavelib.exceptions.DrawingException;
import com.garribex.cavelib.exceptions.OrphanException;
import com.garribex.cavelib.utils.DataStationFast;
import com.garribex.graph.DirectedEdge;
import com.garribex.graph.Direction;
import com.garribex.graph.Graph;
import com.garribex.graph.TypePosition;
import com.garribex.graph.TypeVector;
import com.garribex.graph.Vertex;
import com.garribex.types.Location;
import com.garribex.types.tools.Profiling;
import com.garribex.types.tools.Utils;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.OptionalInt;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import javafx.geometry.BoundingBox;
import javafx.geometry.Bounds;
import javafx.geometry.Point2D;
import javafx.geometry.Point3D;
import javafx.scene.paint.Color;
import javafx.scene.transform.Rotate;

public class CaveGeo extends CaveCarto implements CaveGeoInterface {

    /**
     * Added to the vertical difference when correctDataInconsistency rewrites a shot length. The
     * new length then strictly exceeds that difference, so the horizontal projection in drawSeg
     * stays a real number.
     */
    public final static double MINIMUM_ADJUSTMENT = 0.01;
    /**
     * Static, so every CaveGeo instance shares this one Graph; buildGraph clears it before
     * refilling it.
     */
    private static final Graph  graph             = new Graph();
    /**
     * Orders closure shots by the larger of their from and closure-to IDs, highest first. Example:
     * a closure 3→7 (max 7) sorts before 5→4 (max 5).
     */
    public static Comparator<SurveyData> ClosureComparator = (surveyData1, surveyData2) -> {
            int maxIndice1 = Math.max(surveyData1.getFromID(), surveyData1.getClosureToID());
            int maxIndice2 = Math.max(surveyData2.getFromID(), surveyData2.getClosureToID());
            return Integer.valueOf(maxIndice2).compareTo(maxIndice1);
    };

    /**
     * Holds all ID-indexed lookup arrays. fastInit replaces the arrays inside it, so an array
     * reference taken before a rebuild keeps pointing at the old data.
     */
    final FastData         fastData;
    final ConstructionParameter    constructionParameter;
    /**
     * Guards writes to FastData and to the station and segment lists while starts are drawn or
     * walked on parallel threads.
     */
    private final ReentrantLock lockFastData = new ReentrantLock();
    private final int                               maxStation;
    /**
     * Memoises getShortestWayReal per start/end pair. Only resetShortestWayMap clears it, so
     * cached results survive a buildDisplayData that moves stations.
     */
    private final ConcurrentHashMap<WayRequest, WayResult> getShortestWayRealCache;
    /**
     * Each set holds station IDs joined by selected closure shots; substituteStationClosure fills
     * it.
     */
    private final ArrayList<HashSet<Integer>> listClosureConnectedSubGraph;
    public Location                                       firstStartLocation;
    public ArrayList<Profile>                             listProfile;
    /**
     * Indexed by station ID and sized highestID + 1. Entries stay null for closure shots and for
     * stations no start reached, because only drawn segments get a geolocation.
     */
    public Location[]                               stationGeolocation;
    public ArrayList<Loop> listLoop;
    public double                                         relativePositionMinX;
    public double                                         relativePositionMinY;
    public Point2D                                        zeroShift;
    /**
     * Maps a fromID to the IDs of the shots that begin there, newest first. fillComeFromStationMap
     * builds it and drawSeg walks it. Closure shots appear in it too, and drawSeg drops them.
     */
    public HashMap<Integer, List<Integer>> comeFromStationMap = new HashMap<>();
    /**
     * Per-station corrections from closeLoop or buildCorrectionFromGraph; drawSeg adds them when
     * drawing corrected.
     */
    private ArrayList<Correction> listCorrection;
    private ArrayList<String> listSectionNames;
    /**
     * Vertex merges recorded by substituteStationClosure and read back by
     * buildCorrectionFromGraph.
     */
    private ArrayList<StationSubstitution> stationSubstitutions;

   /**
    * Starts with empty containers and a one-slot FastData; buildDisplayData resizes everything
    * from the survey's highest ID.
    */
   CaveGeo() {
        this.constructionParameter = new ConstructionParameter();
        this.getShortestWayRealCache = new ConcurrentHashMap<>();
        this.listClosureConnectedSubGraph = new ArrayList<>();
        this.listSectionNames = new ArrayList<>();
        this.stationSubstitutions = new ArrayList<>();
        this.maxStation = 100000;
        this.stationGeolocation = new Location[0];
        this.fastData = new FastData(0);
        this.setListCorrection(new ArrayList<>());
        this.listLoop = new ArrayList<>();
    }

    public Graph getGraph() {
        return graph;
    }
    /**
     * Per-survey arrays indexed directly by shot or station ID, so lookups avoid stream searches
     * over getSurveyData. After fastInit all arrays share the length highestID + 1. A value of -1
     * in fromArray or goesToArray means there is no link.
     */
    static final class FastData {
        /**
         * IDs of non-CRL START shots, used as the exits in distance searches.
         */
        public final ArrayList<Integer> startList;
        /**
         * Stations that no shot starts from, collected while drawing.
         */
        public final ArrayList<Integer> endStationList;
        public final ArrayList<SurveyData> closureSurveyDataList;
        public final SectionDrawFast sectionDrawFast;
        /**
         * The START ID each station was drawn from, written in drawSeg; it is 0 for stations never
         * reached.
         */
        public int[] indexConnectedStartArray;
        public ArrayList<Integer> indexList;
        /**
         * Survey records by ID; null slots are IDs that have no shot.
         */
        public SurveyData[] dataArray;
        /**
         * closureToID per shot, so any value other than -1 marks a closure shot.
         */
        public int[] goesToArray;
        public double[] lengthArray;
        public double[] depthOutArray;
        /**
         * Walked distance from the nearest non-CRL start. After buildFastDistancefromExitWalker,
         * unreached stations hold Double.MAX_VALUE.
         */
        public double[] distanceToExitArray;
        /**
         * Summed Correction vectors per ID, applied by drawSeg when drawing with correction
         * enabled.
         */
        public Point3D[] correctionVectorArray;
        public int[] fromArray;
        /**
         * Station positions in the local frame of their own START, which is drawn at (0,0).
         */
        public Point3D[] positionArray;
        /**
         * Highest shot ID; after buildDisplayData every array has this length plus one.
         */
        public int highestID;
        /**
         * Adjacency lists along survey shots only.
         */
        public ArrayList<ArrayList<Integer>> neighbourNodesRealList;
        /**
         * Adjacency lists along survey shots and also across closure shots; used by the exit
         * walker and by the gas and plain path searches.
         */
        public ArrayList<ArrayList<Integer>> neighbourNodesList;
        public int actualSetSize;
        /**
         * Set false on every rebuild; set true once buildFastDistancefromExitWalker has filled
         * distanceToExitArray.
         */
        public Boolean fastDistanceInitialized;
        public double maxDistance;

        /**
         * Adds one so the arrays can hold index sizedata; the default constructor's 0 gives a
         * single slot.
         */
        public FastData(int sizedata) {
            this.startList = new ArrayList<>();
            this.endStationList = new ArrayList<>();
            this.closureSurveyDataList = new ArrayList<>();
            this.sectionDrawFast = new SectionDrawFast();
            sizedata += 1;
            this.actualSetSize = sizedata;
            this.fromArray = new int[sizedata];
            this.goesToArray = new int[sizedata];
            this.correctionVectorArray = new Point3D[sizedata];
            this.dataArray = new SurveyData[sizedata];
            this.positionArray = new Point3D[sizedata];
            this.lengthArray = new double[sizedata];
            this.depthOutArray = new double[sizedata];
            this.neighbourNodesRealList = new ArrayList<>(sizedata);
            this.neighbourNodesList = new ArrayList<>(sizedata);
            this.distanceToExitArray = new double[sizedata];
            this.fastDistanceInitialized = false;
            this.indexList = new ArrayList<>();
            this.indexConnectedStartArray = new int[sizedata];
        }
    }

    /**
     * Accumulates the plan segments drawn by drawSeg, one LineColored per shot, in drawing order.
     */
    public static final class SectionDrawFast {
        public ArrayList<LineColored> data = new ArrayList<>();

        public void addElement(int id, String sectionname, Point2D start, Point2D end, Color col, double depthStart, double depthEnd, int idstart) {
            // line end points are stored with float precision
            data.add(new LineColored(id, sectionname, new Point2D((float) start.getX(), (float) start.getY()), new Point2D((float) end.getX(), (float) end.getY()), col, depthStart, depthEnd, idstart));
        }
    }

    /**
     * A queued drawing task: the shot to draw next, the plan point and depth it starts from, the
     * section name it inherits and the START ID it belongs to.
     */
    static final class SegmentToDraw {
        public final int IDStart;
        public final int IDSegment;
        public final double fromX;
        public final double fromY;
        public final double fromDepth;
        public final String fromSection;

        public SegmentToDraw(int _idsegment, double _fromx, double _fromy, double _fromdepth, String _fromsection, int _idstart) {
            this.IDSegment = _idsegment;
            this.fromX = _fromx;
            this.fromY = _fromy;
            this.fromDepth = _fromdepth;
            this.fromSection = _fromsection;
            this.IDStart = _idstart;
        }
    }

    /**
     * Inputs and outputs of one drawing pass: the Station list with plan positions, and a
     * declination per shot ID that the parallel drawing threads read concurrently.
     */
    static final class ConstructionParameter {

        public final ArrayList<Station> listStation;
        public final ArrayList<Point3D[]> cloture;
        public final ConcurrentHashMap<Integer, Double> declinationCorrection;

        public ConstructionParameter() {
            this.listStation = new ArrayList<>();
            this.cloture = new ArrayList<>();
            this.declinationCorrection = new ConcurrentHashMap<>();
        }

        public void addStation(Station station) {
            listStation.add(station);
        }

    }

    /**
     * Correction vector for one station ID. Several may share an ID; makeFastCorrectionVector sums
     * them.
     */
    static final class Correction {

        public final int ID;
        public final Point3D correction;

        public Correction(int ID, Point3D correction) {
            this.ID = ID;
            this.correction = correction;
        }
    }

    /**
     * Call this whenever positions or neighbour lists change, because cached paths and distances
     * are keyed only by start and end IDs.
     */
    public void resetShortestWayMap (){
            getShortestWayRealCache.clear();
    }

    public void setFastDataMaxDistance(double d){
        fastData.maxDistance = d;
    }

    public SurveyData[] getDataArray (){
        return fastData.dataArray;
    };
    public double[] getDistanceFromExitArray (){ return fastData.distanceToExitArray;};
    public double getMaxdistanceFromExit (){ return fastData.maxDistance;}

    /**
     * Empties the per-build lists before drawing, so a rebuild does not append to the previous
     * results.
     */
    private void initContainers() {
        constructionParameter.listStation.clear();
        constructionParameter.cloture.clear();
        fastData.sectionDrawFast.data.clear();
        fastData.endStationList.clear();
        fastData.closureSurveyDataList.clear();
    }

   /**
    * Returns 0 when there is no survey data; the result sizes every ID-indexed array.
    */
   public int getHighestID(){
       return getSurveyData().stream().mapToInt(SurveyData::getID).max().orElse(0);
   }

    public ArrayList<Integer> getListEndStations (){
        return fastData.endStationList;
    }

    /**
     * Links the constraint back to this cave before storing it.
     */
    public void addConstraint(Constraint constraint) {
        constraint.setAttachedCaveFile(this);
        this.constraints.add(constraint);
    }

    private void fastInit(int sizedata) {
       fastInit(sizedata,false);
    }

        /**
         * Replaces every FastData array with a zero- or null-filled one of length sizedata + 1.
         * When keepNeighbourNodes is true both adjacency lists survive, so the caller relies on
         * lists built earlier for the same shot links.
         */
        private void fastInit(int sizedata, Boolean keepNeighbourNodes) {
        sizedata += 1;
        fastData.actualSetSize = sizedata;
        fastData.fromArray = new int[sizedata];
        fastData.goesToArray = new int[sizedata];
        fastData.correctionVectorArray = new Point3D[sizedata];
        fastData.dataArray = new SurveyData[sizedata];
        fastData.positionArray = new Point3D[sizedata];
        fastData.lengthArray = new double[sizedata];
        fastData.depthOutArray = new double[sizedata];
        if (!keepNeighbourNodes) {
            fastData.neighbourNodesRealList = new ArrayList<>();
            fastData.neighbourNodesList = new ArrayList<>();
        }
        fastData.distanceToExitArray = new double[sizedata];
        fastData.fastDistanceInitialized = false;
        fastData.indexList = new ArrayList<>(sizedata);
        fastData.indexConnectedStartArray = new int [sizedata];
     }

    /**
     * Fills dataArray at each shot's ID and records the IDs in survey order; the neighbour
     * builders and the orphan check iterate indexList.
     */
    private void makeFastDataTable() {
        fastData.indexList.clear();
        this.getSurveyData().forEach(item -> {
            fastData.dataArray[item.getID()] = item;
            fastData.indexList.add(item.getID());
        });
    }

    /**
     * Filled with -1 first so IDs that have no shot read as unlinked, not as a link to station 0.
     */
    private void makeFastAccessObject() {
        Arrays.fill(fastData.fromArray, Constant.NOT_DEFINED);
        Arrays.fill(fastData.goesToArray, Constant.NOT_DEFINED);
        this.getSurveyData().forEach(item -> {
            fastData.fromArray[item.getID()] = item.getFromID();
            fastData.goesToArray[item.getID()] = item.getClosureToID();
        });
    }

    /**
     * Every slot starts at zero so drawSeg can test for a non-zero vector. Corrections with the
     * same ID add up; for example (1,0,0) and (0.5,2,0) for ID 7 give (1.5,2,0).
     */
    private void makeFastCorrectionVector() {
        for (int i = 0; i <= fastData.highestID; i++) {
            fastData.correctionVectorArray[i] = new Point3D(0, 0, 0);
        }
        getListCorrection().forEach(item -> fastData.correctionVectorArray[item.ID] = fastData.correctionVectorArray[item.ID].add(item.correction));
    }

    /**
     * Must run after drawing, because only drawSegment fills listStation.
     */
    private void makeFastPositionTable() {
       constructionParameter.listStation.forEach(item -> fastData.positionArray[item.IDStation] = item.position);
    }

    private void makeFastTaille() {
        this.getSurveyData().forEach(item -> {
            fastData.lengthArray[item.getID()] = item.getLength();
        });
    }

    private void makeFastDepthout() {
        this.getSurveyData().forEach(item -> {
            fastData.depthOutArray[item.getID()] = item.getDepth();
        });
    }

    /**
     * ID -1 means no station, so the point is returned unchanged.
     */
    private Point2D applyCorrection2D(Point2D point, int IDstation) {
        if (IDstation == -1) {
            return point;
        } else {
            return new Point2D(point.getX() + fastData.correctionVectorArray[IDstation].getX(), point.getY() + fastData.correctionVectorArray[IDstation].getY());
        }
    }

    private Point2D getCorrection2D(int IDstation) {
        if (IDstation == -1) {
            return new Point2D(0, 0);
        } else {
            return new Point2D(fastData.correctionVectorArray[IDstation].getX(), fastData.correctionVectorArray[IDstation].getY());
        }
    }

    /**
     * Draws one START breadth-first, using the list as a queue. For each popped shot it computes
     * the end point from the queued origin, then queues every shot that begins at this station
     * with that end point as the new origin. A corrected end point therefore becomes its
     * children's origin, so corrections carry downstream. Different starts are drawn on separate
     * threads, so shared writes go through lockFastData.
     */
    private void drawSeg(ArrayList<SegmentToDraw> listSegmentToDraw, Boolean corrected) throws DrawingException {
        while (!listSegmentToDraw.isEmpty()) {
            final SegmentToDraw segment = listSegmentToDraw.remove(0);
            final double locFromX = segment.fromX;
            final double locFromY = segment.fromY;
            final double locFromDepth = segment.fromDepth;
            final int IDcurrent = segment.IDSegment;
            final String fromsection = segment.fromSection;
            final int IDStart = segment.IDStart;
            Point2D actualCorrection = new Point2D(0, 0);
            final SurveyData station = this.getDataArray()[IDcurrent];
            // Closure shots only tie two existing stations together and get no segment of their
            // own.
            if (station.getClosureToID() != Constant.NOT_DEFINED) {
                continue;
            }
            // Horizontal projection from the shot length and the depth change. Example: length 5
            // with a depth change of 3 gives 4.
            double factecr = Math.sqrt(Math.pow(station.getLength(), 2) - Math.pow(locFromDepth - station.getDepth(), 2));
            // NaN means the depth change exceeds the length. If the excess is under 0.05, the
            // stored length on the SurveyData itself grows by 0.05 and the projection is
            // recomputed. Example: length 3.00 with depth change 3.03 becomes 3.05 and projects to
            // about 0.35. A larger mismatch stops drawing with the shot ID.
            if (Double.isNaN(factecr)) {
                if (Math.abs((Math.abs(locFromDepth - station.getDepth()) - station.getLength())) < Constant.TOLERANCE_AUTOCORRECT) {
                    station.setLength(station.getLength() + Constant.TOLERANCE_AUTOCORRECT);
                    factecr = Math.sqrt(Math.pow(station.getLength(), 2) - Math.pow(locFromDepth - station.getDepth(), 2));
                } else {
                    throw new DrawingException(String.valueOf(IDcurrent));
                }
            }
            // Plan end point from the azimuth plus its declination correction, with north on
            // negative y. Example: azimuth 0 moves y by -h. Azimuth 90 gives sin(-π/2) = -1, so x
            // grows by h and y stays the same.
            Point2D actualpoint = new Point2D(
                    locFromX - factecr * Math.sin(((-station.getAzimut() - constructionParameter.declinationCorrection.getOrDefault(IDcurrent, 0.0)) / 360) * 2 * Math.PI),
                    locFromY - factecr * Math.cos(((-station.getAzimut() - constructionParameter.declinationCorrection.getOrDefault(IDcurrent, 0.0)) / 360) * 2 * Math.PI));
            // Only this shot's own vector is added here, because the parent's correction is
            // already inside the origin point.
            if (corrected) {
                if ((fastData.correctionVectorArray[IDcurrent].getX() != 0) || (fastData.correctionVectorArray[IDcurrent].getY() != 0)) {
                    actualpoint = applyCorrection2D(actualpoint, IDcurrent);
                    actualCorrection = getCorrection2D(IDcurrent);
                }
            }
            // drawSegment appends to shared lists, so it runs under the lock together with the
            // start-index write.
            lockFastData.lock();
            try {
                drawSegment(locFromX, locFromY, locFromDepth, actualpoint, station, IDStart, actualCorrection);
                fastData.indexConnectedStartArray[IDcurrent]= IDStart;
            } finally {
                lockFastData.unlock();
            }

            // A station that no shot starts from is recorded as a branch end.
            List<Integer> listIDSegTo = this.comeFromStationMap.getOrDefault(IDcurrent, new ArrayList<>());
            if (listIDSegTo.isEmpty()) {
                lockFastData.lock();
                try {
                    fastData.endStationList.add(IDcurrent);
                } finally {
                    lockFastData.unlock();
                }
            }

            for (Integer segm : listIDSegTo) {
                // START and VIRTUAL shots hand on the section name they received; other shots hand
                // on their own section without tags.
                if (TypeShot.START.name().equals(station.getType()) || TypeShot.VIRTUAL.name().equals(station.getType())) {
                        listSegmentToDraw.add(new SegmentToDraw(segm, actualpoint.getX(), actualpoint.getY(), station.getDepth(), fromsection, IDStart));
                } else {
                        listSegmentToDraw.add(new SegmentToDraw(segm, actualpoint.getX(), actualpoint.getY(), station.getDepth(), station.getSectionNoTags(), IDStart));
                }
            }
        }
    }

    @Override
    public SurveyData findFastByID (int id){
        if(!(id<0 ||id>fastData.highestID || fastData.dataArray[id] == null)){
            return   fastData.dataArray[id];
        }
        return new SurveyData();
    }

    @Override
    public SurveyData findByID(int id) {
        return this.getSurveyData().stream().filter(s -> s.getID() == id).findAny().orElse(null);
    }

    /**
     * Draws without the loop-closing shortcut, so the neighbour lists are reset and
     * comeFromStationMap is rebuilt.
     */
    public void buildDisplayData(Boolean iscorrected) throws DrawingException, OrphanException {
        buildDisplayData(iscorrected, false);
    }

    /**
     * Rebuilds the shared Graph from the current drawing. Each non-closure shot becomes a vertex,
     * and START vertices are fixed at their map-pane offset from the first start. REAL or VIRTUAL
     * shots become MEASURED forward edges from parent to child, carrying the drawn position
     * difference. buildDisplayData must run first to supply positions and geolocations. Selected
     * closures then merge their endpoint vertices.
     */
    public void buildGraph(List<Integer> listIndexSelectedClosure){
        graph.clearAll();
        this.getSurveyData().stream().filter(s -> !s.getType().equals(TypeShot.CLOSURE.name())).forEach(
                s ->  graph.addVertex(new Vertex(s.getID()))
        );

        this.getSurveyData().stream().filter(s -> s.getType().equals(TypeShot.START.name())).forEach(
                s ->  {
                       // Map-pane offset of this start's geolocation from the first start's, so
                       // all starts share one frame in the graph.
                       Point2D relativelocationofstart = geolocationToMapPaneCoordinates(this.firstStartLocation, this.stationGeolocation[s.getID()]);
                       Vertex vertex = graph.findVertex(s.getID());
                       vertex.setPosition(new Point3D (relativelocationofstart.getX(), relativelocationofstart.getY(),0));
                       vertex.setTypePosition(TypePosition.FIXED);
                }
        );

        this.getSurveyData().stream().filter(s -> s.getType().equals(TypeShot.REAL.name()) || s.getType().equals(TypeShot.VIRTUAL.name())).forEach(
                s ->  {
                        Vertex vertexFrom = graph.findVertex(s.getFromID());
                        Vertex vertex = graph.findVertex(s.getID());
                    // A shot whose parent vertex or own vertex is missing gets no edge.
                    if (vertexFrom != null && vertex != null) {
                        // The edge vector subtracts local positions; parent and child were drawn
                        // from the same start through comeFromStationMap, so they share one frame.
                        DirectedEdge edge = new DirectedEdge (vertexFrom, vertex, this.getCoordinateStation(s.getID()).subtract( this.getCoordinateStation(s.getFromID())), TypeVector.MEASURED, Direction.FORWARD);
                        Point2D relativelocationofstart = geolocationToMapPaneCoordinates(this.firstStartLocation, this.stationGeolocation[s.getID()]);
                        vertex.setPosition(new Point3D (relativelocationofstart.getX(), relativelocationofstart.getY(),0));
                        vertex.setTypePosition(TypePosition.ESTIMATED);
                        graph.addEdge(edge);
                    }
                }
        );
        // Substitutions from a previous build are dropped before new ones are recorded.
        stationSubstitutions.clear();
        substituteStationClosure(listIndexSelectedClosure);
    }

    /**
     * Groups the endpoints of the selected closure shots into sets. Each closure joins the first
     * set that already holds one of its endpoints, or else starts a new set. Example: closures 5→9
     * then 9→12 give {5, 9, 12}. Each set keeps one centre: a START member if there is one,
     * otherwise an arbitrary member. Every other member's vertex is removed, its edges are
     * re-pointed to the centre, and the pair is recorded for buildCorrectionFromGraph.
     */
    private void substituteStationClosure(List<Integer> listIndexSelectedClosure) {
        listClosureConnectedSubGraph.clear();
        this.getSurveyData().stream().filter(s -> s.getType().equals(TypeShot.CLOSURE.name()) && listIndexSelectedClosure.contains(s.getID())).forEach
                (cl -> {
                     listClosureConnectedSubGraph.stream().filter(l -> l.contains(cl.getFromID())
                                                                    || l.contains(cl.getClosureToID())).findFirst().ifPresentOrElse(l -> {
                                                                                                                                                     l.add(cl.getFromID());
                                                                                                                                                     l.add(cl.getClosureToID());
                                                                                                                                      }, () -> {       HashSet<Integer> e = new HashSet<>();
                                                                                                                                                       e.add(cl.getFromID());
                                                                                                                                                       e.add(cl.getClosureToID());
                                                                                                                                                       listClosureConnectedSubGraph.add(e);
                                                                                                                                               }       );
                }
        );
        listClosureConnectedSubGraph.stream().forEach(sbg -> {
                                                                   AtomicInteger substitutionCenter = new AtomicInteger();
                                                                   sbg.stream().filter(e -> this.findByID(e).getType().equals(TypeShot.START.name())).findFirst().ifPresentOrElse(
                                                                                                                                              s -> substitutionCenter.set(s),
                                                                                                                                              () -> substitutionCenter.set(sbg.stream().findAny().orElse(-1))
                                                                   );
                                                                   // Errors are printed, and the remaining members are
                                                                   // still processed.
                                                                   sbg.stream().filter(e -> e != substitutionCenter.get()).forEach(s ->
                                                                                                                                               {   try {
                                                                                                                                                         stationSubstitutions.add(new StationSubstitution(s,substitutionCenter.get()));
                                                                                                                                                         graph.removeVertexByID(s);
                                                                                                                                                         Vertex lowVertex = graph.findVertex(substitutionCenter.get());
                                                                                                                                                         graph.getEdges().stream().filter(e -> e.getFirstVertex().getID() == s).forEach(e -> e.setFirstVertex(lowVertex));
                                                                                                                                                         graph.getEdges().stream().filter(e -> e.getSecondVertex().getID() == s).forEach(e -> e.setSecondVertex(lowVertex));
                                                                                                                                                    } catch (Exception ex){
                                                                                                                                                         System.out.println(ex.toString());
                                                                                                                                                    }
                                                                                                                                               }
                                                                   );
                                                        }
        );

    }

    /**
     * Full rebuild. It sizes the arrays from the highest ID, drops closures that reference missing
     * IDs, and loads the first start and the declinations. It then fills the ID tables, draws
     * every START in parallel, derives positions and geolocations, and checks for orphans. With
     * iscorrected, the summed Correction vectors are added while drawing. With
     * optimizedForLoopClosing, the previous neighbour lists and comeFromStationMap are reused, so
     * the shot links must be unchanged. Empty data leaves all state as it was.
     */
    public void buildDisplayData(Boolean iscorrected, Boolean optimizedForLoopClosing) throws DrawingException, OrphanException {
        if (com.garribex.types.Constant.PROFILING_CAVELIB) { Profiling.accumulationInClock("buildDisplayData"); }
        if (this.getSurveyData().size()>0) {
            fastData.highestID = getHighestID();
            // fastInit adds one, so every ID from 0 to highestID fits.
            this.fastInit(fastData.highestID, optimizedForLoopClosing);
            stationGeolocation = new Location[fastData.highestID + 1];
            if (com.garribex.types.Constant.PROFILING_CAVELIB) { Profiling.startClock(LinkProperties.REBUILDREDRAWCLOCK); }
            // Runs before the tables are built, so no closure that points at an absent ID enters
            // the arrays.
            removeFaultyClosures();
            if (com.garribex.types.Constant.PROFILING_CAVELIB) { Profiling.getClock(LinkProperties.REBUILDREDRAWCLOCK); }
            // Throws when no START shot exists, because getFirstStartLocation calls get on an
            // empty Optional.
            getFirstStart();
            // build Magnetic Declination if use Magnetic Azimuth
            makeDeclinationCorrectionMap();
            makeFastDataTable();
            makeFastAccessObject();
            makeFastCorrectionVector();
            makeFastTaille();
            makeFastDepthout();
            fastData.fastDistanceInitialized = false;
            initContainers();
            //Draw section o position
            ArrayList<SurveyData> listStartData = new ArrayList<>();
            fastData.startList.clear();
            fastData.closureSurveyDataList.clear();
            // Every START is drawn, but only non-CRL starts go into startList, which the
            // exit-distance code treats as exits.
            this.getSurveyData().stream().filter(item -> TypeShot.START.name().equals(item.getType()))
                                .peek(listStartData::add)
                                .filter(item -> !item.isCRL())
                                .forEach(item -> fastData.startList.add(item.getID()));

            this.getSurveyData().stream().filter(item -> TypeShot.CLOSURE.name().equals(item.getType()))
                                .forEach(fastData.closureSurveyDataList::add);
            // When optimizing this is skipped, so the previous map stays in use.
            if (!optimizedForLoopClosing) this.fillComeFromStationMap();

            // Each start gets its own queue; writes shared between threads happen in drawSeg and
            // drawSegment under lockFastData.
            listStartData.parallelStream().forEach(item -> {
                ArrayList<SegmentToDraw> listSegmentToDraw = new ArrayList<>();
                listSegmentToDraw.add(new SegmentToDraw(item.getID(), 0, 0, item.getDepth(), TypeShot.START.name(), item.getID()));
                drawSeg(listSegmentToDraw, iscorrected);
            });

            // These three steps need the finished station and segment lists, so they follow the
            // parallel drawing.
            makeFastPositionTable();
            fillGeolocationTable();
            checkForOrphanStation();
        }
        if (com.garribex.types.Constant.PROFILING_CAVELIB) { Profiling.accumulationOutClock("buildDisplayData"); }
    }

    /**
     * Removes closure shots whose from or closure-to ID matches no shot, so later steps can index
     * both endpoints.
     */
    private void removeFaultyClosures() {
       this.getSurveyData().removeAll(this.getSurveyData()
                                                                  .stream()
                                                                  .filter(d -> d.getType().equals(TypeShot.CLOSURE.toString()))
                                                                  .filter(d -> this.getSurveyData().stream().noneMatch(s -> s.getID() == d.getFromID())
                                                                            || this.getSurveyData().stream().noneMatch(s -> s.getID() == d.getClosureToID()))
                                                                  .collect(Collectors.toList()));
    }

    /**
     * With magnetic azimuths, stores one declination per shot ID. Each value comes from the first
     * start's latitude and longitude, altitude 0 and the year of the shot's date. Otherwise the
     * map stays empty and every lookup yields 0. Dates must parse with LocalDate.parse, which
     * expects the ISO year-month-day form.
     */
    private void makeDeclinationCorrectionMap() {
        constructionParameter.declinationCorrection.clear();
        if (getUseMagneticAzimuth()){
            getSurveyData().stream().forEach(s -> constructionParameter.declinationCorrection.put(s.getID(),
                                                                                                new Declination().igrf_Declination(firstStartLocation.latitude,
                                                                                                                                       (float) firstStartLocation.longitude,
                                                                                                                                       0,
                                                                                                                                       LocalDate.parse(s.getDate()).getYear()))
            );
        }
    }

   /**
    * Returns 0 for IDs without an entry, so true-north surveys need no special case.
    */
   public double getDeclinationCorrection(int idStation){
        return constructionParameter.declinationCorrection.getOrDefault(idStation, 0.0);
   }

    /**
     * Builds the parent-to-children index. Example: shots 2 and 3 both from station 1 give {1: [3,
     * 2]}, with the later shot first. Shots with fromID -1 are not listed as anyone's child.
     */
    private void fillComeFromStationMap() {
        comeFromStationMap.clear();
        this.getSurveyData().stream().filter(station -> station.getFromID() != Constant.NOT_DEFINED)
                .forEach(station -> comeFromStationMap.put(station.getFromID(), Stream.concat(Stream.of(station.getID()), comeFromStationMap.getOrDefault(station.getFromID(), new ArrayList<>()).stream()
                ).collect(Collectors.toList())));
    }

    /**
     * Records one shot: a LineColored from the origin to the end point, and a Station at the end
     * point carrying its start ID and correction. VIRTUAL shots keep the same hue at half opacity.
     */
    private void drawSegment(double fromX, double fromY, double fromDepth, Point2D actualpoint, SurveyData station, int idstart, Point2D correction) {
            Color col = Color.valueOf(station.getColor());
            if (col != null && TypeShot.VIRTUAL.name().equals(station.getType())) {
                col = col.deriveColor(0, 1, 1, 0.5);
            }
            fastData.sectionDrawFast.addElement(station.getID(), station.getSectionNoTags(), new Point2D(fromX, fromY), actualpoint, col, fromDepth, station.getDepth(), idstart);
            constructionParameter.addStation(new Station(station.getID(), actualpoint.getX(), actualpoint.getY(), station.getDepth(), station.getName(), col, idstart, station.getSection(), station.isLocked(), correction));
    }

    public ArrayList<Station> getListStation() {
        return constructionParameter.listStation;
    }

    public  ArrayList<String>  getListSectionNames() {return listSectionNames;}

    public void setListSectionNames(ArrayList<String>listSectionNames) {this.listSectionNames = listSectionNames;}

    public  ArrayList<LineColored>  getSectionfastData() {return fastData.sectionDrawFast.data;}

    public void setSectionfastData(ArrayList<LineColored>value) {this.fastData.sectionDrawFast.data = value;}

    /**
     * Converts a local plan offset around a start into longitude and latitude. Latitude grows by y
     * / circ * 360 degrees; longitude grows by x / circ * 360, divided by the cosine of the new
     * latitude. circ depends on whether the unit is feet. Example with the non-feet circ: y = 1000
     * adds about 0.00898 degrees of latitude.
     */
    private Point2D getLocationfromCenterGPSandOffset(int idfirststart, double segmStartX, double segmStartY) {
        double circ;
        if (getUnit().contains(Constant.FEETUNIT.getSymbol())) {
            circ = 131479920.766667;
        } else {
            circ = 40075160.0;
        }

        SurveyData startlocation = findFastByID(idfirststart);

        if (startlocation == null) return new Point2D(0,0);

        double geStartLat = findFastByID(idfirststart).getLatitude();
        double geStartLong = findFastByID(idfirststart).getLongitude();
        return new Point2D(geStartLong + ((segmStartX / circ) * 360) / Math.cos(((geStartLat + (segmStartY / circ) * 360) / 360) * 2 * Math.PI), (geStartLat + (segmStartY / circ) * 360));
    }

    /**
     * Converts both corners of a local bounds box, so the resulting width and height are longitude
     * and latitude spans in degrees.
     */
    public BoundingBox getLocationBoundsfromCenterGPSandOffset(int idfirststart, Bounds bounds) {
        Point2D minPoint = getLocationfromCenterGPSandOffset(idfirststart, bounds.getMinX(), bounds.getMinY());
        Point2D maxPoint = getLocationfromCenterGPSandOffset(idfirststart, bounds.getMaxX(), bounds.getMaxY());
        return new BoundingBox(minPoint.getX(), minPoint.getY(), (maxPoint.getX() - minPoint.getX()), (maxPoint.getY() - minPoint.getY()));
    }

    public Point3D getOffset(int idstart, double segmStartX, double msegmStartY, double msegmDepthstart) {
        return getOffset(idstart, segmStartX, msegmStartY, msegmDepthstart, firstStartLocation);
    }

    /**
     * Shifts local coordinates by the start's map-pane offset from referencestart, leaving depth
     * unchanged. A null geolocation for the start gives a zero shift.
     */
    public Point3D getOffset(int idstart, double segmStartX, double msegmStartY, double msegmDepthstart, Location referencestart) {
        Point2D result = geolocationToMapPaneCoordinates(referencestart, stationGeolocation[idstart]);
        return new Point3D(segmStartX + result.getX(), msegmStartY + result.getY(), msegmDepthstart);
    }

    /**
     * Uses the first START in survey order and throws NoSuchElementException when there is none.
     */
    public Location getFirstStartLocation() {
        SurveyData station = this.getSurveyData().stream().filter(s -> TypeShot.START.name().equals(s.getType())).findFirst().get();
        return new Location(station.getLatitude(), station.getLongitude(), station.getDepthIn());
    }

    public int getFirstStartId() {
        SurveyData station = this.getSurveyData().stream().filter(s -> TypeShot.START.name().equals(s.getType())).findFirst().get();
        return station.getID();
    }

    /**
     * Flat projection of the difference between two geolocations. x is the longitude difference
     * times circ / 360, scaled by the cosine of the mean latitude. y is the negated latitude
     * difference times circ / 360, so north is negative y as in drawSeg. Example: a latitude
     * difference of 0.001 with the non-feet circ gives y ≈ -111.3. If either location is null the
     * result is (0, 0).
     */
    public Point2D geolocationToMapPaneCoordinates(Location start, Location end) {
        Point2D p= new Point2D(0.0,0.0);
        if (start != null && end != null) {
            double circ;
            if (getUnit().contains(Constant.FEETUNIT.getSymbol())) {
                circ = 131479920.766667;
            } else {
                circ = 40075160.0;
            }
            p =  new Point2D((end.longitude - start.longitude) * circ / 360 * Math.cos(((start.latitude + end.latitude)) / 2 / 360 * 2 * Math.PI), -(end.latitude - start.latitude) * circ / 360);
            return p;
        }
        return p;
    }

    /**
     * Gives each drawn station a geolocation from its segment end point and its start's latitude
     * and longitude, inverting geolocationToMapPaneCoordinates. y is subtracted because north is
     * negative y. Altitude is the negated end depth, divided by 3.28084 when the unit is feet.
     */
    private void fillGeolocationTable() {
        double circ;
        if (getUnit().contains(Constant.FEETUNIT.getSymbol())) {
            circ = 131479920.766667;
        } else {
            circ = 40075160.0;
        }
        this.getSectionfastData().forEach(segm -> {
             double geStartLat = fastData.dataArray[segm.IDStart].getLatitude();
             double geStartLong = fastData.dataArray[segm.IDStart].getLongitude();
             stationGeolocation[segm.ID] = new Location(geStartLat - (segm.end.getY() / circ) * 360,
                                                        geStartLong + ((segm.end.getX() / circ) * 360) / Math.cos(((geStartLat - (segm.end.getY() / circ) * 360) / 360) * 2 * Math.PI),
                                                        getUnit().contains(Constant.FEETUNIT.getSymbol()) ? -segm.depthEnd / 3.28084 : -segm.depthEnd);
        });
    }

    /**
     * Same walk over segments as fillGeolocationTable, but it converts offsets through the
     * latitude-dependent degree lengths below.
     */
    private void fillGeolocationTableAlternative() {
        double circ;
        if (getUnit().contains(Constant.FEETUNIT.getSymbol())) {
            circ = 131479920.766667;
        } else {
            circ = 40075160.0;
        }
        this.getSectionfastData().forEach(segm -> {
             double geStartLat = fastData.dataArray[segm.IDStart].getLatitude();
             double geStartLong = fastData.dataArray[segm.IDStart].getLongitude();
             stationGeolocation[segm.ID] = calculateGeolocationFromLocationAndDistanceXY(geStartLong, geStartLat, segm.end.getX(), segm.end.getY(), -segm.depthEnd);
        });
    }

    /**
     * Works in metres, so feet inputs are first divided by 3.2808. Example at latitude 0: a degree
     * of latitude spans 110574.27 and a degree of longitude 111319.46, so dy = 1105.74 adds 0.01
     * degrees of latitude.
     */
    private Location calculateGeolocationFromLocationAndDistanceXY(double longitude, double latitude, double dx, double dy, double altitude) {
        /*
         * the lengths of degrees of latitude and longitude can be calculated with the following formulae:
         * latitude : 1 deg = (111132.92 - 559.82 * cos (2 * latitude) + 1.175 * cos (4 * latitude) - 0.0023 * cos (6 * latitude)),
         * longitude: 1 deg = (111412.84 * cos (latitude) - 93.5 * cos (3 * latitude) + 0.118 * cos (5 * latitude))
         * */

        if (this.getUnit().contains(Constant.FEETUNIT.getSymbol())) {
            dx /= 3.2808;
            dy /= 3.2808;
            altitude /= 3.2808;
        }

        double latitudeRad = (latitude / 180 * Math.PI); //from degrees to radians
        double lengthOfDegLatitude  = (111132.92 - 559.82 * Math.cos(2 * latitudeRad) + 1.175 * Math.cos(4 * latitudeRad) - 0.0023 * Math.cos(6 * latitudeRad));
        double lengthOfDegreLongitude = (111412.84 * Math.cos(latitudeRad) - 93.5 * Math.cos(3 * latitudeRad) + 0.118 * Math.cos(5 * latitudeRad));
        return new Location(latitude + (dy / lengthOfDegLatitude), longitude + (dx / lengthOfDegreLongitude), altitude);
    }

    /**
     * Must run before makeDeclinationCorrectionMap and buildGraph, which read firstStartLocation.
     */
    private void getFirstStart() {
        this.firstStartLocation = getFirstStartLocation();
    }


    /**
     * Profile at a branch end: direction comes from the incoming shot only.
     */
    public void createProfileEnd(int idFrom, int idCurrent, boolean replaceExisting) {
        createProfile(idFrom, idCurrent, -1, false, replaceExisting);
    }

    /**
     * Profile collapsed onto the station: all four walls sit at the station itself.
     */
    public void createProfileCenter(int idCurrent, int idTo, boolean replaceExisting) {
        createProfile(-1, idCurrent, idTo, true, replaceExisting);
    }

    /**
     * Profile at a branch start: direction comes from the outgoing shot only.
     */
    public void createProfileStart(int idCurrent, int idTo, boolean replaceExisting) {
        createProfile(-1, idCurrent, idTo, false, replaceExisting);
    }

    /**
     * Returns the origin for stations never drawn; the ID must still be inside the array.
     */
    public Point3D getCoordinateStation(int ID) {
        if (fastData.positionArray[ID] == null) {
            return new Point3D(0, 0, 0);
        }
        return fastData.positionArray[ID];
    }

    /**
     * Builds a cross-section at IDcurrent. The incoming and outgoing plan directions are
     * normalised and their perpendiculars summed, so left and right walls lie along the bisector
     * of the bend. Roof and bottom use the summed directions themselves, so they are offset in
     * plan along the travel direction and keep the station's depth. Example: incoming (1,0) and
     * outgoing (0,1) give a right normal of (-1,1), normalised to about (-0.707, 0.707). Each wall
     * is the station position plus its normal times the LRUD distance, moved into the first
     * start's frame by getOffset.
     */
    public void createProfile(int IDfrom, int IDcurrent, int IDto, boolean center, boolean replaceExisting) {
        Point3D pointfrom = new Point3D(0.0, 0.0, 0.0);
        Point3D pointcurrent=new Point3D(0.0, 0.0, 0.0);
        Point3D pointto = new Point3D(0.0, 0.0, 0.0);
        // A missing neighbour reuses the current station, which makes one direction zero; that
        // direction is replaced by the other below. With both IDs -1 all points stay at the
        // origin.
        if (IDfrom != -1 && IDto != -1) {
            pointfrom = this.getCoordinateStation(IDfrom);
            pointcurrent = this.getCoordinateStation(IDcurrent);
            pointto = this.getCoordinateStation(IDto);
        } else if (IDfrom == -1 && IDto != -1) {
            pointfrom = pointcurrent = getCoordinateStation(IDcurrent);
            pointto = getCoordinateStation(IDto);
        } else if (IDto == -1 && IDfrom != -1) {
            pointfrom = getCoordinateStation(IDfrom);
            pointcurrent = pointto = getCoordinateStation(IDcurrent);
        }
        Point2D segfrom = new Point2D(pointcurrent.getX() - pointfrom.getX(), pointcurrent.getY() - pointfrom.getY());
        Point2D segto = new Point2D(pointto.getX() - pointcurrent.getX(), pointto.getY() - pointcurrent.getY());

        // A zero direction borrows the other one, so an end station uses its single shot in both
        // roles.
        if (segfrom.magnitude() == 0) {
            segfrom = segto;
        }
        if (segto.magnitude() == 0) {
            segto = segfrom;
        }
        if (!Objects.equals(segfrom, new Point2D(0, 0))) {
            segfrom = segfrom.normalize();
        }
        if (!Objects.equals(segto, new Point2D(0, 0))) {
            segto = segto.normalize();
        }

        SurveyData rowcurrent = findFastByID(IDcurrent);
        Point2D normalright = new Point2D(-segfrom.getY(), segfrom.getX()).add(new Point2D(-segto.getY(), segto.getX()));
        Point2D normalleft = new Point2D(segfrom.getY(), -segfrom.getX()).add(new Point2D(segto.getY(), -segto.getX()));
        Point2D normalroof = new Point2D(segfrom.getX(), segfrom.getY()).add(new Point2D(segto.getX(), segto.getY()));
        Point2D normalbottom = new Point2D(-segfrom.getX(), -segfrom.getY()).add(new Point2D(-segto.getX(), -segto.getY()));

        SurveyData currentsurveydata = findFastByID(IDcurrent);
        // A stored profile azimuth overrides the computed normals; right and left stay opposite,
        // and so do roof and bottom.
        if (currentsurveydata.getShape().isHasProfileAzimut()) {
            double angleprofile = currentsurveydata.getShape().getProfileAzimut();
            normalright = new Point2D(-Math.sin(Utils.convertDegreetoRadian(-angleprofile)), -Math.cos(Utils.convertDegreetoRadian(-angleprofile)));
            normalleft = normalright.multiply(-1);
            normalroof = new Point2D(-Math.cos(Utils.convertDegreetoRadian(-angleprofile)), Math.sin(Utils.convertDegreetoRadian(-angleprofile)));
            normalbottom = normalroof.multiply(-1);
        }

        // Zero-length normals, for example from a full reversal, fall back to (0,1).
        if (normalright.magnitude() == 0) {
            normalright = new Point2D(0, 1);
        } else {
            normalright = normalright.normalize();
        }
        if (normalleft.magnitude() == 0) {
            normalleft = new Point2D(0, 1);
        } else {
            normalleft = normalleft.normalize();
        }
        if (normalroof.magnitude() == 0) {
            normalroof = new Point2D(0, 1);
        } else {
            normalroof = normalroof.normalize();
        }
        if (normalbottom.magnitude() == 0) {
            normalbottom = new Point2D(0, 1);
        } else {
            normalbottom = normalbottom.normalize();
        }

        Profile profile = new Profile();
        profile.IDStation = IDcurrent;
        profile.fromID = IDfrom;
        profile.toID = IDto;
        // A station never drawn maps to start 0 here.
        int startofcurrentstation = findStartOfStation(IDcurrent);

        if (center) {
            profile.rightWall = getOffset(startofcurrentstation, pointcurrent.getX(), pointcurrent.getY(), pointcurrent.getZ());
            profile.leftWall = getOffset(startofcurrentstation, pointcurrent.getX(), pointcurrent.getY(), pointcurrent.getZ());
            profile.bottomWall = getOffset(startofcurrentstation, pointcurrent.getX(), pointcurrent.getY(), pointcurrent.getZ());
            profile.roofWall = getOffset(startofcurrentstation, pointcurrent.getX(), pointcurrent.getY(), pointcurrent.getZ());
        } else {
            profile.rightWall = getOffset(startofcurrentstation, pointcurrent.getX() + (normalright.getX() * rowcurrent.getRight()), pointcurrent.getY() + (normalright.getY() * rowcurrent.getRight()), pointcurrent.getZ());
            profile.leftWall = getOffset(startofcurrentstation, pointcurrent.getX() + (normalleft.getX() * rowcurrent.getLeft()), pointcurrent.getY() + (normalleft.getY() * rowcurrent.getLeft()), pointcurrent.getZ());
            profile.bottomWall = getOffset(startofcurrentstation, pointcurrent.getX() + normalbottom.getX() * rowcurrent.getDown(), pointcurrent.getY() + normalbottom.getY() * rowcurrent.getDown(), pointcurrent.getZ());
            profile.roofWall = getOffset(startofcurrentstation, pointcurrent.getX() + (normalroof.getX() * rowcurrent.getUp()), pointcurrent.getY() + (normalroof.getY() * rowcurrent.getUp()), pointcurrent.getZ());
        }
        // Only a profile with the same from, current and to IDs is replaced.
        if (replaceExisting) {
            listProfile.removeIf(p -> p.fromID == IDfrom && p.IDStation == IDcurrent && p.toID == IDto);
        }
        addProfileToList(profile);
    }

    /**
     * Valid only after buildDisplayData; returns 0 for stations no start reached.
     */
    public int findStartOfStation(int indice) {
        return fastData.indexConnectedStartArray[indice];
    }

    /**
     * For every non-closure shot that has a parent, links parent and child in both directions. The
     * result is the survey-only graph used by getShortestWayReal. Lists are created for every
     * index up to the largest ID + 1. getAsInt throws when indexList is empty.
     */
    public void buildNeighbourNodesReal() {
        final int maxindice = fastData.indexList.stream().mapToInt(s -> s).max().getAsInt()+1;
        fastData.neighbourNodesRealList.clear();
        for (int i = 0; i <= maxindice; i++) {
            fastData.neighbourNodesRealList.add(new ArrayList<>());
        }
        fastData.indexList.stream().filter(i -> fastData.fromArray[i] != Constant.NOT_DEFINED && fastData.goesToArray[i] == Constant.NOT_DEFINED).peek(i -> fastData.neighbourNodesRealList.get(fastData.fromArray[i]).add(i)).forEach(i -> fastData.neighbourNodesRealList.get(i).add(fastData.fromArray[i]));
    }

    /**
     * Clears corrections and loops, then searches a survey-only path for each closure shot and
     * stores a Loop. The closures are processed in parallel, and addLoop is synchronized.
     * buildDisplayData must have run to supply positions and indexList.
     */
    public void buildLoop() {
        if (com.garribex.types.Constant.PROFILING_CAVELIB) { Profiling.startTimer(); }
        if (com.garribex.types.Constant.PROFILING_CAVELIB) { Profiling.next("StartBuildLoop"); }
        if (com.garribex.types.Constant.PROFILING_CAVELIB) { Profiling.startAccumulationClock("getShortestWayReal"); }
        this.getListCorrection().clear();
        listLoop.clear();
        if (this.getSurveyData().isEmpty()) {
            return;
        };
        buildNeighbourNodesReal();

        // A closure from a station to itself has nothing to close.
        this.getSurveyData().parallelStream().filter(s -> s.getClosureToID() != Constant.NOT_DEFINED && s.getFromID()!= s.getClosureToID()).forEach(item -> makeLoopElement(item.getFromID(), item.getClosureToID(), item.getID()));
        if (com.garribex.types.Constant.PROFILING_CAVELIB) {Profiling.readAccumulationClock("getShortestWayReal","buildLoopEnd");}
    }

    /**
     * A closure with a survey path becomes an "L" loop along that path. One without a path becomes
     * a "C" connection running through each endpoint's START. Returns false when the connection
     * cannot be built because a station has no entry.
     */
    private boolean makeLoopElement(int icomesfrom, int igoesto, int closureID) {
        WayResult wayResult = getShortestWayReal(icomesfrom, igoesto);
        if(wayResult.distance.isEmpty()) {
            Loop loop;
            if ((loop = makeWayConnection(icomesfrom, igoesto, closureID)) == null) return false;
                loop.array = wayResult.array;
                loop.IDfrom = icomesfrom;
                loop.IDto = igoesto;
                loop.IDStation = closureID;
                addLoop(loop);
        } else {
            Loop loop;
            if ((loop = makeWayLoop(icomesfrom, igoesto, closureID, wayResult.array)) ==null) return false;
                loop.array = wayResult.array;
                loop.IDfrom = icomesfrom;
                loop.IDto = igoesto;
                loop.IDStation = closureID;
                addLoop(loop);
        }
        return true;
    }

    synchronized private void addLoop(Loop loop) {
        this.listLoop.add(loop);
    }

    /**
     * A* over the survey-plus-closure neighbours, using straight-line distance as the heuristic,
     * and returns only the path length. The open set is scanned linearly for the lowest f_score,
     * so each step costs time proportional to its size. The heuristic at the end station is 0, so
     * the returned f_score equals the path length.
     */
    public OptionalDouble getShortestWay(int IDstart, int IDend) {
        List<Integer> closedset = new ArrayList<>();
        List<Integer> openset = new ArrayList<>();
        double[] g_score = new double[fastData.highestID + 1];
        double[] h_score = new double[fastData.highestID + 1];
        double[] f_score = new double[fastData.highestID + 1];

        openset.add(IDstart);
        g_score[IDstart] = 0;
        h_score[IDstart] = distanceLineaireSameStart(IDstart, IDend);
        f_score[IDstart] = h_score[IDstart];
        while (openset.size() > 0) {
            int indice = openset.get(0);
            for (int item : openset) {
                if (f_score[item] < f_score[indice]) {
                    indice = item;
                }
            }
            if (indice == IDend) {
                return OptionalDouble.of(f_score[indice]);
            }
            openset.remove(Integer.valueOf(indice));
            closedset.add(indice);
            for (int y : getNeighborNodes(indice)) {
                if (closedset.contains(y)) continue;
                double tentative_g_score = g_score[indice] + distanceLineaireSameStart(indice, y);
                boolean isbetter;
                if (!openset.contains(y)) {
                   openset.add(y);
                   isbetter = true;
                } else {
                    isbetter = tentative_g_score < g_score[y];
                }
                if (isbetter) {
                    g_score[y] = tentative_g_score;
                    h_score[y] = distanceLineaireSameStart(y, IDend);
                    f_score[y] = g_score[y] + h_score[y];
                }
            }
        }
        return OptionalDouble.empty();
    }

    /**
     * Same A* as getShortestWay but over survey-only neighbours. It also records each station's
     * predecessor in arrayway and memoises the result per pair. Following arrayway from IDend
     * leads back to IDstart. An empty distance means there is no path; arrayway is still returned
     * and cached.
     */
    public WayResult getShortestWayReal(int IDstart, int IDend) {
        if (com.garribex.types.Constant.PROFILING_CAVELIB) { Profiling.accumulationInClock("getShortestWayReal"); }
        if (getShortestWayRealCache.containsKey(new WayRequest(IDstart, IDend))){
            return getShortestWayRealCache.get(new WayRequest(IDstart, IDend));
        } else {
            int[] arrayway = new int[fastData.highestID + 1];
            ArrayList<Integer> closedset = new ArrayList<>();
            ArrayList<Integer> openset = new ArrayList<>();
            openset.add(IDstart);
            double[] g_score = new double[fastData.highestID + 1];
            double[] h_score = new double[fastData.highestID + 1];
            double[] f_score = new double[fastData.highestID + 1];
            g_score[IDstart] = 0;
            h_score[IDstart] = distanceLineaireSameStart(IDstart, IDend);
            f_score[IDstart] = h_score[IDstart];
            while (openset.size() > 0) {
                int x = openset.get(0);
                for (int item : openset) {
                    if (f_score[item] < f_score[x]) {
                        x = item;
                    }
                }
                if (x == IDend) {
                    if (com.garribex.types.Constant.PROFILING_CAVELIB) { Profiling.accumulationOutClock("getShortestWayReal"); }
                    OptionalDouble distance = OptionalDouble.of(f_score[x]);
                    getShortestWayRealCache.put(new WayRequest(IDstart, IDend), new WayResult(distance, arrayway));
                    return new WayResult(distance, arrayway);
                }
                openset.remove(Integer.valueOf(x));
                closedset.add(x);
                for (int y : getNeighborNodesReal(x)) {
                    if (closedset.contains(y)) continue;
                    double tentative_g_score = g_score[x] + distanceLineaireSameStart(x, y);
                    boolean isbetter;
                    if (!openset.contains(y)) {
                        openset.add(y);
                        isbetter = true;
                    } else {
                        isbetter = tentative_g_score < g_score[y];
                    }
                    if (isbetter) {
                        // Predecessor toward IDstart; slots never reached stay 0.
                        arrayway[y] = x;
                        g_score[y] = tentative_g_score;
                        h_score[y] = distanceLineaireSameStart(y, IDend);
                        f_score[y] = g_score[y] + h_score[y];
                    }
                }
            }
            if (com.garribex.types.Constant.PROFILING_CAVELIB) { Profiling.accumulationOutClock("getShortestWayReal"); }
            if (com.garribex.types.Constant.PROFILING_CAVELIB) { Profiling.readAccumulationClock("getShortestWayReal", "ST:" + IDstart + " END:" + IDend); }
            getShortestWayRealCache.put(new WayRequest(IDstart, IDend), new WayResult(OptionalDouble.empty(), arrayway));
            return new WayResult(OptionalDouble.empty(), arrayway);
        }
    }

    /**
     * Walks arrayway from start until it reaches arrival, collecting length, declination-corrected
     * azimuth and depth for each station. arrayway must lead from start to arrival, meaning it
     * came from getShortestWayReal(arrival, start).
     */
    public ArrayList<DataStationFast> buildWayFromArray(int start, int arrival, int[] arrayway) {
        ArrayList<DataStationFast> listStation = new ArrayList<>();
        int currentStationID = start;
        SurveyData stationSurveyDataStart = this.getDataArray()[currentStationID];
        listStation.add(new DataStationFast(stationSurveyDataStart.getLength(), stationSurveyDataStart.getAzimut() + getDeclinationCorrection(currentStationID), stationSurveyDataStart.getDepth()));
        while (currentStationID != arrival) {
            currentStationID = arrayway[currentStationID];
            SurveyData stationSurveyData = this.getDataArray()[currentStationID];
            listStation.add(new DataStationFast(stationSurveyData.getLength(), stationSurveyData.getAzimut() + getDeclinationCorrection(currentStationID), stationSurveyData.getDepth()));
        }
        return listStation;
    }

    /**
     * Distance between geolocations, so it works across different starts; a negative target yields
     * Double.MAX_VALUE.
     */
    public double distanceLineaire(int IDfrom, int IDto) {
        if (IDto < 0) return Double.MAX_VALUE;
        return Utils.distancelocations(stationGeolocation[IDfrom], stationGeolocation[IDto], getUnit());
    }

    /**
     * Length of the shortest survey path to any non-CRL start.
     */
    public double getShortestWayToExitReal(int IDitem) {
        return distanceToExitReal(IDitem, fastData.startList);
    }

    /**
     * A straight line is never longer than the path, so a start whose straight-line distance
     * already exceeds the best path found is skipped without a search. Returns Double.MAX_VALUE
     * when no start is reachable.
     */
    private double distanceToExitReal(int IDitem, ArrayList<Integer> collection) {
        double distance = Double.MAX_VALUE;
        for (int item: collection){
            if (this.distanceLineaireSameStart(IDitem, item) > distance) {
                continue;
            }
            OptionalDouble result = getShortestWayReal(IDitem, item).distance;
            if (result.isPresent()) {
                double numresult = result.getAsDouble();
                if (numresult < distance) distance = numresult;
            }
        }
        return distance;
    }

    /**
     * Straight-line distance between local positions. It is meaningful only when both stations
     * were drawn from the same start, since each start is drawn from (0,0). A negative target or
     * an undrawn station gives Double.MAX_VALUE, which makes such neighbours very costly in the A*
     * searches.
     */
    public double distanceLineaireSameStart(int IDfrom, int IDto) {
        if (IDto < 0) return Double.MAX_VALUE;
        Point3D pstart = fastData.positionArray[IDfrom];
        Point3D pend = fastData.positionArray[IDto];
        if (pstart == null) {
            return Double.MAX_VALUE;
        }
        if (pend == null) {
            return Double.MAX_VALUE;
        }
        return pend.subtract(pstart).magnitude();
    }

    /**
     * Requires buildNeighbourNodesReal first.
     */
    private ArrayList<Integer> getNeighborNodesReal(int x) {
        return fastData.neighbourNodesRealList.get(x);
    }

    /**
     * Requires buildNeighbourNodes first.
     */
    private ArrayList<Integer> getNeighborNodes(int x) {
        return fastData.neighbourNodesList.get(x);
    }

    /**
     * Follows the predecessor array from IDend back to IDstart, copying each station in white and
     * joining consecutive stations with shots, then appends IDstart itself. The first path station
     * is therefore IDend and the last is IDstart; closeLoop relies on this order for the
     * misclosure.
     */
    private Loop makeWayLoop(int IDstart, int IDend, int closureID, int[] arrayway) {
        Loop loop = new Loop();
        int posi = IDend;
        Station stfrom = null;
        do {
            Station st = getCopyOfStation(posi);
            st.color = Color.WHITE;
            if (stfrom != null) {
                loop.pathShots.add(new Shot(stfrom, st));
            }
            loop.pathStations.add(st);
            posi = arrayway[posi];
            stfrom = new Station(st);
        } while (posi != IDstart);
        Station ststart = getCopyOfStation(IDstart);
        ststart.color = Color.WHITE;
        loop.pathStations.add(ststart);
        loop.pathShots.add(new Shot(stfrom, ststart));
        loop.ID = -1;
        loop.closureID = closureID;
        loop.typeLoop = Loop.LOOP;
        makeOrientation(loop);
        return loop;
    }

    /**
     * Follows fromID links up to a START shot. The step count is capped at the number of shots
     * plus one, so a cycle in the links ends with -1 instead of looping forever.
     */
    public int getEntryofStation(int p) {
        int stationid = p;
        int counter = 0;
        while (!TypeShot.START.name().equals(findFastByID(stationid).getType())) {
            stationid = findFastByID(stationid).getFromID();
            counter++;
            if (counter == this.getSurveyData().size() + 1) {
                return -1;
            }
        }
        return stationid;
    }

    /**
     * With reverse, the search runs from the entry to p, so arrayway leads from p back to the
     * entry; without it, arrayway leads from the entry back to p. A station without an entry gets
     * an empty result with a null array.
     */
    public WayResult getShortestWayToExit(int p, boolean reverse) {
        final int entrystation = getEntryofStation(p);
        if (entrystation == -1) {
            return new WayResult(OptionalDouble.empty(),null);
        }
        if (!reverse) {
            return getShortestWayReal(p, entrystation);
        } else {
            return getShortestWayReal(entrystation, p);
        }
    }

    /**
     * Builds a "C" path for a closure whose two ends share no survey path. It runs from IDstart
     * back to its entry, then from IDend's entry down to IDend. No shot joins the two entries;
     * closeLoop accounts for that gap with the offset between the two starts. Stations are copied
     * from the drawn list, so buildDisplayData must have run.
     */
    private Loop makeWayConnection(int IDstart, int IDend, int closureID) {
        Loop distanceway = new Loop();
        Station[] arraystation = new Station[fastData.highestID + 1];
        int[] arrayway = getShortestWayToExit(IDstart, true).array; //building WayArray from IDStart to Start of the Branch in Reverse
        constructionParameter.listStation.forEach(item -> arraystation[item.IDStation] = item);
        int posi = IDstart;
        int entryofstart = getEntryofStation(IDstart); //go to the Start Point of the Branch
        Station st;
        Station stfrom = null;
        if (entryofstart == -1) return null;
        if (entryofstart != IDstart) {
            do {
                st = new Station(arraystation[posi]);
                st.color = Color.WHITE;
                if (stfrom != null) {
                    distanceway.pathShots.add(new Shot(stfrom, st));
                }
                distanceway.pathStations.add(st);
                posi = arrayway[posi];  //get back in reverse path
                stfrom = new Station(st);
            } while (posi != entryofstart); //until it return to the station
        }
        Station ststart = new Station(arraystation[entryofstart]);
        ststart.color = Color.WHITE;
        distanceway.pathStations.add(ststart);
        if (stfrom != null) {
            distanceway.pathShots.add(new Shot(stfrom, ststart));
        }
        // Here arrayway leads from the entry toward IDend.
        arrayway = getShortestWayToExit(IDend, false).array;//building WayArray to IDend in positive way from entryofstart(end) to Start of the Branch
        int posie = getEntryofStation(IDend);
        // Reset so the second half starts a new chain instead of joining the last station of the
        // first half.
        stfrom = null;
        if (posie != IDend) {
            do {
                st = new Station(arraystation[posie]);
                st.color = Color.WHITE;
                if (stfrom != null) {
                    distanceway.pathShots.add(new Shot(stfrom, st));
                }
                distanceway.pathStations.add(st);
                posie = arrayway[posie];
                stfrom = new Station(st);
            } while (posie != IDend);
        }
        final Station stend = new Station(arraystation[IDend]);
        stend.color = Color.WHITE;
        distanceway.pathStations.add(stend);
        if (stfrom != null) {
            distanceway.pathShots.add(new Shot(stfrom, stend));
        }
        distanceway.ID = -1;
        distanceway.closureID = closureID;
        makeOrientation(distanceway);
        distanceway.typeLoop = Loop.CONNECTION;
        return distanceway;
    }

    /**
     * A shot counts as travelled in reverse when its outStation's recorded parent is not its
     * inStation; closeLoop flips the sign of corrections for those shots.
     */
    private void makeOrientation(Loop lp) {
        lp.pathShots.forEach(item -> item.reverseTravel= (findFastByID(item.outStation.IDStation).getFromID() != item.inStation.IDStation));
    }

    /**
     * Linear search; an unknown ID gives a blank Station.
     */
    private Station getCopyOfStation(int id) {
        for (Station station : constructionParameter.listStation) {
            if (station.IDStation == id) {
                return new Station(station);
            }
        }
        return new Station();
    }

    /**
     * Like buildNeighbourNodesReal, but it also links each closure shot's from and closure-to
     * stations in both directions, so searches and the exit walker can cross closures.
     */
    public void buildNeighbourNodes() {
        final int maxindice = fastData.indexList.stream().mapToInt(s -> s).max().getAsInt()+1;
        fastData.neighbourNodesList.clear();
        for (int i = 0; i <= maxindice; i++) {
            fastData.neighbourNodesList.add(new ArrayList<>());
        }
        fastData.indexList.stream().peek(i -> {if (fastData.fromArray[i] != Constant.NOT_DEFINED && fastData.goesToArray[i] == Constant.NOT_DEFINED) {
                                                    fastData.neighbourNodesList.get(fastData.fromArray[i]).add(i);
                                                    fastData.neighbourNodesList.get(i).add(fastData.fromArray[i]);
                }
        })
        .filter(i -> fastData.fromArray[i] >= 0 && fastData.goesToArray[i] >= 0)
        .peek(i -> fastData.neighbourNodesList.get(fastData.fromArray[i]).add(fastData.goesToArray[i]))
        .forEach(i -> fastData.neighbourNodesList.get(fastData.goesToArray[i]).add(fastData.fromArray[i]));
    }


    /**
     * Spreads a loop's misclosure over its movable stations after rebuilding the path from the
     * closure shot. For "C" loops the misclosure is the closure-from position minus the closure-to
     * position, minus the map-pane offset between their starts. For "L" loops it is the first path
     * station minus the last. Each unlocked, not yet corrected station gets a share proportional
     * to its shot length. Example: (0.6,0,0) over movable lengths 10 and 20 gives (0.2,0,0) and
     * (0.4,0,0).
     */
    public void closeLoop(Loop loop) {
        Point3D correctionvector;
        SurveyData closureShot = findFastByID(loop.closureID);
        if (loop.typeLoop.equals(Loop.CONNECTION)) {
            loop = makeWayConnection(closureShot.getFromID(), closureShot.getClosureToID(), closureShot.getID());
            Station closurefromstation = loop.findStationInPathByID(closureShot.getFromID());
            Station closuretostation = loop.findStationInPathByID(closureShot.getClosureToID());
            Station startclosurefromstation = getListStation().stream().filter(s -> s.IDStation == closurefromstation.IDStart).findFirst().orElse(new Station());
            Station startclosuretostation = getListStation().stream().filter(s -> s.IDStation == closuretostation.IDStart).findFirst().orElse(new Station());
            final Point2D shiftstarts = geolocationToMapPaneCoordinates(this.stationGeolocation[startclosurefromstation.IDStation], this.stationGeolocation[startclosuretostation.IDStation]);
            correctionvector = closurefromstation.position.subtract(closuretostation.position).subtract(new Point3D(shiftstarts.getX(), shiftstarts.getY(), 0));
            if (com.garribex.types.Constant.PROFILING_CAVELIB) { Profiling.getClock("closeLoop","makeWayConnection");}
        } else {
            if (com.garribex.types.Constant.PROFILING_CAVELIB) { Profiling.accumulationInClock("makeWayLoop"); }
            loop = makeWayLoop(closureShot.getFromID(), closureShot.getClosureToID(), closureShot.getID(), loop.array);
            if (com.garribex.types.Constant.PROFILING_CAVELIB) { Profiling.accumulationOutClock("makeWayLoop"); }
            correctionvector = loop.pathStations.get(0).position.subtract(loop.pathStations.get(loop.pathStations.size() - 1).position);
            if (com.garribex.types.Constant.PROFILING_CAVELIB) { Profiling.getClock("closeLoop","makeWayLoop");}
        }
        // Total length of the shots that will receive a share, used as the denominator; the next
        // loop applies the same eligibility test.
        double lengthstationmoveable = 0;
        for (Shot sh : loop.pathShots) {
            if (sh.reverseTravel) {
                if (getListCorrection().stream().noneMatch(st -> st.ID == sh.inStation.IDStation) && !findFastByID(sh.inStation.IDStation).isLocked()) {
                    lengthstationmoveable += fastData.lengthArray[sh.inStation.IDStation];
                }
            } else if (getListCorrection().stream().noneMatch(st -> st.ID == sh.outStation.IDStation) && !findFastByID(sh.outStation.IDStation).isLocked()) {
                lengthstationmoveable += fastData.lengthArray[sh.outStation.IDStation];
            }
        }
        if (com.garribex.types.Constant.PROFILING_CAVELIB) { Profiling.getClock("closeLoop","lengthstationmoveable");}
        for (Shot sh : loop.pathShots) {
            if (sh.reverseTravel) {
                if (getListCorrection().stream().noneMatch(st -> st.ID == sh.inStation.IDStation) && !findFastByID(sh.inStation.IDStation).isLocked()) {
                    // A reverse-travelled shot gets the negated share.
                    getListCorrection().add(new Correction(sh.inStation.IDStation, correctionvector.multiply(-fastData.lengthArray[sh.inStation.IDStation] / lengthstationmoveable)));
                }
            } else {
                if (getListCorrection().stream().noneMatch(st -> st.ID == sh.outStation.IDStation) && !findFastByID(sh.outStation.IDStation).isLocked()) {
                    getListCorrection().add(new Correction(sh.outStation.IDStation, correctionvector.multiply(fastData.lengthArray[sh.outStation.IDStation] / lengthstationmoveable)));
                }
            }
        }
        if (com.garribex.types.Constant.PROFILING_CAVELIB) { Profiling.getClock("closeLoop","listCorrection.add");}
    }

    /**
     * Keeps the loops but marks them all open again.
     */
    public void resetCorrection() {
        if (getListCorrection() != null) getListCorrection().clear();
        if (listLoop != null) listLoop.forEach(s -> s.closed =false);
    }

    /**
     * A* over survey-plus-closure neighbours where each hop costs distanceLineaireGas instead of a
     * length; the cost at the end is truncated to a whole number.
     */
    public OptionalDouble getShortestWayGas (int IDstart, int IDend, double RMV, double progressspeed){
            ArrayList<Integer> closedset = new ArrayList<>();
            ArrayList<Integer> openset = new ArrayList<>();
            openset.add(IDstart);
            double[] g_score = new double[fastData.highestID + 1];
            double[] h_score = new double[fastData.highestID + 1];
            double[] f_score = new double[fastData.highestID + 1];
            g_score[IDstart] = 0;
            h_score[IDstart] = distanceLineaireGas(IDstart, IDend, RMV, progressspeed);
            f_score[IDstart] = h_score[IDstart];
            while (openset.size() > 0) {
                int x = openset.get(0);
                for (int item : openset) {
                    if (f_score[item] < f_score[x]) {
                        x = item;
                    }
                }
                if (x == IDend) {
                    return OptionalDouble.of((int) f_score[x]);
                }
                openset.remove(Integer.valueOf(x));
                closedset.add(x);
                for (int y : getNeighborNodes(x)) {
                    if (closedset.contains(y)) continue;
                    double tentative_g_score = g_score[x] + distanceLineaireGas(x, y, RMV, progressspeed);
                    boolean isbetter;
                    if (!openset.contains(y)) {
                        openset.add(y);
                        isbetter = true;
                    } else {
                        isbetter = tentative_g_score < g_score[y];
                    }
                    if (isbetter) {
                        g_score[y] = tentative_g_score;
                        h_score[y] = distanceLineaireGas(y, IDend, RMV, progressspeed);
                        f_score[y] = g_score[y] + h_score[y];
                    }
                }
            }
            return OptionalDouble.empty();
    }

    private double getDistanceFromExit(int index) {
        return fastData.distanceToExitArray[index];
    }

    /**
     * Synchronized because walks from parallel starts write this array. A shorter distance already
     * stored is kept.
     */
    synchronized private void setDistanceFromExit(int index, double value) {
        fastData.distanceToExitArray[index] = Math.min(fastData.distanceToExitArray[index], value);
    }

    /**
     * Builds the survey-plus-closure neighbours and resets every distance to Double.MAX_VALUE. It
     * then walks out from every non-CRL START in parallel, each walk lowering the stored distances
     * it beats. Stations no walk reaches keep Double.MAX_VALUE.
     */
    public void buildFastDistancefromExitWalker(){
        if (com.garribex.types.Constant.PROFILING_CAVELIB){Profiling.startClock("buildFastDistancefromExitWalker");}
        buildNeighbourNodes();
        if (com.garribex.types.Constant.PROFILING_CAVELIB){Profiling.getClock("buildFastDistancefromExitWalker", "buildNeighbourNodes");}
        fastData.maxDistance = 0.0;
        Arrays.fill(fastData.distanceToExitArray, Double.MAX_VALUE);
        if (com.garribex.types.Constant.PROFILING_CAVELIB){Profiling.getClock("buildFastDistancefromExitWalker", "Arrays.fill");}
        this.getSurveyData().parallelStream().filter(s -> s.getType().contains(TypeShot.START.name()) && !s.isCRL())
                                             .forEach(s -> {setDistanceFromExit(s.getID(), 0); walk(0, s.getID(), s.getID());});
        fastData.fastDistanceInitialized =true;
        if (com.garribex.types.Constant.PROFILING_CAVELIB){Profiling.getClock("buildFastDistancefromExitWalker", "end");}
    }

    /**
     * Gas cost of a straight hop: travel time (distance / progressspeed) times a depth factor
     * times RMV. The depth factor is 1 + average z / 10 for metre units and 1 + average z / 33
     * otherwise. Example: 20 at speed 10 with average depth 10 and RMV 20 gives 2 × 2 × 20 = 80.
     */
    private double distanceLineaireGas(int IDstart, int IDend, double RMV, double progressspeed) {
        Point3D pstart = fastData.positionArray[IDstart];
        Point3D pend = fastData.positionArray[IDend];
        double dist = pend.subtract(pstart).magnitude();
        double avdepth = (pstart.getZ() + pend.getZ()) / 2.0;
        if (getUnit().contains(Constant.METERUNIT.getSymbol())){
            return (dist / progressspeed) * (1 + avdepth / 10.0) * RMV;
        }
        return (dist / progressspeed) * (1 + avdepth / 33.0) * RMV;
    }

    /**
     * Every shot with a parent must have that parent in dataArray; the first shot without one
     * raises OrphanException with its ID.
     */
    private void checkForOrphanStation() throws OrphanException{
        for (Integer index : fastData.indexList)  {
            if (this.getDataArray()[index].getFromID() != Constant.NOT_DEFINED) {
                if (this.getDataArray()[this.getDataArray()[index].getFromID()] == null) {
                    throw new OrphanException(String.valueOf(index));
                }
            }
        }
    }

    synchronized private void addProfileToList(Profile profile) { listProfile.add(profile); }

    /**
     * Display coordinates: the station is moved into the first start's frame with its depth
     * negated, then shifted by relativePositionMinX and relativePositionMinY.
     */
    private Point2D getDisplayCoordinates(Station item) {
        final Point3D stationCoordinates = getOffset(item.IDStart, item.position.getX(), item.position.getY(), -item.position.getZ());
        return new Point2D(stationCoordinates.getX() - relativePositionMinX, stationCoordinates.getY() - relativePositionMinY);
    }

    /**
     * Adds zeroShift; throws NoSuchElementException when the station was not drawn.
     */
    private Point2D getCoordinates(int stationid) {
        return getDisplayCoordinates(getListStation().stream().filter(s -> s.IDStation == stationid).findAny().get()).add(zeroShift);
    }

    /**
     * Moves each spline grip by blending the shifts of the nearest constrained grips before and
     * after it. A shift is the constraint station's current position minus its stored original.
     * Weights come from distance along the original grip positions, so the nearer constraint
     * dominates. Example: shifts (2,0) behind and (0,4) ahead at distances 3 and 1 give (2,0)×1/4
     * + (0,4)×3/4 = (0.5,3). Grips outside the constrained range take the single shift beside
     * them.
     */
    private void applyConstraints(SplineElement spline) {
        if (com.garribex.types.Constant.PROFILING_CAVELIB){Profiling.accumulationInClock("applyConstraints:Preparation");}
        List<Point2D> originalGripPositions = spline.getSplineGrips().stream().map(SplineGrip::getOriginalPosition).collect(Collectors.toList());
        List<Point2D> originalStationPositions = constraints.stream().map(Constraint::getOriginalStationPosition).collect(Collectors.toList());
        List<Point2D> currentStationPositions = constraints.stream().map(c -> getCoordinates(c.getOriginStationID())).collect(Collectors.toList());
        List<SplineGrip> listSplineGrip = spline.getSplineGrips();
        // Chord direction at each grip, from its previous grip to its next, clamped at the ends
        // and measured before any grip moves.
        List<Double> anglesBefore = new ArrayList<>();
        int maxIndex = listSplineGrip.size()-1;
        for (int index = 0; index < listSplineGrip.size(); index++) {
                    anglesBefore.add(Utils.signedAngleBetweenInDegrees
                                            (listSplineGrip.get(Math.min(maxIndex, (index+1))).getPosition().subtract(listSplineGrip.get(Math.max(0, (index-1))).getPosition()), new Point2D(1,0))
                    );
        }
        List<Integer> constraintsID = constraints.stream().map(Constraint::getTargetElementID).collect(Collectors.toList());
        // Positions in the grip list of the grips that some constraint targets.
        List<Integer> listIndexSplineGripWithConstraints = listSplineGrip.parallelStream().filter(sg -> constraintsID.contains(sg.getID())).map(listSplineGrip::indexOf).collect(Collectors.toList());
        if (com.garribex.types.Constant.PROFILING_CAVELIB) {Profiling.accumulationOutClock("applyConstraints:Preparation");}

            listSplineGrip.forEach(cSG -> {
                if (com.garribex.types.Constant.PROFILING_CAVELIB){Profiling.accumulationInClock("applyConstraints:LowHighIndex");}
                int cSGIndex = listSplineGrip.indexOf(cSG);
                // Closest constrained grip at or before this one and at or after it; for a
                // constrained grip both are its own index.
                OptionalInt lowIndex = listIndexSplineGripWithConstraints.stream().filter(iSg -> iSg <= cSGIndex).mapToInt(s -> s).max();
                OptionalInt highIndex = listIndexSplineGripWithConstraints.stream().filter(iSg -> iSg >= cSGIndex).mapToInt(s -> s).min();
                if (com.garribex.types.Constant.PROFILING_CAVELIB) {Profiling.accumulationOutClock("applyConstraints:LowHighIndex"); }

                OptionalDouble lowDistance = OptionalDouble.empty();
                OptionalDouble highDistance = OptionalDouble.empty();
                Point2D lowChange = new Point2D(0.0, 0.0);
                Point2D highChange = new Point2D(0.0, 0.0);

                if (com.garribex.types.Constant.PROFILING_CAVELIB){Profiling.accumulationInClock("applyConstraints:LowHighCalc");}

                if (lowIndex.isPresent()) {
                    int idLowIndexSG = listSplineGrip.get(lowIndex.getAsInt()).getID();
                    // originalStationPositions and currentStationPositions follow the order of
                    // constraints, so the constraint that targets this grip picks out the matching
                    // change.
                    int lowIndexConstraint = constraints.indexOf(constraints.stream().filter(s -> s.getTargetElementID() == idLowIndexSG).findAny().get());
                    lowChange = currentStationPositions.get(lowIndexConstraint).subtract(originalStationPositions.get(lowIndexConstraint));
                    lowDistance = OptionalDouble.of(IntStream.rangeClosed(lowIndex.getAsInt() + 1, cSGIndex)
                                                             .mapToDouble(i -> listSplineGrip.get(i)
                                                                                             .getOriginalPosition()
                                                                                             .distance(listSplineGrip.get(i - 1).getOriginalPosition())).sum());
                }

                if (highIndex.isPresent()) {
                    int idHighIndexSG = listSplineGrip.get(highIndex.getAsInt()).getID();
                    int highIndexConstraint = constraints.indexOf(constraints.stream().filter(s -> s.getTargetElementID() == idHighIndexSG).findFirst().get());
                    highChange = currentStationPositions.get(highIndexConstraint).subtract(originalStationPositions.get(highIndexConstraint));
                    highDistance = OptionalDouble.of(IntStream.rangeClosed(cSGIndex + 1, highIndex.getAsInt())
                                                              .mapToDouble(i -> listSplineGrip.get(i)
                                                                                              .getOriginalPosition()
                                                                                              .distance(listSplineGrip.get(i - 1).getOriginalPosition())).sum());
                }
                if (com.garribex.types.Constant.PROFILING_CAVELIB) {Profiling.accumulationOutClock("applyConstraints:LowHighCalc"); }
                if (com.garribex.types.Constant.PROFILING_CAVELIB){Profiling.accumulationInClock("applyConstraints:LowHighEndCalc");}

                if (lowDistance.isPresent() && highDistance.isPresent()) {
                    double sumDistance = lowDistance.getAsDouble() + highDistance.getAsDouble();
                    // Both distances are zero only on a constrained grip itself, which then takes
                    // exactly its constraint's shift.
                    if (sumDistance == 0) {
                        cSG.setPosition(cSG.getOriginalPosition().add(lowChange));
                    } else {
                        cSG.setPosition(cSG.getOriginalPosition()
                                           .add(lowChange.multiply(highDistance.getAsDouble() / sumDistance))
                                           .add(highChange.multiply(lowDistance.getAsDouble() / sumDistance)));
                    }
                } else if (lowDistance.isPresent()) {
                    cSG.setPosition(cSG.getOriginalPosition().add(lowChange));
                } else if (highDistance.isPresent()) {
                    cSG.setPosition(cSG.getOriginalPosition().add(highChange));
                }

                //Applying delta old vs new in handles..
                Point2D outTangent = cSG.getTangentGrips().getOutTangent();
                Point2D inTangent = cSG.getTangentGrips().getInTangent();
                // The handle values read just above are written back after the centre moves, so
                // setCenter cannot leave them changed.
                cSG.getTangentGrips().setCenter(cSG.getPosition());
                cSG.getTangentGrips().setOutTangent(outTangent);
                cSG.getTangentGrips().setInTangent(inTangent);
                if (com.garribex.types.Constant.PROFILING_CAVELIB) {Profiling.accumulationOutClock("applyConstraints:LowHighEndCalc"); }
            });
            if (com.garribex.types.Constant.PROFILING_CAVELIB){Profiling.accumulationInClock("applyConstraints:EndPart");}
            // The moved positions become the new originals, so the next run measures shifts from
            // here.
            listSplineGrip.forEach(sg -> sg.setOriginalPosition(sg.getPosition()));
            List<Double> anglesAfter = new ArrayList<>();
            for (int index = 0; index < listSplineGrip.size(); index++) {
                        anglesAfter.add(Utils.signedAngleBetweenInDegrees
                                       (listSplineGrip.get(Math.min(maxIndex,(index+1))).getPosition().subtract(listSplineGrip.get(Math.max(0,(index-1))).getPosition()), new Point2D(1,0))
                        );
            }
            // Turns each grip's handles by anglesAfter minus anglesBefore. Example: a chord that
            // went from 0 to 30 degrees turns both handles by 30.
            for (int index = 0; index < listSplineGrip.size(); index++) {
                    rotateTangentGrip(listSplineGrip.get(index), anglesAfter.get(index)-anglesBefore.get(index));
            }
        if (com.garribex.types.Constant.PROFILING_CAVELIB) {Profiling.accumulationOutClock("applyConstraints:EndPart"); }
    }

    /**
     * Rotates about (0,0), applying the same turn to both handle values.
     */
    private void rotateTangentGrip(SplineGrip splineGrip, double angle) {
        Rotate rotation = Rotate.rotate(angle,0,0);
        splineGrip.getTangentGrips().setInTangent(rotation.transform(splineGrip.getTangentGrips().getInTangent().getX(), splineGrip.getTangentGrips().getInTangent().getY()));
        splineGrip.getTangentGrips().setOutTangent(rotation.transform(splineGrip.getTangentGrips().getOutTangent().getX(), splineGrip.getTangentGrips().getOutTangent().getY()));
    }

    /**
     * Updates every spline against the constraints, then records the constraint stations' current
     * positions as the new originals. The order matters: applyConstraints reads the old originals
     * to compute shifts, so resetting them first would make every shift zero. A spline that fails
     * is reported and skipped, and the other splines are still processed.
     */
    public void applyConstraintsOnElements() {
        if (com.garribex.types.Constant.PROFILING_CAVELIB){Profiling.startAccumulationClock("applyConstraints:LowHighIndex");}
        if (com.garribex.types.Constant.PROFILING_CAVELIB){Profiling.startAccumulationClock("applyConstraints:LowHighCalc");}
        if (com.garribex.types.Constant.PROFILING_CAVELIB){Profiling.startAccumulationClock("applyConstraints:LowHighEndCalc");}
        if (com.garribex.types.Constant.PROFILING_CAVELIB){Profiling.startAccumulationClock("applyConstraints:EndPart");}
        if (com.garribex.types.Constant.PROFILING_CAVELIB){Profiling.startAccumulationClock("applyConstraints:Preparation");}
        if (com.garribex.types.Constant.PROFILING_CAVELIB){Profiling.startClock("applyConstraintsOnElements");}

        this.getElements().stream().filter(e -> e.getType() == ElementType.SPLINE)
                                   .forEach(element -> {
                                                                try {
                                                                        applyConstraints((SplineElement) element);
                                                                } catch (Exception ex) {
                                                                        System.out.println("Constraint not applyed in Spline " + element.getID());
                                                                }
                                                            });
        if (com.garribex.types.Constant.PROFILING_CAVELIB){Profiling.getClock("applyConstraintsOnElements","applyConstraints");}

        this.getConstraints().forEach(c -> c.setOriginalStationPosition(getCoordinates(c.getOriginStationID())));
        if (com.garribex.types.Constant.PROFILING_CAVELIB){Profiling.readAccumulationClock("applyConstraints:Preparation","");}
        if (com.garribex.types.Constant.PROFILING_CAVELIB){Profiling.readAccumulationClock("applyConstraints:LowHighIndex","");}
        if (com.garribex.types.Constant.PROFILING_CAVELIB){Profiling.readAccumulationClock("applyConstraints:LowHighCalc","");}
        if (com.garribex.types.Constant.PROFILING_CAVELIB){Profiling.readAccumulationClock("applyConstraints:LowHighEndCalc","");}
        if (com.garribex.types.Constant.PROFILING_CAVELIB){Profiling.readAccumulationClock("applyConstraints:EndPart","");}
    }

    /**
     * Removes a constraint when its origin station has no shot or no spline element contains its
     * target element ID; needs indexList from buildDisplayData.
     */
    public void validateConstraintExistance() {
        this.getConstraints().removeIf(constraint -> {
                                                         if (!(fastData.indexList.contains(constraint.getOriginStationID())
                                                         && !(this.getSplineElements().stream()
                                                                                    .noneMatch(splineElement -> splineElement.getIDs().contains(constraint.getTargetElementID()))))) {
                                                                System.out.println("Removed Constraint from station :"+constraint.getOriginStationID());
                                                                return true;
                                                            }
                                                         return false;
                                                     }
        );
    }

    /**
     * Walks outward from a start, storing the distance walked so far at each station it improves.
     * The first improvable neighbour is followed in this loop; the others are walked by recursion
     * from the same station. Moving along a shot in either direction adds that shot's length,
     * while a closure link adds nothing. The walk stops where no neighbour's stored distance
     * exceeds the current distance. Example: at station 4 with 12 walked, a child 5 whose shot is
     * 3 long is set to 15.
     */
    private void walk(double distanceWalked, int startID, int positionID) {
        boolean go = true;
        while (go) {
            ArrayList<Integer> neighborsIDUnfiltered = getNeighborNodes(positionID);
            double distanceWalkedLocal = distanceWalked;
            // Only neighbours whose stored distance exceeds the distance walked to here are
            // visited; a station already reached by a shorter walk is left alone.
            List<Integer> neighborsID = neighborsIDUnfiltered.stream()
                                                             .filter(s -> getDistanceFromExit(s) > distanceWalkedLocal).collect(Collectors.toList());
            if (neighborsID.isEmpty()) {
                setDistanceFromExit(positionID, distanceWalked);
                go = false;
                continue;
            };
            if (neighborsID.size() >= 1) {
                SurveyData[] array = getDataArray();
                // Saved because the first branch below advances positionID and distanceWalked,
                // while the other neighbours are measured from the original station.
                double distanceWalkedOriginal= distanceWalked;
                int positionIDOriginal = positionID;
                // the first neighbour is followed in this loop, the others are walked recursively
                int firstNeighborID = neighborsID.get(0);
                // The neighbour is this station's parent, so this station's own shot length is
                // added.
                if (array[positionID].getFromID() == firstNeighborID){
                    distanceWalked += array[positionID].getLength();
                    positionID = firstNeighborID;
                    lockFastData.lock();
                    try {setDistanceFromExit(positionID, distanceWalked); }finally{ lockFastData.unlock();}
                } else {
                    // The neighbour is a child, so the child's shot length is added; the remaining
                    // case is a closure link, which adds no length.
                    if (array[firstNeighborID].getFromID() == positionID) {
                        distanceWalked += array[firstNeighborID].getLength();
                        positionID = firstNeighborID;
                        lockFastData.lock();
                        try {setDistanceFromExit(positionID, distanceWalked); }finally{ lockFastData.unlock();}
                    }else{
                        positionID = firstNeighborID;
                        lockFastData.lock();
                        try {setDistanceFromExit(positionID, distanceWalked);}finally{ lockFastData.unlock();}
                    }
                }
                for (int i = 1; i < neighborsID.size(); i++) {
                    int neighborID = neighborsID.get(i);
                    if (array[positionIDOriginal].getFromID() == neighborID) {
                        lockFastData.lock();
                        try {setDistanceFromExit(neighborID, (distanceWalkedOriginal + array[positionIDOriginal].getLength()));} finally {lockFastData.unlock();}
                        walk(distanceWalkedOriginal + array[positionIDOriginal].getLength(), startID, neighborID);
                    } else {
                        if (array[neighborID].getFromID() == positionIDOriginal) {
                            lockFastData.lock();
                            try {setDistanceFromExit(neighborID, (distanceWalkedOriginal + array[neighborID].getLength()));} finally {lockFastData.unlock();}
                            walk(distanceWalkedOriginal + array[neighborID].getLength(), startID, neighborID);
                    } else{
                            lockFastData.lock();
                            try {setDistanceFromExit(neighborID, distanceWalkedOriginal);} finally {lockFastData.unlock();}
                            walk(distanceWalkedOriginal, startID, neighborID);
                        }
                    }
                }
            }
        }
    }

    /**
     * For each reported error, sets the station's shot length to the absolute depth difference
     * from its parent plus MINIMUM_ADJUSTMENT, rounded to two decimals. The old and new lengths
     * are appended to its comment. Example: depths 10.0 and 14.237 give 4.247 before rounding.
     * Runs in parallel over the errors and changes the shared SurveyData objects.
     */
    public void correctDataInconsistency() {
        ArrayList<DataError> errors = reportError();
        errors.parallelStream().forEach(error -> {
            int IDFrom  = getDataArray()[error.getStationID()].getFromID();
            double newLength = Utils.roundTo2Decimal(Math.abs(getDataArray()[IDFrom].getDepth() - getDataArray()[error.getStationID()].getDepth()) + MINIMUM_ADJUSTMENT);
            double oldLength = getDataArray()[error.getStationID()].getLength();
            getDataArray()[error.getStationID()].setLength(newLength);
            getDataArray()[error.getStationID()].setComment(getDataArray()[error.getStationID()].getComment() +"****Length"+oldLength+"->"+newLength+"****");
        });
    }

    public double[] getFastDataDistanceToExitArray() {
        return fastData.distanceToExitArray;
    }

    public ArrayList<Correction> getListCorrection() {
        return listCorrection;
    }

    public void setListCorrection(ArrayList<Correction> listCorrection) {
        this.listCorrection = listCorrection;
    }

    /**
     * Filled by buildDisplayData; closures removed there as faulty are absent.
     */
    public List<SurveyData> getClosureList() {
        return fastData.closureSurveyDataList;
    }

    /**
     * One view per drawn non-closure station. The views read stationGeolocation when called, not
     * when built, so a later rebuild changes what they return. Absolute and relative elevation
     * both return the stored altitude.
     */
    public List<StationInterface> getGeoCoordinateList() {
        List<StationInterface> result = new ArrayList<>();
        this.getSurveyData().stream().filter(s -> !s.getType().equals(TypeShot.CLOSURE.name()) && stationGeolocation[s.getID()] != null).forEach(data -> result.add(new StationInterface() {
            @Override
            public double getLongitude() {
                return stationGeolocation[data.getID()].getLongitude();
            }
            @Override
            public double getLatitude() {
                return stationGeolocation[data.getID()].getLatitude();
            }
            @Override
            public double getAbsoluteElevation() {
                return stationGeolocation[data.getID()].getAltitude();
            }
            @Override
            public double getRelativeElevation() {
                return stationGeolocation[data.getID()].getAltitude();
            }
            @Override
            public int getID() {
                return data.getID();
            }
            @Override
            public String getSection() {
                return data.getSectionNoTags();
            }
            @Override
            public String getComment() {
                return data.getComment();
            }
        }));
        return result;
    }

    /**
     * Records that the vertex of original was merged into the vertex of substituted.
     */
    private class StationSubstitution {
        private int original;
        private int substituted;

        public StationSubstitution(int original, int substituted) {
            this.original = original;
            this.substituted = substituted;
        }

        public int getOriginal() {
            return original;
        }

        public void setOriginal(int original) {
            this.original = original;
        }

        public int getSubstituted() {
            return substituted;
        }

        public void setSubstituted(int substituted) {
            this.substituted = substituted;
        }
    }

    /**
     * Turns graph vertex positions into per-shot corrections. Each vertex's correction is
     * absolute; a merged station takes the centre vertex position minus its own map-pane location.
     * Each non-closure, non-START shot then gets its own absolute correction minus its parent's,
     * because drawSeg carries the parent's correction downstream. Example: parent (1,0,0) and
     * child (3,1,0) give the child (2,1,0). A shot missing either value gets no correction.
     */
    public void buildCorrectionFromGraph(){
        List<Correction> absoluteCorrection = new ArrayList<>();
        this.getListCorrection().clear();
        graph.getVertices().stream().forEach(s-> absoluteCorrection.add(new Correction(s.getID(),s.getCorrection())));
        // A failure for one substitution is logged, and the rest continue.
        stationSubstitutions.stream().forEach(s->{ try {Point2D relativelocationofstart = geolocationToMapPaneCoordinates(this.firstStartLocation, this.stationGeolocation[s.original]);
                                                        Point3D correction = graph.findVertex(s.substituted).getPosition().subtract(new Point3D (relativelocationofstart.getX(), relativelocationofstart.getY(),0));
                                                        absoluteCorrection.add(new Correction(s.original,correction)); }
                                                    catch (Exception ex) {Logger.getAnonymousLogger().log(Level.SEVERE, ex.getMessage()+s.original+":"+s.substituted); }
                    }
        );
        this.getSurveyData().stream().filter(s -> !s.getType().equals(TypeShot.CLOSURE.name()) && !s.getType().equals(TypeShot.START.name())).forEach(s -> {
                                                                                                                    Optional<Correction> fromCorrection = absoluteCorrection.stream().filter(c -> c.ID == s.getFromID()).findFirst();
                                                                                                                    Optional<Correction> correction = absoluteCorrection.stream().filter(c -> c.ID == s.getID()).findFirst();
                                                                                                                    if (fromCorrection.isPresent() && correction.isPresent()) this.getListCorrection().add(new Correction(s.getID(), correction.get().correction.subtract(fromCorrection.get().correction)));
                                                                                                      });
    }

    /**
     * Removes terminal vertices and prints how many were removed and what percentage that is; for
     * example, 200 vertices reduced to 150 prints 50 (25.0).
     */
    public void simplifyGraph() {
        int originalSize = graph.getVertices().size();
        graph.removeTerminalVertices();
        int reducedSize = graph.getVertices().size();
        System.out.println("simplifyGraph: Removed Station for closure : "+(originalSize - reducedSize) + " (" + ((double)(originalSize - reducedSize)/originalSize)*100 + ")");
    }
}
