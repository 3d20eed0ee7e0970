/*
 * A rounded black panel whose fill opacity is set through setBackgroundOpacity. Dropping the
 * opacity to zero hides it by moving it left by its own width. Raising it from zero puts it back
 * at mDefaultFrame if one is set. setBounds rebuilds the rounded outline path, and dispose routes
 * through disose to release that path.
 */
package com.belbelio.streamline.editortabs.timeline.genericviews;

import com.belbelio.streamline.vision.ViColor;
import com.belbelio.streamline.vision.ViPath;
import com.belbelio.streamline.vision.ViPoint;
import com.belbelio.streamline.vision.ViRect;
import com.belbelio.streamline.vision.ViView;

import org.eclipse.swt.graphics.GC;

public class PopupView extends ViView {

	private final static float CORNER_RADIUS = 5.0f;
	private final static float CORNER_DIAMETER = 2.0f * CORNER_RADIUS;

	private ViPath mPath = null;
	private double mBackgroundOpacity = 0.0;
	/**
	 * Where the panel returns when it is shown again; null means it stays where it is.
	 */
	private ViRect mDefaultFrame = null;

	public PopupView(ViView parent, ViRect frame) {
		super(parent);
		init(frame);
		registerForMouseEvents();
	}

	@Override
	public void dispose() {
		disose();
	}

	public void disose() {
		if (mPath != null) {
			mPath.dispose();
			mPath = null;
		}
		super.dispose();
	}

	public void draw(GC gc, ViRect bufferSubRect) {
		setAntialiasing(true, gc);
		// At opacity 0 the fill is invisible, and the opacity is left at 0 afterwards.
		setDrawingOpacity(mBackgroundOpacity, gc);
		setBackgroundColor(ViColor.blackColor(), gc);
		fillPath(mPath, gc);
		setForegroundColor(ViColor.whiteColor(), gc);
		if (getBackgroundOpacity() != 0) {
			setDrawingOpacity(1.0, gc);
		}
		setAntialiasing(false, gc);
	}

	@Override
	public void redraw(GC cxGC, GC bufferGC, ViRect subRect) {
		super.redraw(cxGC, bufferGC, subRect);
		// After the inherited redraw, cxGC is set back to full opacity whatever draw left behind.
		setDrawingOpacity(1.0, cxGC);
	}

	public void setFrame(ViRect r) {
		super.setFrame(r);
		setBounds(r.clone(true, true, false, false));
	}

	public void setBounds(ViRect r) {
		super.setBounds(r);
		if (mPath == null) {
			mPath = new ViPath(this);
		} else {
			mPath.clear();
		}
		// Rounded rectangle outline
		mPath.moveToPoint(new ViPoint(0.0, CORNER_RADIUS));
		mPath.addArc(CORNER_DIAMETER, CORNER_DIAMETER, 180.0f, -90.0f, false);
		mPath.addLineToPoint(new ViPoint(getBounds().size.width
				- CORNER_RADIUS, 0.0));
		mPath.addArc(CORNER_DIAMETER, CORNER_DIAMETER, 90.0f, -90.0f, false);
		mPath.addLineToPoint(new ViPoint(getBounds().size.width,
				getBounds().size.height - CORNER_RADIUS));
		mPath.addArc(CORNER_DIAMETER, CORNER_DIAMETER, 0.0f, -90.0f, false);
		mPath.addLineToPoint(new ViPoint(CORNER_RADIUS, getBounds().size.height));
		mPath.addArc(CORNER_DIAMETER, CORNER_DIAMETER, 270.0f, -90.0f, false);
		mPath.closePath();
	}

	public double getBackgroundOpacity() {
		return mBackgroundOpacity;
	}

	public void setBackgroundOpacity(double value) {
		// The frame moves only when the opacity crosses zero. Example: frame (20, 30, 100, 50)
		// moves to x = -100, while a change from 0.5 to 0.8 moves nothing.
		if (value == 0.0 && mBackgroundOpacity > 0.0) {
			// Hidden: move the view out of sight to the left
			ViRect r = getFrame().clone();
			r.point.x = -r.size.width;
			setFrame(r);
		} else if (value > 0.0 && mBackgroundOpacity == 0.0 && mDefaultFrame != null) {
			// A clone is passed, so setFrame receives a copy rather than the stored default.
			setFrame(mDefaultFrame.clone());
		}
		// The new value is stored only after the frame change, so the checks above compare against
		// the old opacity.
		mBackgroundOpacity = value;
	}

	public void setDefaultFrame(ViRect r) {
		// The given rect is kept as is, with no copy made here.
		mDefaultFrame = r;
	}

	public ViRect getDefaultFrame() {
		return mDefaultFrame;
	}

}// end PopupView
