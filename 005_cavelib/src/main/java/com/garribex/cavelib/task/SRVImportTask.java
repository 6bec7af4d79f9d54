/*
 * Reads cave survey data from SRV text files and rebuilds it as stations in a CaveFile, running as
 * a JavaFX Task. scanAndAddFix and scanAndAddShots parse the files line by line into the fix and
 * shot lists. They track units, local prefix, date and column order per file, and take names and
 * section from the project's per-file settings. scanAndAddVirtualFix supplies a start point from
 * the shots themselves. buildArianeSurvey then adds every fix as a start station and walks the
 * shot network depth-first from each one, adding one station per shot and a closing link wherever
 * a station name is reached again. The unit field, the project settings and the cave file must be
 * set before these methods run, and the fixes must exist before the walk, since it only starts
 * from them.
 */
package com.garribex.cavelib.task;

import com.garribex.cavelib.CaveFile;
import com.garribex.cavelib.Constant;
import com.garribex.cavelib.SRVImport.SRVDirection;
import com.garribex.cavelib.SRVImport.SRVFileSettings;
import com.garribex.cavelib.SRVImport.SRVFix;
import com.garribex.cavelib.SRVImport.SRVProcessOrderMode;
import com.garribex.cavelib.SRVImport.SRVShot;
import com.garribex.cavelib.SRVImport.SRVShotType;
import com.garribex.cavelib.SRVImport.SRVUnit;
import com.garribex.cavelib.SRVImport.SRV_WPJ;
import com.garribex.cavelib.component.SurveyData;
import com.garribex.cavelib.component.TypeShot;
import com.garribex.cavelib.component.corridor.ProfileType;
import com.garribex.cavelib.utils.GeoUTMConverter;
import com.garribex.cavelib.utils.Hemisphere;
import com.garribex.types.tools.Utils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.FutureTask;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.concurrent.Task;
import javafx.geometry.Point2D;
import javafx.scene.paint.Color;

/**
 * Extends Task so the walk can report progress with updateProgress and stop early when the task is
 * cancelled; call() hands the actual load to the cave file, passing this task along.
 */
public class SRVImportTask extends Task<Void> {

    /**
     * Placeholder to-name given to a line that carries only an LRUD group for its from-station.
     * Name prefixes are prepended to it later, so processShot detects it with endsWith rather than
     * equals.
     */
    private static final String TERMINAL = "***TERMINAL***";

    /**
     * Appends lineBuffer to sb with each run of spaces and tabs turned into one tab, so callers
     * can split fields on a single tab. Whitespace after a ';' inside the line is kept, so a
     * trailing comment stays one field. Whitespace straight after the leading '#' characters is
     * dropped, so "#  Prefix  A" becomes "#Prefix", tab, "A".
     */
    private static void replaceMultiSpacesByTab(String lineBuffer, StringBuilder sb) {

        boolean addedSeparator = false;
        boolean hashTagFirst = false;
        boolean inComment = false;

        // Callers must pass a line that is not blank, because charAt(0) on the stripped line
        // throws StringIndexOutOfBoundsException when it is empty.
        lineBuffer = lineBuffer.stripLeading();
        if (lineBuffer.charAt(0) == '#') {
            hashTagFirst = true;
        }

        for (int c = 0; c < lineBuffer.length(); c++) {
            // The addedSeparator flag makes the second and later whitespace characters of a run
            // add nothing.
            if (!inComment && (lineBuffer.charAt(c) == ' ' || lineBuffer.charAt(c) == '\t')) {
                if (!addedSeparator && !hashTagFirst) {
                    sb.append('\t');
                    addedSeparator = true;
                }
            } else {
                // The first character after the leading '#' characters that is not '#' ends the
                // dropping of whitespace, so the space after "#FIX" in "#FIX A1" still becomes a
                // tab.
                if (c > 0) {
                    if (lineBuffer.charAt(c) != '#') {
                        hashTagFirst = false;
                    }
                }
                // Only a ';' after the first character starts comment mode; from there on every
                // character, whitespace included, is copied as it is.
                if (c > 0) {
                    if (lineBuffer.charAt(c) == ';') {
                        inComment = true;
                    }
                }
                sb.append(lineBuffer.charAt(c));
                addedSeparator = false;
            }
        }
    }

    /**
     * Symbol of the project's length unit, compared in getC_fact against the meter and feet
     * symbols. It must be non-null before any scan, since getC_fact calls equals on it.
     */
    public String unit;

    private String name;
    /**
     * Every parsed shot from all files; processShot marks each one integrated once it has been
     * placed, which keeps the walk from placing it twice.
     */
    private ArrayList<SRVShot> listShot = new ArrayList<>();

    /**
     * Start points of the walk, from #FIX lines or from scanAndAddVirtualFix.
     */
    private ArrayList<SRVFix> listFix = new ArrayList<>();

    /**
     * Total used as the progress maximum; buildArianeSurvey sets it before the walk starts.
     */
    private int listShotSize;

    /**
     * Holds the per-file settings map, keyed by file path, that supplies the survey name, name
     * prefix, UTM zone and hemisphere for each file.
     */
    private SRV_WPJ wallImportProject = new SRV_WPJ();

    private CaveFile caveFile;

    /**
     * Fallback settings for any file whose path has no entry in the project's settings map; its
     * empty survey name makes the section come from the file name.
     */
    private SRVFileSettings defaultSRVSettings = new SRVFileSettings("", "", 16, Hemisphere.Northern, "");
    /**
     * Files handed to caveFile.loadSRVFile when the task runs.
     */
    private List<File> fileList;

    public List<File> getFileList() {

        return fileList;
    }

    public void setFileList(List<File> fileList) {
        this.fileList = fileList;
    }

    public SRV_WPJ getWallImportProject() {
        return wallImportProject;
    }

    public void setWallImportProject(SRV_WPJ wallImportProject) {
        this.wallImportProject = wallImportProject;
    }

    public CaveFile getCaveFile() {
        return caveFile;
    }

    public void setCaveFile(CaveFile caveFile) {
        this.caveFile = caveFile;
    }

