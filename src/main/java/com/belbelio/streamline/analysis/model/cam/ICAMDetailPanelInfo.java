package com.belbelio.streamline.analysis.model.cam;

import org.eclipse.jdt.annotation.NonNull;

/**
 * The text of an activity map's detail panel.
 */
public interface ICAMDetailPanelInfo {
    /** Statistics of the jobs active between the two times */
    @NonNull
    String getActiveRegionStats(long _startTime, long _endTime);

    /** Statistics of the selected jobs */
    @NonNull
    String getActiveEventStats();
}
