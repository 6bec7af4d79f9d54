/*
 * A recently opened project saved through JAXB, holding the project's path and a visibility flag.
 */
package com.garribex.ariane.controller.utils;

public final class RecentProject {

    private String path;
    private boolean visible;

    public RecentProject() {
        // No-arg constructor required by JAXB
    }

    /**
     * Visibility starts false.
     */
    public RecentProject(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
