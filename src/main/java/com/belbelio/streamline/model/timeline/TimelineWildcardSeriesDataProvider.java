/*
 * Holds one wildcard series configuration and returns it through the provider interface; the field
 * keeps the reference passed in, so getSeriesConfig yields that same object and any later changes
 * to it show through.
 */
package com.belbelio.streamline.model.timeline;

import com.belbelio.streamline.model.capture.IWildcardSeriesDataProvider;
import com.belbelio.streamline.model.capture.WildcardSeriesConfig;

import org.eclipse.jdt.annotation.NonNull;

/**
 * A wildcard series of an analysed capture's chart.
 */
public class TimelineWildcardSeriesDataProvider implements IWildcardSeriesDataProvider
{
    private final @NonNull WildcardSeriesConfig m_config;

    public TimelineWildcardSeriesDataProvider(final @NonNull WildcardSeriesConfig _config)
    {
        m_config = _config;
    }

    @Override
    public @NonNull WildcardSeriesConfig getSeriesConfig()
    {
        return m_config;
    }
}
