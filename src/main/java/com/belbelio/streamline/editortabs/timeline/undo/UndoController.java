/*
 * Bridges UndoManager and a TimelineScene: it forwards undo, redo and push requests to its manager
 * and listens for the manager's change events. When one arrives, it reads the manager's current
 * item and restores that snapshot into the scene according to its type. Calipers, bookmarks and
 * cross-section markers are written back to their scene controllers and views. String items are
 * not applied here; they are passed on as events to the controller's own listeners. dispose()
 * removes it from the manager's listener list.
 */
package com.belbelio.streamline.editortabs.timeline.undo;

import com.belbelio.streamline.editortabs.timeline.CSMSelection;
import com.belbelio.streamline.editortabs.timeline.TimelineScene;
import com.belbelio.streamline.editortabs.timeline.bookmark.Bookmark;
import com.belbelio.streamline.editortabs.timeline.calipers.CaliperSelection;
import com.belbelio.streamline.editortabs.timeline.infopanel.ToolbarDisplayItem;
import com.belbelio.streamline.editortabs.timeline.tabmain.TimelineTab;
import com.belbelio.streamline.vision.ViEventObject;
import com.belbelio.streamline.visionwidgets.ViEvent;
import com.belbelio.streamline.visionwidgets.ViModifyListener;

import java.util.ArrayList;
import java.util.Vector;

// controls all undo/redo operations for a timeline
public class UndoController extends ViEventObject implements ViModifyListener {
    private TimelineScene mScene;
    private UndoManager mUndoManager;
    private Vector<ViModifyListener> mModifyListeners = new Vector<ViModifyListener>();

    public UndoController(TimelineScene scene) {
        super("Undo/Redo");
        mScene = scene;
        mUndoManager = new UndoManager();
        // The manager starts with empty stacks, and the controller registers itself so that every
        // undo or redo reaches modified().
        mUndoManager.reset();
        mUndoManager.registerListener(this);
    }

    public void dispose() {
        mUndoManager.unregisterListener(this);
    }

    public void undo() {
        mUndoManager.undo();
    }

    public void redo() {
        mUndoManager.redo();
    }

    /**
     * Pushing a pair clears the redo history inside the manager.
     */
    public void addToUndo(UndoItem oldItem, UndoItem newItem) {
        mUndoManager.addToUndoStack(oldItem, newItem);
    }

    @SuppressWarnings("unchecked")
    private void processUndoRedo() {
        // The manager sets its current item before notifying, so this is the snapshot just undone
        // or redone.
        UndoItem item = mUndoManager.getCurrent();
        switch (item.getType()) {
        case CALIPERS:

            CaliperSelection sel = (CaliperSelection) item.getObject();
            mScene.getCaliperController().setCaliperSelection(sel);
            mScene.getContainerCollectionController().redrawAllContainers();

            // The caliper view is updated from the controller's stored selection after it has been
            // set, keeping both in step.
            mScene.getTimelineView().getCaliper().setStart(mScene.getCaliperController().getCaliperSelection().left());
            mScene.getTimelineView().getCaliper().setEnd(mScene.getCaliperController().getCaliperSelection().right());
            mScene.redraw();

            break;
        case BOOKMARKS:

            @SuppressWarnings("rawtypes")
            ArrayList<Bookmark> oldBMs = (ArrayList<Bookmark>) ((ArrayList) item.getObject()).clone();

            mScene.getBookmarkController().setBookmarks(oldBMs);
            mScene.getTimelineView().setBookmarks(mScene.getBookmarkController().getBookmarks());

            // The canvas owner must be a TimelineTab, or this cast throws ClassCastException.
            final ToolbarDisplayItem toolbarDisplayItem = ((TimelineTab)mScene.getCanvas().getOwner()).getToolbarDisplayItem();
            if (toolbarDisplayItem != null)
                toolbarDisplayItem.update();

            mScene.updateUIForBookmarks(null);

            break;
        case CROSS_SECTION_MARKER:

            CSMSelection csmRange = (CSMSelection) item.getObject();

            mScene.getCrossSectionMarkerController().setCrossSectionRange(csmRange, false, true, false, 0);

            break;
        // These listeners receive an event whose source is this controller, not the manager.
        case STRING:

            ViEvent vevent = new ViEvent(this);
            // propagate event to listeners
            for (ViModifyListener lis : mModifyListeners)
                lis.modified(vevent);

            break;

        }

    }

    /**
     * Events from any other source are ignored, so only manager undo and redo notifications
     * restore state.
     */
    public void modified(ViEvent event) {
        // an event from my UndoManager ?
        if (event.eventObject == mUndoManager) {
            processUndoRedo();
        }

    }

    // register a modify listener
    public void registerListener(ViModifyListener modifyListener) {
        // Listeners added here are notified only for undo or redo of STRING items.
        mModifyListeners.addElement(modifyListener);
    }

    // unregister a modify listener
    public void unregisterListener(ViModifyListener modifyListener) {
        mModifyListeners.removeElement(modifyListener);
    }

    public UndoManager getUndoManager() {
        return mUndoManager;
    }

    public void popUndoStack() {
        mUndoManager.popUndoStack();
    }

    public void reset() {
        mUndoManager.reset();
    }
}
