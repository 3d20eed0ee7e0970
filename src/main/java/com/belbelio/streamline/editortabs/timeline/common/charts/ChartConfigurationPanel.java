/*
 * Lays out and keeps the configuration panel of a chart: a header row, then one panel for each
 * series. The header row holds a title field that writes every edit back to the handle, an
 * add-series button and a heat map button. Wildcard series panels come first after the header and
 * plain series panels follow. Expanded series are inserted right after their wildcard panel. The
 * class is its own layout: the header takes the top, and the remaining children are stacked below
 * it at full width, each at its preferred height. The handle is told when a new panel changes the
 * height.
 */
package com.belbelio.streamline.editortabs.timeline.common.charts;

import com.belbelio.streamline.application.StreamlinePlugin;
import com.belbelio.streamline.common.model.counters.CounterDisplay;
import com.belbelio.streamline.model.capture.IChartDataProvider;
import com.belbelio.streamline.model.capture.ISeriesDataProvider;
import com.belbelio.streamline.model.capture.IWildcardSeriesDataProvider;
import com.belbelio.streamline.model.capture.SeriesConfig;
import com.belbelio.streamline.widget.lightweight.Block;
import com.belbelio.streamline.widget.lightweight.BlockImageButton;
import com.belbelio.streamline.widget.lightweight.BlockTextField;
import com.belbelio.streamline.widget.lightweight.IBlockLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;

/**
 * The configuration of a chart, shown under it while its gear is on: the title, a button that
 * adds a series, a button that opens the chart's heat map lines, and a panel for each series.
 */
public class ChartConfigurationPanel extends Block implements IBlockLayout
{
    /**
     * Gap in pixels around the header items and between them.
     */
    private static final int MARGIN = 3;
    /** The title field and the two buttons come before the series panels. */
    private static final int SERIES_START_INDEX = 3;

    private final @NonNull ChartHandlePanel mHandle;
    private final @NonNull BlockTextField mTitleField;
    private final @NonNull BlockImageButton mAddSeriesButton;
    private final @NonNull BlockImageButton mHeatMapButton;

    public ChartConfigurationPanel(final @NonNull ChartHandlePanel _handle)
    {
        mHandle = _handle;
        setLayout(this);

        mTitleField = new BlockTextField();
        mTitleField.setWatermark(ChartMessages.CHART_TITLE);
        mTitleField.setText(_handle.getTitleFormat());
        // Every change to the field goes straight to the handle as the new title format.
        mTitleField.addFieldModifiedListener(_field -> mHandle.setTitleFormat(_field.getText()));
        add(mTitleField);

        mAddSeriesButton = new BlockImageButton(StreamlinePlugin.getImage("NewSeries.png")); //$NON-NLS-1$
        mAddSeriesButton.setToolTip(ChartMessages.ADD_SERIES);
        mAddSeriesButton.addClickListener(_button -> addNewSeries());
        add(mAddSeriesButton);

        mHeatMapButton = new BlockImageButton(StreamlinePlugin.getImage("ChartConfig.png")); //$NON-NLS-1$
        mHeatMapButton.setToolTip(ChartMessages.OPEN_HEAT_MAP_LINES);
        mHeatMapButton.addClickListener(_button -> mHandle.openHeatMapLinesChart());
        add(mHeatMapButton);

        // The three header children are added before any series panel. SERIES_START_INDEX relies
        // on this order.
        final IChartDataProvider chart = _handle.getChart();
        for (final IWildcardSeriesDataProvider wildcard : chart.getWildcardSeries())
        {
            add(new WildcardSeriesConfigurationPanel(this, wildcard));
        }
        for (final ISeriesDataProvider series : chart.getSeries())
        {
            add(createSeriesPanel(series));
        }
    }

    public final @NonNull ChartHandlePanel getChartHandlePanel()
    {
        return mHandle;
    }

    /** The index among the children of the first series panel. */
    public int getSeriesStartIndex()
    {
        return SERIES_START_INDEX;
    }

    private void addNewSeries()
    {
        final IChartDataProvider chart = mHandle.getChart();
        // A new series starts with the default name, empty texts, accumulated display, a fixed
        // blue colour and false for the last flag.
        final SeriesConfig config = SeriesConfig.create(ChartMessages.NEW_SERIES, "", "", CounterDisplay.ACCUMULATE, "", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                new RGB(49, 130, 189), false);
        final ISeriesDataProvider series = chart.createSeries(config);
        mHandle.addSeries(series, null);
    }

    public @NonNull SeriesConfigurationPanel createSeriesPanel(final @NonNull ISeriesDataProvider _series)
    {
        return new SeriesConfigurationPanel(this, _series);
    }

    /** The panel of the wildcard series a series was expanded from, or null. */
    public @Nullable WildcardSeriesConfigurationPanel findWildCardSeriesPanel(final @NonNull ISeriesDataProvider _series)
    {
        for (final Block child : getChildren())
        {
            // The configs are compared by identity, so a match has to be the same wildcard config
            // object that the series was expanded from.
            if ((child instanceof WildcardSeriesConfigurationPanel)
                    && (((WildcardSeriesConfigurationPanel) child).getWildcardConfig() == _series.getConfig().getExpandedFromWildCard()))
            {
                return (WildcardSeriesConfigurationPanel) child;
            }
        }
        return null;
    }

