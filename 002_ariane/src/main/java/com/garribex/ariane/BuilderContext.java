/*
 * Runs background JavaFX tasks on a shared cached thread pool, keeps an observable map of running
 * tasks to display names, and rebuilds the main cave file's display data on request. Callers
 * register a task through executeTask and must call removeTask when it ends, as MainController
 * does in its success and failure handlers.
 */
package com.garribex.ariane;

import com.garribex.cavelib.exceptions.DrawingException;
import com.garribex.cavelib.exceptions.OrphanException;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javafx.collections.FXCollections;
import javafx.collections.ObservableMap;
import javafx.concurrent.Task;

public final class BuilderContext {

    private static final BuilderContext INSTANCE = new BuilderContext();

    private final CoreContext core = CoreContext.getInstance();
    private final ExecutorService executor = Executors.newCachedThreadPool();
    public final ObservableMap<Task<?>, String> runningTasks = FXCollections.observableHashMap();

    public static BuilderContext getInstance() {
        return INSTANCE;
    }

    public void executeTask(Task<Void> task, String name) {
        // The name goes into the map before submission, so listeners see the task even if it ends
        // at once.
        runningTasks.put(task, name);
        executor.execute(task);
    }

    public void removeTask(Task<?> task) {
        runningTasks.remove(task);
    }

    /**
     * A drawing or orphan error is only reported; the redraw flag and the header are still
     * updated.
     */
    public void rebuildRedraw() {
        try {
            core.mainCaveFile.buildDisplayData(true);
        } catch (DrawingException | OrphanException ex) {
            core.mainController.showMessage("CANNOT DRAW STATION " + ex.getMessage());
        }
        core.setNeedRedraw(true);
        core.mainController.displayHeader();
    }

    public void shutdownNow() {
        executor.shutdownNow();
    }
}
