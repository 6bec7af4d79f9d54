/*
 * Holds one survey section as decoded by Mnemo's parser: its date, three-character name,
 * direction and shots.
 */
package com.garribex.mnemo;

import java.time.LocalDateTime;
import java.util.ArrayList;

/**
 * Plain mutable holder: the date, name and direction stay null until a setter runs, while the shot
 * list exists from construction and is never replaced.
 */
public class Section {

    private LocalDateTime dateSurey;
    private String name;
    private SurveyDirection direction;
    private final ArrayList<Shot> shots = new ArrayList<>();

    public LocalDateTime getDateSurey() {
        return dateSurey;
    }

    public void setDateSurey(LocalDateTime dateSurey) {
        this.dateSurey = dateSurey;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public SurveyDirection getDirection() {
        return direction;
    }

    public void setDirection(SurveyDirection direction) {
        this.direction = direction;
    }

    /**
     * Returns the list itself rather than a copy, so callers fill in shots by adding to it.
     */
    public ArrayList<Shot> getShots() {
        return shots;
    }
}
