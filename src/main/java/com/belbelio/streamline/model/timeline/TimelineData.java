/*
 * Gathers what a timeline scene draws: chart data sampled at the current zoom scale, process data,
 * visual annotation collections and core counts, all taken from the analysis that the scene's
 * canvas owner provides. The constructor fixes the data length once and then calls
 * updateTimelineModel. That method rebuilds the arrays when the analysis or zoom changes and keeps
 * one ProcessData object, which it rescales instead of replacing. Slot counts are the analysis
 * time multiplied by a scale and rounded up, and dispose drops the data until the next update.
 */
package com.belbelio.streamline.model.timeline;

import com.belbelio.streamline.editortabs.timeline.TimelineScene;
import com.belbelio.streamline.model.Analysis;
import com.belbelio.streamline.model.AnalysisProvider;
import com.belbelio.streamline.model.annotation.VisualAnnotationData;
import com.belbelio.streamline.model.annotation.VisualAnnotations;
import com.belbelio.streamline.model.chart.Chart;
import com.belbelio.streamline.model.chart.ChartData;
import com.belbelio.streamline.model.chart.Charts;
import com.belbelio.streamline.model.process.ProcessData;

import java.util.List;

public class TimelineData {
    private TimelineScene mScene;

    private int mDataLength;
    private int mCPUCoreCount;
    private int mSoloedCoreCount;
    private ChartData[] mChartData;
    private ProcessData mProcessData;
    private VisualAnnotationData[] mVisualAnnotationData;

    public TimelineData(TimelineScene scene) {
        mDataLength = 0;
        mCPUCoreCount = 0;
        mSoloedCoreCount = 0;
        mScene = scene;
        // The data length is computed only here; updateTimelineModel does not recompute it.
        calculateDataLength();
        updateTimelineModel();
    }

    /**
     * After this call, updateTimelineModel rebuilds everything and creates a new ProcessData,
     * because the field is null.
     */
    public void dispose() {
        mChartData = null;
        mProcessData = null;
        mVisualAnnotationData = null;
    }

    /**
     * Updates the details about the state of the current models running
     * analyses.
     */
    public void updateTimelineModel() {
        final Analysis analysis = getAnalysis();
        final Charts charts = analysis.getCharts();
        final VisualAnnotations annotations = analysis.getVisualAnnotations();

        final List<Chart> chartList = charts.getCharts();

        // Both counts are set to the analysis core count, so any solo count set earlier is
        // replaced on each update.
        mSoloedCoreCount = mCPUCoreCount = analysis.getStateFile().getCoreCount();
        mChartData = new ChartData[chartList.size()];
        mVisualAnnotationData = new VisualAnnotationData[annotations.getCollections().size()];

        // Created on the first update or after dispose; later updates only rescale it.
        if (mProcessData == null) {
            mProcessData = new ProcessData(mScene.getZoomController().getScale(), analysis, mScene);
        } else {
            mProcessData.updateScale(analysis, mScene.getZoomController().getScale());
        }

        for (int i = 0; i < mChartData.length; i++) {
            adjustTimelineData(i);
        }
        for (int i = 0; i < annotations.getCollections().size(); i++) {
            // The cast requires every annotation collection to be a VisualAnnotationData; any
            // other type throws ClassCastException.
            mVisualAnnotationData[i] = (VisualAnnotationData) annotations.getCollections().get(i);
        }
        // A right edge of -1 marks an unset caliper; it goes to the end of the data, e.g. 50 slots
        // with scale factor 4 gives 200.
        if (mScene.getCaliperController().getCaliperSelection().right() == -1 && getSlotCount() > 0) {
            final int scaleFactor = mScene.getZoomController().getScaleFactor();
            mScene.getCaliperController().getCaliperSelection().setRight(getSlotCount() * scaleFactor);
        }
    }

    private void adjustTimelineData(int index) {
        // Entry i of the array matches entry i of the analysis chart list, sampled at the current
        // zoom scale.
        mChartData[index] = getAnalysis().getCharts().getCharts().get(index).getDataAtScale(mScene.getZoomController().getScale());
    }

    public boolean isChartSoloable(int chartNumber) {
        Chart chart = getAnalysis().getCharts().getCharts().get(chartNumber);
        return chart.isSoloable();
    }

    private void calculateDataLength() {
        final int[] scales = getScales();
        // The scales array must not be empty. getDensestScale returns this same last entry, so the
        // factor is 1 and the length equals the slot count at that scale; for example, a time of
        // 12.5 at scale 4 gives 50.
        final int densestScale = scales[scales.length - 1];
        mDataLength = getSlotCount(densestScale) * (getDensestScale() / densestScale);
    }

    public int getDensestScale() {
        final int[] scales = getScales();
        return scales[scales.length - 1];
    }

    public int getProcessCount() {
        if (mProcessData != null) {
            // One is subtracted from the process data count, and the result is 0 before the first
            // update or after dispose.
            return mProcessData.processCount() - 1;
        }
        return 0;
    }

    public ChartData[] getTimelineData() {
        return mChartData;
    }

    public ChartData getTimelineData(Chart chart) {
        for (ChartData data : mChartData) {
            if (data != null) {
                // Charts are matched by identity, not equals, and null entries are skipped; the
                // method returns null when no chart data belongs to the chart.
                if (data.getChart() == chart) {
                    return data;
                }
            }
        }
        return null;
    }

    public ProcessData getProcessData() {
        return mProcessData;
    }

    public VisualAnnotationData[] getVisualAnnotationData() {
        return mVisualAnnotationData;
    }

    public int getDataLength() {
        return mDataLength;
    }

    public int getCPUCoreCount() {
        return mCPUCoreCount;
    }

    public int getSoloedCoreCount() {
        return mSoloedCoreCount;
    }

    public void setSoloedCoreCount(int soloCount) {
        // This value lasts only until the next updateTimelineModel call.
        this.mSoloedCoreCount = soloCount;
    }

    /**
     * Returns the number of cells required at the current zoom scale.
     *
     * @return the number of cells required at the current scale
     */
    public int getSlotCount() {
        return getSlotCount(mScene.getZoomController().getScale());
    }

    /**
     * @param scale
     *            A scale factor
     * @return the number of cells required for the given scale
     */
    public int getSlotCount(int scale) {
        final Analysis analysis = getAnalysis();
        double maxLength = (analysis.getStateFile().getTime());
        maxLength *= scale;
        // Rounds time times scale up: 12.3 at scale 4 is 49.2, which floors to 49 and is then
        // raised to 50 because the two differ, while 12.5 at scale 4 is exactly 50 and stays 50.
        int slotCount = (int) Math.floor(maxLength);
        if (slotCount != maxLength) {
            slotCount++;
        }
        return slotCount;
    }

    public int[] getScales() {
        return getAnalysis().getCharts().getScales();
    }

    public Analysis getAnalysis() {
        // Throws ClassCastException if the canvas owner is not an AnalysisProvider or the analysis
        // it returns is not an Analysis.
        return (Analysis) ((AnalysisProvider) mScene.getCanvas().getOwner()).getAnalysis();
    }
}
