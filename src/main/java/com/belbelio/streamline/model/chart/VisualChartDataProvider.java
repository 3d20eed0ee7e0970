/*
 * Presents a chart config as a chart provider for a chart with no series, whose composition the
 * constructor sets to visual annotation. Height, open state, rendering type and title are read
 * from and written to the given ChartConfig. Asking for a series throws, the series lists are
 * empty, and the averaging, percentage and heat-map flags read false while their setters do
 * nothing. The image data is looked up on demand by matching the config's id against the visual
 * annotation collections of an Analysis.
 */
package com.belbelio.streamline.model.chart;

import com.belbelio.streamline.common.model.counters.GraphRenderingType;
import com.belbelio.streamline.common.model.counters.SeriesComposition;
import com.belbelio.streamline.common.model.topology.DeviceType;
import com.belbelio.streamline.common.model.topology.ProcessingElementReference;
import com.belbelio.streamline.model.Analysis;
import com.belbelio.streamline.model.annotation.VisualAnnotationData;
import com.belbelio.streamline.model.capture.ChartConfig;
import com.belbelio.streamline.model.capture.ICaptureDataProvider;
import com.belbelio.streamline.model.capture.IChartDataProvider;
import com.belbelio.streamline.model.capture.ISeriesDataProvider;
import com.belbelio.streamline.model.capture.IWildcardSeriesDataProvider;
import com.belbelio.streamline.model.capture.SeriesConfig;
import com.belbelio.streamline.model.capture.WildcardSeriesConfig;
import com.belbelio.streamline.report.model.pe.ProcessingElementTopology;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * A chart showing the images one process sent as visual annotations (a film strip). It
 * has no series. In an analysed capture the images are those of the process the chart's
 * id names; a live capture has none to show yet.
 */
public class VisualChartDataProvider implements IChartDataProvider
{
    private final @NonNull ICaptureDataProvider m_captureDataProvider;
    private final @NonNull ChartConfig m_config;
    /**
     * Describes a chart with zero channels: the count is 0, the descriptor array is empty, and
     * every per-channel lookup answers null or 0 whatever reference it is given.
     */
    private final @NonNull IChartCoreInformationProvider m_coreInformation = new IChartCoreInformationProvider()
    {
        @Override
        public int getChannelCount()
        {
            return 0;
        }

        @Override
        public @NonNull ProcessingElementReference @NonNull [] getChannelDescriptors()
        {
            // A new empty array on each call, so code that loops over the descriptors does
            // nothing.
            return new @NonNull ProcessingElementReference[0];
        }

        @Override
        public @Nullable String getChannelName(final @NonNull ProcessingElementReference _peReference)
        {
            return null;
        }

        @Override
        public int getCoreColourIndex(final @NonNull ProcessingElementReference _peReference)
        {
            return 0;
        }

        @Override
        public @Nullable DeviceType getDeviceType()
        {
            return null;
        }

        @Override
        public int getRelativeCoreID(final @NonNull ProcessingElementReference _peReference)
        {
            return 0;
        }

        @Override
        public @Nullable ProcessingElementTopology getTopology(final @NonNull ProcessingElementReference _peReference)
        {
            return null;
        }

        @Override
        public @Nullable String getVmName(final @NonNull ProcessingElementReference _peReference)
        {
            return null;
        }

        @Override
        public boolean hasMultipleVms()
        {
            return false;
        }
    };

    public VisualChartDataProvider(final @NonNull ICaptureDataProvider _captureDataProvider, final @NonNull ChartConfig _config)
    {
        m_captureDataProvider = _captureDataProvider;
        m_config = _config;
        // Overwrites any composition the config carried. setSeriesComposition below ignores its
        // argument, so the composition changes only if the config is changed directly.
        m_config.setSeriesComposition(SeriesComposition.VISUAL_ANNOTATION);
    }

    @Override
    public @Nullable VisualAnnotationData getVisualAnnotationData()
    {
        // Only an Analysis is searched for annotations. Any other capture data provider falls
        // through to null.
        if (m_captureDataProvider instanceof Analysis)
        {
            for (final VisualAnnotationData data : ((Analysis) m_captureDataProvider).getVisualAnnotations().getCollections())
            {
                // Objects.equals lets a null id match only a null id. The first collection whose
                // id matches is returned; if none matches, the result is null.
                if (Objects.equals(data.getID(), m_config.getID()))
                {
                    return data;
                }
            }
        }
        return null;
    }

