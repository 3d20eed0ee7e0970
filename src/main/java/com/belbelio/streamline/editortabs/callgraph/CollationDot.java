/*
 * Draws the small marker that sits beside a FunctionBox and stands for a bundle of calls on one
 * side of it: a count-dependent dot, a short line and an arrow head, grey normally and black when
 * selected. The images are shared statics built by init, which must run before any instance is
 * painted or asked for bounds. getBounds derives the whole marker area from the owning function's
 * edges each time it is asked, and getDotBounds narrows that to the dot alone. Hit tests use the
 * dot area, while redraw and rectangle tests use the whole area, and every test is off when the
 * function is hidden.
 */
package com.belbelio.streamline.editortabs.callgraph;

import com.belbelio.streamline.widget.Colors;
import com.belbelio.eclipse.toolkit.widget.OriginGraphics;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;

import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Rectangle;

/**
 * Header to FunctionBox showing number of calls.
 */
public class CollationDot extends LocatedGraphicsElement
{
    /**
     * Length in pixels of the line drawn between the dot and the function box; it is added to the
     * dot width to give the full marker width.
     */
    private static final int CALL_LINE_WIDTH = 15;

    private final FunctionBox mFunction;

    /**
     * Private copy of the calls the dot collects; its size selects the dot image, and uncreate
     * empties it.
     */
    private final ArrayList<FunctionCall> mCalls;

    /**
     * True when the function makes the calls, so the marker goes on the function's left side;
     * false puts it on the right side.
     */
    private final boolean mFunctionIsCaller;

    /**
     * Dot images shared by every instance and indexed by call count; set only by init.
     */
    private static Dot[] mDots;

    private static Dot[] mSelectedDots;

    private static ArrowHead[] mArrowHeads;

    private static ArrowHead[] mArrowHeadsSelected;

    // temporary variables to avoid allocation:

    private final Rectangle mTempBounds = new Rectangle(0, 0, 0, 0);

    private final Rectangle mTempDotBounds = new Rectangle(0, 0, 0, 0);

    public CollationDot(FunctionBox function, Collection<FunctionCall> calls, boolean isCaller)
    {
        super();

        // A null function is rejected at once, since every bounds and visibility query reads it.
        if (function == null)
        {
            throw new NullPointerException("Null FunctionBox in CollationDot constructor");
        }

        mFunction = function;
        // The calls are copied, so later changes to the passed collection do not reach this dot; a
        // null collection fails in the ArrayList constructor.
        mCalls = new ArrayList<FunctionCall>(calls);

        mFunctionIsCaller = isCaller;
    }

    public static void init()
    {
        mDots = Dot.get(Colors.getSystemGray());
        mSelectedDots = Dot.get(Colors.getSystemBlack());

        mArrowHeads = ArrowHead.getSmall(Colors.getSystemGray());
        mArrowHeadsSelected = ArrowHead.getSmall(Colors.getSystemBlack());
    }

    /**
     * Selecting the dot also selects its function and whatever the function itself adds to the
     * set; a null set is ignored.
     */
    public @Override void getAllSelections(Set<GraphicsElement> allSelections)
    {
        if (allSelections != null)
        {
            allSelections.add(mFunction);
            mFunction.getAllSelections(allSelections);
        }
    }

    // ------------------------------------------------------------------------
    // Render
    // ------------------------------------------------------------------------

