package com.belbelio.streamline.performanceadvisor.section;

import java.util.List;

/**
 * Gives renderers outside this package the series colours a dual-axis chart settled on.
 */
public final class ChartColours
{
    private ChartColours()
    {
    }

    public static List<String> of(DualAxisLineChart _chart)
    {
        return _chart.getColours();
    }
}
