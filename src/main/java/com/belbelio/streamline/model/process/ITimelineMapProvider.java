package com.belbelio.streamline.model.process;

import com.belbelio.streamline.jni.apcdbgen.proto.IUniqueID;

import java.util.List;
import java.util.regex.Pattern;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * The process/thread rows of the timeline's heat map and how they are filtered.
 */
public interface ITimelineMapProvider
{
    @NonNull List<ITimelineRowProvider> getRootTimelineRows();

    @NonNull TimelineMapMode getMode();

    void setMode(@NonNull TimelineMapMode _mode);

    /**
     * Whether the process or thread _id passes the filter.
     */
    boolean isFilterMatch(@NonNull IUniqueID _id);

    void setFilterPattern(@Nullable Pattern _pattern);

    /**
     * @return whether the setting changed
     */
    boolean setInverted(boolean _inverted);

    /**
     * @return whether the focused source changed since the rows were made
     */
    boolean focusChartChanged();
}
