/*
 * Shows the statistics or tool tips of an activity map as plain lines of text in a block beside
 * the map. The text is built only in updateJobInfo, which runs whenever the cross-section marker
 * changes and whenever a caller asks. It uses the Mali info model when the provider is a Mali
 * timeline, and otherwise lists the selected jobs. getPreferredSize and paintSelf both split that
 * same text into lines, so the measured size and the drawing always agree. The inner tracker
 * resizes the scroller that holds the panel while its separator is dragged.
 */
package com.belbelio.streamline.editortabs.timeline.common.cam;

import com.belbelio.streamline.application.StreamlineTheme;
import com.belbelio.streamline.application.preferences.StreamlinePreferences;
import com.belbelio.streamline.common.model.ZoomLevel;
import com.belbelio.streamline.editortabs.timeline.common.BaseTimelineContent;
import com.belbelio.streamline.gcwrapper.GC;
import com.belbelio.streamline.jni.apcdbgen.proto.ICAMDataProvider;
import com.belbelio.streamline.jni.apcdbgen.proto.ICAMJob;
import com.belbelio.streamline.model.cam.CAMJobSelectionModel;
import com.belbelio.streamline.model.cam.CAMMaliTimeLineInfoModel;
import com.belbelio.streamline.model.capture.CrossSectionMarker;
import com.belbelio.streamline.model.capture.ICrossSectionMarkerListener;
import com.belbelio.streamline.utility.text.TextDrawing;
import com.belbelio.streamline.widget.Colors;
import com.belbelio.streamline.widget.FontInfo;
import com.belbelio.streamline.widget.Fonts;
import com.belbelio.streamline.widget.lightweight.Block;
import com.belbelio.streamline.widget.lightweight.DragTracker;
import com.belbelio.streamline.widget.lightweight.PrecisionLayoutData;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;

/**
 * The panel beside an activity map: statistics of the selected jobs and of the jobs in the range
 * of the cross-section marker (Mali timelines), or the selected jobs themselves.
 */
public class CustomActivityMapInfoPanel extends Block implements ICrossSectionMarkerListener
{
    /**
     * Padding in pixels on every side of the text; getPreferredSize and paintSelf both add it, so
     * they must use the same value.
     */
    private static final int MARGIN = 6;

    /**
     * Resizes the info panel while the separator beside it is dragged.
     */
    public class CAMInfoPanelMouseTracker extends DragTracker
    {
        public CAMInfoPanelMouseTracker(final @NonNull CustomActivityMapInfoPanel _panel)
        {
            super(_panel);
        }

        @Override
        public void mouseDrag(final Point _where, final int _stateMask)
        {
            // The block above is taken as the scroller that holds the panel; if there is none,
            // there is nothing to resize.
            final Block scroller = getParent();
            if (scroller == null)
            {
                return;
            }
            // The new width is the space right of the pointer and never goes below zero: a
            // scroller 300 wide dragged to x 120 gets a width hint of 180.
            final int width = Math.max(0, scroller.getWidth() - _where.x);
            // Only the width hint carries the drag; zero minimum sizes and vertical grab let the
            // scroller shrink freely and fill its height.
            scroller.setLayoutData(new PrecisionLayoutData().setFill().setMinimumHeight(0).setMinimumWidth(0).setGrabVerticalSpace(true)
                    .setWidthHint(width));
            // Laying out the scroller's parent is what applies the new hint and moves the blocks
            // beside it.
            final Block wrapper = scroller.getParent();
            if (wrapper != null)
            {
                wrapper.layout();
                wrapper.repaint();
            }
        }
    }

    private final @NonNull BaseTimelineContent mContent;
    private final @NonNull ICAMDataProvider mProvider;
    private final @NonNull CAMJobSelectionModel mSelectionModel;
    /**
     * Null unless the provider is a Mali timeline; updateJobInfo picks its branch on this field.
     */
    private final @Nullable CAMMaliTimeLineInfoModel mMaliInfo;
    /**
     * Lines are separated by newline characters; only updateJobInfo replaces this text.
     */
    private @NonNull String mText = ""; //$NON-NLS-1$
    /**
     * Stays the list background until setCAMPanelBackground picks a colour for the theme.
     */
    private Color mBackground = Colors.getListBackground();