    @Override
    public boolean canCoresBeAveraged()
    {
        return false;
    }

    @Override
    public @NonNull ISeriesDataProvider createSeries(final int _index, final @NonNull SeriesConfig _config)
    {
        // Adding a series fails with UnsupportedOperationException, here and in both overloads
        // below, so callers must not treat this like a series chart.
        throw new UnsupportedOperationException("A visual annotation chart has no series"); //$NON-NLS-1$
    }

    @Override
    public @NonNull ISeriesDataProvider createSeries(final @NonNull SeriesConfig _config)
    {
        throw new UnsupportedOperationException("A visual annotation chart has no series"); //$NON-NLS-1$
    }

    @Override
    public @NonNull IWildcardSeriesDataProvider createWildcardSeries(final @NonNull WildcardSeriesConfig _config)
    {
        throw new UnsupportedOperationException("A visual annotation chart has no series"); //$NON-NLS-1$
    }

    @Override
    public double getAggregateLimit()
    {
        // Both limits are 0 because there are no series values to bound.
        return 0;
    }

    @Override
    public ICaptureDataProvider getCaptureDataProvider()
    {
        return m_captureDataProvider;
    }

    @Override
    public @NonNull ChartConfig getChartConfig()
    {
        return m_config;
    }

    @Override
    public @NonNull IChartCoreInformationProvider getCoreInformationProvider()
    {
        return m_coreInformation;
    }

    @Override
    public double getCoreLimit()
    {
        return 0;
    }

    @Override
    public int getHeight()
    {
        return m_config.getHeight();
    }

    @Override
    public GraphRenderingType getRenderingType()
    {
        return m_config.getRenderingType();
    }

    @Override
    public List<ISeriesDataProvider> getSeries()
    {
        return Collections.emptyList();
    }

    @Override
    public SeriesComposition getSeriesComposition()
    {
        return m_config.getSeriesComposition();
    }

    @Override
    public String getTitle()
    {
        // The stored format is passed through the capture's variable replacer on every call, so
        // the shown title follows the current variable values while getTitleFormat keeps the raw
        // text.
        return m_captureDataProvider.getVariableReplacer().replace(getTitleFormat());
    }

    @Override
    public @NonNull String getTitleFormat()
    {
        return m_config.getTitle();
    }

    @Override
    public String getUnits()
    {
        // Null, since there are no values to carry units.
        return null;
    }

    @Override
    public @NonNull List<@NonNull IWildcardSeriesDataProvider> getWildcardSeries()
    {
        return Collections.emptyList();
    }

    @Override
    public boolean isAverageCores()
    {
        return false;
    }

    @Override
    public boolean isAverageSelection()
    {
        return false;
    }

    @Override
    public boolean isHeatMapLineEnabled()
    {
        return false;
    }

    @Override
    public boolean isOpen()
    {
        return m_config.isOpen();
    }

    @Override
    public boolean isPercentage()
    {
        return false;
    }

    /**
     * With no series there is nothing to remove. Both remove overloads are no-ops.
     */
    @Override
    public void remove(final ISeriesDataProvider _series)
    {
    }

    @Override
    public void remove(final @NonNull IWildcardSeriesDataProvider _series)
    {
    }

    /**
     * The averaging, heat-map and percentage setters are no-ops, so their getters keep answering
     * false.
     */
    @Override
    public void setAverageCores(final boolean _average)
    {
    }

    @Override
    public void setAverageSelection(final boolean _average)
    {
    }

    @Override
    public void setHeatMapLineEnabled(final boolean _enabled)
    {
    }

    @Override
    public void setHeight(final int _height)
    {
        // Written through to the shared config, so anything else holding it sees the new height.
        m_config.setHeight(_height);
    }

    @Override
    public void setOpen(final boolean _open)
    {
        m_config.setOpen(_open);
    }

    @Override
    public void setPercentage(final boolean _percentage)
    {
    }

    @Override
    public void setRenderingType(final GraphRenderingType _renderingType)
    {
        m_config.setRenderingType(_renderingType);
    }

    /**
     * Ignores the argument, keeping the composition the constructor set.
     */
    @Override
    public void setSeriesComposition(final SeriesComposition _seriesComposition)
    {
    }

    @Override
    public void setTitleFormat(final String _title)
    {
        m_config.setTitle(_title);
    }

    @Override
    public String toString()
    {
        // Uses the raw format, not the replaced title, so variables are shown unexpanded.
        return "VisualChart: " + getTitleFormat(); //$NON-NLS-1$
    }
}
