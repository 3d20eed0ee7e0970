package com.belbelio.streamline.widget.outline;

/**
 * Where a column stands in the column chooser and in exports: the cluster it belongs to, the
 * label of its hierarchy group and of its filter group, and whether it is an internal debugging
 * column.
 */
public record ColumnStructureProperties(String clusterName, String hierarchyGroupLabel, String filterGroupLabel,
        boolean internalDebug)
{
}