    /**
     * Builds the stations in three passes over the fixes. The first adds each as a START station,
     * the second updates the fix objects' depths, and the third starts the recursive walk from
     * each fix.
     */
    public void buildArianeSurvey() {

        // Each fix becomes a yellow START station at its longitude and latitude. The ID returned
        // by addStation is stored on the fix, because addLinkedStations attaches the first shots
        // under that ID.
        getListFix().forEach(fix -> fix.setID(caveFile.addStation(fix.getSection(), "", fix.getDate(), fix.getNameTo(), 0, 0, 0, fix.getDepthFrom().get(), Constant.NOT_DEFINED, Constant.NOT_DEFINED, TypeShot.START.name(), Color.YELLOW, fix.getLongitude(), fix.getLatitude(), 0d, 0, 0, 0, fix.getComment(), ProfileType.VERTICAL.toString(), false)));

        // Copies the from-depth of the first shot leaving each fix, or 0 when that depth is empty,
        // onto the fix. The stations added above already hold the depth read from the #FIX line.
        getListFix().forEach(fix -> {
            getListShot().stream()
                    .filter(s -> s.getNameFrom().equals(fix.getNameTo()))
                    .findFirst()
                    .ifPresent(s -> {
                        fix.setDepthFrom(s.getDepthFrom().orElse(0d));
                        fix.setDepthTo(s.getDepthFrom().orElse(0d));
                    });

        });

        // Taken after all shots are parsed, so progress runs against the full shot count.
        listShotSize = listShot.size();

        // Fixes are walked in list order, and a shot placed from an earlier fix is skipped by the
        // later ones.
        getListFix().forEach((fix) -> {
            addLinkedStations(fix);
        });

    }

    /**
     * Attaches every unplaced shot that touches the station named by shotFrom.getNameTo(), with
     * shotFrom.getID() as the parent station, and recurses through processShot. Shots of the same
     * section are tried before shots of other sections, and in each case shots leaving the station
     * come before shots arriving at it.
     */
    private void addLinkedStations(SRVShot shotFrom) {

        // Each recursion level checks cancellation, so a cancelled task unwinds without adding
        // more stations.
        if (isCancelled()) {
            return;
        }

        // Stations added so far, against the shot count, is the progress measure; fixes are
        // counted among the stations.
        updateProgress(caveFile.getSurveyData().size(), listShotSize);

        // Calling sequential() makes the whole pipeline run sequentially, and the filter is
        // applied as each element is reached. A shot marked integrated by a deeper recursive call
        // made for an earlier element is therefore skipped here.
        getListShot().parallelStream()
                .filter(shot -> !shot.isIntegrated() && shot.getNameFrom() != null && shot.getNameFrom().equals(shotFrom.getNameTo())
                && shot.getSection() != null && shotFrom.getSection() != null && shot.getSection().equals(shotFrom.getSection()))
                .sequential()
                .forEach(shot -> {

                    processShot(shotFrom, shot, SRVDirection.FROM_TO);
                });

        // Shots recorded in the opposite direction, ending at this station, are placed reversed:
        // their from-name becomes the new station.
        getListShot().parallelStream()
                .filter(shot -> !shot.isIntegrated() && shot.getNameTo() != null && shotFrom.getNameTo() != null
                && shot.getNameTo().equals(shotFrom.getNameTo())
                && shot.getSection() != null && shotFrom.getSection() != null && shot.getSection().equals(shotFrom.getSection()))
                .sequential()
                .forEach(shot -> {

                    processShot(shotFrom, shot, SRVDirection.TO_FROM);

                });

        // Same as the first pass but only for shots of other sections, so a walk crosses into
        // another section only after its own section's shots at this station are placed.
        getListShot().parallelStream()
                .filter(shot -> !shot.isIntegrated() && shot.getNameFrom() != null && shot.getNameFrom().equals(shotFrom.getNameTo())
                && shot.getSection() != null && shotFrom.getSection() != null && !shot.getSection().equals(shotFrom.getSection()))
                .sequential()
                .forEach(shot -> {

                    processShot(shotFrom, shot, SRVDirection.FROM_TO);
                });

        // Reverse-direction shots of other sections, placed last.
        getListShot().parallelStream()
                .filter(shot -> !shot.isIntegrated() && shot.getNameTo().equals(shotFrom.getNameTo())
                && shot.getNameTo() != null && shotFrom.getNameTo() != null
                && shot.getSection() != null && shotFrom.getSection() != null && !shot.getSection().equals(shotFrom.getSection()))
                .sequential()
                .forEach(shot -> {

                    processShot(shotFrom, shot, SRVDirection.TO_FROM);

                });

    }

