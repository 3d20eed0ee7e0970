/*
 * Draws the cross-section marker over a graph as a translucent white band. Each edge is a thin
 * line, or a striped strip when the selection's start or end falls partway into a scaled slot.
 * update places the frame from the controller's selection, and setFrame derives local bounds. A
 * left-button press records the selection and how far into it the pointer grabbed; mouseMove then
 * shifts the selection in whole scaled slots and keeps its length. mouseUp adds an undo step from
 * the pressed selection to the final one, and clicks, right-button presses, moves and leaves are
 * forwarded to the parent graph view.
 */
package com.belbelio.streamline.editortabs.timeline.graph.graphviews;

import com.belbelio.eclipse.toolkit.plugin.ToolkitPlugin;
import com.belbelio.streamline.editortabs.timeline.CSMSelection;
import com.belbelio.streamline.editortabs.timeline.TimelineScene;
import com.belbelio.streamline.editortabs.timeline.undo.UndoItem;
import com.belbelio.streamline.editortabs.timeline.undo.UndoType;
import com.belbelio.streamline.application.StreamlinePlugin;
import com.belbelio.streamline.vision.ViColor;
import com.belbelio.streamline.vision.ViMouseEvent;
import com.belbelio.streamline.vision.ViRect;
import com.belbelio.streamline.vision.ViView;

import org.eclipse.swt.graphics.GC;

public class GraphCSMView extends ViView
{
    private GraphView mGraphView = null;
    private TimelineScene mScene;

    // the selection as it was when the mouse went down on the marker
    private CSMSelection mMouseDownCSMSelection = null;

    /**
     * How far the pointer was from the selection start at press time, in unscaled units, so a drag
     * keeps the grabbed point under the pointer; reset to 0 on release.
     */
    private int mMouseDownSelectionDiff = 0;
    private boolean mHidden = true;
    /**
     * Set by a left-button press and cleared in mouseUp; it picks the closed-hand cursor and
     * enables moving the selection.
     */
    private boolean mDragging = false;

    private static final ViColor CSM_COLOR = new ViColor(1.0, 1.0, 1.0);

    public GraphCSMView(GraphView parentView, TimelineScene scene)
    {
        super(parentView);
        mGraphView = parentView;
        mScene = scene;
        registerForMouseEvents();
    }

    @Override
    public void dispose()
    {
        mGraphView = null;
        super.dispose();
    }

    @Override
    public void draw(GC gc, ViRect inRect)
    {
        if (!mHidden)
        {
            int scaleFactor = mScene.getZoomController().getScaleFactor();
            boolean fuzzyLeft = mScene.getCrossSectionMarkerController().isStartFractional(scaleFactor);
            boolean fuzzyRight = mScene.getCrossSectionMarkerController().isEndFractional(scaleFactor);

            // draw a transparent fill over the selection
            setBackgroundColor(CSM_COLOR, gc);
            setDrawingOpacity(0.2, gc);

            // The fill is inset 5 on each fractional side, starts no further left than
            // translateScreenX(0), and is no wider than the scene frame converted with
            // scaleScreenWidth.
            ViRect fillRect = getBounds().clone();
            fillRect.point.x = Math.max(fillRect.point.x + (fuzzyLeft ? 5 : 0), translateScreenX(0));
            fillRect.size.width = Math.min(
                    fillRect.size.width - (fuzzyLeft ? 5 : 0) - (fuzzyRight ? 5 : 0),
                    scaleScreenWidth(getScene().frame().size.width));

            fillRectangle(fillRect, gc);

            setDrawingOpacity(0.5, gc);

            if (fuzzyLeft)
            {
                // Tiles 100-tall strips from y 59 in steps of 100 up to max(60, height) + 100;
                // e.g. height 250 gives a limit of 350 and strips at 59, 159 and 259.
                int heightModulus = (int)Math.max(60, getBounds().size.height);
                heightModulus += 100;

                for (int i = 59; i <= heightModulus; i += 100)
                {
                    drawImage(gc, StreamlinePlugin.getImage("TimelineCSMFractionalFillLeft.png"), //$NON-NLS-1$
                            new ViRect(0, 0, 5, 100),
                            new ViRect(0, i, 5, 100));
                }
            }
            else
            {
                // A whole-slot edge is a 1-wide line at 0.5 opacity.
                fillRectangle(new ViRect(0, 0, 1, getBounds().size.height), gc);
            }

            if (fuzzyRight)
            {
                int heightModulus = (int)Math.max(60, getBounds().size.height);
                heightModulus += 100;

                for (int i = 59; i <= heightModulus; i += 100)
                {
                    drawImage(gc, StreamlinePlugin.getImage("TimelineCSMFractionalFillRight.png"), //$NON-NLS-1$
                            new ViRect(0, 0, 5, 100),
                            new ViRect(ViRect.right(getBounds()) - 5, i, 5, 100));
                }
            }
            else
            {
                fillRectangle(new ViRect(ViRect.right(getBounds()) - 1, 0, 1, getBounds().size.height), gc);
            }

            setDrawingOpacity(1.0, gc);

        }

    }

    @Override
    public void setFrame(ViRect frame)
    {
        super.setFrame(frame);
        ViRect bounds = new ViRect();
        bounds.point.x = 0;
        bounds.point.y = 0;
        bounds.size.width = mGraphView.scaleX(getFrame().size.width);
        bounds.size.height = mGraphView.scaleHeight(getFrame().size.height);
        setBounds(bounds);
    }

