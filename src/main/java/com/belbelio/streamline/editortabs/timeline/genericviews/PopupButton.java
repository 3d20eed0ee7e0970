/*
 * A small rounded button, 12 units high, drawn at 70% opacity with a white triangle at its right
 * end. It shows an icon if one is found and otherwise a small-font label. The constructor sizes
 * the width from the icon or the text. setBounds rebuilds both outline paths, and draw paints
 * nothing until those paths exist. A click sends a ViEvent to each registered ViModifyListener.
 * Hovering sets the hand cursor and the scene tooltip, and leaving clears them. dispose releases
 * both paths.
 */
package com.belbelio.streamline.editortabs.timeline.genericviews;

import com.belbelio.eclipse.toolkit.utility.text.TextMeasurer;
import com.belbelio.streamline.widget.Fonts;
import com.belbelio.streamline.application.StreamlinePlugin;
import com.belbelio.streamline.vision.ViColor;
import com.belbelio.streamline.vision.ViMouseEvent;
import com.belbelio.streamline.vision.ViPath;
import com.belbelio.streamline.vision.ViPoint;
import com.belbelio.streamline.vision.ViRect;
import com.belbelio.streamline.vision.ViView;
import com.belbelio.streamline.visionwidgets.ViEvent;
import com.belbelio.streamline.visionwidgets.ViModifyListener;

import java.util.ArrayList;
import java.util.Iterator;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;

public class PopupButton extends ViView {

	private final static float CORNER_RADIUS = 3.0f;
	private final static float CORNER_DIAMETER = 2.0f * CORNER_RADIUS;
	private final static double MARGIN = 10.0;
	private final static double HEIGHT = 12.0;

	/**
	 * The empty default means hovering shows an empty tooltip until setTooltip is called.
	 */
	private String mTooltip = "";
	private ViPath mPath = null;
	private ViPath mPathArrow = null;
	private String mLabel = null;
	private Image mIcon = null;
	private ViRect mIconSourceRect = null;
	private ViRect mIconDestRect = null;
	private ArrayList<ViModifyListener> mListeners = new ArrayList<ViModifyListener>();

	public PopupButton(ViView parent, ViPoint position, String label, String iconPath) {
		super(parent);
		setLabel(label);
		setIcon(StreamlinePlugin.getImage(iconPath));
		// Width stays 0 when there is neither an icon nor a label.
		double width = 0.0;
		if (getIcon() != null) {
			// Room for the margin and the drop-down arrow
			width = getIcon().getImageData().width + MARGIN + 18.0;
			mIconSourceRect = new ViRect(0.0, 0.0,
					getIcon().getImageData().width,
					getIcon().getImageData().height);
			// Icon is centred vertically
			mIconDestRect = new ViRect(MARGIN, HEIGHT / 2
					- getIcon().getImageData().height / 2,
					getIcon().getImageData().width,
					getIcon().getImageData().height);
		} else if (getLabel() != null){
			// The text width is measured in the same small font that draw uses for the label.
			width = TextMeasurer.getExtent(Fonts.getSmall(), getLabel()).x + MARGIN + 18.0;
		}
		init(new ViRect(position.x, position.y, width, HEIGHT));
		registerForMouseEvents();
	}

	public void dispose() {
		if (mPath != null) {
			mPath.dispose();
			// The paths are nulled so that a later draw finds mPath null and paints nothing.
			mPath = null;
		}
		if (mPathArrow != null) {
			mPathArrow.dispose();
			mPathArrow = null;
		}
		super.dispose();
	}

	public void mouseClick(ViMouseEvent event) {
		notifyListeners();
	}

	public void mouseMove(ViMouseEvent event) {
		setMouseCursor(SWT.CURSOR_HAND);
		getScene().setToolTip(mTooltip);
	}

	public void mouseLeave(ViMouseEvent event) {
		setMouseCursor(SWT.CURSOR_ARROW);
		getScene().setToolTip("");
	}

	public void draw(GC gc, ViRect bufferSubrect) {
		if (mPath != null) {
			setAntialiasing(true, gc);
			// The 0.7 opacity applies to the background, the arrow, the icon and the label alike.
			setDrawingOpacity(0.7, gc);
			setBackgroundColor(ViColor.blackColor(), gc);
			fillPath(mPath, gc);
			setBackgroundColor(ViColor.whiteColor(), gc);
			fillPath(mPathArrow, gc);
			if (getIcon() != null) {
				drawImage(gc, getIcon(), mIconSourceRect, mIconDestRect);
			} else {
				if (getLabel() != null) {
					setForegroundColor(ViColor.whiteColor(), gc);
					setFont(Fonts.getSmall(), gc);
					// The label area runs from MARGIN to 15 units before the right edge, which
					// keeps text clear of the arrow.
					drawStringInRect(gc, getLabel(), new ViRect(MARGIN, 0,
							getBounds().size.width - MARGIN - 15.0,
							getBounds().size.height), SWT.LEFT, false, true);
				}
			}
			// Opacity and antialiasing are restored once all painting is done.
			setDrawingOpacity(1.0, gc);
			setAntialiasing(false, gc);
		}
	}

	public void setFrame(ViRect r) {
		super.setFrame(r);
		setBounds(r.clone(true, true, false, false));
	}

	public void setBounds(ViRect r) {
		super.setBounds(r);
		// The paths are created on first use and cleared on later calls, so each resize redraws
		// the outline from scratch.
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
				(getBounds().size.height) - CORNER_RADIUS));
		mPath.addArc(CORNER_DIAMETER, CORNER_DIAMETER, 0.0f, -90.0f, false);
		mPath.addLineToPoint(new ViPoint(CORNER_RADIUS, (getBounds().size.height)));
		mPath.addArc(CORNER_DIAMETER, CORNER_DIAMETER, 270.0f, -90.0f, false);
		mPath.closePath();

		if (mPathArrow == null) {
			mPathArrow = new ViPath(this);
		} else {
			mPathArrow.clear();
		}
		// Drop-down arrow at the right edge
		mPathArrow.moveToPoint(new ViPoint(getBounds().size.width - 14.0, 10.0));
		mPathArrow.addLineToPoint(new ViPoint(getBounds().size.width - 10.0, 4.0));
		mPathArrow.addLineToPoint(new ViPoint(getBounds().size.width - 6.0, 10.0));
		mPathArrow.closePath();
	}

	private String getLabel() {
		return mLabel;
	}

	private void setLabel(String value) {
		mLabel = value;
	}

	private Image getIcon() {
		return mIcon;
	}

	private void setIcon(Image value) {
		mIcon = value;
	}

	public String getTooltip() {
		return mTooltip;
	}

	public void setTooltip(String tooltip) {
		mTooltip = tooltip;
	}

	public void addListener(ViModifyListener listener) {
		// A listener that is already registered is not added a second time.
		if (!mListeners.contains(listener)) {
			mListeners.add(listener);
		}
	}

	public void removeListener(ViModifyListener listener) {
		mListeners.remove(listener);
	}

	/**
	 * Listeners must not add or remove listeners inside modified, because the iterator would then
	 * throw ConcurrentModificationException.
	 */
	private void notifyListeners() {
		Iterator<ViModifyListener> iterator = mListeners.iterator();

		while (iterator.hasNext()) {
			// Each listener gets its own new ViEvent with this button as the source.
			iterator.next().modified(new ViEvent(this));
		}
	}
}// end PopupButton
