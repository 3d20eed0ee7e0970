/*
 * Models one timeline chart. It forwards display settings to a ChartConfig and owns ordered lists
 * of series and wildcard series, notifying the Analysis whenever it creates or removes one. An
 * anonymous ChartCoreInformationProvider, built over the same series list, answers topology, VM
 * and core questions by asking the Analysis, and fetches bin data through this class. Y-axis
 * limits are fixed at 1.0 in percentage mode. Otherwise they come from the series' own limits:
 * summed when stacked, the largest one when not.
 */
package com.belbelio.streamline.model.timeline;

import com.belbelio.streamline.common.model.counters.GraphRenderingType;
import com.belbelio.streamline.common.model.counters.SeriesComposition;
import com.belbelio.streamline.common.model.topology.ProcessingElementReference;
import com.belbelio.streamline.model.Analysis;
import com.belbelio.streamline.model.annotation.VisualAnnotationData;
import com.belbelio.streamline.model.bindata.IBinDataProvider;
import com.belbelio.streamline.model.capture.ChartConfig;
import com.belbelio.streamline.model.capture.ChartCoreInformationProvider;
import com.belbelio.streamline.model.capture.ICaptureDataProvider;
import com.belbelio.streamline.model.capture.IChartDataProvider;
import com.belbelio.streamline.model.capture.ISeriesDataProvider;
import com.belbelio.streamline.model.capture.IWildcardSeriesDataProvider;
import com.belbelio.streamline.model.capture.SeriesConfig;
import com.belbelio.streamline.model.capture.WildcardSeriesConfig;
import com.belbelio.streamline.report.model.pe.ProcessingElementTopology;
import com.belbelio.utils.NullChecking;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

public class TimelineChartDataProvider implements IChartDataProvider
{
    /**
     * Tolerance just above 1, so a series limit that is 1 apart from rounding still counts as "at
     * most one" in getNonPercentageLimit.
     */
    private static final double FLOAT_COMPARISON_OF_1 = 1.000001;
    private final @NonNull Analysis mAnalysis;
    /**
     * The same list object is given to coreInformationProvider, so series added or removed here
     * are the ones that provider works over.
     */
    private final @NonNull List<@NonNull ISeriesDataProvider> mSeries;
    private final @NonNull ChartConfig mChartConfig;
    private final @NonNull IChartCoreInformationProvider coreInformationProvider;
    private final @NonNull List<@NonNull IWildcardSeriesDataProvider> wildCardSeries;

    public TimelineChartDataProvider(@NonNull Analysis analysis, @NonNull ChartConfig config)
    {
        this.mAnalysis = analysis;
        this.mChartConfig = config;
        this.mSeries = new ArrayList<>();
        this.wildCardSeries = new ArrayList<>();
        // Built with the outer method parameters in scope, so every topology, VM and core question
        // is answered by this chart's Analysis.
        this.coreInformationProvider = new ChartCoreInformationProvider(mSeries)
        {
            @Override
            public @Nullable ProcessingElementTopology getTopology(@NonNull
            ProcessingElementReference peReference) {
                return analysis.getProcessingElementTopology(peReference);
            }

            @Override
            public @Nullable String getVmName(@NonNull ProcessingElementReference peReference) {
                return analysis.getVmName(peReference.vmUID);
            }

            @Override
            protected @NonNull IBinDataProvider getBinDataProvider(@NonNull String source) {
                // Routed through the outer protected method, so a subclass overriding
                // getBinDataProvider changes what the core provider sees too.
                return TimelineChartDataProvider.this.getBinDataProvider(source);
            }

            @Override
            protected @Nullable String getCoreName(@NonNull ProcessingElementReference peReference) {
                return analysis.getClusterNameFromProcessingElementReference(peReference);
            }

            @Override
            protected int getCoreIndex(@NonNull ProcessingElementReference peReference) {
                // Only CPU references have a core index; the assert is checked only when
                // assertions are enabled.
                assert peReference.deviceType.isCPU();
                return analysis.getCoreIndexFromProcessingElementReference(peReference);
            }

            @Override
            public boolean hasMultipleVms() {
                return analysis.hasMultipleVms();
            }

            @Override
            public int getRelativeCoreID(@NonNull
            ProcessingElementReference peReference) {
                assert peReference.deviceType.isCPU();
                // Maps the reference first to an absolute core index in the Analysis, then to the
                // core's relative ID.
                int coreIndex = analysis.getCoreIndexFromProcessingElementReference(peReference);
                return analysis.getRelativeCoreID(coreIndex);
            }
        };
    }