    /**
     * Update the marker bounds (width and x offset) from the current selection.
     */
    public void update()
    {
        CSMSelection selection = mScene.getCrossSectionMarkerController().getSelection();

        // Hidden only for a negative start; unlike the values popup, there is no upper limit check
        // here.
        if (selection.start() < 0)
        {
            mHidden = true;
        }
        else
        {
            int scaleFactor = mScene.getZoomController().getScaleFactor();
            ViRect frame = new ViRect();
            // offset the view by 0.2 as a fudge factor to cover the measurement area
            frame.point.x = (selection.start() / mScene.getZoomController().getScaleFactor())
                    + 0.2 - mGraphView.getBoundsOffset() + (mGraphView.getOffset() / scaleFactor);
            frame.point.y = 0;
            // At least 1 wide, so an empty selection still shows.
            frame.size.width = Math.max(1, selection.scaledLength(scaleFactor));
            frame.size.height = mGraphView.getBounds().size.height;

            setFrame(frame);
            mHidden = false;
        }

        setNeedsRedraw(true);
    }

    @Override
    public void mouseClick(ViMouseEvent event)
    {
        mGraphView.mouseClick(mGraphView.updateMouseEvent(event));
    }

    @Override
    public void mouseDown(ViMouseEvent event)
    {
        if (event.button1())
        {
            mDragging = true;
            // Kept as the before state of the undo entry added in mouseUp.
            mMouseDownCSMSelection = mScene.getCrossSectionMarkerController().getSelection().clone();
            // The cast applies to the translated x before the multiply; e.g. pointer x 30, factor
            // 4, offset 0 and start 100 give 120 - 100 = 20.
            mMouseDownSelectionDiff = (int)mGraphView.translateScreenX(event.devicePoint().x)
                    * mScene.getZoomController().getScaleFactor() - mGraphView.getOffset()
                    - mScene.getCrossSectionMarkerController().getSelection().start();
        }
        else if (event.button3())
        {
            mGraphView.mouseDown(mGraphView.updateMouseEvent(event));
        }
    }

    @Override
    public void mouseMove(ViMouseEvent event)
    {

        if (!mHidden)
        {

            int scaleFactors = mScene.getZoomController().getScaleFactor();
            int selectionLength = mScene.getCrossSectionMarkerController().getSelection().length();

            mGraphView.mouseMove(mGraphView.updateMouseEvent(event));

            // A selection of one scaled slot or less gets its own cursor instead of the hand
            // cursors.
            if ((selectionLength / scaleFactors) <= 1)
            {
                setMouseCursor(9);
            }
            else
            {
                if (!mDragging)
                {
                    setMouseCursor(ToolkitPlugin.getOpenHandCursor());
                }
                else
                {
                    setMouseCursor(ToolkitPlugin.getClosedHandCursor());
                }
            }

            if (mDragging)
            {
                // Computed like the press offset; continuing the example, pointer x 33 gives 132 -
                // 0 - 20 = 112, which stays 112 after rounding to a multiple of 4.
                int newSelectionStart = (int)mGraphView.translateScreenX(event.devicePoint().x)
                        * scaleFactors;

                newSelectionStart -= mGraphView.getOffset();
                newSelectionStart -= mMouseDownSelectionDiff;
                // Truncates to a multiple of the factor toward zero. For example, 13 at
                // factor 4 becomes 12, and -5 becomes -4.
                newSelectionStart /= scaleFactors;
                newSelectionStart *= scaleFactors;

                // check new selection start is not going outside bounds.
                // only check if this is a selection state, otherwise this is for cursor which has only one
                // point.
                if (mMouseDownCSMSelection.state()
                        && newSelectionStart < 0)
                {
                    newSelectionStart = 0;
                }

                // The end is start plus the old length, so dragging moves the selection without
                // resizing it.
                mScene.getCrossSectionMarkerController().setCrossSectionRange(
                        new CSMSelection(newSelectionStart, newSelectionStart + selectionLength, scaleFactors,
                                mScene.getZoomController().getScale()),
                        true, true, false, 0);
            }
        }
    }

    @Override
    public void mouseLeave(ViMouseEvent event)
    {
        // Set the mouse cursor to the original state if not currently dragging.
        if (!mDragging)
        {
            // The cursor is left unchanged while dragging, so the closed hand stays if the drag
            // passes outside the view.
            setMouseCursor(0);
        }

        mGraphView.mouseLeave(mGraphView.updateMouseEvent(event));
    }

    @Override
    public void mouseUp(ViMouseEvent event)
    {
        if (mDragging)
        {
            // Panning is cancelled and an undo pair is added on every drag release, even when the
            // selection did not move.
            mScene.getPanningController().cancelPanning();
            mDragging = false;
            mMouseDownSelectionDiff = 0;

            // add new undo entry
            mScene.getUndoController().addToUndo(
                    new UndoItem(UndoType.CROSS_SECTION_MARKER, mMouseDownCSMSelection),
                    new UndoItem(UndoType.CROSS_SECTION_MARKER, mScene.getCrossSectionMarkerController().getSelection().clone()));
        }

    }
}
