package com.belbelio.streamline.widget.outline;

import com.belbelio.utils.collections.Pair;

import java.util.ArrayList;
import java.util.List;

/**
 * A column with the groups its structure properties put it in: the hierarchy path (cluster, then
 * hierarchy group) and the filter group path, and whether it is an internal column.
 *
 * @param <C> the column type
 */
public record MappedHeaderDetails<C extends Column<C>>(C column, List<String> hierarchyPrefix, List<String> groupPrefix,
        boolean internal)
{
    public static <C extends Column<C>> MappedHeaderDetails<C> make(C _column)
    {
        ColumnStructureProperties properties = _column.getColumnStructureProperties();
        if (properties == null)
        {
            return new MappedHeaderDetails<>(_column, null, null, false);
        }
        List<String> hierarchy = new ArrayList<>();
        if (properties.clusterName() != null && !properties.clusterName().isBlank())
        {
            hierarchy.add(properties.clusterName());
        }
        if (properties.hierarchyGroupLabel() != null && !properties.hierarchyGroupLabel().isBlank())
        {
            hierarchy.add(properties.hierarchyGroupLabel());
        }
        List<String> group = properties.filterGroupLabel() != null && !properties.filterGroupLabel().isBlank()
                ? List.of(properties.filterGroupLabel()) : null;
        return new MappedHeaderDetails<>(_column, hierarchy.isEmpty() ? null : hierarchy, group,
                properties.internalDebug());
    }

    /**
     * @param _visibleOnly leave out hidden columns
     * @return the columns that may be exported, each with its export label: the titles of its
     *         hierarchical ancestors and its own, joined by ": "
     */
    public static <C extends Column<C>> List<Pair<String, C>> getExportableColumnsList(List<C> _columns,
            boolean _visibleOnly)
    {
        List<Pair<String, C>> list = new ArrayList<>();
        for (C column : _columns)
        {
            if (column.isHiddenFromExport() || (_visibleOnly && !column.isVisible()))
            {
                continue;
            }
            StringBuilder label = new StringBuilder(column.getSanitizedName());
            for (C parent = column.getHierarchicalParentColumn(); parent != null; parent = parent.getHierarchicalParentColumn())
            {
                label.insert(0, ": ").insert(0, parent.getSanitizedName()); //$NON-NLS-1$
            }
            list.add(new Pair<>(label.toString(), column));
        }
        return list;
    }
}