    /**
     * Places one shot relative to shotFrom's station. If the far end's name already exists, a
     * starred station plus a closing link is added and the walk stops there. Otherwise a new
     * station is added and the walk recurses from it. With FROM_TO the far end is the shot's
     * to-name; with TO_FROM it is its from-name.
     */
    private void processShot(SRVShot shotFrom, SRVShot shot, SRVDirection direction) {
        // Searches every station already in the cave file by name; findAny on a parallel stream
        // may return any one of several stations sharing that name.
        Optional<SurveyData> result = caveFile.getSurveyData().parallelStream()
                .filter(s -> s.getName().equals(direction == SRVDirection.TO_FROM ? shot.getNameFrom() : shot.getNameTo()))
                .findAny();

        // The far end exists already, so this shot closes a loop.
        if (result.isPresent()) {
            SurveyData s = result.get();
            if (direction == SRVDirection.FROM_TO) {

                // Depths are computed from the parent station before addStation, which reads
                // getDepthTo or getDepthFrom for the new station's depth.
                setDepthFromInclination(shotFrom, shot, SRVDirection.FROM_TO);
                setDepthFromDifference(shotFrom, shot, SRVDirection.FROM_TO);

                // The loop-closing station gets the far-end name with "*" added, keeping it
                // distinct from the existing station. Its depth falls back to the existing
                // station's depth when the shot has none.
                shot.setID(caveFile.addStation(shot.getSection(), "",
                        shot.getDate(),
                        shot.getNameTo() + "*",
                        shot.getAzimuthIn(),
                        shot.getLength(),
                        0d,
                        shot.getDepthTo().orElse(getDepthStationNamed(shot.getNameTo())),
                        shotFrom.getID(), Constant.NOT_DEFINED,
                        TypeShot.REAL.name(),
                        Color.valueOf(shot.getColor()),
                        0,
                        0,
                        shot.getUp(),
                        shot.getDown(),
                        shot.getLeft(),
                        shot.getRight(),
                        shot.getComment(),
                        ProfileType.VERTICAL.toString(), false));

                // The shot's comment and LRUD describe the station it leaves, so they go onto the
                // parent station.
                setCommentAndLRUDFormerStation(shotFrom, shot);

                // Links the starred station to the existing station found above, recording the
                // loop closure.
                caveFile.addClosing(shot.getID(), s.getID(), shot.getNameTo());
            } else {

                setDepthFromInclination(shotFrom, shot, SRVDirection.TO_FROM);
                setDepthFromDifference(shotFrom, shot, SRVDirection.TO_FROM);

                // The shot is walked backwards, so its azimuth is turned around: 350 becomes (350
                // + 180) % 360 = 170. Left and right are swapped for the same reason.
                shot.setID(caveFile.addStation(shot.getSection(), "",
                        shot.getDate(),
                        shot.getNameFrom() + "*",
                        (shot.getAzimuthIn() + 180) % 360,
                        shot.getLength(),
                        0d,
                        shot.getDepthFrom().orElse(getDepthStationNamed(shot.getNameFrom())),
                        shotFrom.getID(), Constant.NOT_DEFINED,
                        TypeShot.REAL.name(),
                        Color.valueOf(shot.getColor()),
                        0,
                        0,
                        shot.getUp(),
                        shot.getDown(),
                        shot.getRight(),
                        shot.getLeft(),
                        shot.getComment(),
                        ProfileType.VERTICAL.toString(), false));

                caveFile.addClosing(shot.getID(), s.getID(), shot.getNameFrom());
            }
            // No recursion after a closure: the existing station was already walked from.
            shot.setIntegrated(true);
        } else {
            // The far end is new, so it becomes a normal station and the walk continues from it.
            if (direction == SRVDirection.FROM_TO) {
                // An LRUD-only line has no far station; its LRUD and comment go to the parent
                // station and the branch ends here.
                if (shot.getNameTo().endsWith(TERMINAL)) {
                    terminate(shotFrom, shot, SRVDirection.FROM_TO);
                    shot.setIntegrated(true);
                    return;
                }
                setDepthFromInclination(shotFrom, shot, SRVDirection.FROM_TO);
                setDepthFromDifference(shotFrom, shot, SRVDirection.FROM_TO);

                // The new station gets zero LRUD and an empty comment because, for forward shots,
                // those values belong to the from-station and are applied to the parent just
                // below.
                shot.setID(caveFile.addStation(shot.getSection(), "",
                        shot.getDate(),
                        shot.getNameTo(),
                        shot.getAzimuthIn(),
                        shot.getLength(),
                        0d,
                        shot.getDepthTo().orElse(0d),
                        shotFrom.getID(), Constant.NOT_DEFINED,
                        TypeShot.REAL.name(),
                        Color.valueOf(shot.getColor()),
                        0,
                        0,
                        0,
                        0,
                        0,
                        0,
                        "",
                        ProfileType.VERTICAL.toString(), false));

                setCommentAndLRUDFormerStation(shotFrom, shot);
            } else {
                if (shot.getNameTo().endsWith(TERMINAL)) {
                    terminate(shotFrom, shot, SRVDirection.TO_FROM);
                    shot.setIntegrated(true);
                    return;
                }
                setDepthFromInclination(shotFrom, shot, SRVDirection.TO_FROM);
                setDepthFromDifference(shotFrom, shot, SRVDirection.TO_FROM);

                // For a reversed shot the new station is the shot's from-station, which is the one
                // its LRUD and comment describe, so they are stored on it with left and right
                // swapped.
                shot.setID(caveFile.addStation(shot.getSection(), "",
                        shot.getDate(),
                        shot.getNameFrom(),
                        (shot.getAzimuthIn() + 180) % 360,
                        shot.getLength(),
                        0d,
                        shot.getDepthFrom().orElse(0d),
                        shotFrom.getID(), Constant.NOT_DEFINED,
                        TypeShot.REAL.name(),
                        Color.valueOf(shot.getColor()),
                        0,
                        0,
                        shot.getUp(),
                        shot.getDown(),
                        shot.getRight(),
                        shot.getLeft(),
                        shot.getComment(),
                        ProfileType.VERTICAL.toString(), false));
            }
            shot.setIntegrated(true);
            // The recursive call finds neighbours by its argument's to-name and attaches them
            // under its ID. In the TO_FROM case the new station carries the shot's from-name, so
            // the reversed shot is passed instead.
            addLinkedStations(direction == SRVDirection.TO_FROM ? shot.reversed() : shot);
        }
    }

    /**
     * Ending a branch only records the LRUD-only line's values on the station the walk came from;
     * direction does not change this.
     */
    private void terminate(SRVShot shotFrom, SRVShot shot, SRVDirection direction) {
        setCommentAndLRUDFormerStation(shotFrom, shot);
    }

    /**
     * Copies shot data onto the station with shotFrom's ID. The comment is always overwritten,
     * even with an empty one. Each LRUD value is filled only while the station still holds 0, so
     * the first nonzero value wins: a station with left 1.2 keeps it, while one with up 0 takes
     * the shot's 0.8.
     */
    private void setCommentAndLRUDFormerStation(SRVShot shotFrom, SRVShot shot) {
        SurveyData station = caveFile.findByID(shotFrom.getID());
        station.setComment(shot.getComment());
        if (station.getLeft() == 0d) {
            station.setLeft(shot.getLeft());
        }
        if (station.getRight() == 0d) {
            station.setRight(shot.getRight());
        }
        if (station.getUp() == 0d) {
            station.setUp(shot.getUp());
        }
        if (station.getDown() == 0d) {
            station.setDown(shot.getDown());
        }
    }

    /**
     * Returns the depth of any station with this name, or 0 when none exists yet.
     */
    private Double getDepthStationNamed(String name) {
        return caveFile.getSurveyData().parallelStream()
                .filter(s -> s.getName().equals(name))
                .findAny()
                .map(SurveyData::getDepth)
                .orElse(0d);
    }

    /**
     * Only for inclination shots. New depth = parent depth - length * sin(sign * inclination),
     * with sign +1 forward and -1 reversed, so depth grows downward. Parent 10, length 5,
     * inclination -30: forward gives 10 + 2.5 = 12.5, reversed gives 7.5. If the parent station is
     * not found, the depth becomes 0.
     */
    private void setDepthFromInclination(SRVShot shotFrom, SRVShot shot, SRVDirection direction) {

        if (shot.getType() == SRVShotType.USES_INC) {
            shot.setDepthTo(Optional.of(Utils.roundTo2Decimal(caveFile.getSurveyData().parallelStream()
                    .filter(s -> s.getID() == shotFrom.getID())
                    .map(s -> s.getDepth() - shot.getLength() * sinDeg((direction == SRVDirection.FROM_TO ? 1 : -1) * shot.getInclinationIn()))
                    .findAny()
                    .orElse(0d))));
            // Both ends get the same value, so processShot reads the right depth whichever end it
            // uses for the new station.
            shot.setDepthFrom(shot.getDepthTo());
        }
    }

