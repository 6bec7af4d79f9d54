/*
 * A mutable holder for the settings of one survey data file: its path, survey name, UTM zone,
 * hemisphere and station-name prefix. SRV_WPJ creates one for each .NAME entry it reads and keys
 * it by the file path.
 */
package com.garribex.cavelib.SRVImport;

import com.garribex.cavelib.utils.Hemisphere;

public class SRVFileSettings {
    private String fileName;
    private String surveyName;
    private int UTMZone;
    private Hemisphere hemisphere;
    /**
     * SRV_WPJ fills this with the chain of active book prefixes, each followed by a colon (for
     * example A:B:), or an empty string when no prefix is active.
     */
    private String prefix;

    public SRVFileSettings(String fileName, String surveyName, int UTMZone, Hemisphere hemisphere, String prefix) {
        this.fileName = fileName;
        this.surveyName = surveyName;
        this.UTMZone = UTMZone;
        this.hemisphere = hemisphere;
        this.prefix = prefix;
    }

    public String getPrefix() {
        return prefix;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getSurveyName() {
        return surveyName;
    }

    public void setSurveyName(String surveyName) {
        this.surveyName = surveyName;
    }

    public int getUTMZone() {
        return UTMZone;
    }

    public void setUTMZone(int UTMZone) {
        this.UTMZone = UTMZone;
    }

    public Hemisphere getHemisphere() {
        return hemisphere;
    }

    public void setHemisphere(Hemisphere hemisphere) {
        this.hemisphere = hemisphere;
    }
}