    public @Override void paint(CallGraphPanel canvas, OriginGraphics gc, boolean hasFocus)
    {
        if (this.isVisible() == false)
        {
            return;
        }

        gc.setLineWidth(1);

        gc.setForeground((isSelected() == true) ? Colors.getSystemBlack() : Colors.getNonSelectedGraphLine());

        Rectangle bounds = getBounds();

        // ------------------------------------------------------------------------
        // draw line to calling function
        // ------------------------------------------------------------------------

        if (mFunctionIsCaller == true)
        {
            ArrowHead arrowHead = (isSelected() == true) ? mArrowHeadsSelected[ArrowHead.Direction.LEFT
                    .ordinal()] : mArrowHeads[ArrowHead.Direction.LEFT.ordinal()];

            // The call count is capped at 100 before picking a dot image: 3 calls picks entry 3,
            // and 250 calls picks entry 100.
            int index = Math.min(100, mCalls.size());
            Dot dot = (isSelected() == true) ? mSelectedDots[index] : mDots[index];

            int y = bounds.y + bounds.height / 2;

            // Caller side: the line runs from the marker's right edge, which meets the function's
            // left edge, leftward to the middle of the arrow head that sits just right of the dot
            // at the marker's left end.
            gc.drawLine(bounds.x + bounds.width, y, bounds.x + dot.getWidth() + arrowHead.getWidth() / 2, y);
            gc.drawImage(arrowHead.getImage(), bounds.x + dot.getWidth(), y - arrowHead.getHeight() / 2);
            gc.drawImage(dot.getImage(), bounds.x, bounds.y);
        }
        else
        {
            ArrowHead arrowHead = (isSelected() == true) ? mArrowHeadsSelected[ArrowHead.Direction.LEFT
                    .ordinal()] : mArrowHeads[ArrowHead.Direction.LEFT.ordinal()];

            int index = Math.min(100, mCalls.size());
            Dot dot = (isSelected() == true) ? mSelectedDots[index] : mDots[index];

            int y = bounds.y + bounds.height / 2;

            // Callee side: the line runs from 15 pixels plus half a dot width into the marker back
            // to the middle of the arrow head at its left end, and the dot is drawn against the
            // right end, one pixel in.
            gc.drawLine(bounds.x + CALL_LINE_WIDTH + dot.getWidth() / 2, y, bounds.x + arrowHead.getWidth() / 2, y);
            gc.drawImage(arrowHead.getImage(), bounds.x + 1, y - arrowHead.getHeight() / 2);
            gc.drawImage(dot.getImage(), bounds.x + bounds.width - 1 - dot.getWidth(), bounds.y);
        }
    }

    /**
     * Nothing to measure: position and size are derived from the function whenever they are asked
     * for.
     */
    public @Override void layout(GC gc)
    {
    }

    // ------------------------------------------------------------------------
    // Instance access
    // ------------------------------------------------------------------------

    public int getCallCount()
    {
        return mCalls.size();
    }

    public FunctionBox getFunction()
    {
        return mFunction;
    }

    /**
     * Returns the function at the other end of each call, the callee when this function is the
     * caller and the caller otherwise; one entry per call, so repeated calls to one function give
     * repeated entries.
     */
    public ArrayList<FunctionBox> getFunctions()
    {
        ArrayList<FunctionBox> functions = new ArrayList<FunctionBox>();

        for (FunctionCall call : mCalls)
        {
            if (mFunctionIsCaller == true)
            {
                functions.add(call.getCallee());
            }
            else
            {
                functions.add(call.getCaller());
            }
        }

        return functions;
    }

    public boolean isFunctionCaller()
    {
        return mFunctionIsCaller;
    }

    // ------------------------------------------------------------------------
    // Location
    // ------------------------------------------------------------------------

    private Rectangle getDotBounds()
    {
        // the draw location of the dot differs depending on whether the function
        // is a caller or not.
        Rectangle bounds = this.getBounds();

        // set location
        if (mFunctionIsCaller == true)
        {
            mTempDotBounds.x = bounds.x;
        }
        else
        {
            // On the callee side the dot sits at the marker's right end, one pixel in, matching
            // where paint draws it; the size of entry 0 is used for every count.
            mTempDotBounds.x = (bounds.x + bounds.width) - 1 - mDots[0].getWidth();
        }

        mTempDotBounds.y = bounds.y;

        // set size
        mTempDotBounds.width = mDots[0].getWidth();
        mTempDotBounds.height = mDots[0].getHeight();

        return mTempDotBounds;
    }

    /**
     * The position and size getters report the dot alone, not the line, so layout and selection
     * treat the marker as just its dot.
     */
    public @Override int getX()
    {
        return this.getDotBounds().x;
    }

    public @Override int getY()
    {
        return this.getDotBounds().y;
    }

    public @Override int getWidth()
    {
        return this.getDotBounds().width;
    }

    public @Override int getHeight()
    {
        return this.getDotBounds().height;
    }

    // canvas coordinates

    public @Override int getTop()
    {
        return this.getDotBounds().y;
    }

