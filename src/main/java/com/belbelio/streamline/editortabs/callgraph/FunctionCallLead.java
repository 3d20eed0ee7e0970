package com.belbelio.streamline.editortabs.callgraph;

import com.belbelio.streamline.widget.Colors;
import com.belbelio.eclipse.toolkit.widget.OriginGraphics;

import java.util.HashSet;
import java.util.Iterator;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;

/**
 * This class represents a function call lead in the call graph.
 * This class is designed to be added to the CallGraph for painting.
 * <br><br>
 * This element paints lines that leave or enter the left or right side of FunctionBox.
 * <br><br>
 * This class serves two purposes:
 * <li> 1. This class bundles up the calls that leave one side of a box. They need to be bundled to prevent a point
 * where half the line leave a function and the other half of the line is part of the function box.</li>
 * <li> 2. The calls are drawn from a common point. The common point also helps reducing the number of connections needed in the call graph.</li>
 * <br><br>
 *
 */
public class FunctionCallLead extends GraphicsElement {

    /**
     * Call points sit this many pixels outside the box's side. For example, a box left edge of 100
     * gives a left call point x of 68.
     */
    private static final int LEAD_WIDTH = 32;

    /**
     * The array of arrow heads used when the lead is not selected.
     */
    private static ArrowHead[] mArrowHeads = null;

    /**
     * The array of arrow heads used when the lead is selected.
     */
    private static ArrowHead[] mSelectedArrowHeads = null;

    /**
     * The function box this call lead is associated with.
     */
    private FunctionBox mFunction;

    /**
     * The lead is on the left side of the function box.
     * If false it is on the right side.
     */
    private final boolean mLeftSide;

    /**
     * The lead has an arrow head at the function box end.
     */
    private final boolean mArrowHead;

    /**
     * The calls that use this function call lead.
     */
    private HashSet<FunctionCall> mCalls = new HashSet<FunctionCall>();

    /**
     * This creates a new FunctionCallLead for the function box.
     *
     * @param function the function this lead is associated to and that must not be null
     * @param leftSide if true the lead comes from the left side of the function box, else it comes from the right side
     * @param hasArrowHead if true the lead has an arrow head at the function box, else it stops before the function box
     */
    public FunctionCallLead(FunctionBox function, boolean leftSide, boolean hasArrowHead) {
        if (function == null) throw new IllegalArgumentException("null function is not allowed");

        mFunction = function;
        mLeftSide = leftSide;
        mArrowHead = hasArrowHead;
    }

    /**
     * This function inits the class with the call arrow heads
     */
    public static void init() {
        // Must run before painting an arrow lead. Until then getBounds() returns an empty
        // rectangle.
        mArrowHeads = ArrowHead.getLarge(Colors.getSystemGray());
        mSelectedArrowHeads = ArrowHead.getLarge(Colors.getSystemBlack());
    }

    /**
     * This function paints the graphic on the canvas using the graphics context.
     *
     * @param canvas
     *            The parent canvas.
     * @param gc
     *            The graphics context to use for painting.
     * @param selectionHasFocus
     *            There is a selection and the canvas has focus.
     */
    @Override
    public void paint(CallGraphPanel canvas, OriginGraphics gc, boolean selectionHasFocus) {
        // A lead with no visible calls draws nothing. Its visibility comes only from its calls,
        // not from the inherited flag.
        if (!isVisible()) return;

        gc.setLineWidth(1);
        Color lefColor;
        if (isSelected())
            lefColor = Colors.getSystemBlack();
        else
            lefColor = Colors.getNonSelectedGraphLine();
        gc.setForeground(lefColor);
        int leadX = getCallPointX();
        int leadY = getCallPointY();

        if (mLeftSide) {
            // draw the left lead
            if (mArrowHead) {
                ArrowHead arrowHead = isSelected() ? mSelectedArrowHeads[ArrowHead.Direction.RIGHT.ordinal()] : mArrowHeads[ArrowHead.Direction.RIGHT.ordinal()];
                // The line stops at the middle of the arrow image so it does not poke past the
                // tip. The image sits immediately left of the box's left edge.
                gc.drawLine(leadX, leadY, mFunction.getLeft() + 1 - arrowHead.getWidth() / 2, leadY);
                gc.drawImage(arrowHead.getImage(), mFunction.getLeft() - arrowHead.getWidth(), leadY - arrowHead.getHeight() / 2);
            } else {
                // A lead without an arrow runs one pixel into the box so no gap shows against the
                // border.
                gc.drawLine(leadX, leadY, mFunction.getLeft() + 1, leadY);
            }
        } else {
            // draw the right lead
            if (mArrowHead) {
                ArrowHead arrowHead = isSelected() ? mSelectedArrowHeads[ArrowHead.Direction.LEFT.ordinal()] : mArrowHeads[ArrowHead.Direction.LEFT.ordinal()];
                gc.drawLine(leadX, leadY, mFunction.getRight() - 1 + arrowHead.getWidth() / 2, leadY);
                // The LEFT arrow image starts one pixel right of the box's right edge.
                gc.drawImage(arrowHead.getImage(), mFunction.getRight() + 1, leadY - arrowHead.getHeight() / 2);
            } else {
                // A lead without an arrow ends one pixel inside the box's right edge, mirroring
                // the left side.
                gc.drawLine(leadX, leadY, mFunction.getRight() - 1, leadY);
            }
        }
    }

