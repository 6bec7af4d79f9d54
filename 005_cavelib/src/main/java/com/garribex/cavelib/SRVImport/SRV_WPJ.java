/*
 * Parses a project file line by line and returns the .srv data files it names that exist on disk.
 * It stores settings for every named file in a map keyed by path. A level counter tracks .BOOK
 * nesting, so .OPTIONS prefixes apply only inside their own book. .REF and .SURVEY set the zone
 * and survey name used by later .NAME lines.
 */
package com.garribex.cavelib.SRVImport;

import com.garribex.cavelib.utils.Hemisphere;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SRV_WPJ {
    // Listes de tous les filesettings pour un fichier .Wpj
    private HashMap<String, SRVFileSettings> fileSettingsMap = new HashMap<>();
    /**
     * -1 means outside any book, so the first .BOOK moves to level 0. Because this is a field, the
     * level carries over between calls on the same instance.
     */
    private int currentBookLevel = -1;

    public List<File> getFilesFromProject(File file) {
        int currentUTMZone = 0;
        String currentSurveyName = "";
        ArrayList<SRVPrefix> listPrefix = new ArrayList<>();
        ArrayList<File> files = new ArrayList<>();

        try (BufferedReader reader = new BufferedReader(new FileReader(file.getPath()))) {
            String lineBuffer = reader.readLine();
            String[] parts;
            while (lineBuffer != null) {
                StringBuilder sb = new StringBuilder(lineBuffer);

                if (sb.toString().trim().startsWith(".BOOK")) {
                    setCurrentBookLevel(getCurrentBookLevel() + 1);
                }
                if (sb.toString().trim().startsWith(".ENDBOOK")) {
                    // Prefixes are removed before the level drops, so only the ones added inside
                    // the book being closed are removed.
                    listPrefix.removeIf(s -> s.getLevel() == getCurrentBookLevel());
                    setCurrentBookLevel(getCurrentBookLevel() - 1);
                }
                if (sb.toString().trim().startsWith(".OPTIONS")) {
                    parts = sb.toString().split("\t");
                    if (parts.length >= 2) {
                        if (parts[1].toUpperCase().contains("PREFIX")) {
                            // Takes the text after the first '=' in the second tab-separated
                            // field, so PREFIX=A gives A.
                            SRVPrefix prefix = new SRVPrefix(parts[1].split("=")[1].trim(), getCurrentBookLevel());
                            listPrefix.add(prefix);
                        }
                    }
                }

                if (sb.toString().trim().startsWith(".REF")) {
                    parts = sb.toString().split("\t")[1].split(" ");
                    // Takes the third space-separated token after the first tab. A missing tab or
                    // token, or a token that is not a number, throws out of the method, because
                    // only IOException is caught.
                    currentUTMZone = Integer.parseInt(parts[2]);
                }
                if (sb.toString().trim().startsWith(".SURVEY")) {
                    currentSurveyName = lineBuffer.trim().substring(7).trim();
                }
                if (sb.toString().trim().startsWith(".NAME")) {
                    parts = sb.toString().split("\t");
                    String currentFileName = new File(file.getParent(), parts[1] + ".srv").getPath();
                    StringBuilder sbp = new StringBuilder();
                    // Prefixes are joined in the order they were added, outer books first, each
                    // followed by a colon: A at level 0 and B at level 1 give A:B:.
                    for (SRVPrefix pref : listPrefix) {
                        sbp.append(pref.prefix);
                        sbp.append(":");
                    }
                    SRVFileSettings settings = new SRVFileSettings(currentFileName, currentSurveyName, currentUTMZone, Hemisphere.Northern, sbp.toString());
                    // The first settings seen for a path win, and they are stored even when the
                    // file does not exist.
                    getFileSettingsMap().putIfAbsent(currentFileName, settings);

                    if (Files.exists(Paths.get(currentFileName))) {
                        files.add(new File(currentFileName));
                    }
                }
                lineBuffer = reader.readLine();
            }
        } catch (IOException e) {
            e.printStackTrace();
            // After a read error the result is empty, but the map may already hold entries from
            // the lines read before it.
            files.clear();
        }
        return files;
    }

    public HashMap<String, SRVFileSettings> getFileSettingsMap() {
        return fileSettingsMap;
    }

    public void setFileSettingsMap(HashMap<String, SRVFileSettings> fileSettingsMap) {
        this.fileSettingsMap = fileSettingsMap;
    }

    private int getCurrentBookLevel() {
        return currentBookLevel;
    }

    private void setCurrentBookLevel(int currentBookLevel) {
        this.currentBookLevel = currentBookLevel;
    }

}
