/*
 * Edits one series of a chart as a single row: a colour swatch painted directly, a name field, an
 * expression field and a remove button. The panel is its own layout and places them left to right.
 * Edits in the fields are written straight into the series' SeriesConfig and then passed on to the
 * owner's chart handle panel. refresh copies the config back into the fields. The owner and series
 * can be swapped through replaceSeries, so every listener reads mSeries when it fires, and the row
 * does nothing while the series is null.
 */
package com.belbelio.streamline.editortabs.timeline.common.charts;

import com.belbelio.streamline.application.StreamlinePlugin;
import com.belbelio.streamline.gcwrapper.GC;
import com.belbelio.streamline.model.capture.ISeriesDataProvider;
import com.belbelio.streamline.model.capture.SeriesConfig;
import com.belbelio.streamline.widget.Colors;
import com.belbelio.streamline.widget.lightweight.Block;
import com.belbelio.streamline.widget.lightweight.BlockImageButton;
import com.belbelio.streamline.widget.lightweight.BlockTextField;
import com.belbelio.streamline.widget.lightweight.IBlockLayout;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;

/**
 * One series in a chart's configuration: its colour, its name and its expression, which can be
 * edited, and a button that removes it from the chart.
 */
public class SeriesConfigurationPanel extends Block implements IBlockLayout
{
    /**
     * Pixel gap around and between the row's parts.
     */
    private static final int MARGIN = 3;
    /**
     * Side length in pixels of the colour square at the left.
     */
    private static final int SWATCH = 12;

    /**
     * Not final because replaceSeries rebinds it; the listeners always reach the handle panel
     * through the current owner.
     */
    private @NonNull ChartConfigurationPanel mOwner;
    private @Nullable ISeriesDataProvider mSeries;
    protected final @NonNull BlockTextField mNameField;
    protected final @NonNull BlockTextField mExpressionField;
    private final @NonNull BlockImageButton mRemoveButton;

    public SeriesConfigurationPanel(final @NonNull ChartConfigurationPanel _owner, final @Nullable ISeriesDataProvider _series)
    {
        mOwner = _owner;
        mSeries = _series;
        setLayout(this);

        mNameField = new BlockTextField();
        mNameField.setWatermark(ChartMessages.SERIES_NAME);
        mNameField.addFieldModifiedListener(_field -> {
            final ISeriesDataProvider series = mSeries;
            if (series != null)
            {
                // A name change only alters what is drawn, so a repaint of the handle panel is
                // enough; no data is recomputed.
                series.getConfig().setName(_field.getText());
                mOwner.getChartHandlePanel().repaint();
            }
        });
        add(mNameField);

        mExpressionField = new BlockTextField();
        mExpressionField.setWatermark(ChartMessages.SERIES_EXPRESSION);
        mExpressionField.addFieldModifiedListener(_field -> {
            final ISeriesDataProvider series = mSeries;
            if (series != null)
            {
                final SeriesConfig config = series.getConfig();
                config.setExpression(_field.getText());
                // The shared limit is cleared before the chart adjusts to the new expression, so
                // the values are read afresh rather than taken from earlier data.
                mOwner.getChartHandlePanel().clearSharedLimit();
                mOwner.getChartHandlePanel().adjustForSeriesExpressionChange();
            }
        });
        add(mExpressionField);

        mRemoveButton = new BlockImageButton(StreamlinePlugin.getImage("Remove.gif")); //$NON-NLS-1$
        mRemoveButton.setToolTip(ChartMessages.REMOVE_SERIES);
        mRemoveButton.addClickListener(_button -> {
            final ISeriesDataProvider series = mSeries;
            if (series != null)
            {
                final ChartHandlePanel handle = mOwner.getChartHandlePanel();
                // The series is taken out of the chart model first, then its row and drawing are
                // removed from the handle panel.
                handle.getChart().remove(series);
                handle.removeSeries(series);
            }
        });
        add(mRemoveButton);

        // Fills the fields from the series given to the constructor; with a null series they stay
        // empty.
        refresh();
    }

    /** The series shown, or null for none. */
    public @Nullable ISeriesDataProvider getSeries()
    {
        return mSeries;
    }

    /** Shows another series, for example one moved here from another chart. */
    public void replaceSeries(final @NonNull ChartConfigurationPanel _owner, final @NonNull ISeriesDataProvider _series)
    {
        mOwner = _owner;
        mSeries = _series;
        refresh();
    }

    /** Shows the series' current name and expression. */
    public void refresh()
    {
        final ISeriesDataProvider series = mSeries;
        if (series != null)
        {
            final SeriesConfig config = series.getConfig();
            // A field is written only when its text differs, so text already in step with the
            // config is left alone.
            if (!mNameField.getText().equals(config.getName()))
            {
                mNameField.setText(config.getName());
            }
            final String expression = config.getExpression().getText();
            if (!mExpressionField.getText().equals(expression))
            {
                mExpressionField.setText(expression);
            }
            // Expanded series cannot be removed from this row, so the button is disabled for them.
            mRemoveButton.setEnabled(!config.isExpandedSeries());
        }
        repaint();
    }

    @Override
    protected void paintSelf(final GC _gc)
    {
        final ISeriesDataProvider series = mSeries;
        if (series != null)
        {
            final Rectangle bounds = getLocalBounds();
            _gc.setBackground(Colors.create(series.getConfig().getColor()));
            // The swatch is centred vertically: a row 24 high puts its top 6 pixels down.
            _gc.fillRectangle(bounds.x + MARGIN, bounds.y + (bounds.height - SWATCH) / 2, SWATCH, SWATCH);
        }
    }

    @Override
    public Point getPreferredSize(final Block _target, final int _widthHint, final int _heightHint)
    {
        // Height is the taller of the name field and the button plus a margin above and below; for
        // example 20 and 16 give 26.
        final int height = Math.max(mNameField.getPreferredSize(SWT.DEFAULT, SWT.DEFAULT).y, mRemoveButton.getPreferredSize(SWT.DEFAULT, SWT.DEFAULT).y) + 2 * MARGIN;
        // Falls back to 400 pixels wide when no width hint is given.
        return new Point((_widthHint != SWT.DEFAULT) ? _widthHint : 400, height);
    }

    @Override
    public Point getMinimumSize(final Block _target, final int _widthHint, final int _heightHint)
    {
        return getPreferredSize(_target, _widthHint, _heightHint);
    }

    @Override
    public void layout(final Block _target)
    {
        final Rectangle bounds = getLocalBounds();
        final Point button = mRemoveButton.getPreferredSize(SWT.DEFAULT, SWT.DEFAULT);
        final int height = bounds.height - 2 * MARGIN;
        int x = bounds.x + MARGIN + SWATCH + MARGIN;
        // Three margins are kept: one between the fields, one before the button and one after it.
        // For example, width 400 and a 16-wide button leave 400 - 18 - 16 - 9 = 357, split into
        // 119 for the name and 238 for the expression.
        final int available = Math.max(0, bounds.x + bounds.width - x - button.x - 3 * MARGIN);
        final int nameWidth = available / 3;
        mNameField.setBounds(x, bounds.y + MARGIN, nameWidth, height);
        x += nameWidth + MARGIN;
        mExpressionField.setBounds(x, bounds.y + MARGIN, available - nameWidth, height);
        x += available - nameWidth + MARGIN;
        // The button keeps its preferred size and is centred vertically, instead of stretching
        // like the fields.
        mRemoveButton.setBounds(x, bounds.y + (bounds.height - button.y) / 2, button.x, button.y);
    }
}
