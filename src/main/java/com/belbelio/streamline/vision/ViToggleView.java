/*
 * Draws one image and switches between two stored sprite rectangles. setCondition stores the flag
 * and makes the matching rectangle the view's bounds. Both rectangles start as new empty ViRect
 * instances until they are set.
 */
package com.belbelio.streamline.vision;

import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;

/** A class that represents a toggle button, a user-interface component that toggles between two states. */
public class ViToggleView extends ViView {

	protected Image mImage;
	
	private ViRect mSpriteOff = new ViRect();
	private ViRect mSpriteOn = new ViRect();
	
	private boolean mCondition = false;

	public ViToggleView() {
		super();
		init();
	}
	
	public ViToggleView(ViRect rect) {
		super();
		init(rect);
	}

	/**
	 * Unlike the other constructors, this one calls neither init overload.
	 */
	public ViToggleView(ViView parentView) {
		super(parentView);
	}
	
	public ViToggleView(ViView parentView, ViRect rect) {
		super(parentView);
		init(rect);
	}
	
	public Image image() { return mImage; }
	public void setImage(Image image) {
		mImage = image;
	}
	
	public ViRect spriteOff() { return mSpriteOff; }
	public void setSpriteOff(ViRect rect) {
		mSpriteOff = rect;
	}
	public ViRect spriteOn() { return mSpriteOn; }
	public void setSpriteOn(ViRect rect) {
		mSpriteOn = rect;
	}
	
	public boolean condition() { return mCondition; }
	/**
	 * false selects spriteOff and true selects spriteOn; the stored rectangle object itself is
	 * passed to setBounds.
	 */
	public void setCondition(boolean value) {
		mCondition = value;
		
		if (!mCondition) { setBounds(mSpriteOff); }
		else { setBounds(mSpriteOn); }
	}

	@Override
	public void draw(GC gc, ViRect inRect) {
		drawImage(gc,mImage);
	}
}
