package com.belbelio.streamline.editortabs.callgraph;

import com.belbelio.streamline.widget.Colors;
import com.belbelio.eclipse.toolkit.widget.OriginGraphics;

import java.util.ArrayList;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;

/**
 * This class represents a function call in the call graph.
 * A function call connects two functions.
 * The function that makes the call is the caller.
 * The function that is the destination of the call is the callee.
 * The FunctionCall class keeps track of both ends of a call
 * The caller is where the call function is made.
 * The callee is where the called function begins.
 * <br><br>
 *
 */
public class FunctionCall extends GraphicsElement {

    /**
     * Radius of the circle used for a recursive call; the arc rectangle is twice this in each
     * direction, 30 by 30.
     */
    private static final int RECURSIVE_CALL_CIRCLE_RADIUS = 15;
    /**
     * A vertical call ellipse is never narrower than 12 or wider than 50 pixels, whatever the
     * distance between the call points.
     */
    private static final int VERTICAL_CALL_ELLIPSE_MIN_WIDTH = 12;
    private static final int VERTICAL_CALL_ELLIPSE_MAX_WIDTH = 50;

    /**
     * The array of arrow heads used for recursive calls when the call is not selected.
     */
    private static ArrowHead[] mArrowHeads;

    /**
     * The array of arrow heads used for recursive calls when the call is selected.
     */
    private static ArrowHead[] mSelectedArrowHeads;

    /**
     * The function box that makes the call.
     */
    private FunctionBox mCaller;

    /**
     * The function box that is called.
     */
    private FunctionBox mCallee;

    /**
     * The function call lead that leaves the caller.
     */
    private  FunctionCallLead mCallerLead;

    /**
     * The function call lead that goes into the callee.
     */
    private  FunctionCallLead mCalleeLead;

    /**
     * Does this call start and end on the same function box.
     */
    private boolean mIsRecursive;

    /**
     * Is the call going to be drawn vertically. This only applies to non recursive calls.
     */
    private boolean mIsVertical = false;

    /**
     * Is the call to be drawn vertically and on the left side of the box.
     */
    private boolean mIsLeftSide;

    /**
     * The rectangle used to draw a recursive call. The rectangle is relative to the lower right corner of the function.
     */
    private Rectangle mRelRecursiveRectangle;

    /**
     * The starting angle for a recursive call. The angle is measured
     * counter clockwise from the right side of the rectangle.
     */
    private int mRecursiveStartAngle = 90;

    /**
     * The arc angle for a recursive call. The angle is measured
     * counter clockwise from the right side of the rectangle.
     * Negative angles mean clockwise instead of counter clockwise.
     */
    private int mRecursiveArcAngle = -270;

    /**
     * This creates a new FunctionCall using the two function boxes.
     *
     * @param caller the caller box
     * @param callee the callee box
     */
    public FunctionCall(FunctionBox caller, FunctionBox callee) {
        // Create a new function call between functions
        if (caller == null || callee == null)
            throw new IllegalArgumentException("null caller or null callee is not allowed");

        mCaller = caller;
        mCallee = callee;
        // Recursion is decided once, by identity, at construction. A call from a box to itself
        // never uses leads; it is drawn as an arc at the box's lower right corner.
        mIsRecursive = caller == callee;
    }

    /**
     * This function inits the class with the call arrow heads
     */
    public static void init() {
        // Must run before any recursive call is laid out or measured, because layout() and
        // getBounds() index these arrays without a null check.
        mArrowHeads = ArrowHead.getLarge(Colors.getSystemGray());
        mSelectedArrowHeads = ArrowHead.getLarge(Colors.getSystemBlack());
    }

