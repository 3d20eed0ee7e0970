/*
 * Shows the samples for the cross-section marker's range. While the panel has a parent it listens
 * to the analysis' marker. Each change asks the analysis to compute samples for the marker's
 * slots. The result is posted to the UI thread, which stores a sorted copy, lays out the parent
 * again and repaints. The panel listens only between wasAdded and wasRemoved, and when added it
 * computes once for the current range.
 */
package com.belbelio.streamline.editortabs.timeline.common.samples;

import com.belbelio.streamline.common.utility.Task;
import com.belbelio.streamline.common.utility.text.NumberUtils;
import com.belbelio.streamline.gcwrapper.GC;
import com.belbelio.streamline.model.Analysis;
import com.belbelio.streamline.report.model.SamplesData;
import com.belbelio.streamline.model.capture.CrossSectionMarker;
import com.belbelio.streamline.model.capture.ICrossSectionMarkerListener;
import com.belbelio.streamline.utility.text.TextDrawing;
import com.belbelio.streamline.widget.Colors;
import com.belbelio.streamline.widget.FontInfo;
import com.belbelio.streamline.widget.Fonts;
import com.belbelio.streamline.widget.lightweight.Block;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;

/**
 * The samples detail panel: the samples taken in the range of the cross-section marker, by
 * function, most samples first. They are computed again when the marker moves.
 */
public class SamplesPanel extends Block implements ICrossSectionMarkerListener
{
    private static final int MARGIN = 4;

    private final @NonNull Analysis mAnalysis;
    private final int mRowHeight = FontInfo.get(Fonts.getNormal()).getHeight() + 4;
    private @NonNull List<@NonNull SamplesData> mSamples = Collections.emptyList();

    public SamplesPanel(final @NonNull Analysis _analysis)
    {
        mAnalysis = _analysis;
    }

    @Override
    protected void wasAdded(final Block _parent)
    {
        super.wasAdded(_parent);
        // Registers, then computes once at once so the panel does not wait for the next marker
        // change to show data.
        mAnalysis.getCrossSectionMarker().addListener(this);
        crossSectionMarkerChanged(mAnalysis.getCrossSectionMarker());
    }

    @Override
    protected void wasRemoved(final Block _parent)
    {
        super.wasRemoved(_parent);
        // Unregisters so a removed panel gets no more marker changes.
        mAnalysis.getCrossSectionMarker().removeListener(this);
    }

    @Override
    public void crossSectionMarkerChanged(final CrossSectionMarker _csm)
    {
        // A negative left means no range is marked: the list is emptied and nothing is computed.
        if (_csm.getLeft() < 0)
        {
            setSamples(Collections.emptyList());
            return;
        }
        // The marker's right is inclusive, so the end passed is right + 1: a marker at 10..12 asks
        // for slots 10 to 13. The result reaches setSamples through Task.callOnUIThread, because
        // setSamples lays out and repaints.
        mAnalysis.setSamplesRange(mAnalysis.getScales().getZoomLevel(), _csm.getLeft(), _csm.getRight() + 1,
                _name -> new com.belbelio.streamline.jni.common.IProgressMonitor()
                {
                    // The progress monitor made for each request ignores its name and does nothing
                    // on progress, labels, warnings or completion.
                    @Override
                    public void done()
                    {
                    }

                    @Override
                    public void updateLabel(final @NonNull String _label)
                    {
                    }

                    @Override
                    public void updatePercent(final int _percent)
                    {
                    }

                    @Override
                    public void warning(final @NonNull String _warning)
                    {
                    }
                }, _samples -> Task.callOnUIThread(() -> setSamples(_samples)));
    }

    private void setSamples(final @NonNull List<@NonNull SamplesData> _samples)
    {
        // Sorted in a copy, in SamplesData's natural order, so the list handed in is left
        // unchanged.
        final List<@NonNull SamplesData> sorted = new ArrayList<>(_samples);
        Collections.sort(sorted);
        mSamples = sorted;
        // The preferred height depends on the row count, so the parent lays out again; results
        // arriving after removal find no parent.
        if (getParent() != null)
        {
            getParent().layout();
        }
        repaint();
    }

    @Override
    public Point getPreferredSize(final int _widthHint, final int _heightHint)
    {
        // 300 wide when no width is hinted; height is one row per function.
        return new Point((_widthHint != SWT.DEFAULT) ? _widthHint : 300, mSamples.size() * mRowHeight);
    }

    @Override
    protected void paintSelf(final GC _gc)
    {
        final Rectangle bounds = getLocalBounds();
        _gc.setBackground(Colors.getListBackground());
        _gc.fillRectangle(bounds);
        _gc.setFont(Fonts.getNormal());
        _gc.setForeground(Colors.getListForeground());
        // The count column is as wide as ten zero digits in the normal font, with counts
        // right-aligned in it.
        final int countWidth = FontInfo.get(Fonts.getNormal()).getWidth("0000000000"); //$NON-NLS-1$
        int y = bounds.y;
        for (final SamplesData samples : mSamples)
        {
            TextDrawing.drawString(_gc, NumberUtils.format(samples.getTotalSamples()), bounds.x + MARGIN, y, countWidth, mRowHeight, SWT.RIGHT,
                    SWT.CENTER);
            // The name column starts after the count column and two margins, and its width never
            // goes below 0.
            TextDrawing.drawString(_gc, samples.getName(), bounds.x + 2 * MARGIN + countWidth, y,
                    Math.max(0, bounds.width - countWidth - 3 * MARGIN), mRowHeight, SWT.LEFT, SWT.CENTER);
            y += mRowHeight;
        }
    }
}
