package com.belbelio.eclipse.toolkit.widget.chart;

/**
 * Hears clicks on the bars of a {@link BarChart}.
 */
public interface BarChartClickHandler
{
    /**
     * @param _item the item of the bar clicked
     */
    void handleBarChartClick(BarChart _chart, Object _item);

    /**
     * @return what the context menu over _item's bar acts on
     */
    Object resolveChartObjectToContextMenuObject(Object _item);
}