    /**
     * This function paints the graphic on the canvas using the graphics context.
     *
     * @param canvas
     *            The canvas to the parent canvas.
     * @param gc
     *            The graphics context to use for painting.
     * @param selectionHasFocus
     *            There is a selection and the canvas has focus.
     */
    @Override
    public void paint(CallGraphPanel canvas, OriginGraphics gc, boolean selectionHasFocus) {
        if (!isVisible()) return;

        // May call layout(null), so no step reached from here may depend on a graphics context.
        checkLayout();
        gc.setLineWidth(1);
        Color lefColor;
        if (isSelected())
            lefColor = Colors.getSystemBlack();
        else
            lefColor = Colors.getNonSelectedGraphLine();
        gc.setForeground(lefColor);

        if (mIsRecursive) {
            // Draw Recursive call
            if (mRelRecursiveRectangle == null)
                layout(gc.getGC());

            int x = mCaller.getRight();
            int y = mCaller.getBottom();
            // With start 90 and sweep -270, the arc runs clockwise from the top of the circle
            // through its right and bottom to its leftmost point. The circle's centre lies on the
            // box's right edge.
            gc.drawArc(x + mRelRecursiveRectangle.x, y + mRelRecursiveRectangle.y,
                    mRelRecursiveRectangle.width, mRelRecursiveRectangle.height,
                    mRecursiveStartAngle, mRecursiveArcAngle);
            // The UP arrow is drawn where the arc ends, pointing back into the bottom of the box.
            ArrowHead arrow = isSelected() ? mSelectedArrowHeads[ArrowHead.Direction.UP.ordinal()] : mArrowHeads[ArrowHead.Direction.UP.ordinal()];
            // make sure the arrow head is centered on the circle
            int offsetX = x + mRelRecursiveRectangle.x - arrow.getWidth() / 2;
            // One pixel below the box bottom, so the arrow tip meets the box edge rather than
            // covering it.
            int offsetY = y + 1;
            gc.drawImage(arrow.getImage(), offsetX, offsetY);
        } else if (mCallerLead == null || mCalleeLead == null) {
            // This should never happen unless, there is a bug
        } else {
            // Draw Non Recursive Call

            Point startPoint = mCallerLead.getCallPoint();
            Point endPoint = mCalleeLead.getCallPoint();
            if (startPoint == null || endPoint == null) {
                // This should never happen unless, there is a bug
                return;
            }

            if (!mIsVertical) {
                // draw horizontal line
                gc.drawLine(startPoint.x, startPoint.y, endPoint.x, endPoint.y);
            }

            else {
                // draw vertical call
                Rectangle arcRectange = getCallEllipse(startPoint, endPoint);
                // Start 90, sweep 180 draws the left half of the ellipse (a bulge to the left).
                // Start -90, sweep 180 draws the right half.
                gc.drawArc(arcRectange.x, arcRectange.y, arcRectange.width, arcRectange.height,
                        mIsLeftSide ? 90 : -90, 180);
            }
        }
    }

    /**
     * This function gives back the bounds of the ellipse to draw for the vertical non recursive call.
     * @param startPoint the call point in the caller's lead
     * @param endPoint the call point in the callee's lead
     * @return the bounds of the ellipse to draw
     */
    private Rectangle getCallEllipse(Point startPoint, Point endPoint) {
        int height = Math.abs(endPoint.y - startPoint.y);
        // Width is the height divided by 3.5, clamped to 12..50. For example, height 70 gives 20,
        // height 21 gives 6 raised to 12, and height 350 gives 100 cut to 50.
        int width = Math.max(VERTICAL_CALL_ELLIPSE_MIN_WIDTH, Math.min((int)(height / 3.5), VERTICAL_CALL_ELLIPSE_MAX_WIDTH));
        // The ellipse is centred horizontally on the caller's call point, so half of it lies on
        // each side of the lead ends.
        int x = startPoint.x - width / 2;
        int y = Math.min(startPoint.y, endPoint.y);
        return new Rectangle(x, y, width, height);
    }

    /**
     * This function checks to see that this elements have a proper layout.
     * It checks the surrounding boxes and leads have proper layout.
     */
    private void checkLayout() {

        // Layout is done lazily here so paint() still works if no layout pass has run since the
        // call was created.
        if (mIsRecursive) {
            // For recursive calls, we just have to check that the recursive rectangle is initialized
            if (mRelRecursiveRectangle == null)
                layout(null);
        } else {
            // for non recursive call the caller and callee leads have to be initialized
            if (mCallerLead == null || mCalleeLead == null)
                layout(null);
        }
    }

