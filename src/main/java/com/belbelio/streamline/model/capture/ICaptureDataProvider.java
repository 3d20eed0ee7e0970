/*
 * Exposes one capture's data to the timeline and its views: bins and scales, charts with their
 * series, bookmarks, calipers, the cross-section marker, processes, filters and the focused event
 * source. Callers register Runnable or chart-and-series listeners and remove them with the
 * matching remove methods. The default methods of IFocusedEventSource describe a source with one
 * cluster, no cores and no focus sources, so an implementer overrides only the parts it supports.
 * getSourceToClusterIdMap is the one default on the outer interface and reads through
 * getAllBinData.
 */
package com.belbelio.streamline.model.capture;

import com.belbelio.streamline.common.model.CaptureSubType;
import com.belbelio.streamline.common.model.ProtocolType;
import com.belbelio.streamline.common.model.Scales;
import com.belbelio.streamline.common.model.TimeUnit;
import com.belbelio.streamline.common.model.ZoomLevel;
import com.belbelio.streamline.common.model.topology.ProcessingElementReference;
import com.belbelio.streamline.common.model.warnings.IWarnings;
import com.belbelio.streamline.jni.apcdbgen.proto.ICAMDataProvider;
import com.belbelio.streamline.jni.apcdbgen.proto.SourceFile;
import com.belbelio.streamline.jni.common.IProgressMonitorFactory;
import com.belbelio.streamline.model.EventBasedSampleInfo;
import com.belbelio.streamline.model.ISamplesCallback;
import com.belbelio.streamline.model.bindata.IAllBinDataProvider;
import com.belbelio.streamline.model.chart.SeriesRangeCalculator;
import com.belbelio.streamline.model.process.ITimelineMapProvider;
import com.belbelio.streamline.report.model.VariableReplacer;
import com.belbelio.streamline.report.model.topology.IClustersInfo;

import gnu.trove.set.TIntSet;
import gnu.trove.set.hash.TIntHashSet;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;
import org.eclipse.jface.fieldassist.ContentProposal;

/**
 * Access to the data of one capture, whether it is still running (live) or analysed.
 */
public interface ICaptureDataProvider
{
    /**
     * One core (or device) of the focused event source.
     */
    interface IFocusedEventSourceCore
    {
        int getClusterID();

        int getColorIndex();

        @NonNull String getDescriptiveLabel();

        @NonNull String getNumericLabel();

        @Nullable ProcessingElementReference getReference();
    }

    /**
     * The source of the events the heat map and the core/cluster maps show. The
     * cores side is given by analysed captures, the focus-source side by live ones.
     */
    interface IFocusedEventSource
    {
        /**
         * The default is one cluster, and getClusterID returns 0 for any index, so by default
         * every core sits in cluster 0.
         */
        default int getClusterCount()
        {
            return 1;
        }

        /**
         * The default label is the id in decimal, so cluster 3 is described as "3".
         */
        default @NonNull String getClusterDescription(final int _clusterId)
        {
            return Integer.toString(_clusterId);
        }

        default int getClusterID(final int _index)
        {
            return 0;
        }

        /**
         * The default is derived from getCores, so with the empty default list it is 0. An
         * implementer that overrides getCores gets a matching count without overriding this method
         * too.
         */
        default int getCoreCount()
        {
            return getCores().size();
        }

        /**
         * The default label is the index in decimal, so index 2 is described as "2".
         */
        default @NonNull String getCoreDescription(final int _index)
        {
            return Integer.toString(_index);
        }

        default @NonNull Collection<@NonNull IFocusedEventSourceCore> getCores()
        {
            return Collections.emptyList();
        }

        /**
         * The default delegates to getUnknownEventSource, so overriding that method also changes
         * what this method returns when it is not overridden.
         */
        default String getFocusSource()
        {
            return getUnknownEventSource();
        }

        default @NonNull String getUnknownEventSource()
        {
            return ""; //$NON-NLS-1$
        }

        /**
         * The default list is empty and the default setFocusSource below ignores its argument.
         * Together they keep getFocusSource returning the unknown source.
         */
        default List<String> getFocusSources()
        {
            return Collections.emptyList();
        }

        default void setFocusSource(final String _focusSource)
        {
        }
    }

    void addDynamicChartListener(IChartAndSeriesListener _listener);

    /**
     * A listener is removed only by passing the same Runnable instance to removeListener.
     */
    void addListener(@NonNull Runnable _listener);

    /**
     * The result is nullable, so callers must check it before adding series.
     */
    @Nullable IChartDataProvider addNewChart(@NonNull ChartAndSeriesConfig _config);

    @NonNull String computeFullPath(@NonNull SourceFile _sourceFile);

    /**
     * Both the argument and the result are nullable, so callers must handle a null set.
     */
    @Nullable TIntHashSet convertToThreadUIDs(@Nullable TIntSet _uids);

    IAllBinDataProvider getAllBinData();

    /**
     * For each source name, the clusters its channels lie in.
     */
    default @NonNull Map<String, TIntSet> getSourceToClusterIdMap()
    {
        // No value is kept here; each call goes through getAllBinData again.
        return getAllBinData().getSourceToClusterIdMap();
    }

    int getBinCount();

    int getBinCountForDensestScale();

    List<@NonNull Bookmark> getBookmarks();

    Calipers getCalipers();

    List<@NonNull ICAMDataProvider> getCAMDataProviders();

    CaptureSubType getCaptureSubType();

    List<@NonNull IChartDataProvider> getChartList();

    @NonNull IClustersInfo getClustersInfo();

    List<@NonNull ContentProposal> getContentProposals();

    CrossSectionMarker getCrossSectionMarker();

    TimelineConfig getDefaultTimelineConfiguration(boolean _empty);

    EventBasedSampleInfo getEventBasedSampleInfo();

    IFocusedEventSource getFocusedEventSource();

    String getFocusSource();

    List<@NonNull String> getFocusSources();

    int getLastBinCount();

    ITimelineMapProvider getMapProvider();

    IProcessDataProvider getProcessDataProvider();

    ProtocolType getProtocolType();

    Scales getScales();

    SeriesRangeCalculator getSeriesRangeCalculator();

    TimeUnit getTimeUnit();

    VariableReplacer getVariableReplacer();

    IWarnings getWarnings();

    boolean isApplicationTracingMode();

    boolean isDuplicateChart(@NonNull ChartAndSeriesConfig _config);

    boolean isLive();

    void notifyChartsChanged();

    void removeChart(@NonNull IChartDataProvider _chart);

    void removeDynamicChartListener(IChartAndSeriesListener _listener);

    void removeListener(@NonNull Runnable _listener);

    void saveBookmarks();

    void setFilterRange(@NonNull ZoomLevel _zoomLevel, long _from, long _to);

    void setFilterThreads(@NonNull TIntSet _threadUIDs);

    void setFocusSource(String _focusSource);

    /**
     * Returns nothing; results reach the caller through _callback, with progress reported through
     * monitors made by _progressMonitorFactory.
     */
    void setSamplesRange(@NonNull ZoomLevel _zoomLevel, long _from, long _to,
            @NonNull IProgressMonitorFactory _progressMonitorFactory, ISamplesCallback _callback);

    boolean showClusterMap();

    boolean showCoreMap();

    void showPathSubstitutionDialog();

    void updateLastBinCount();

    boolean visualAnnotationsPresent();
}
