package com.belbelio.streamline.model.capture;

import org.eclipse.jdt.annotation.NonNull;

/**
 * A wildcard series of a chart: the template its expanded series were made from.
 */
public interface IWildcardSeriesDataProvider
{
    @NonNull WildcardSeriesConfig getSeriesConfig();
}