    @Override
    public boolean canCoresBeAveraged() {
        /*
         * if the channel count is more than one, then the chart at hand is multi-channel. We need to check multi-channel
         * and not per channel, to decide whether average core option need to be provided or not.
         */
        if (coreInformationProvider.getChannelCount() > 1) {
            // Averaging across cores is offered only for multi-channel charts; a single channel
            // always gives false.
            return true;
        }
        return false;
    }

    @Override
    public final @NonNull TimelineSeriesDataProvider createSeries(int index, @NonNull SeriesConfig config) {
        // The index follows List.add rules (0 to size); an out-of-range index throws before any
        // notification is sent.
        TimelineSeriesDataProvider series = new TimelineSeriesDataProvider(mAnalysis, this, config);
        this.mSeries.add(index, series);
        mAnalysis.notifyChartsChanged();
        return series;
    }

    @Override
    public final @NonNull TimelineSeriesDataProvider createSeries(@NonNull SeriesConfig config) {
        TimelineSeriesDataProvider series = new TimelineSeriesDataProvider(mAnalysis, this, config);
        this.mSeries.add(series);
        mAnalysis.notifyChartsChanged();
        return series;
    }

    @Override
    public double getAggregateLimit() {
        if (isPercentage()) {
            // In percentage mode the axis is capped at 1.0, i.e. 100%.
            return 1.0;
        } else {
            return getNonPercentageLimit(false);
        }
    }

    @Override
    public ICaptureDataProvider getCaptureDataProvider() {
        return mAnalysis;
    }

    @Override
    public double getCoreLimit() {
        if (isPercentage()) {
            return 1.0;
        } else {
            return getNonPercentageLimit(true);
        }
    }

    @Override
    public int getHeight() {
        return mChartConfig.getHeight();
    }

    /**
     * Combines the series limits, starting from the first series. Stacked limits 0.5 and 0.8 sum
     * to 1.3, but because both are at most 1 the result is clamped to 1. Non-stacked limits 0.5
     * and 3 give the larger one, 3. No series gives 0.
     */
    public double getNonPercentageLimit(boolean perCore)
    {
        if (mSeries.size() == 0) {
            return 0;
        }
        double limit = perCore ? mSeries.get(0).getCoreLimit() : mSeries.get(0).getAggregateLimit();
        // Tracks whether every series is at most 1. It is only updated in the stacked branch,
        // which is also the only case where it is used below.
        boolean seriesLimitsAreLessThanOne = limit <= FLOAT_COMPARISON_OF_1;
        for (int index = 1; index < mSeries.size(); index++) {
            double thisLimit = perCore ? mSeries.get(index).getCoreLimit() : mSeries.get(index).getAggregateLimit();
            if (getSeriesComposition() == SeriesComposition.STACKED) {
                limit += thisLimit;
                seriesLimitsAreLessThanOne &= thisLimit <= FLOAT_COMPARISON_OF_1;
            } else if (thisLimit > limit) {
                limit = thisLimit;
            }
        }
        if (seriesLimitsAreLessThanOne && getSeriesComposition() == SeriesComposition.STACKED && limit > 1) {
            // Clamping applies only to stacked charts, where summing series that are each at most
            // 1 would otherwise push the axis past 1.
            limit = 1; // we're not in percent mode but all the series are limited to 1
        }
        return limit;
    }

    @Override
    public GraphRenderingType getRenderingType() {
        return mChartConfig.getRenderingType();
    }

    @Override
    public List<ISeriesDataProvider> getSeries() {
        return mSeries;
    }

    @Override
    public SeriesComposition getSeriesComposition() {
        return mChartConfig.getSeriesComposition();
    }

    @Override
    public String getTitle() {
        // The stored title is a format; variables in it are replaced by the capture's variable
        // replacer each time it is read.
        return getCaptureDataProvider().getVariableReplacer().replace(getTitleFormat());
    }

    @Override
    public @NonNull String getTitleFormat() {
        return mChartConfig.getTitle();
    }