    /**
     * This function doesn't need to do anything.
     *
     * @param gc
     *            The graphics context to use for painting.
     */
    @Override
    public void layout(GC gc) {
        // the function call lead lays itself out all the time
    }

    /**
     * This function clears the calls from the lead
     */
    public void clear() {
        mCalls.clear();
    }

    /**
     * This function is called to add a function call to the call lead
     * @param call is the call to add to the call lead
     */
    public void add(FunctionCall call) {
        // The set ignores a call that is added twice, so layout() can register on every pass.
        mCalls.add(call);
    }

    /**
     * This function is called when either end of a function call is removed
     * @param call is the call to remove from the call graph
     */
    public void remove(FunctionCall call) {
        mCalls.remove(call);
    }

    /**
     * This function returns the starting point for the call lead
     * @return the starting point for the call lead
     */
    public Point getCallPoint() {
        return new Point(getCallPointX(), getCallPointY());
    }

    /**
     * This function returns the x coordinate of the starting point for the call lead
     * @return the x coordinate of the starting point for the call lead
     */
    public int getCallPointX() {
        return mLeftSide ?  mFunction.getLeft() - LEAD_WIDTH : mFunction.getRight() + LEAD_WIDTH;
    }

    /**
     * This function returns the y coordinate of the starting point for the call lead
     * @return the y coordinate of the starting point for the call lead
     */
    public int getCallPointY() {
        // Leads sit at fixed fractions of the box height. With height 40: quarter 10, half 20,
        // three quarters 30. On the left the arrow lead is high and the plain lead low; on the
        // right this is reversed.
        int y;
        if (mLeftSide) {
            boolean dot = mFunction.hasLeftDot();
            boolean lowLead = mFunction.hasLeftNoArrowHeadLead();
            if (mArrowHead) {
                // When the left side has both a dot and a plain lead, the left arrow lead moves up
                // to 2 pixels below the top.
                y = mFunction.getY() + ((dot && lowLead) ? 2 : (mFunction.getHeight() / 4));
            } else {
                // With a dot, the left plain lead moves from three quarters up to the middle of
                // the box.
                y = mFunction.getY() + (dot ? (mFunction.getHeight() / 2) : (3 * mFunction.getHeight() / 4));
            }
        } else {
            boolean dot = mFunction.hasRightDot();
            boolean lowLead = mFunction.hasRightArrowHeadLead();
            if (mArrowHead) {
                // With a dot, the right arrow lead moves from three quarters up to the middle of
                // the box.
                y = mFunction.getY() + (dot ? (mFunction.getHeight() / 2) : (3 * mFunction.getHeight() / 4));
            } else {
                // When the right side has both a dot and an arrow lead, the right plain lead moves
                // up to 2 pixels below the top.
                y = mFunction.getY() + ((dot && lowLead) ? 2 : (mFunction.getHeight() / 4));
            }
        }
        return y;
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
        return false;
    }

	/**
     * This function gives back the function call lead as a text string.
     * It is used for debugging.
     */
    @Override
    public String toString() {
        return new StringBuilder(String.valueOf(mFunction.getName())).append(mLeftSide ? " - Left" : " - Right")
                .append(mArrowHead ? " - ArrowHead" : " - LineOnly").toString();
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
     *
     * @return the bounds of the element in the coordinates of the call graph
     */
    @Override
	public Rectangle getBounds() {
        // Guards against use before init(). The arrow height is needed below.
        if (mArrowHeads == null) {
            // the arrow heads have not been initialized yet
            return new Rectangle(0, 0, 0, 0);
        }

	    // The span always starts at the lead's left end: the call point on the left side, and the
	    // box's right edge on the right side.
	    int x = getCallPointX() - (mLeftSide ? 0 : LEAD_WIDTH);
	    // The RIGHT arrow's height is used for leads on both sides.
	    int y = getCallPointY() - (mArrowHead ? mArrowHeads[ArrowHead.Direction.RIGHT.ordinal()].getHeight() / 2 : 0);
        int width = LEAD_WIDTH;
        // A lead without an arrow is a single horizontal pixel row.
        int height = mArrowHead ? mArrowHeads[ArrowHead.Direction.RIGHT.ordinal()].getHeight() : 1;
        return new Rectangle(x, y, width, height);
	}

    /**
     * This function checks whether at least one of the function calls coming out of this lead is visible.
     * @return true if at least one call coming out of this lead is visible.
     */
    @Override
    public boolean isVisible() {
        // An empty lead (for example after clear()) is never visible.
        for (FunctionCall call : mCalls) {
            if (call.isVisible()) return true;
        }
        return false;
    }
}
