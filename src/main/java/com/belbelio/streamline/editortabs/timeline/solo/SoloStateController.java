/*
 * Tracks the solo toggle views of one timeline scene and decides which chart source is shown.
 * Activating a view pushes the selected source name, with the scene's analysis, into the process
 * data, then refreshes the process collection and marks the bottom view for redraw.
 */
package com.belbelio.streamline.editortabs.timeline.solo;

import com.belbelio.streamline.editortabs.timeline.TimelineScene;

import java.util.ArrayList;

public class SoloStateController {
    private ArrayList<SoloView> mSoloViews = new ArrayList<SoloView>();
    private TimelineScene mScene;

    public SoloStateController(TimelineScene scene) {
        mScene = scene;
    }

    /**
     * Registration is idempotent through contains, and the controller sets itself as the view's
     * back-reference. A view is auto-activated only while the list holds exactly one view, so the
     * first registered view becomes the default selection.
     */
    public void addSoloView(SoloView view) {
        if (!mSoloViews.contains(view)) {
            mSoloViews.add(view);
            view.setStateController(this);
        }
        if (mSoloViews.size() == 1) {
            view.setActivated(true);
            updateProcesses();
        }
    }

    public void removeSoloView(SoloView view) {
        mSoloViews.remove(view);
    }

    /**
     * The source may be null when no view is active; it is passed through unchanged.
     */
    private void updateProcesses() {
        String source = getSelectedChartSource();
        mScene.getTimelineModelController().getProcessData().setSource(
                mScene.getTimelineModelController().getAnalysis(), source);

        updateProcessData();
    }

    public void setActive(SoloView view) {
        for (SoloView v : mSoloViews) {
            v.setActivated(false);
        }

        view.setActivated(true);
        updateProcesses();
    }

    /**
     * Every view whose source name equals the argument is activated and all others are cleared, so
     * duplicate names can activate several views.
     */
    public void setActive(String source) {
        for (SoloView v : mSoloViews) {
            if (v.getSourceName().equals(source))
                v.setActivated(true);
            else
                v.setActivated(false);
        }

        updateProcesses();
    }

    /**
     * Returns the first activated view in registration order, or null if none is active.
     */
    public String getSelectedChartSource() {
        for (SoloView v : mSoloViews) {
            if (v.isActivated())
                return v.getSourceName();
        }

        return null;
    }

    public void updateProcessData() {
        mScene.getProcessCollectionController().update();
        mScene.getBottomView().setNeedsRedraw(true);
    }
}
