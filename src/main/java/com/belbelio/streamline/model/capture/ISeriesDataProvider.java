/*
 * Describes one chart series built from named bin data sources: its configuration, its owning
 * chart, its warnings, its limits and its values. getData and the range methods read values per
 * core or for all cores, each optionally limited to a set of filtered uids. getSources names the
 * sources, getBinData looks up one source's bins, and ISeriesCoreInformationProvider gathers the
 * channels those sources cover.
 */
package com.belbelio.streamline.model.capture;

import com.belbelio.streamline.common.model.topology.ProcessingElementReference;
import com.belbelio.streamline.model.bindata.IBinDataProvider;

import gnu.trove.set.TIntSet;

import java.util.Set;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * One series of a chart: an expression over bin data sources.
 */
public interface ISeriesDataProvider
{
    /**
     * What the series' warning is about.
     */
    enum WarningSource
    {
        NONE,
        EXPRESSION,
        COUNTER_DISPLAY,
        DUMMY_COUNTER,
        INVALID_COUNTER
    }

    /**
     * The cores (channels) the sources of one series cover.
     */
    interface ISeriesCoreInformationProvider
    {
        /**
         * Returns a set, so a channel that several sources share is listed once.
         */
        @NonNull Set<@NonNull ProcessingElementReference> getChannelDescriptors();
    }

    double getAggregateLimit();

    double getAggregateValueOfRangeFromDensestLevel(int _start, int _end, TIntSet _filteredUids);

    /**
     * Takes one source name, such as an entry of getSources, and never returns null.
     */
    @NonNull IBinDataProvider getBinData(@NonNull String _source);

    IChartDataProvider getChart();

    SeriesConfig getConfig();

    @NonNull ISeriesCoreInformationProvider getCoreInformationProvider();

    double getCoreLimit();

    double getCoreValueOfRangeFromDensestLevel(@NonNull ProcessingElementReference _peReference, int _start, int _end,
            TIntSet _filteredUids);

    /**
     * Both the core reference and the uid filter are nullable, unlike
     * getCoreValueOfRangeFromDensestLevel, which requires a reference.
     */
    double[] getData(@Nullable ProcessingElementReference _peReference, int _start, int _end,
            @Nullable TIntSet _filteredUids);

    double[] getData(int _start, int _end, @Nullable TIntSet _filteredUids);

    String getDescription();

    String getName();

    @NonNull Set<@NonNull String> getSources();

    String getWarning();

    WarningSource getWarningSource();

    void initializeLimits();

    boolean isAverageSelectionPossible();

    boolean isDataHiddenDueToEfficientFtrace();

    boolean isFilterable();

    void refreshWarnings();
}
