package com.belbelio.streamline.editortabs.callgraph;

import com.belbelio.eclipse.toolkit.widget.OriginGraphics;

import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Rectangle;

/**
 * This the abstract base class for all objects that can be added to the graph.
 * <br><br>
 * Objects that need to be painted on the canvas must overwrite the paint() function.
 * <br><br>
 * Objects that can be selected must overwrite the contains() function
 * and the method @see {@link com.belbelio.streamline.editortabs.callgraph.GraphicsElement#setSelectable}
 * must be called with the value of true.
 *
 */
public abstract class GraphicsElement {
    
    /**
     * This value is true if this canvas item can be selected.
     */
    private boolean mIsSelectable = true;
    
    /**
     * This value is true if this item is selected
     */
    private boolean mIsSelected = false;
    
    /**
     * This value is true if this item is associated with a selection element
     * When an element is half selected is is drawn more lightly.
     */
    private boolean mIsHalfSelected = false;
    
    /**
     * This value is true if this object is visible.
     * Invisible objects are not drawn and cannot be selected.
     */
    private boolean mIsVisible = true;
    

    /**
     * This function paints the graphic on the canvas using the graphics context.
     *
     * @param canvas
     *            The parent canvas. This is needed for painting text.
     * @param gc
     *            The graphics context to use for painting. The graphics context
     *            automatically translates coordinates from screen coordinates
     *            to pixel coordinates.
     * @param selectionHasFocus
     *            There is a selection and the canvas has focus.
     */
    public abstract void paint(CallGraphPanel canvas, OriginGraphics gc, boolean selectionHasFocus);

    /**
     * This function tells the graphics element that it will be painted next.
     * In this function the element should calculate the sizes for its elements
     * and must store these sizes so that the paint function can use them.
     *
     * @param gc
     *            The graphics context to use for painting.
     */
    public abstract void layout(GC gc);

    /**
     * This function checks whether the point is contained in this graph element
     *
     * @param x the x location
     * @param y the y location
     * @return true if the point is contained in this element, else false.
     */
    public abstract boolean contains(int x, int y);

    /**
     * This function checks whether the rectangle needs to be redrawn because of this element.
     * Any element that intersects the clipping rectangle needs to be redrawn.
     *
     * @param clippingRectangle the clipping rectangle to check
     * @return true if this element intersects the clipping rectangle
     */
	public abstract boolean needsRedraw(Rectangle clippingRectangle);

	/**
     * This function gets the bounds of this element. These bounds are used
     * to determine whether the element intersects a particular rectangle
	 *
	 * @return the bounds of this element
	 */
	public abstract Rectangle getBounds();

    /**
     * This function checks whether this element intersects the rectangle
     * @param rect the rectangle to check
     * @return true if the element intersects the rectangle
     */
	public abstract boolean intersects(Rectangle rect);


	/**
	 * This function checks whether this element is selectable.
	 *
	 * @return true if this element is selectable, else false.
	 */
    public final boolean isSelectable() {
		// Elements are selectable by default; mIsSelectable starts out true.
		return mIsSelectable;
	}


	/**
	 * This function sets this element as selectable/non selectable.
	 *
	 * @param isSelectable
	 *            the new selectable state of this element. A true value makes
	 *            the element selectable.
	 */
    public final void setSelectable(boolean isSelectable) {
		// Turning selection off does not clear mIsSelected. Turning it back on restores the
		// earlier selected state.
		this.mIsSelectable = isSelectable;
	}

	/**
	 * This function checks whether this element is selected.
	 *
	 * @return true if this element is selected, else false.
	 */

    public final boolean isSelected() {
		// Reports selected only while the element is also selectable, whatever setIsSelected()
		// stored.
		if (mIsSelectable && mIsSelected) {
			return true;
		}
		return false;
	}

	/**
	 * This function selects this element.
	 *
	 * @param isSelected
	 *            the new selected state of this element. A true value selects
	 *            the element.
	 */
    public final void setIsSelected(boolean isSelected) {
		// Stored even for non-selectable elements; isSelected() filters it out.
		this.mIsSelected = isSelected;
	}


	/**
     * This function gets the half-selected state of this element.
     * When an element is half selected is is drawn more lightly.
     * @return the half-selected state of this element.
     */
    public boolean isHalfSelected() {
        // Independent of the selectable and selected flags; nothing here combines them.
        return mIsHalfSelected;
    }


	/**
     * This function sets the half-selected state of this element.
     * When an element is half selected is is drawn more lightly.
     * @param isHalfSelected the new half-selected state of this element.
     */
    public void setIsHalfSelected(boolean isHalfSelected) {
        this.mIsHalfSelected = isHalfSelected;
    }


    /**
     * This function checks whether this element is visible
     *
     * @return true if this element is visible, else false.
     */
    public boolean isVisible() {
        // Subclasses override this to combine the flag with their own conditions, so a true flag
        // alone does not make an element visible.
        return mIsVisible;
    }


    /**
     * This function sets the visibility of this element.
     * @param isVisible the new visibility state of this element.
     */
    public void setIsVisible(boolean isVisible) {
        // Only sets this element's own flag. A subclass may still report invisible because of its
        // own conditions.
        this.mIsVisible = isVisible;
    }

}
