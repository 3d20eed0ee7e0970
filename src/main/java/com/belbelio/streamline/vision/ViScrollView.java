/*
 * Implements a vertically scrolling container view drawn on the scene canvas, with an SWT slider
 * placed along its right edge. The scroll offset is the y origin of the view's bounds. Slider
 * drags and mouse-wheel events both rewrite that origin. Every setBounds call then resizes and
 * re-ranges the slider from the lowest subview edge and, when enabled, stretches the subviews to
 * the width left beside the slider.
 */
package com.belbelio.streamline.vision;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Slider;

public class ViScrollView extends ViView {

	Slider slider;
	
	public ViScrollView(ViView parentView, ViRect frame)
	{
		super(parentView);
		
		init(frame);
		
		// The slider is created only after init(frame) returns, so any setBounds call made during
		// init finds it null; adjustSlider checks for that.
		slider = new Slider(this.getScene().getCanvas(),SWT.NO_FOCUS|SWT.VERTICAL);
		
		
		slider.addListener(SWT.Selection, new Listener() {
			   public void handleEvent(Event event) {
			      // Scroll the content to the slider's new position
				  int curSlice = slider.getSelection();
				 
				  // The selection becomes the bounds' y origin, keeping x and size, so the slider
				  // position is the scroll offset.
				  setBounds(new ViRect(getBounds().point.x,curSlice,getBounds().size.width , getBounds().size.height));
					
					getScene().redraw();
			   }
			});
		registerForMouseScrollEvents();
	}
	
	private boolean mManageContentSize = false;
	private double mBottomMargin = 0.0;
	
	@Override
	public void setFrame(ViRect frame)
	{
		super.setFrame(frame);
		
		setBounds(new ViRect(getBounds().point.x,getBounds().point.y,frame.size.width,frame.size.height));
	}
	
	@Override
	public void setBounds(ViRect bounds)
	{
		super.setBounds(bounds);
		adjustSlider();
		if (mManageContentSize) {
			updateSubviews();
		}
	}
	
	private ViColor mBackgroundColor = new ViColor(0.706,0.706,0.706);
	@Override
	public void draw(GC gc, ViRect inRect) {
		setBackgroundColor(mBackgroundColor,gc);
		fillRectangle(getBounds(),gc);
	}
	
	@Override
	public void mouseScroll(ViMouseEvent event)
	{
		// Each wheel unit moves 20 units, with the sign flipped: a scroll of 3 lowers the
		// selection by 60. SWT clamps the selection to its range, so the bounds read the clamped
		// value back.
		slider.setSelection(slider.getSelection()-(event.scroll() * 20));
		
		setBounds(new ViRect(getBounds().point.x,slider.getSelection(),getBounds().size.width , getBounds().size.height));
		
		getScene().redraw();
	}
	
	/**
	 * The content extent is the lowest bottom edge among the subview frames, plus the bottom
	 * margin; with no subviews it is -1 plus the margin.
	 */
	private double getBottomContentPosition() {
		double result = -1.0;
		for (ViView v : mSubviews) {
			final double vY = ViRect.bottom(v.getFrame());
			if (vY > result) {
				result = vY;
			}
		}
		
		return result + mBottomMargin;
	}
	
	private double getContentHeight() {
		return getBottomContentPosition();
	}
	
	public void adjustSlider() {
		adjustSlider(getContentHeight());
	}
	
	public void adjustSlider(double contentHeight) {
		if (slider != null) {
			// Update slider bounds
			slider.setBounds((int) translateX(ViRect.right(getBounds())) - SLIDER_SIZE,
			                 (int) translateY(getBounds().point.y),
			                 SLIDER_SIZE, (int) scaleY(getBounds().size.height));
			
			// Update slider position and size
			slider.setMaximum(Math.max(1, (int) Math.round(contentHeight)));
			// The thumb is the visible share of the content: a frame height of 200 over content of
			// 800 gives maximum 800 and thumb 200, so the slider shows. Content of 150 gives thumb
			// 200, which is at least the maximum, so the slider is hidden.
			slider.setThumb((int) (getFrame().size.height / contentHeight * 
					slider.getMaximum()));
			slider.setIncrement(20);
			slider.setPageIncrement((int) Math.max(1.0, getFrame().size.height));
			
			// Hide the slider if it's not needed
			if (slider.getMaximum() <= slider.getThumb()) {
				slider.setVisible(false);
			} else {
				slider.setVisible(true);
			}
		}
	}
	
	private static final int SLIDER_SIZE = 17;
	
	/**
	 * Widens each subview to reach the right edge, less the slider width when it is visible: with
	 * width 300, x 10 and the slider shown, the new width is 273. Frames whose result is not
	 * positive are left alone.
	 */
	private void updateSubviews() {
		double selfWidth = getBounds().size.width;
		
		double spacing = 0.0;
		if (slider != null && slider.isVisible()) {
			spacing = SLIDER_SIZE;
		}
		
		for (ViView v : mSubviews) {
			ViRect frame = v.getFrame().clone();
			
			double width = selfWidth - frame.point.x - spacing;
			if (width > 0.0) {
				frame.size.width = selfWidth - frame.point.x - spacing;
				v.setFrame(frame);
			}
		}
	}
	
	/**
	 * @param value <code>ViScrollView</code> will update child
	 *        <code>ViView</code>'s width when this property
	 *        is <code>true</code>
	 */
	public void setManageContentSize(boolean value) {
		mManageContentSize = value;
	}
	
	/**
	 * @param value Size of the scroll view's bottom margin. This value
	 *        lets one extend the content size beyond the last child's
	 *        position.
	 */
	public void setBottomMargin(double value) {
		mBottomMargin = value;
	}
	
	public ViColor backgroundColor() { return mBackgroundColor; }
	
	public void setBackgroundColor(ViColor color) {
		mBackgroundColor = color;
	}
}
