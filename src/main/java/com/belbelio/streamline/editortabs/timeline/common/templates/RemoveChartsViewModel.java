package com.belbelio.streamline.editortabs.timeline.common.templates;

import com.belbelio.streamline.editortabs.timeline.common.charts.ChartHandlePanel;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.databinding.observable.value.WritableValue;
import org.eclipse.jdt.annotation.NonNull;

/**
 * The choices of the dialog that asks which charts a template replaces: the charts to remove
 * (all at first), whether all are removed, and whether to stop asking.
 */
public class RemoveChartsViewModel
{
    private final @NonNull List<@NonNull ChartHandlePanel> mCharts;
    private final @NonNull List<@NonNull ChartHandlePanel> mSelected;
    private final @NonNull WritableValue<Boolean> mRemoveAll = new WritableValue<>(Boolean.TRUE, Boolean.class);
    private final @NonNull WritableValue<Boolean> mRememberMe = new WritableValue<>(Boolean.FALSE, Boolean.class);

    public RemoveChartsViewModel(final @NonNull List<@NonNull ChartHandlePanel> _charts)
    {
        mCharts = new ArrayList<>(_charts);
        mSelected = new ArrayList<>(_charts);
    }

    /** The charts that could be removed. */
    public @NonNull List<@NonNull ChartHandlePanel> getCharts()
    {
        return mCharts;
    }

    /** The charts chosen for removal. */
    public @NonNull List<@NonNull ChartHandlePanel> getSelected()
    {
        return mSelected;
    }

    /** True while every chart is chosen. */
    public @NonNull WritableValue<Boolean> getRemoveAll()
    {
        return mRemoveAll;
    }

    /** True to remove charts without asking from now on. */
    public @NonNull WritableValue<Boolean> getRememberMe()
    {
        return mRememberMe;
    }

    /** Chooses or unchooses one chart. */
    public void setSelected(final @NonNull ChartHandlePanel _chart, final boolean _selected)
    {
        mSelected.remove(_chart);
        if (_selected)
        {
            mSelected.add(_chart);
        }
        mRemoveAll.setValue(Boolean.valueOf(mSelected.size() == mCharts.size()));
    }
}
