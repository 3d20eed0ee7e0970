package com.belbelio.streamline.widget.outline;

import com.belbelio.streamline.editortabs.report.IColumnEnum;

import java.util.ArrayList;
import java.util.List;

/**
 * A report column described by an {@link IColumnEnum}: its title, cell, initial visibility and
 * sort, and its place in the column hierarchy come from the description.
 *
 * @param <T> the type of the rows' model objects
 */
public class EnumColumn<T> extends Column<EnumColumn<T>>
{
    private final IColumnEnum<T, ?> mColumnEnum;

    /**
     * @param _id the column's identity, usually the description's ordinal
     * @param _columnEnum the description
     * @param _data what the title, tool tip and cell are made from
     */
    public <X> EnumColumn(int _id, IColumnEnum<T, X> _columnEnum, X _data)
    {
        super(_id, _columnEnum.getHeader(_data), _columnEnum.getToolTip(_data), _columnEnum.getCell(_data));
        mColumnEnum = _columnEnum;
        setPrimary(_columnEnum.isPrimary());
        setVisible(_columnEnum.isVisibleByDefault() && !_columnEnum.isHiddenFromUi());
        setSortCriteria(_columnEnum.getInitialSortSequence(), _columnEnum.isInitialSortAscending());
    }

    public IColumnEnum<T, ?> getColumnEnum()
    {
        return mColumnEnum;
    }

    @Override
    public boolean isHiddenFromUi()
    {
        return mColumnEnum.isHiddenFromUi();
    }

    @Override
    public boolean isHiddenFromExport()
    {
        return mColumnEnum.isHiddenFromExport();
    }

    @Override
    public boolean isComponentOfParent()
    {
        return mColumnEnum.isComponentOfParent();
    }

    @Override
    public ColumnStructureProperties getColumnStructureProperties()
    {
        return mColumnEnum.getColumnStructureProperties();
    }

    /**
     * @return the column of the same model whose description is this description's parent
     */
    @Override
    public EnumColumn<T> getHierarchicalParentColumn()
    {
        IColumnEnum<T, ?> parent = mColumnEnum.getHeirarchicalParentColumn();
        if (parent != null && getOwner() != null)
        {
            for (EnumColumn<T> column : getOwner().getColumns())
            {
                if (column.mColumnEnum == parent)
                {
                    return column;
                }
            }
        }
        return null;
    }

    @Override
    public List<EnumColumn<T>> getHierarchicalChildColumns()
    {
        List<EnumColumn<T>> children = new ArrayList<>();
        if (getOwner() != null)
        {
            for (EnumColumn<T> column : getOwner().getColumns())
            {
                if (column.mColumnEnum.getHeirarchicalParentColumn() == mColumnEnum)
                {
                    children.add(column);
                }
            }
        }
        return children;
    }
}