    public CustomActivityMapInfoPanel(final @NonNull BaseTimelineContent _content, final @NonNull ICAMDataProvider _provider,
            final @NonNull CAMJobSelectionModel _selectionModel, final @NonNull CustomActivityMapViewPanel _camsPanel)
    {
        mContent = _content;
        mProvider = _provider;
        mSelectionModel = _selectionModel;
        mMaliInfo = _provider.isMaliTimeline() ? new CAMMaliTimeLineInfoModel(_provider, _selectionModel, new DebugLabelFormatter()) : null;
        // With this listener in place, crossSectionMarkerChanged rebuilds the text each time the
        // marker changes.
        _content.getCaptureDataProvider().getCrossSectionMarker().addListener(this);
    }

    /** Takes the background of the current theme. */
    public void setCAMPanelBackground()
    {
        // Any theme other than the light one gets the dark grey.
        mBackground = (StreamlinePreferences.getTheme() == StreamlineTheme.LIGHT) ? Colors.create(242, 242, 242) : Colors.create(56, 56, 56);
        setBackgroundColor(mBackground);
        repaint();
    }

    @Override
    public void crossSectionMarkerChanged(final CrossSectionMarker _csm)
    {
        updateJobInfo();
    }

    /** Recomputes the text for the selected jobs and the cross-section marker's range. */
    public void updateJobInfo()
    {
        final StringBuilder text = new StringBuilder();
        final CAMMaliTimeLineInfoModel mali = mMaliInfo;
        if (mali != null)
        {
            text.append(mali.getActiveEventStats());
            final CrossSectionMarker csm = mContent.getCaptureDataProvider().getCrossSectionMarker();
            // A negative left edge means no marker range is set, so only the event statistics are
            // shown.
            if (csm.getLeft() >= 0)
            {
                final ZoomLevel zoomLevel = mContent.getCaptureDataProvider().getScales().getZoomLevel();
                final long start = CustomActivityMapUtils.getTimeInNanoSeconds(zoomLevel, csm.getLeft());
                // Adding 1 to the right edge makes the end the start of the slot after the marker,
                // so the last slot is included: left 10 and right 12 cover slots 10, 11 and 12.
                final long end = CustomActivityMapUtils.getTimeInNanoSeconds(zoomLevel, csm.getRight() + 1);
                text.append('\n').append(mali.getActiveRegionStats(start, end));
            }
        }
        else
        {
            // Without Mali data, the text is the provider name followed by the tool tip of each
            // selected job. Passing false starts each job on a new line.
            text.append(mProvider.getName());
            for (final ICAMJob job : mSelectionModel.getSelectedJobs())
            {
                CustomActivityMapUtils.addTooltipFor(mContent.getCaptureDataProvider().getTimeUnit(), text, job, false);
            }
        }
        mText = text.toString();
        // pack takes the new preferred size before the repaint, so the panel grows or shrinks with
        // the text.
        pack();
        repaint();
    }

    @Override
    public Point getPreferredSize(final int _widthHint, final int _heightHint)
    {
        final FontInfo info = FontInfo.get(Fonts.getNormal());
        // A limit of -1 keeps trailing empty strings, so the text "a" followed by a newline counts
        // as two lines of height, as it does in paintSelf.
        final String[] lines = mText.split("\n", -1); //$NON-NLS-1$
        int width = 0;
        for (final String line : lines)
        {
            width = Math.max(width, info.getWidth(line));
        }
        // A width hint takes the place of the measured width. The height is always the number of
        // lines times the font height, plus the margins.
        return new Point((_widthHint != SWT.DEFAULT) ? _widthHint : width + 2 * MARGIN, lines.length * info.getHeight() + 2 * MARGIN);
    }

    @Override
    protected void paintSelf(final GC _gc)
    {
        final Rectangle bounds = getLocalBounds();
        _gc.setBackground(mBackground);
        _gc.fillRectangle(bounds);
        _gc.setFont(Fonts.getNormal());
        // The text colour is chosen against the background so it stays readable on both the light
        // and the dark colours.
        _gc.setForeground(Colors.isDark(mBackground) ? Colors.getWhite() : Colors.getBlack());
        final int height = FontInfo.get(Fonts.getNormal()).getHeight();
        int y = bounds.y + MARGIN;
        for (final String line : mText.split("\n", -1)) //$NON-NLS-1$
        {
            TextDrawing.drawString(_gc, line, bounds.x + MARGIN, y, SWT.LEFT);
            y += height;
        }
    }
}
