/*
 * Lists as fixed-height rows the processes, or threads, for the ThreadMode given, and keeps the
 * selected UIDs in a set. A left click goes to mouseDown, which builds a new selection and calls
 * selectUIDs with notify on. selectUIDs replaces mSelection, repaints and, when told to, passes
 * the selection to the timeline content. Hit-testing and painting both step through rows by
 * mRowHeight, so the two must use the same height.
 */
package com.belbelio.streamline.editortabs.timeline.common.process;

import com.belbelio.streamline.editortabs.timeline.common.BaseTimelineContent;
import com.belbelio.streamline.editortabs.timeline.common.IProcessSelectionBlock;
import com.belbelio.streamline.gcwrapper.GC;
import com.belbelio.streamline.model.capture.IProcessDataProvider.ThreadMode;
import com.belbelio.streamline.model.timeline.ProcessData;
import com.belbelio.streamline.utility.text.TextDrawing;
import com.belbelio.streamline.widget.Colors;
import com.belbelio.streamline.widget.FontInfo;
import com.belbelio.streamline.widget.Fonts;
import com.belbelio.streamline.widget.lightweight.Block;

import gnu.trove.set.TIntSet;
import gnu.trove.set.hash.TIntHashSet;

import java.util.List;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;

/**
 * The processes detail panel: the processes (and threads, as the capture lists them) with their
 * ids. Clicking selects one, Ctrl-clicking adds to or removes from the selection; the timeline and
 * the other tabs follow the selection.
 */
public class ProcessPanel extends Block implements IProcessSelectionBlock
{
    private static final int MARGIN = 4;

    private final @NonNull BaseTimelineContent mContent;
    private final @NonNull List<@NonNull ProcessData> mProcesses;
    private final @NonNull TIntHashSet mSelection = new TIntHashSet();
    /**
     * Normal font height plus 4 pixels; both rowAt and paintSelf step by it.
     */
    private final int mRowHeight = FontInfo.get(Fonts.getNormal()).getHeight() + 4;

    public ProcessPanel(final @NonNull BaseTimelineContent _content, final @NonNull ThreadMode _threadMode)
    {
        mContent = _content;
        // Taken once here; rowAt and paintSelf both index into this list.
        mProcesses = _content.getCaptureDataProvider().getProcessDataProvider().getProcessData(_threadMode);
        setFocusable(true);
    }

    @Override
    public @NonNull TIntSet getSelectedUIDs()
    {
        // A copy, so callers cannot change the selection behind the panel's back.
        return new TIntHashSet(mSelection);
    }

    @Override
    public void selectUIDs(final @NonNull TIntSet _uids, final boolean _notify)
    {
        // Replaces rather than merges: _uids becomes the whole selection.
        mSelection.clear();
        mSelection.addAll(_uids);
        repaint();
        if (_notify)
        {
            // This panel is passed as the source along with a copy of the new selection.
            mContent.setProcessAndThreadSelectionFromUIDs(this, getSelectedUIDs());
        }
    }

    @Override
    public Point getPreferredSize(final int _widthHint, final int _heightHint)
    {
        // 300 wide when no width is hinted; 25 rows of 20 pixels give a height of 500.
        return new Point((_widthHint != SWT.DEFAULT) ? _widthHint : 300, mProcesses.size() * mRowHeight);
    }

    /** The row under a y of the panel, scrolled, or -1. */
    private int rowAt(final int _y)
    {
        // Row height 20: y 45 gives row 2. A y of -5 would also divide to 0, so negative y is
        // rejected separately.
        final int row = _y / mRowHeight;
        return ((_y >= 0) && (row < mProcesses.size())) ? row : -1;
    }

    @Override
    protected void mouseDown(final Point _where, final int _button, final int _stateMask, final int _count)
    {
        if (_button != 1)
        {
            return;
        }
        final int row = rowAt(_where.y);
        // Edits a copy, so mSelection changes only inside selectUIDs.
        final TIntHashSet selection = new TIntHashSet(mSelection);
        // Without MOD1 (Ctrl, or Command on macOS) the old selection is dropped, so a plain click
        // selects only the clicked row and a click below the rows clears everything.
        if ((_stateMask & SWT.MOD1) == 0)
        {
            selection.clear();
        }
        if (row >= 0)
        {
            final int uid = mProcesses.get(row).getUID();
            // Toggles: if the UID was already selected it is removed, otherwise added.
            if (!selection.remove(uid))
            {
                selection.add(uid);
            }
        }
        // Notifies, so the timeline and the other tabs follow the click.
        selectUIDs(selection, true);
    }

    @Override
    protected void paintSelf(final GC _gc)
    {
        final Rectangle bounds = getLocalBounds();
        _gc.setBackground(Colors.getListBackground());
        _gc.fillRectangle(bounds);
        _gc.setFont(Fonts.getNormal());
        int y = bounds.y;
        for (final ProcessData process : mProcesses)
        {
            final boolean selected = mSelection.contains(process.getUID());
            if (selected)
            {
                // The selection colour depends on whether the panel has focus.
                _gc.setBackground(Colors.getSelection(hasFocus()));
                _gc.fillRectangle(bounds.x, y, bounds.width, mRowHeight);
            }
            _gc.setForeground(Colors.getText(selected && hasFocus()));
            // The text is clipped to the row width minus both margins and centred vertically in
            // the row.
            TextDrawing.drawString(_gc, process.toString(), bounds.x + MARGIN, y, bounds.width - 2 * MARGIN, mRowHeight, SWT.LEFT, SWT.CENTER);
            y += mRowHeight;
        }
    }
}
