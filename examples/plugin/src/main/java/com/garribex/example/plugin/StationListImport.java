/*
 * An import plugin that reads a UTF-8 station list line by line and skips blank lines. It adds one
 * start station per line to the survey, which is cast to the library's CaveSurvey before reading
 * begins. A read error, a line with fewer than five fields or an unparsable number ends the import
 * with false. By then, earlier lines have already been passed to addStation.
 */
package com.garribex.example.plugin;

import com.garribex.ariane.plugin.api.ImportPlugin;
import com.garribex.ariane.plugin.api.PluginType;
import com.garribex.cavelib.CaveSurvey;
import com.garribex.cavelib.api.CaveSurveyInterface;
import com.garribex.cavelib.component.TypeShot;
import com.garribex.cavelib.component.corridor.ProfileType;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;

import javafx.scene.paint.Color;

/**
 * Reads a station list, one station a line: name;section;longitude;latitude;elevation. Each line
 * becomes a start station placed at its own coordinates.
 */
public final class StationListImport implements ImportPlugin {

    @Override
    public String getName() {
        return "Station list import";
    }

    @Override
    public PluginType getType() {
        return PluginType.IMPORT;
    }

    @Override
    public void showSettings() {
        Settings.show(getName());
    }

    @Override
    public String getFileTypeName() {
        return "Station list";
    }

    @Override
    public String getFileExtension() {
        return "stations";
    }

    @Override
    public boolean importFile(CaveSurveyInterface survey, InputStream fileInputStream) {
        // the API has no way to add a station, the library's survey has
        CaveSurvey caveSurvey = (CaveSurvey) survey;
        // The reader is never closed here, so the caller keeps ownership of the input stream.
        BufferedReader reader = new BufferedReader(new InputStreamReader(fileInputStream, StandardCharsets.UTF_8));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.isBlank()) {
                    continue;
                }
                // A limit of -1 keeps trailing empty fields. "A;S;1;2;" gives five fields, and the
                // empty elevation then fails in parseDouble. A line with fewer than five fields
                // throws ArrayIndexOutOfBoundsException, and both exceptions are caught below as
                // RuntimeException.
                String[] fields = line.split(";", -1);
                // Field 1 is passed first and field 0 fourth. Fields 2 and 3 go as the two
                // coordinate arguments, and the elevation in field 4 is passed negated, so 212
                // becomes -212. Every station gets today's date, type START and the color blue.
                caveSurvey.addStation(fields[1], "", LocalDate.now(), fields[0], 0, 0, 0,
                        -Double.parseDouble(fields[4]), -1, -1, TypeShot.START.name(), Color.BLUE,
                        Double.parseDouble(fields[2]), Double.parseDouble(fields[3]), 0, 0, 0, 0, "",
                        ProfileType.VERTICAL.name(), false);
            }
            return true;
        } catch (IOException | RuntimeException ex) {
            return false;
        }
    }
}