    /**
     * Only for shots whose second depth column was missing. New depth = parent depth - diffDepth
     * forward, or parent depth + diffDepth reversed. Parent 20 with diffDepth 3 gives 17 forward
     * and 23 reversed.
     */
    private void setDepthFromDifference(SRVShot shotFrom, SRVShot shot, SRVDirection direction) {
        if (shot.getType() == SRVShotType.USES_DIFF_DEPTH) {
            shot.setDepthTo(Optional.of(Utils.roundTo2Decimal(caveFile.getSurveyData().parallelStream()
                    .filter(s -> s.getID() == shotFrom.getID())
                    .map(s -> s.getDepth() - shot.getDiffDepth() * (direction == SRVDirection.FROM_TO ? 1 : -1))
                    .findAny()
                    .orElse(0d))));
            shot.setDepthFrom(shot.getDepthTo());
        }
    }

    /**
     * Degrees to radians before Math.sin: 90 gives 90 / 360 * 2 * PI = PI / 2, whose sine is 1.
     */
    private double sinDeg(double angle) {
        return Math.sin(angle / 360 * 2 * Math.PI);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ArrayList<SRVShot> getListShot() {
        return listShot;
    }

    public ArrayList<SRVFix> getListFix() {
        return listFix;
    }

    /**
     * First of the two scans. It reads only #DATE, #PREFIX, #UNITS and #FIX lines and turns each
     * #FIX line into an SRVFix. Field 2 is the name, fields 3 and 4 the coordinates, and field 5 a
     * depth or otherwise a comment.
     */
    public void scanAndAddFix(List<File> fileList) {

        String lineBuffer;
        // Declared outside the file loop, so a date set in one file carries into the next until
        // another #DATE line replaces it.
        LocalDate currentDate = LocalDate.now();
        for (File file : fileList) {
            // Units and local prefix are reset for each file, unlike the date.
            SRVUnit unitMode = SRVUnit.METER;
            try (BufferedReader reader = new BufferedReader(new FileReader(file.getPath()))) {
                String localPrefix = "";
                while ((lineBuffer = reader.readLine()) != null) {
                    // Whole-line comments are skipped before any directive test, so a
                    // commented-out #FIX is ignored.
                    if (lineBuffer.trim().startsWith(";")) {
                        continue;
                    }
                    if (lineBuffer.trim().toLowerCase().contains("#date")) {
                        currentDate = getSRVLocalDate(lineBuffer);
                        continue;
                    }
                    // Spaces are removed before the test, so "# prefix" matches too. The prefix is
                    // the second tab field, or empty when the line gives none.
                    if (lineBuffer.trim().toLowerCase().replace(" ", "").contains("#prefix")) {
                        StringBuilder sb = new StringBuilder();
                        // Replace multiple spaces by tab before splitting
                        replaceMultiSpacesByTab(lineBuffer, sb);

                        String[] parts = sb.toString().split("\t");
                        localPrefix = parts.length > 1 ? parts[1] : "";
                    }
                    // When a line contains both words, meter wins, because it is checked last.
                    if (lineBuffer.trim().toLowerCase().startsWith("#u")) {
                        if (lineBuffer.trim().toLowerCase().contains("feet")) {
                            unitMode = SRVUnit.FEET;
                        }
                        if (lineBuffer.trim().toLowerCase().contains("meter")) {
                            unitMode = SRVUnit.METER;
                        }
                    }
                    // A fix's from-name and to-name are the same prefixed station name, so the
                    // walk looks for shots leaving or reaching that station.
                    if (lineBuffer.trim().toLowerCase().replace(" ", "").contains("#fix")) {
                        StringBuilder sb = new StringBuilder();
                        // Replace multiple spaces by tab before splitting
                        replaceMultiSpacesByTab(lineBuffer, sb);

                        // Looked up by the file's full path; files without an entry use the
                        // fallback settings.
                        SRVFileSettings settings = getWallImportProject().getFileSettingsMap().getOrDefault(file.getPath(), defaultSRVSettings);

                        String[] parts = sb.toString().split("\t");
                        SRVFix fix = new SRVFix();
                        fix.setNameTo(parts[1]);
                        fix.setNameFrom(parts[1]);
                        assignNameAndDate(currentDate, new String[]{parts[1], parts[1]}, fix, settings, localPrefix);

                        // With no survey name set, the section is the upper-cased file name
                        // without ".SRV": "cave1.srv" gives "CAVE1".
                        if (settings.getSurveyName().isEmpty()) {
                            fix.setSection(file.getName().toUpperCase().replace(".SRV", ""));
                        } else {
                            fix.setSection(settings.getSurveyName());
                        }

                        double c_fact = getC_fact(unitMode);
                        // A hemisphere letter in either coordinate selects longitude and latitude;
                        // otherwise the pair is read as UTM easting and northing.
                        if ((parts[2].contains("E") || parts[2].contains("W"))
                                || (parts[3].contains("N") || parts[3].contains("S"))) // Longitude/latitude
                        {
                            try {
                                // E is dropped and W turns into a minus sign, so "W86.5" parses as
                                // -86.5. A value that still does not parse becomes 0.
                                fix.setLongitude(Double.parseDouble(parts[2].trim().toUpperCase().replace("E", "").replace("W", "-")));
                            } catch (Exception ex) {
                                fix.setLongitude(0d);
                            }
                            try {
                                fix.setLatitude(Double.parseDouble(parts[3].trim().toUpperCase().replace("N", "").replace("S", "-")));
                            } catch (Exception ex) {
                                fix.setLatitude(0d);
                            }
                            try {
                                // The depth is converted to the project unit by c_fact and marked
                                // present with setHasDepth.
                                fix.setDepthFrom(Utils.roundTo2Decimal(c_fact * Double.parseDouble(parts[4])));
                                fix.setDepthTo(Utils.roundTo2Decimal(c_fact * Double.parseDouble(parts[4])));
                                fix.setHasDepth(true);
                            } catch (Exception ex) {
                                // A fifth field that is not a number is kept as the fix's comment,
                                // with depth 0.
                                fix.setDepthFrom(0);
                                fix.setDepthTo(0);
                                fix.setComment(parts[4]);
                            }

                        } else // UTM
                        {
                            try {
                                // Converted with the file's UTM zone and hemisphere; X of the
                                // result is stored as longitude and Y as latitude, and any failure
                                // leaves both at 0.
                                Point2D coordinates = GeoUTMConverter
                                        .ToLatLon(Double.parseDouble(parts[2]),
                                                Double.parseDouble(parts[3]),
                                                settings.getUTMZone(),
                                                settings.getHemisphere());

                                fix.setLongitude(coordinates.getX());
                                fix.setLatitude(coordinates.getY());
                            } catch (Exception ex) {
                                fix.setLongitude(0d);
                                fix.setLatitude(0d);
                            }
                            try {
                                fix.setDepthFrom(Utils.roundTo2Decimal(c_fact * Double.parseDouble(parts[4])));
                                fix.setDepthTo(Utils.roundTo2Decimal(c_fact * Double.parseDouble(parts[4])));
                                fix.setHasDepth(true);
                            } catch (Exception ex) {
                                fix.setDepthFrom(0);
                                fix.setDepthTo(0);
                                fix.setComment(parts[4]);
                            }
                        }
                        fix.setOriginalFile(file.getName());

                        listFix.add(fix);
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Parses the text after "#date" by trying a fixed list of patterns in order. It returns
     * today's date when none fits, not the last good date. "3/05/2021" fails every earlier pattern
     * and is parsed by "M/dd/yyyy" as 5 March 2021.
     */
    private LocalDate getSRVLocalDate(String lineBuffer) {
        LocalDate currentDate;
        currentDate = LocalDate.now();
        if (lineBuffer.trim().toLowerCase().replace(" ", "").contains("#date")) {
            // The line is lower-cased and the directive removed, leaving only the date text to
            // parse.
            String trimmedline = lineBuffer.trim().toLowerCase().replace("#date", "").trim();
            try {
                currentDate = LocalDate.parse(trimmedline, DateTimeFormatter.ISO_LOCAL_DATE);
            } catch (DateTimeParseException ex) {
                try {
                    currentDate = LocalDate.parse(trimmedline, DateTimeFormatter.ofPattern("yyyy-MM-dd"));
                } catch (DateTimeParseException ex1) {
                    try {
                        currentDate = LocalDate.parse(trimmedline, DateTimeFormatter.ofPattern("yyyy-M-dd"));
                    } catch (DateTimeParseException ex1b) {
                        try {
                            currentDate = LocalDate.parse(trimmedline, DateTimeFormatter.ofPattern("yyyy-M-d"));
                        } catch (DateTimeParseException ex1bb) {
                            try {
                                currentDate = LocalDate.parse(trimmedline, DateTimeFormatter.ofPattern("MM/dd/yyyy"));
                            } catch (DateTimeParseException ex2) {
                                try {
                                    // Two-letter year patterns take exactly two digits with a base
                                    // of 2000, so "12/05/21" parses as 2021 and a four-digit year
                                    // falls through to the next pattern.
                                    currentDate = LocalDate.parse(trimmedline, DateTimeFormatter.ofPattern("MM-dd-yy"));
                                } catch (DateTimeParseException ex3) {
                                    try {
                                        currentDate = LocalDate.parse(trimmedline, DateTimeFormatter.ofPattern("MM-dd-yyyy"));
                                    } catch (DateTimeParseException ex4) {
                                        try {
                                            currentDate = LocalDate.parse(trimmedline, DateTimeFormatter.ofPattern("MM/dd/yy"));
                                        } catch (DateTimeParseException ex5) {
                                            try {
                                                currentDate = LocalDate.parse(trimmedline, DateTimeFormatter.ofPattern("M/dd/yyyy"));
                                            } catch (DateTimeParseException ex4c) {
                                                try {
                                                    currentDate = LocalDate.parse(trimmedline, DateTimeFormatter.ofPattern("M-dd-yyyy"));
                                                } catch (DateTimeParseException ex4b) {
                                                    // Only the last failure is logged; currentDate is
                                                    // still today's date here.
                                                    Logger.getLogger(SRVImportTask.class.getName()).log(Level.SEVERE, null, ex4b);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return currentDate;
    }

    /**
     * Gathers every line, from all files, that contains searchString ignoring case, and writes
     * them to ExportFormat.txt beside the first file. The list must hold at least one file,
     * because get(0) names the output folder. An existing ExportFormat.txt is replaced, since
     * FileWriter does not append here.
     */
    public void scanforFormat(List<File> fileList, String searchString) {

        String lineBuffer;
        StringBuilder sb = new StringBuilder();
        for (File file : fileList) {
            try (BufferedReader reader = new BufferedReader(new FileReader(file.getPath()))) {
                while ((lineBuffer = reader.readLine()) != null) {
                    if (lineBuffer.toLowerCase().contains(searchString.toLowerCase())) {
                        sb.append(lineBuffer);
                        sb.append(System.lineSeparator());
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        try (BufferedWriter writer = new BufferedWriter(new FileWriter(new File(fileList.get(0).getParentFile(), "ExportFormat.txt")))) {
            writer.write(sb.toString());
        } catch (IOException e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Second scan: turns each data line into an SRVShot. It tracks per file the #DATE, #PREFIX and
     * #UNITS directives and the column order. Fields 0 and 1 are from and to names; the other
     * columns depend on the order. A failure inside a file logs it and moves on, keeping the shots
     * already read from that file.
     */
    public void scanAndAddShots(List<File> fileList) {

        String lineBuffer;
        LocalDate currentDate = LocalDate.now();

        // Column indexes of azimuth, length and inclination; each data line sets them again from
        // the current order before use.
        int countsec = 0, iAzimuth = 2, iLength = 3, iIncli = 4;
        for (File file : fileList) {
            // Each file gets the next color in turn: the fourth file uses index 3 modulo the
            // length of PREDEFINED_COLOR.
            String colorcode = Constant.PREDEFINED_COLOR[countsec++ % Constant.PREDEFINED_COLOR.length];

            // Order, units, prefix, current shot and pending comment start fresh in each file.
            SRVProcessOrderMode processMode = SRVProcessOrderMode.DAV;
            SRVUnit unitMode = SRVUnit.METER;

            String localPrefix = "";
            SRVShot shot = null;
            String firstComment = null;
            try (BufferedReader reader = new BufferedReader(new FileReader(file.getPath()))) {
                while ((lineBuffer = reader.readLine()) != null) {
                    // A comment read before the file's first shot is prepended to that shot's
                    // comment on the line after the shot is created.
                    if (shot != null && firstComment != null) {
                        shot.setComment(firstComment + " " + shot.getComment());
                        firstComment = null;
                    }
                    if (lineBuffer.trim().isEmpty()) {
                    } else if (lineBuffer.trim().startsWith(";")) {
                        // A ';' line extends the comment of the last shot read, or, when the file
                        // has none yet, is held as firstComment.
                        if (shot != null) {
                            shot.setComment(shot.getComment() + " " + lineBuffer.trim().substring(1));
                        }
                        if (shot == null) {
                            firstComment = lineBuffer.trim().substring(1);
                        }
                    } else if (lineBuffer.trim().startsWith("#")) {
                        // Directive checks run in this order, so a line containing both "#date"
                        // and "#u" is treated as a date.
                        if (lineBuffer.trim().toLowerCase().contains("#date")) {

                            currentDate = getSRVLocalDate(lineBuffer);
                        } else if (lineBuffer.trim().toLowerCase().contains("#prefix")) {
                            StringBuilder sb = new StringBuilder();
                            // Replace multiple spaces by tab before splitting
                            replaceMultiSpacesByTab(lineBuffer, sb);

                            String[] parts = sb.toString().split("\t");
                            localPrefix = parts.length > 1 ? parts[1] : "";
                        } else if (lineBuffer.trim().toLowerCase().contains("#u")) {
                            // Units line: feet or meter sets how values are scaled, and an order
                            // token sets how the value columns are read.
                            if (lineBuffer.trim().toLowerCase().contains("feet")) {
                                unitMode = SRVUnit.FEET;
                            }
                            if (lineBuffer.trim().toLowerCase().contains("meter")) {
                                unitMode = SRVUnit.METER;
                            }

                            // "=da" is a substring of "=dav" and "=ad" of "=adv", so the
                            // three-letter orders are checked after them and win. "order=dav"
                            // first sets DA, then DAV.
                            if (lineBuffer.trim().toLowerCase().contains("=ad")) {
                                processMode = SRVProcessOrderMode.AD;
                            }
                            if (lineBuffer.trim().toLowerCase().contains("=da")) {
                                processMode = SRVProcessOrderMode.DA;
                            }
                            if (lineBuffer.trim().toLowerCase().contains("=avd")) {
                                processMode = SRVProcessOrderMode.AVD;
                            }
                            if (lineBuffer.trim().toLowerCase().contains("=adv")) {
                                processMode = SRVProcessOrderMode.ADV;
                            }
                            if (lineBuffer.trim().toLowerCase().contains("=vad")) {
                                processMode = SRVProcessOrderMode.VAD;
                            }
                            if (lineBuffer.trim().toLowerCase().contains("=vda")) {
                                processMode = SRVProcessOrderMode.VDA;
                            }
                            if (lineBuffer.trim().toLowerCase().contains("=dva")) {
                                processMode = SRVProcessOrderMode.DVA;
                            }
                            if (lineBuffer.trim().toLowerCase().contains("=dav")) {
                                processMode = SRVProcessOrderMode.DAV;
                            }

                        }

                    } else {

                        // Scale factor from the file's units to the project unit, applied to
                        // lengths, depths and LRUD.
                        double c_fact = getC_fact(unitMode);

                        // Whitespace runs become tabs here, and commas outside an LRUD group
                        // become tabs in standardizeInputLine, so "A1 A2 10.5 45 -5 <1,2,3,4>"
                        // splits into six fields.
                        StringBuilder sbb = new StringBuilder();
                        // Replace multiple spaces by tab before splitting
                        replaceMultiSpacesByTab(lineBuffer, sbb);

                        String[] parts = standardizeInputLine(sbb.toString())
                                .toString().split("\t");

                        // Settings are looked up again for each line with the same file path.
                        SRVFileSettings settings = getWallImportProject().getFileSettingsMap().getOrDefault(file.getPath(), defaultSRVSettings);

                        boolean orderSet = false;
                        shot = new SRVShot();
                        // D is length, A azimuth and V inclination; the letters give their order
                        // in fields 2, 3 and 4. DAV reads length from field 2, azimuth from 3 and
                        // inclination from 4.
                        switch (processMode) {
                            case ADV -> {
                                if (!orderSet) {
                                    iAzimuth = 2;
                                    iLength = 3;
                                    iIncli = 4;
                                    orderSet = true;
                                }
                            }
                            case DAV -> {
                                if (!orderSet) {
                                    iAzimuth = 3;
                                    iLength = 2;
                                    iIncli = 4;
                                    orderSet = true;
                                }
                            }
                            case AVD -> {
                                if (!orderSet) {
                                    iAzimuth = 2;
                                    iLength = 4;
                                    iIncli = 3;
                                    orderSet = true;
                                }
                            }
                            case VAD -> {
                                if (!orderSet) {
                                    iAzimuth = 3;
                                    iLength = 4;
                                    iIncli = 2;
                                    orderSet = true;
                                }
                            }
                            case DVA -> {
                                if (!orderSet) {
                                    iAzimuth = 4;
                                    iLength = 2;
                                    iIncli = 3;
                                    orderSet = true;
                                }
                            }
                            // VDA sets no indexes here; the check after the switch supplies
                            // inclination 2, length 3, azimuth 4.
                            case VDA -> {
                            }
                            // Depth-based orders have no inclination column. Fields 2 and 3 hold
                            // length and azimuth, field 4 the from-depth and field 5 the to-depth,
                            // so the shot is stored here and the loop continues to the next line.
                            case DA, AD -> {
                                if (processMode == SRVProcessOrderMode.DA) {
                                    iAzimuth = 3;
                                    iLength = 2;
                                } else {
                                    iAzimuth = 2;
                                    iLength = 3;
                                }

                                // A line "A5 <1,2,3,4>" is rebuilt into the full layout with
                                // TERMINAL as to-name, zero values, the LRUD group in field 6 and
                                // any following field as a comment in field 7.
                                if (parts.length > 1 && parts[1].trim().matches("<.*,.*,.*,.*>")) {
                                    parts = new String[]{parts[0], TERMINAL, "0", "0", "0", "0", parts[1], (parts.length > 2 ? parts[2] : "")};
                                } else if (parts.length < 5) {
                                    // Lines with fewer than five fields cannot hold names plus
                                    // three values and are skipped.
                                    continue;
                                }

                                // The parts array is changed in place by name resolution; lines
                                // whose names come out empty are dropped.
                                assignNameAndDate(currentDate, parts, shot, settings, localPrefix);
                                if (shot.getNameFrom().isEmpty() || shot.getNameTo().isEmpty()) {
                                    continue;
                                }

                                // Set before assignDepths, which changes the type to
                                // USES_DIFF_DEPTH when the to-depth is missing.
                                shot.setType(SRVShotType.USES_DEPTH);
                                assignLength(shot, parts[iLength], c_fact);
                                assignAzimut(shot, parts[iAzimuth]);
                                assignDepths(c_fact, shot, parts);
                                // LRUD is expected in the seventh field. A comment is taken only
                                // when it is the last field, at the sixth to ninth position.
                                assignLRUD(c_fact, shot, parts, 7);
                                assignComment(shot, parts, 6);
                                assignComment(shot, parts, 7);
                                assignComment(shot, parts, 8);
                                assignComment(shot, parts, 9);

                                if (settings.getSurveyName().isEmpty()) {
                                    shot.setSection(file.getName().toUpperCase().replace(".SRV", ""));
                                } else {
                                    shot.setSection(settings.getSurveyName());
                                }
                                shot.setColor(colorcode);
                                shot.setOriginalFile(file.getName());

                                listShot.add(shot);

                                continue;
                            }
                            // Any other order skips the line.
                            default -> {
                                continue;
                            }
                        }
                        // Only the VDA case arrives here without orderSet, so these indexes give
                        // the VDA column order.
                        if (!orderSet) {
                            iAzimuth = 4;
                            iLength = 3;
                            iIncli = 2;
                        }

                        // The LRUD-only rebuild for inclination orders has one value column less
                        // than the depth layout: the LRUD group sits in field 5 and any following
                        // field in field 6.
                        if (parts.length > 1 && parts[1].trim().matches("<.*,.*,.*,.*>")) {
                            parts = new String[]{parts[0], TERMINAL, "0", "0", "0", parts[1], (parts.length > 2 ? parts[2] : "")};
                        } else if (parts.length < 5) {
                            continue;
                        }

                        assignNameAndDate(currentDate, parts, shot, settings, localPrefix);
                        if (shot.getNameFrom().isEmpty() || shot.getNameTo().isEmpty()) {
                            continue;
                        }

                        // Values that do not parse become 0 in these helpers rather than dropping
                        // the line.
                        assignLength(shot, parts[iLength], c_fact);
                        assignAzimut(shot, parts[iAzimuth]);
                        assignInclination(shot, parts[iIncli]);

                        // In inclination orders the LRUD group is expected in the sixth field, and
                        // a comment is taken when it is the last field, at the fifth to eighth
                        // position.
                        assignLRUD(c_fact, shot, parts, 6);
                        assignComment(shot, parts, 5);
                        assignComment(shot, parts, 6);
                        assignComment(shot, parts, 7);
                        assignComment(shot, parts, 8);

                        // Set after the helpers so processShot computes this shot's depths from
                        // its inclination.
                        shot.setType(SRVShotType.USES_INC);

                        if (settings.getSurveyName().isEmpty()) {
                            shot.setSection(file.getName().toUpperCase().replace(".SRV", ""));
                        } else {
                            shot.setSection(settings.getSurveyName());
                        }
                        shot.setColor(colorcode);
                        shot.setOriginalFile(file.getName());

                        listShot.add(shot);

                    }
                }
            } catch (Exception e) {
                // Any error ends the current file only; the loop goes on with the next file.
                Logger.getLogger(CaveFile.class.getName()).log(Level.SEVERE, "IOError in File: " + file.getName(), e);
            }

        }
    }

    /**
     * Commas outside angle brackets become tabs and commas inside are kept, so
     * "A1,A2,10,<1,2,3,4>" becomes "A1", "A2", "10", "<1,2,3,4>" separated by tabs.
     */
    private StringBuilder standardizeInputLine(String lineBuffer) {
        boolean inLRUD;
        StringBuilder sb = new StringBuilder();
        inLRUD = false;
        for (int c = 0; c < lineBuffer.length(); c++) {
            if (lineBuffer.charAt(c) == '<') {
                inLRUD = true;
                sb.append(lineBuffer.charAt(c));
            } else if (lineBuffer.charAt(c) == '>') {
                inLRUD = false;
                sb.append(lineBuffer.charAt(c));
            } else if (lineBuffer.charAt(c) == ',') {
                if (inLRUD) {
                    sb.append(lineBuffer.charAt(c));
                } else {
                    sb.append('\t');
                }
            } else {
                sb.append(lineBuffer.charAt(c));
            }
        }
        return sb;
    }

    /**
     * Reads "a/b" pairs: a value in front is used as it is, otherwise the value after the slash is
     * negated, so "/12" gives -12. Out is set equal to in, and anything unparsable gives 0.
     */
    private void assignInclination(SRVShot shot, String part) {
        try {
            if (part.contains("/")) {
                String[] splits = part.split("/");
                if (splits[0] != null && !splits[0].trim().isEmpty()) {
                    shot.setInclinationIn(Double.parseDouble(splits[0]));
                    shot.setInclinationOut(shot.getInclinationIn());
                } else {
                    shot.setInclinationIn(-Double.parseDouble(splits[1]));
                    shot.setInclinationOut(shot.getInclinationIn());
                }
            } else {
                shot.setInclinationIn(Double.parseDouble(part));
                shot.setInclinationOut(shot.getInclinationIn());
            }
        } catch (Exception ex) {
            shot.setInclinationIn(0d);
            shot.setInclinationOut(shot.getInclinationIn());
        }
    }

    /**
     * Converts from the file's units to the project unit: a feet file in a meter project scales by
     * CONVERT_FT_M, a meter file in a feet project by CONVERT_M_FT, and every other pairing uses
     * 1.
     */
    private double getC_fact(SRVUnit unitMode) {
        double c_fact = 1.0;

        if (unit.equals(Constant.METERUNIT.getSymbol()) && unitMode == SRVUnit.FEET) {
            c_fact = Constant.CONVERT_FT_M;
        } else if (unit.equals(Constant.FEETUNIT.getSymbol()) && unitMode == SRVUnit.METER) {
            c_fact = Constant.CONVERT_M_FT;
        }
        return c_fact;
    }

    /**
     * Reads "<left,right,up,down>" from field i-1 when it holds both brackets. Each value is
     * scaled by c_fact, and one that is empty or missing becomes 0: "<1.5,2,,0.5>" gives up 0.
     */
    private void assignLRUD(double c_fact, SRVShot shot, String[] parts, int i) {
        if (parts.length >= i && parts[i - 1].contains("<") && parts[i - 1].contains(">")) {
            try {
                String[] LRUD = parts[i - 1].replace("<", "").replace(">", "").split(",");
                try {
                    shot.setLeft(c_fact * Double.parseDouble(LRUD[0]));
                } catch (Exception ex) {
                    shot.setLeft(0);
                }
                try {
                    shot.setRight(c_fact * Double.parseDouble(LRUD[1]));
                } catch (Exception ex) {
                    shot.setRight(0);
                }
                try {
                    shot.setUp(c_fact * Double.parseDouble(LRUD[2]));
                } catch (Exception ex) {
                    shot.setUp(0);
                }
                try {
                    shot.setDown(c_fact * Double.parseDouble(LRUD[3]));
                } catch (Exception ex) {
                    shot.setDown(0);
                }
            } catch (ArrayIndexOutOfBoundsException ex) {
                Logger.getLogger(SRVImportTask.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    /**
     * Takes field i-1 as the comment only when it is the last field and starts with ';', dropping
     * that first character.
     */
    private void assignComment(SRVShot shot, String[] parts, int i) {

        if (parts.length == i && (parts[i - 1]).trim().startsWith(";")) {
            shot.setComment(parts[i - 1].substring(1));
        }

    }

    /**
     * Field 4 is the from-depth and field 5 the to-depth, both scaled and rounded; an unparsable
     * from-depth is stored as empty.
     */
    private void assignDepths(double c_fact, SRVShot shot, String[] parts) {
        try {
            shot.setDepthFrom(Optional.of(Utils.roundTo2Decimal(c_fact * Double.parseDouble(parts[4]))));
        } catch (Exception ex) {
            shot.setDepthFrom(Optional.empty());
        }
        try {
            shot.setDepthTo(Optional.of(Utils.roundTo2Decimal(c_fact * Double.parseDouble(parts[5]))));
        } catch (Exception ex) {
            // A missing to-depth turns the from-depth column into a depth difference (0 when it
            // was empty too), applied by setDepthFromDifference during the walk.
            shot.setDiffDepth(shot.getDepthFrom().orElse(0d));
            shot.setType(SRVShotType.USES_DIFF_DEPTH);
            shot.setDepthTo(Optional.empty());
        }
    }

    /**
     * Reads "a/b" pairs: a value in front is used as it is, otherwise the back value is turned
     * around, so "/10" gives 190 and "/270" gives 90. Unparsable input gives 0.
     */
    private void assignAzimut(SRVShot shot, String part) {
        try {
            if (part.contains("/")) {
                String[] splits = part.split("/");
                if (splits[0] != null && !splits[0].trim().isEmpty()) {
                    shot.setAzimuthIn(Double.parseDouble(splits[0]));
                    shot.setAzimuthOut(shot.getAzimuthIn());
                } else {  // Take the other side
                    shot.setAzimuthIn((180d + Double.parseDouble(splits[1])) % 360);
                    shot.setAzimuthOut(shot.getAzimuthIn());
                }
            } else {
                shot.setAzimuthIn(Double.parseDouble(part));
                shot.setAzimuthOut(shot.getAzimuthIn());
            }
        } catch (Exception ex) {
            shot.setAzimuthIn(0d);
            shot.setAzimuthOut(shot.getAzimuthIn());
        }
    }

    /**
     * Length scaled to the project unit and passed through Utils.roundTo2Decimal; an unparsable
     * length becomes 0.
     */
    private void assignLength(SRVShot shot, String part, double c_fact) {
        try {
            shot.setLength(Utils.roundTo2Decimal(c_fact * Double.parseDouble(part)));
        } catch (Exception ex) {
            shot.setLength(0);
        }
    }

    /**
     * Sets the date and resolves the names in parts[0] and parts[1], changing the array in place.
     * A name that still contains ':' is kept as a full name. Any other name gets the settings
     * prefix and, when set, the local prefix and ':'. With local prefix "B": "B:12" becomes
     * "B:12", "7" becomes "B:7", and "C:7" stays "C:7".
     */
    private void assignNameAndDate(LocalDate currentDate, String[] parts, SRVShot shot, SRVFileSettings settings, String localPrefix) {

        shot.setDate(currentDate);

        // A name starting with ':' loses every colon in it, since replace removes them all.
        if (parts[0].startsWith(":")) {
            parts[0] = parts[0].replace(":", "");
        }
        if (parts[1].startsWith(":")) {
            parts[1] = parts[1].replace(":", "");
        }

        // Remove local prefix if with :
        if (parts[0].startsWith(localPrefix + ":")) {
            // The local prefix is stripped here and added again below, so names written with or
            // without it end up the same.
            parts[0] = parts[0].replace(localPrefix + ":", "");
        }
        if (parts[1].startsWith(localPrefix + ":")) {
            parts[1] = parts[1].replace(localPrefix + ":", "");
        }

        if (parts[0].contains(":")) {
            shot.setNameFrom(parts[0].trim());
        } else {
            shot.setNameFrom(settings.getPrefix() + (localPrefix.isEmpty() ? "" : localPrefix + ":") + parts[0].trim().replace(":", ""));
        }
        if (parts[1].contains(":")) {
            shot.setNameTo(parts[1].trim());
        } else {
            shot.setNameTo(settings.getPrefix() + (localPrefix.isEmpty() ? "" : localPrefix + ":") + parts[1].trim().replace(":", ""));
        }
        // An empty raw name gives an empty name, which the callers take as a reason to skip the
        // line.
        if (parts[0].isEmpty()) {
            shot.setNameFrom("");
        }
        if (parts[1].isEmpty()) {
            shot.setNameTo("");
        }
    }

    /**
     * Adds one fix made from the first shot whose from-name is no shot's to-name. With shots A1 to
     * A2 and A2 to A3 that is the A1 shot. When every from-name is reached by some shot, the first
     * shot is used. The shot list must not be empty, because the fallback calls get(0).
     */
    public void scanAndAddVirtualFix() {
        listShot.stream()
                .filter(shot -> listShot.stream()
                .noneMatch(s -> s.getNameTo().equals(shot.getNameFrom())))
                .findFirst()
                .ifPresentOrElse(
                        s -> getListFix().add(SRVFix.makeFix(s)),
                        () -> getListFix().add(SRVFix.makeFix(listShot.get(0))));
    }

    @Override
    protected Void call() throws Exception {
        // the survey is rebuilt one recursion level per station: long passages need a large stack
        FutureTask<Void> load = new FutureTask<>(() -> caveFile.loadSRVFile(fileList, this), null);
        // The requested stack of 1L << 28 bytes is 256 MiB; the JVM may treat a thread's stack
        // size as a hint.
        new Thread(null, load, "SRV import", 1L << 28).start();
        // Blocks the task's thread until loading ends. A failure in the loader comes back as an
        // ExecutionException, so the task fails with it.
        load.get();
        return null;
    }

}
