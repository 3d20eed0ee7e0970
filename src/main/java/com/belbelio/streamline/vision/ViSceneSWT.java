/*
 * Adapts SWT input and painting to the ViScene event model: each SWT MouseEvent becomes a
 * ViMouseEvent with three button flags and goes to the inherited handler, animation calls go to a
 * ViAnimationTimer, and redraws go through the canvas. mMouseClick records the button from
 * mouseDown or mouseDoubleClick, so that move, up and scroll events still report it until mouseUp
 * resets it.
 */
package com.belbelio.streamline.vision;

import com.belbelio.eclipse.toolkit.utility.text.TextFilter;
import com.belbelio.streamline.application.StreamlinePlugin;

import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Device;
import org.eclipse.swt.graphics.GC;

public class ViSceneSWT extends ViScene {

  	public ViAnimationTimer mTimer;
  	/**
  	 * -1 means no button is recorded as held.
  	 */
  	private int mMouseClick = -1;
  	
  	public ViSceneSWT(ViRect aF, ViCanvas aCaC) {
  		super(aF);
  		mCanvas = aCaC;
  		mTimer = new ViAnimationTimer(this);
  	}
  	

	/**
	 * Stops the timer before the base teardown nulls the base view and removes this scene from the
	 * director.
	 */
	public void dispose() {
		mTimer.dispose();
		super.dispose();
	}

  	public void setToolTip(String aTT)
  	{
  		String oldTT = mCanvas.getToolTipText();
  		// Null-aware comparison, so the tooltip is set only when the text changes; for example,
  		// null to null or "a" to "a" does nothing.
  		if(aTT != null ? !aTT.equals(oldTT) : oldTT != null)
  		{
  			mCanvas.setToolTipText(TextFilter.filterForToolTip(aTT));
  		}
  	}

	public void animate()
	{
		mTimer.animate();
	}

	public void animate(int duration_ms)
	{
		mTimer.animate(duration_ms);
	}

	public boolean isAnimating()
	{
		return (mTimer.isAnimating());
	}

	public void redraw()
	{
		if(mCanvas.isDisposed()) return;
		
		//Only Redraw if we currently aren't animating
		if (!isAnimating())
		{
			mCanvas.redraw();
		}
	}

   	public void redraw(GC gc)
	{
		try
		{
			// Paints clipped to the rectangles gathered by addRedrawFrame, or to the default 1x1
			// rectangle at the origin if none were added. If painting throws, mRedrawRect is not
			// cleared, so the next paint still covers that area.
			mBaseView.redraw(gc, null, clippingFrame());
			mRedrawRect = null;
			drawingCompleted();
		}
		catch (Throwable error)
		{
			StreamlinePlugin.error(error);
		}
	}

   	public void forceRedraw()
	{
		if (!mCanvas.isDisposed() && !mCanvas.isPainting())
		{
			mCanvas.redraw();
			mCanvas.update();
		}
	}
  	
	public Device getDisplay()
	{
		return mCanvas.getDisplay();
	}

	public void mouseDown(MouseEvent aE)
	{
		boolean b1 = false;
		boolean b2 = false;
		boolean b3 = false;
		
		this.mMouseClick = aE.button;
		
		// Only buttons 1 to 3 set a flag; any other button leaves all three false but is still
		// recorded.
		if(aE.button == 1)
		{
			b1 = true;
		}
		if(aE.button == 2)
		{
			b2 = true;
		}
		if(aE.button == 3)
		{
			b3 = true;
		}
		// via StateMask
		this.mouseDown(new ViMouseEvent(new ViPoint(aE.x, aE.y), b1, b2, b3, 0, aE.stateMask));
	}

	public void mouseDoubleClick(MouseEvent aE)
	{
		boolean b1 = false;
		boolean b2 = false;
		boolean b3 = false;
		
		this.mMouseClick = aE.button;
		
		if(aE.button == 1)
		{
			b1 = true;
		}
		if(aE.button == 2)
		{
			b2 = true;
		}
		if(aE.button == 3)
		{
			b3 = true;
		}
		// via StateMask
		this.mouseDoubleClick(new ViMouseEvent(new ViPoint(aE.x, aE.y), b1, b2, b3, 0, aE.stateMask));
	}

	public void mouseMove(MouseEvent aE)
	{
		boolean b1 = false;
		boolean b2 = false;
		boolean b3 = false;
		
		// Flags come from the button recorded at press, since a drag after a button-1 press
		// reports b1.
		if(this.mMouseClick == 1)
		{
			b1 = true;
		}
		if(this.mMouseClick == 2)
		{
			b2 = true;
		}
		if(this.mMouseClick == 3)
		{
			b3 = true;
		}
				
		this.mouseMove(new ViMouseEvent(new ViPoint(aE.x, aE.y), b1, b2, b3, 0, aE.stateMask));
	}

	public void mouseUp(MouseEvent aE)
	{
		boolean b1 = false;
		boolean b2 = false;
		boolean b3 = false;
		
		if(this.mMouseClick == 1)
		{
			b1 = true;
		}
		if(this.mMouseClick == 2)
		{
			b2 = true;
		}
		if(this.mMouseClick == 3)
		{
			b3 = true;
		}
		// Cleared before dispatch so that later moves report no button.
		mMouseClick = -1;
		
		// via StateMask
		this.mouseUp(new ViMouseEvent(new ViPoint(aE.x, aE.y), b1, b2, b3, 0, aE.stateMask));
	}

	public void mouseScrolled(MouseEvent aE)
	{
		boolean b1 = false;
		boolean b2 = false;
		boolean b3 = false;
		
		if(this.mMouseClick == 1)
		{
			b1 = true;
		}
		if(this.mMouseClick == 2)
		{
			b2 = true;
		}
		if(this.mMouseClick == 3)
		{
			b3 = true;
		}
				
		// The base handler drops scroll events that have any flag set, so scrolling while a button
		// is held does nothing.
		this.mouseScrolled(new ViMouseEvent(new ViPoint(aE.x, aE.y), aE.count, b1, b2, b3, aE.stateMask));
	}

}
