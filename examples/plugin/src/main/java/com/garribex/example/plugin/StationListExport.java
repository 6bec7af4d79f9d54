/*
 * An export plugin that writes each station, in the given order, as a UTF-8 line of id, section,
 * longitude, latitude and absolute elevation joined by semicolons. The survey argument is not
 * read. Success is reported from the PrintWriter's error flag after the final flush.
 */
package com.garribex.example.plugin;

import com.garribex.ariane.plugin.api.ExportPlugin;
import com.garribex.ariane.plugin.api.PluginType;
import com.garribex.cavelib.api.CaveSurveyInterface;
import com.garribex.cavelib.api.StationInterface;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Writes the stations, one a line: id;section;longitude;latitude;elevation.
 */
public final class StationListExport implements ExportPlugin {

    @Override
    public String getName() {
        return "Station list export";
    }

    @Override
    public PluginType getType() {
        return PluginType.EXPORT;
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
    public boolean export(CaveSurveyInterface survey, List<StationInterface> orderedStations, OutputStream outputStream) {
        // the caller owns the stream: flushed, not closed
        PrintWriter writer = new PrintWriter(new OutputStreamWriter(outputStream, StandardCharsets.UTF_8));
        for (StationInterface station : orderedStations) {
            // The numbers are concatenated with Double.toString, so they always use a dot decimal,
            // e.g. 5.7245, and may switch to exponent form for very small or very large values. A
            // section containing ';' would shift the fields that follow.
            writer.println(station.getID() + ";" + station.getSection() + ";" + station.getLongitude() + ";"
                    + station.getLatitude() + ";" + station.getAbsoluteElevation());
        }
        writer.flush();
        // PrintWriter swallows IOExceptions. checkError flushes and reports whether any write
        // failed, so false here means the output may be incomplete.
        return !writer.checkError();
    }
}
