package com.belbelio.streamline.vision;

import org.eclipse.swt.graphics.GC;

/**
 * ViView subclass which draws itself to the output device's buffer
 * @see ViView
 */
public class ViBaseView extends ViView
{
	/**
	 * While this is false, drawDebugRect never draws the intersection outline from this class.
	 */
	private static final boolean DRAW_INTERSECTION = false;

	public ViBaseView(ViRect frame, ViScene scene)
	{
		super(frame, scene);
	}
	
	/**
	 * override;
	 * @see ViView#setFrame(ViRect)
	 */
	public void setFrame(ViRect frame)
	{
		// put in coordinates WRT scene
		super.setFrame(frame);

		// put in coordinates WRT paint device
		setBounds(frame);
	}
	
	/**
	 * override;
	 * side effects: sets mNeedsRedraw to value
	 */
	public void setNeedsRedraw(boolean value)
	{
		// Only this view's flag is set. Nothing propagates to subviews or to the scene.
		mNeedsRedraw = value;
	}
	
	/**
	 * override;
	 * side effects: sets mNeedsRedraw to value, inRect is ignored
	 */
	public void setNeedsRedraw(boolean value, ViRect inRect)
	{
		mNeedsRedraw = value;
	}
	
	/**
	 * override;
	 * draws this view to gc
	 * @see ViView#redraw(GC, GC, ViRect)
	 */
	public void redraw(GC gc, GC bufferGC, ViRect inRect)
	{	
		// Set the clipping
		setClipping(gc);
		
		// should the view be updated?
		if( !mNeedsRedraw && false == ViRect.intersects(translateRect(getFrame()), getScene().clippingFrame()))
		{
			// no need to draw
			if( DEBUG_MODE )
				draw( gc, getScene().clippingFrame());
		}
		else
		{
			//yes: draw
			draw( gc, getScene().clippingFrame());

			drawDebugRect(gc);
		
			// mark view as not needing an update
			setNeedsRedraw(false);
		}
		
		// Draw the subviews
		for (ViView view : mSubviews)
	    {
		// Subviews are redrawn on every pass, whether or not this view drew. They get no buffer GC
		// and are clipped to the scene's clipping frame.
		view.redraw(gc, null, getScene().clippingFrame());
	    }
	}

    /**
     * Subclasses override this to draw into the GC
     * @param gc
     * @param inRect
     */
	public void draw(GC gc, ViRect inRect)
    {
    	// The default fills the scene clipping frame with mid grey. Subclasses replace this.
    	setBackgroundColor(ViColor.midGrayColor(), gc);
    	fillRectangle(inRect, gc);
    }
}