    /**
     * This function calculates the recursive arc rectangle or picks the caller and callee leads
     * depending on the relative position of the two function boxes.
     *
     * @param gc
     *            The graphics context to use for painting.
     */
    @Override
    public void layout(GC gc) {
        // A call hidden by either box is not laid out, and its previous leads and flags are kept.
        if (!isVisible()) return;

        // The flags are reset on every pass because the boxes may have moved since the last
        // layout.
        mIsVertical = false;
        mIsLeftSide = false;

        // Horizontal separation is checked before vertical, so diagonal neighbours get straight
        // lines. If the boxes overlap in both directions, no branch matches and the leads from the
        // previous layout stay in place.
        if (mIsRecursive) {
            // calculate the arc rectangle for the recursive call
            // The center of the rectangle is the right bottom point or the function box
            if (mRelRecursiveRectangle == null)
                mRelRecursiveRectangle = new Rectangle(0, 0, 0, 0);
            // Reads mArrowHeads, so init() must have run first.
            int height = mArrowHeads[ArrowHead.Direction.UP.ordinal()].getHeight();
            mRelRecursiveRectangle.x = -RECURSIVE_CALL_CIRCLE_RADIUS;
            // The circle is raised so the arrow fits below the box. For example, an arrow 10 high
            // gives -max(3, 7) = -7. Arrows 14 or more high hit the floor of -3.
            mRelRecursiveRectangle.y = -Math.max(3, (RECURSIVE_CALL_CIRCLE_RADIUS - height) + 2);
            mRelRecursiveRectangle.width = RECURSIVE_CALL_CIRCLE_RADIUS * 2;
            mRelRecursiveRectangle.height = RECURSIVE_CALL_CIRCLE_RADIUS * 2;
        } else if (mCaller.getRight() < mCallee.getLeft()) {
            // The caller is to the left of the callee, so we leave the right side of the caller
            // and lead into the left side of the callee.
            mCallerLead = mCaller.getFunctionCallLead(false, false);
            // The caller is asked for a lead with false as the second argument and the callee with
            // true. Only the callee end carries the arrow head.
            mCalleeLead = mCallee.getFunctionCallLead(true, true);
        } else if (mCaller.getLeft() > mCallee.getRight()) {
            // The caller is to the right of the callee, so we leave the left side of the caller
            // and lead into the right side of the callee.
            mCallerLead = mCaller.getFunctionCallLead(true, false);
            mCalleeLead = mCallee.getFunctionCallLead(false, true);
        } else if (mCaller.getBottom() < mCallee.getTop()) {
            // The caller is above the callee, so the call is drawn vertically
            // on the left side of both boxes.
            mIsVertical = true;
            mIsLeftSide = true;
            mCallerLead = mCaller.getFunctionCallLead(true, false);
            mCalleeLead = mCallee.getFunctionCallLead(true, true);
        } else if (mCaller.getTop() > mCallee.getBottom()) {
            // The caller is below the callee, so the call is drawn vertically
            // on the right side of both boxes.
            mIsVertical = true;
            mIsLeftSide = false;
            mCallerLead = mCaller.getFunctionCallLead(false, false);
            mCalleeLead = mCallee.getFunctionCallLead(false, true);
        }

        // The call registers with its leads because a lead's visibility comes from its calls.
        // Leads keep calls in a set, so repeated layouts add nothing twice.
        if (mCallerLead != null)
            mCallerLead.add(this);
        if (mCalleeLead != null)
            mCalleeLead.add(this);
    }

    /**
     * This function returns whether this call is recursive or not
     */
    public boolean isRecursive() {
        // Recomputed rather than read from mIsRecursive. The constructor rejects nulls, so this
        // always agrees with it.
        return (mCaller != null && mCallee != null && mCaller == mCallee);
    }

    /**
     * This function returns all the elements for this function call
     *
     * @return a list with all the elements for this function call
     */
    public ArrayList<GraphicsElement> getAllElements() {
        ArrayList<GraphicsElement> result = new ArrayList<GraphicsElement>();
        // The call comes first, followed by whichever leads have been assigned; before the first
        // layout only the call is returned.
        result.add(this);
        if (mCallerLead != null)
            result.add(mCallerLead);
        if (mCalleeLead != null)
            result.add(mCalleeLead);
        return result;
    }

    /**
     * This function gets the caller or calling function box
     *
     * @return the caller or calling function box
     */
    public FunctionBox getCaller() {
        return mCaller;
    }

    /**
     * This function gets the called function box
     *
     * @return the called function box
     */
    public FunctionBox getCallee() {
        return mCallee;
    }

    /**
     * This function checks whether the point is contained in this graph element
     *
     * @param x the x location
     * @param y the y location
     * @return true if the point is contained in this element, else false.
     */
    @Override
    public boolean contains(int x, int y) {
        // Calls are never hit by a point, so clicking a line cannot select it.
        return false;
    }

	/**
     * This function gives back this function call as a text string.
	 * It is the form "caller-->callee".
     * It is used for debugging.
     */
    @Override
    public String toString() {
        // String.valueOf and StringBuilder.append both turn a null name into "null" rather than
        // throwing.
        return new StringBuilder(String.valueOf(mCaller.getName())).append("-->").append(mCallee.getName()).toString();
    }

    /**
     * This function checks whether this element intersects the rectangle
     * @param rect the rectangle to check
     * @return true if the element intersects the rectangle
     */
    @Override
	public boolean intersects(Rectangle rect) {
		return getBounds().intersects(rect);
	}

	/**
     * This function checks whether the rectangle needs to be redrawn because of this element.
     * Any element that intersects the clipping rectangle needs to be redrawn.
     *
     * @param clippingRectangle the clipping rectangle to check
     * @return true if this element intersects the clipping rectangle
     */
    @Override
	public boolean needsRedraw(Rectangle clippingRectangle) {
		return getBounds().intersects(clippingRectangle);
	}

