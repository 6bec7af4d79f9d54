/*
 * Keeps a linear undo/redo history of a cave file as numbered, deep-copied CaveCarto snapshots
 * held in static state shared by all callers. addAction records a snapshot; unDo and reDo move
 * actionNumber along the history, copy the chosen snapshot back into the file, then refresh the
 * carto tool overlays and the layers.
 */
package com.garribex.ariane.controller.utils;

import com.garribex.ariane.BuilderContext;
import com.garribex.ariane.CoreContext;
import com.garribex.cavelib.CaveFile;
import com.garribex.cavelib.carto.CaveCarto;

import java.util.HashMap;

public final class UndoRedo {
    
    private static final CoreContext core = CoreContext.getInstance();
    private static final BuilderContext builder = BuilderContext.getInstance();
    
    private static final HashMap<Integer, byte []> undoMap = new HashMap();
    private static final HashMap<Integer, CaveCarto> undoMapDirect = new HashMap();
    private static int maxActionNumber = 0;
    private static int actionNumber = 0;
    private static boolean presentStateSaved;
    
    /**
     * Passing false marks the live state as unrecorded, so the next unDo at the end of the history
     * snapshots it first and reDo can come back to it.
     */
    public static void setPresentStateSaved(final boolean saved) {
        presentStateSaved = saved;
    }
    
    public static void reset() {
        maxActionNumber = 0;
        actionNumber = 0;
    }
    
    public static void addAction(final CaveFile caveFile) {
        
        actionNumber = actionNumber + 1;
        // Setting the limit to the new number drops any redo steps left over from earlier undos.
        maxActionNumber = actionNumber;
        
        final CaveCarto caveCartoCopy = new CaveCarto();
        
        caveCartoCopy.deepCopy(caveFile, false, null);
        
        undoMapDirect.put(actionNumber, caveCartoCopy);
        
    }
    
    public static boolean unDo (final CaveFile caveFile) {
        
        // Example: with snapshots 1 to 3, actionNumber 3 and an unsaved state, the live state
        // becomes snapshot 4, actionNumber drops back to 3, snapshot 3 is restored and
        // actionNumber ends at 2.
        if ((presentStateSaved == false) && (actionNumber == maxActionNumber)) {
            addAction(caveFile);
            presentStateSaved = true;
            actionNumber--;
        }
        
        if (actionNumber == 0) {
            return false;
        }
        
        caveFile.getSurveyData().clear();
        caveFile.getElements().clear();
        caveFile.deepCopy(undoMapDirect.get(actionNumber), false, null);
        
        core.cartoToolController.updateOverlayList();
        core.layerController.syncWithFile();
        
        actionNumber--;
        
        // False means no older snapshot is left to restore.
        return !(actionNumber == 0);
        
    }
    
    public static boolean reDo (final CaveFile mainCaveFile) {
        
        // unDo leaves actionNumber one below the state it restored: the next state is actionNumber + 2
        if (actionNumber + 1 >= maxActionNumber)
            return false;
        
        actionNumber++;

        mainCaveFile.getSurveyData().clear();
        mainCaveFile.getElements().clear();
        // Continuing the example, from actionNumber 2 the check passes (3 < 4), actionNumber
        // becomes 3 and snapshot 4 is restored.
        mainCaveFile.deepCopy(undoMapDirect.get(actionNumber + 1), false, null);
        
        core.cartoToolController.updateOverlayList();
        core.layerController.syncWithFile();
        
        return !(actionNumber == 0);
    }
    
}
