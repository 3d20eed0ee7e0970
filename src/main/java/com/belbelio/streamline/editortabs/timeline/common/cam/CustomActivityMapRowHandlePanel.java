/*
 * Builds one handle panel for each track in the activity map's track tree. Each panel owns the
 * data panel of its row and registers it in the view panel's track-to-panel map. Child panels are
 * built recursively by constructChildPanel with more indent. Tracks the user has hidden are left
 * out through passesFilter. The row height switches between an open height and a closed height
 * with the openness flag. Selecting rows, moving them and annotation markers are all turned off
 * here, and the context menu is handed to the view panel.
 */
package com.belbelio.streamline.editortabs.timeline.common.cam;

import com.belbelio.streamline.application.StreamlinePlugin;
import com.belbelio.streamline.editortabs.timeline.common.BaseTimelineContent;
import com.belbelio.streamline.editortabs.timeline.common.HandlePanel;
import com.belbelio.streamline.editortabs.timeline.common.IRowSelection;
import com.belbelio.streamline.jni.apcdbgen.proto.ICAMTrack;
import com.belbelio.streamline.widget.Colors;
import com.belbelio.streamline.widget.lightweight.Block;
import com.belbelio.streamline.widget.lightweight.DragTracker;

import java.util.List;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;

/**
 * One track of an activity map: its handle and the row of its jobs. A closed track shows the jobs
 * of all its enabled tracks below it in one row, which may need more height than an open one.
 */
public class CustomActivityMapRowHandlePanel extends HandlePanel<ICAMTrack>
{
    /** Tracks are not selected; the activity map selects jobs instead. */
    private static final IRowSelection NO_SELECTION = new IRowSelection()
    {
        // Every method of this selection does nothing, and no row is ever reported as selected.
        @Override
        public void selectRow(final int _rowUID, final int _stateMask)
        {
        }

        @Override
        public void deselectRows(final int[] _rowUIDs)
        {
        }

        @Override
        public boolean isRowSelected(final int _rowUID)
        {
            return false;
        }
    };

    private final @NonNull CustomActivityMapViewPanel mCAMsPanel;
    private final @NonNull ICAMTrack mRow;
    private final int mRowHeightWhenOpen;
    /**
     * For child panels this comes from computeRecursiveMaxRowHeight, because a closed row draws
     * the jobs of the tracks below it together.
     */
    private final int mRowHeightWhenClosed;
    private final @NonNull CustomActivityMapRowDataPanel mDataPanel;
    /**
     * Starts false, so a new row is closed and getRowHeight returns the closed height until
     * setRowOpenness is called.
     */
    private boolean mOpen;

    public CustomActivityMapRowHandlePanel(final @NonNull BaseTimelineContent _content, final @NonNull CustomActivityMapViewPanel _camsPanel,
            final @NonNull ICAMTrack _row, final int _indent, final int _rowHeightWhenOpen, final int _rowHeightWhenClosed)
    {
        super(_content, _indent, NO_SELECTION, _rowHeightWhenOpen);
        mCAMsPanel = _camsPanel;
        mRow = _row;
        mRowHeightWhenOpen = _rowHeightWhenOpen;
        mRowHeightWhenClosed = _rowHeightWhenClosed;
        mDataPanel = new CustomActivityMapRowDataPanel(this);
        // The view panel looks up a track's data panel through this map. Every handle panel adds
        // its own entry, including the ones built by constructChildPanel.
        _camsPanel.getTrackToPanelMap().put(_row, mDataPanel);
        // The panel lays itself out, and the data panel gets its bounds through
        // setRelatedControlBounds.
        setLayout(this);
        add(mDataPanel);
    }

    public final @NonNull CustomActivityMapViewPanel getCAMsPanel()
    {
        return mCAMsPanel;
    }

    public final @NonNull ICAMTrack getRow()
    {
        return mRow;
    }

    @Override
    protected int getRowHeight()
    {
        return mOpen ? mRowHeightWhenOpen : mRowHeightWhenClosed;
    }

    @Override
    public int getRowUID()
    {
        // The identity hash of the track object, so it belongs to this object in this run, unlike
        // the path-based ids kept by CAMTrackEnabledState.
        return System.identityHashCode(mRow);
    }

    @Override
    protected @NonNull String getTitle()
    {
        return mRow.getTitle();
    }

    @Override
    public @NonNull List<@NonNull ICAMTrack> getRowChildren()
    {
        return mRow.getChildren();
    }

    @Override
    protected boolean isRowOpen()
    {
        return mOpen;
    }

    @Override
    public void setRowOpenness(final boolean _open)
    {
        mOpen = _open;
    }

    @Override
    protected HandlePanel<ICAMTrack> constructChildPanel(final ICAMTrack _row)
    {
        // Each level indents its children 8 pixels more than itself.
        final int indent = mIndent + 8;
        // Child rows get both heights from the view panel: their own height for when they are
        // open, and the largest height among their tracks for when they are closed.
        return new CustomActivityMapRowHandlePanel(getContent(), mCAMsPanel, _row, indent, mCAMsPanel.computeRowHeight(_row),
                mCAMsPanel.computeRecursiveMaxRowHeight(_row));
    }

    @Override
    protected boolean passesFilter(final ICAMTrack _row)
    {
        // Tracks that the enabled state has disabled are filtered out of the child rows shown.
        return mCAMsPanel.getTrackEnabledState().isEnabled(_row);
    }

    @Override
    protected List<ICAMTrack> getRowSiblings()
    {
        final ICAMTrack parent = mRow.getParent();
        // A top track has no parent, so it has no siblings.
        return (parent != null) ? parent.getChildren() : List.of();
    }

    @Override
    protected @Nullable DragTracker createMoveTracker(final Point _where)
    {
        // Returning null means track rows cannot be dragged to a new place.
        return null;
    }

    @Override
    protected void showHandlePanelContextMenu(final Point _locationInDisplayCoords)
    {
        mCAMsPanel.showHandlePanelsContextMenu(_locationInDisplayCoords, this);
    }

    @Override
    protected @Nullable Image getIconImage()
    {
        // Only tracks that have GPU workload jobs show an icon.
        return mRow.hasGPUWorkloadJobs() ? StreamlinePlugin.getImage("CpuIcon.png") : null; //$NON-NLS-1$
    }

    @Override
    protected Color getForegroundColor()
    {
        return Colors.getListForeground();
    }

    @Override
    protected String getResizeGripToolTipText()
    {
        // Track rows have no tool tip on the resize grip and show no annotation marker.
        return null;
    }

    @Override
    protected boolean shouldShowAnnotationMarkerForRow()
    {
        return false;
    }

    @Override
    protected Block getTopmostContainerBlock()
    {
        // The view panel is treated as the outermost block for this row.
        return mCAMsPanel;
    }

    @Override
    protected void setRelatedControlBounds(final int _x, final int _y, final int _width, final int _height)
    {
        mDataPanel.setBounds(_x, _y, _width, _height);
    }
}