	/**
     * This function gets the bounds of this element. These bounds are used
     * to determine whether the element intersects a particular rectangle
     */
    @Override
	public Rectangle getBounds() {
	    // Stays an empty rectangle at the origin when the leads are missing, so the call then
	    // intersects no area.
	    Rectangle result = new Rectangle(0, 0, 0, 0);

	    if (mIsRecursive) {
            // calculate the arc rectangle for the recursive call
            // The center of the rectangle is the right bottom point or the function box

	        if (mRelRecursiveRectangle == null) layout(null);

            int x = mCaller.getRight();
            int y = mCaller.getBottom();
            result.x = x + mRelRecursiveRectangle.x;
            result.y = y + mRelRecursiveRectangle.y;
            // Add one pixel because drawArc covers width + 1 by height + 1 pixels.
            result.width = mRelRecursiveRectangle.width + 1;
            result.height = mRelRecursiveRectangle.height + 1;
            // add one to width and height so that we include the outside of the circle.

            // add half the width of the arrow head on the left
            // because the arrow head could stick out
            int offsetX = isSelected() ? mSelectedArrowHeads[ArrowHead.Direction.UP.ordinal()].getWidth() / 2 : mArrowHeads[ArrowHead.Direction.UP.ordinal()].getWidth() / 2;
            // The arrow is centred on the circle's leftmost point, so half its width sticks out to
            // the left.
            result.x -= offsetX;
            result.width += offsetX;


	    } else if (mCallerLead == null || mCalleeLead == null) {
            // This should never happen unless, there is a bug
	    } else {

            Point startPoint = mCallerLead.getCallPoint();
            Point endPoint = mCalleeLead.getCallPoint();
            if (startPoint != null && endPoint != null) {
                result.x = Math.min(startPoint.x, endPoint.x);
                result.y = Math.min(startPoint.y, endPoint.y);
                // The +1 makes both endpoints inclusive. A horizontal line gets a height of 1
                // instead of 0.
                result.width = Math.abs(endPoint.x - startPoint.x) + 1;
                result.height = Math.abs(endPoint.y - startPoint.y) + 1;
            }

            if (mIsVertical && startPoint != null && endPoint != null) {
                Rectangle arcRectange = getCallEllipse(startPoint, endPoint);

                // Half the ellipse width bulges beyond the lead ends. It is rounded up, so a width
                // of 13 gives 7.
                int offset = (int)Math.ceil(arcRectange.width / 2.0);
                // A left-side bulge moves the left edge out; either way the width grows by the
                // bulge plus one pixel for the arc outline.
                if (mIsLeftSide) result.x -= offset;
                result.width += offset + 1;
            }

	    }

	    return result;
	}

    /**
     * This function checks whether the function boxes involved in this call are
     * in adjacent columns or in the same column. They cannot be more than 1
     * column apart to return true for this function
     *
     * @return true if the two function boxes are adjacent or in the same column
     */
    public boolean shouldBeDotted() {
        // Columns one apart or equal both qualify, so this is true whenever isAdjacent() or
        // isSameColumn() is.
        return (mCaller.isVisible() && mCallee.isVisible() && (Math.abs(mCaller.getColumn() - mCallee
                .getColumn()) <= 1));
    }

    /**
     * This function checks whether the function boxes involved in this call are
     * in adjacent columns
     *
     * @return true if the two function boxes are adjacent
     */
    public boolean isAdjacent() {
        return (mCaller.isVisible() && mCallee.isVisible() && (Math.abs(mCaller.getColumn() - mCallee
                .getColumn()) == 1));
    }

    /**
     * This function checks whether the function boxes involved in this call are
     * in the same column
     *
     * @return true if the two function boxes are in the same column
     */
    public boolean isSameColumn() {
        return (mCaller.isVisible() && mCallee.isVisible() && mCaller.getColumn() == mCallee
                .getColumn());
    }

    /**
     * This function checks whether both function boxes involved are visible.
     *
     * @return true if the two function boxes are visible
     */
    @Override
    public boolean isVisible() {
        // Hiding either box hides the call, even when the call itself is set visible.
        return (super.isVisible() && mCaller.isVisible() && mCallee.isVisible());
    }

    /**
     * This function gives back the function box at the other end of this call
     * @param function the function for which we want the other side
     * @return a function box other than the one we passed in or null
     */
    public FunctionBox getOther(FunctionBox function) {

        // For a recursive call this returns the same box that was passed in.
        if (mCaller == function) return mCallee;

        if (mCallee == function) return mCaller;

        return null;
    }
}
