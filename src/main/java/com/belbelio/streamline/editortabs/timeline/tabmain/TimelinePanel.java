/*
 * Hosts the timeline scene on a canvas and accepts selections pushed in from other views.
 * getSelection returns null and listener registration does nothing, so the panel never reports
 * selections outward. setSelection turns a log-entry selection into a cross-section marker range
 * and centers the scene on it. Any other selection is read as call paths, which become thread and
 * process selections followed by scrolling.
 */
package com.belbelio.streamline.editortabs.timeline.tabmain;

import com.belbelio.streamline.widget.selection.ReadOnlyStdSelection;
import com.belbelio.streamline.editortabs.timeline.CSMSelection;
import com.belbelio.streamline.editortabs.timeline.TimelineScene;
import com.belbelio.streamline.model.CallPath;
import com.belbelio.streamline.model.LogEntry;
import com.belbelio.streamline.model.iterable.CallPathSelectionIterator;
import com.belbelio.streamline.model.iterable.LogEntrySelectionIterator;
import com.belbelio.streamline.vision.ViCanvas;

import gnu.trove.TIntHashSet;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;

public class TimelinePanel extends ViCanvas implements ISelectionProvider {

    public TimelinePanel(TimelineTab owner) {
        super(owner, true);
    }

    @Override
    public TimelineTab getOwner() {
        return (TimelineTab) super.getOwner();
    }

    /**
     * Listeners are discarded, so no selection-change events are ever sent.
     */
    @Override
    public void addSelectionChangedListener(ISelectionChangedListener listener) {
    }

    @Override
    public ISelection getSelection() {
        return null;
    }

    @Override
    public void removeSelectionChangedListener(ISelectionChangedListener listener) {
    }

    @Override
    public void setSelection(ISelection selection) {
        // The scene is cast to TimelineScene, so this panel must host that scene type.
        TimelineScene scene = (TimelineScene) mScene;
        if (selection instanceof ReadOnlyStdSelection) {
            // now we need to highlight the markers on the current chart
            int timeIndexLeft = -1;
            int timeIndexRight = -1;
            // Markers are divided by this value to get time indices: with a densest scale of 1000,
            // scale is round(1000000.0 / 1000) = 1000, and a marker of 5000000 maps to index 5000.
            int scale = (int) Math.round(1000000.0 / scene.getZoomController()
                    .getDensestScale());
            // The left index comes from the first entry's start and the right from the last
            // entry's end, in iteration order rather than by minimum or maximum.
            for (LogEntry logEntry : new LogEntrySelectionIterator(selection)) {
                if (timeIndexLeft == -1) {
                    timeIndexLeft = logEntry.getTimelineMarker() / scale;
                    timeIndexRight = logEntry.getEndTimelineMarker() / scale;
                } else {
                    timeIndexRight = logEntry.getEndTimelineMarker() / scale;
                }
            }
            // The range is set only when at least one entry was seen, but the scene is re-centered
            // either way.
            if (timeIndexLeft != -1) {
                scene.getCrossSectionMarkerController()
                        .setCrossSectionRange(
                                new CSMSelection(timeIndexLeft, timeIndexRight,
                                        1, scene.getZoomController()
                                                .getDensestScale()), false,
                                true, false,
                                0);
            }
            scene.centerOnCrossSectionMarker();
        } else {
            // The found flag makes deselection of threads in both controllers happen once, on the
            // first call path. An empty selection skips deselection and scrolling, though
            // selectThreads is still called with an empty set.
            boolean found = false;
            TIntHashSet selectionIds = new TIntHashSet();
            TIntHashSet processIds = new TIntHashSet();

            for (CallPath callPath : new CallPathSelectionIterator(selection)) {
                if (!found) {
                    scene.getProcessCollectionController()
                            .deselectAllThreads();
                    scene.getContainerCollectionController()
                            .deselectAllThreads();
                    found = true;
                }

                // find out if this is the thread's call path
                if (callPath.isRoot()) {
                    for (CallPath cp : callPath.getChildren()) {
                        selectionIds.add(cp.getID());
                    }
                } else {
                    CallPath thread = getThreadCallPath(callPath);
                    if (thread != null) {
                        selectionIds.add(thread.getID());
                    }
                }
                // Process IDs come from each path's root parent, and the set removes duplicates.
                processIds.add(callPath.getRootParent().getID());
            }

            // For each process, threads are shown first, then the thread selection is applied,
            // then the processes are selected.
            int[] pids = processIds.toArray();
            for (int i = 0; i < pids.length; ++i) {
                scene.getProcessCollectionController().showThreads(pids[i]);
            }

            scene.getProcessCollectionController().getThreadSelectionManager()
                    .selectThreads(selectionIds);

            for (int i = 0; i < pids.length; ++i) {
                scene.getProcessCollectionController().selectProcess(pids[i]);
            }

            mScene.animate(150);

            // Scrolling to the selected processes happens only when at least one call path was
            // processed.
            if (found) {
                scene.getProcessCollectionController()
                        .adjustScrollToSelectedProcesses();
            }
        }
    }

    /**
     * Climbs the parent links recursively to the node whose parent has no parent. For root to A to
     * B to C, calling it on C recurses to B and then to A; A's parent has no parent, so A is
     * returned if it is a structure-only node and null otherwise. A path with no parent returns
     * null.
     */
    private CallPath getThreadCallPath(CallPath callPath) {
        if (callPath.getParentCallChainLink() != null) {
            if (callPath.getParentCallChainLink().getParentCallChainLink() == null) {
                if (callPath.isStructureOnlyNode()) {
                    return callPath;
                }

                return null;
            }
            return getThreadCallPath(callPath.getParentCallChainLink());
        }

        return null;
    }

    @Override
    public boolean setFocus() {
        // The scene is forced to redraw before focus is passed to the superclass.
        mScene.forceRedraw();
        return super.setFocus();
    }
}