    public @Override int getLeft()
    {
        return this.getDotBounds().x;
    }

    public @Override int getBottom()
    {
        Rectangle dotBounds = getDotBounds();
        // Bottom and right are inclusive edges, hence the minus one: a dot at y 40 and 10 high has
        // bottom 49.
        return dotBounds.y + dotBounds.height - 1;
    }

    public @Override int getRight()
    {
        Rectangle dotBounds = getDotBounds();
        return dotBounds.x + dotBounds.width - 1;
    }

    // ------------------------------------------------------------------------
    // Contains
    // ------------------------------------------------------------------------

    public @Override boolean contains(int x, int y)
    {
        if (this.isVisible() == true)
        {
            Rectangle bounds = this.getDotBounds();
            if (bounds.contains(x, y) == true)
            {
                return true;
            }
        }

        // default
        return false;
    }

    /**
     * Hit test on the dot area only; unlike contains it does not consult visibility.
     */
    public @Override boolean isSelectRegionHit(int x, int y, int button)
    {
        Rectangle bounds = this.getDotBounds();
        if (bounds != null && bounds.contains(x, y) == true)
        {
            return true;
        }

        return false;
    }

    /**
     * Rectangle tests, like needsRedraw below, use the full marker area including the line, so a
     * rectangle over just the line still counts.
     */
    public @Override boolean intersects(Rectangle rectangle)
    {
        if (this.isVisible() == true)
        {
            if (rectangle != null)
            {
                Rectangle bounds = this.getBounds();
                if (rectangle.intersects(bounds) == true)
                {
                    return true;
                }
            }
        }

        // default
        return false;
    }

    public @Override boolean needsRedraw(Rectangle clippingRectangle)
    {
        if (this.isVisible() == true)
        {
            if (clippingRectangle != null)
            {
                Rectangle bounds = this.getBounds();
                if (clippingRectangle.intersects(bounds) == true)
                {
                    return true;
                }
            }
        }

        // default
        return false;
    }

    @Override
    public Rectangle getBounds()
    {
        // set the location and size
        if (mFunctionIsCaller == true)
        {
            // Caller side: the marker ends at the function's left edge. With a dot 10 wide and the
            // function's left at 200, x is 200 − 15 − 10 = 175 and the width set below is 25.
            mTempBounds.x = mFunction.getLeft() - CALL_LINE_WIDTH - mDots[0].getWidth();

            if (mFunction.hasLeftNoArrowHeadLead() == true)
            {
                // With the lead present the dot is centred 2 pixels above the function's bottom;
                // otherwise it is centred three quarters of the way down, for example y 100 and
                // height 40 give 130 minus half the dot height.
                mTempBounds.y = mFunction.getBottom() - 2 - mDots[0].getHeight() / 2;
            }
            else
            {
                mTempBounds.y = (mFunction.getY() + (mFunction.getHeight() * 3) / 4) - mDots[0].getHeight() / 2;
            }
        }
        else
        {
            // Callee side: the marker starts at the function's right edge and extends rightward.
            mTempBounds.x = mFunction.getRight();

            if (mFunction.hasRightArrowHeadLead() == true)
            {
                mTempBounds.y = mFunction.getBottom() - 2 - mDots[0].getHeight() / 2;
            }
            else
            {
                mTempBounds.y = (mFunction.getY() + (mFunction.getHeight() * 3) / 4) - mDots[0].getHeight() / 2;
            }
        }
        mTempBounds.width = CALL_LINE_WIDTH + mDots[0].getWidth();
        mTempBounds.height = mDots[0].getHeight();

        return mTempBounds;
    }

    @Override
    public boolean isVisible()
    {
        // The marker is hidden whenever its function is hidden, whatever its own flag says, and
        // paint and every hit test honour this.
        if (super.isVisible() == true && mFunction.isVisible() == true)
        {
            return true;
        }

        // default
        return false;
    }

    // ------------------------------------------------------------------------
    // Cleanup
    // ------------------------------------------------------------------------

    public void uncreate()
    {
        // Each collected call is made visible again before the list is emptied; afterwards
        // getCallCount is 0 and getFunctions is empty.
        for (FunctionCall call : mCalls)
        {
            call.setIsVisible(true);
        }

        mCalls.clear();
    }
}
