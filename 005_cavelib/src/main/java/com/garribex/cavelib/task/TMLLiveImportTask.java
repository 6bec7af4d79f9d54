package com.garribex.cavelib.task;

import com.garribex.cavelib.CaveFile;

import javafx.concurrent.Task;

/**
 * @class TMLLiveImportTask
 *
 * @brief Loads a project file (short tags) from the CaveFile's inStream.
 */
public class TMLLiveImportTask extends Task<Void> {

    private CaveFile caveFile;

    public void setCaveFile(CaveFile caveFile) {
        this.caveFile = caveFile;
    }

    @Override
    protected Void call() throws Exception {
        caveFile.loadTMLFile(caveFile.inStream, true);
        return null;
    }
}