    /** Adds the panel of a series expanded from a wildcard series, after the wildcard's panel. */
    public void createAndAddExpandedSeries(final @NonNull ISeriesDataProvider _series, final @NonNull WildcardSeriesConfigurationPanel _wildcardPanel)
    {
        final SeriesConfigurationPanel panel = createSeriesPanel(_series);
        final Block[] children = getChildren();
        int index = children.length;
        // The loop keeps the last match. If the wildcard panel is not a child, index stays at the
        // end and the new panel is appended.
        for (int i = 0; i < children.length; i++)
        {
            if (children[i] == _wildcardPanel)
            {
                index = i + 1;
            }
        }
        add(panel, index);
        // The handle gets the height the new panel wants at the current width, so it can grow the
        // chart to fit.
        mHandle.seriesCountChanged(panel.getPreferredSize(getWidth(), SWT.DEFAULT).y);
    }

    /** Refreshes the series panels after an expression changed. */
    public void adjustForSeriesExpressionChange()
    {
        for (final Block child : getChildren())
        {
            if (child instanceof SeriesConfigurationPanel)
            {
                ((SeriesConfigurationPanel) child).refresh();
            }
        }
        layout();
    }

    public void enableOrDisableHeatMapButton(final boolean _enabled)
    {
        mHeatMapButton.setEnabled(_enabled);
    }

    /** Moves the child at _from to _to. */
    public void move(final int _from, final int _to)
    {
        final Block[] children = getChildren();
        // An index outside the children, or a move to the same place, does nothing.
        if ((_from < 0) || (_from >= children.length) || (_from == _to))
        {
            return;
        }
        // For a forward move the target index goes up by one, because the moved child still counts
        // before it. Moving from 1 to 3 passes children[4], or null when there are only four
        // children.
        final int to = (_to > _from) ? _to + 1 : _to;
        move(children[_from], (to < children.length) ? children[to] : null);
    }

    /** Removes the children that match, and returns them. */
    public @NonNull List<@NonNull Block> removeMatching(final @NonNull Predicate<Block> _predicate)
    {
        final List<@NonNull Block> removed = new ArrayList<>();
        for (final Block child : getChildren())
        {
            if (_predicate.test(child))
            {
                remove(child);
                removed.add(child);
            }
        }
        // Layout runs once, after all matching children are removed.
        layout();
        return removed;
    }

    // ---- layout ------------------------------------------------------------

    private int headerHeight()
    {
        // The header is as tall as the taller of the title field and the add button, plus a margin
        // above and below.
        return Math.max(mTitleField.getPreferredSize(SWT.DEFAULT, SWT.DEFAULT).y, mAddSeriesButton.getPreferredSize(SWT.DEFAULT, SWT.DEFAULT).y) + 2 * MARGIN;
    }

    @Override
    public Point getPreferredSize(final Block _target, final int _widthHint, final int _heightHint)
    {
        int height = headerHeight();
        final Block[] children = getChildren();
        for (int i = SERIES_START_INDEX; i < children.length; i++)
        {
            height += children[i].getPreferredSize(_widthHint, SWT.DEFAULT).y;
        }
        // Without a width hint the panel asks for 400 pixels. Its height is the header plus every
        // child from SERIES_START_INDEX on.
        return new Point((_widthHint != SWT.DEFAULT) ? _widthHint : 400, height);
    }

    @Override
    public Point getMinimumSize(final Block _target, final int _widthHint, final int _heightHint)
    {
        // The minimum is the preferred size, so the panel is never given less height than its
        // series panels need.
        return getPreferredSize(_target, _widthHint, _heightHint);
    }

    @Override
    public void layout(final Block _target)
    {
        final Rectangle bounds = getLocalBounds();
        final int header = headerHeight();
        final Point add = mAddSeriesButton.getPreferredSize(SWT.DEFAULT, SWT.DEFAULT);
        final Point heat = mHeatMapButton.getPreferredSize(SWT.DEFAULT, SWT.DEFAULT);
        // The title field gets whatever the two buttons and four margins leave. With a width of
        // 400, buttons 20 wide and a margin of 3, it is 348 wide, the add button sits at x 354 and
        // the heat map button at x 377.
        final int titleWidth = Math.max(0, bounds.width - add.x - heat.x - 4 * MARGIN);
        mTitleField.setBounds(bounds.x + MARGIN, bounds.y + MARGIN, titleWidth, header - 2 * MARGIN);
        int x = bounds.x + MARGIN + titleWidth + MARGIN;
        // Both buttons are centred vertically in the header.
        mAddSeriesButton.setBounds(x, bounds.y + (header - add.y) / 2, add.x, add.y);
        x += add.x + MARGIN;
        mHeatMapButton.setBounds(x, bounds.y + (header - heat.y) / 2, heat.x, heat.y);

        // The series panels are stacked from just below the header, each at the full width.
        int y = bounds.y + header;
        final Block[] children = getChildren();
        for (int i = SERIES_START_INDEX; i < children.length; i++)
        {
            final int height = children[i].getPreferredSize(bounds.width, SWT.DEFAULT).y;
            children[i].setBounds(bounds.x, y, bounds.width, height);
            y += height;
        }
    }
}