    /**
     * Returns the shared units of all series: "B" and "B" give "B", while "B" and "%" give "" and
     * stay "" after that. With no series the result is null.
     */
    @Override
    public String getUnits() {
        String units = null;
        for (ISeriesDataProvider series : mSeries) {
            String seriesUnits = series.getConfig().getUnits();
            if (units == null) {
                units = seriesUnits;
            } else if (!units.equals(seriesUnits)) {
                units = ""; //$NON-NLS-1$
            }
        }
        return units;
    }

    @Override
    public VisualAnnotationData getVisualAnnotationData() {
        return null;
    }

    @Override
    public boolean isAverageCores() {
        return mChartConfig.isAverageCores();
    }

    @Override
    public boolean isAverageSelection() {
        return mChartConfig.isAverageSelection();
    }

    @Override
    public boolean isOpen() {
        return mChartConfig.isOpen();
    }

    @Override
    public boolean isPercentage() {
        return mChartConfig.isPercentage();
    }

    /**
     * Acts only on a real change. Series limits are re-initialised only when the chart has more
     * than one channel, the only case where averaging is offered.
     */
    @Override
    public void setAverageCores(boolean average) {
        if (isAverageCores() != average) {
            mChartConfig.setAverageCores(average);
            if (canCoresBeAveraged()) {
                initializeLimits();
            }
        }
    }

    @Override
    public void setAverageSelection(boolean average) {
        mChartConfig.setAverageSelection(average);
    }

    @Override
    public void setHeight(int height) {
        mChartConfig.setHeight(height);
    }

    @Override
    public void setOpen(boolean open) {
        mChartConfig.setOpen(open);
    }

    @Override
    public void setPercentage(boolean percentage) {
        mChartConfig.setPercentage(percentage);
    }

    @Override
    public void setRenderingType(GraphRenderingType renderingType) {
        mChartConfig.setRenderingType(renderingType);
    }

    @Override
    public void setSeriesComposition(SeriesComposition seriesComposition) {
        mChartConfig.setSeriesComposition(seriesComposition);
    }

    @Override
    public void setTitleFormat(String title) {
        mChartConfig.setTitle(title);
    }

    @Override
    public String toString()
    {
        return "CounterChart: " + getTitle();
    }

    protected @NonNull IBinDataProvider getBinDataProvider(@NonNull String source) {
        // Looks up the bin data for source in the Analysis.
        return NullChecking.neverNull(mAnalysis.getAllBinData().getBinData(source));
    }

    private void initializeLimits()
    {
        for (ISeriesDataProvider series : mSeries) {
            series.initializeLimits();
        }
    }

    @Override
    public @NonNull
    IChartCoreInformationProvider getCoreInformationProvider() {
        return coreInformationProvider;
    }

    /**
     * Removal matches by equals; the Analysis is notified even if the series was not in the list.
     */
    @Override
    public void remove(ISeriesDataProvider series) {
        mSeries.remove(series);
        mAnalysis.notifyChartsChanged();
    }

    @Override
    public @NonNull
    ChartConfig getChartConfig() {
        return mChartConfig;
    }

    @Override
    public boolean isHeatMapLineEnabled() {
        return mChartConfig.isHeatMapLineEnabled();
    }

    @Override
    public void setHeatMapLineEnabled(boolean heatMapEnabled) {
        mChartConfig.setHeatMapLineEnabled(heatMapEnabled);
    }

    @Override
    public @NonNull
    IWildcardSeriesDataProvider createWildcardSeries(@NonNull
    WildcardSeriesConfig config) {

        // Wildcard series are kept apart from mSeries, so they take no part in limits, units or
        // the core information provider.
        TimelineWildcardSeriesDataProvider wildcardSeriesDataProvider = new
                TimelineWildcardSeriesDataProvider(config);

        wildCardSeries.add(wildcardSeriesDataProvider);
        mAnalysis.notifyChartsChanged();
        return wildcardSeriesDataProvider;
    }

    @Override
    public @NonNull
    List<@NonNull IWildcardSeriesDataProvider> getWildcardSeries() {
        // Returns the live list, so callers see later additions and removals.
        return wildCardSeries;
    }

    @Override
    public void remove(@NonNull IWildcardSeriesDataProvider wildCardSeriesDataProvider) {
        wildCardSeries.remove(wildCardSeriesDataProvider);
        mAnalysis.notifyChartsChanged();
    }
}
