/*
 * Draws one "description: value" row on a canvas: the description is right-aligned in its own
 * rect, and the value is left-aligned starting at a left margin, both in the normal font and a
 * fixed text color. The margin is first set from a measured label width in the constructor. A
 * parent can later override it through setValueMarginLeft and setDescriptionRect. setBounds
 * rebuilds both rects from the current margin. Hovering puts the tooltip on the scene's canvas,
 * and leaving clears it.
 */
package com.belbelio.streamline.editortabs.report;

import com.belbelio.eclipse.toolkit.utility.Platform;
import com.belbelio.eclipse.toolkit.utility.text.TextMeasurer;
import com.belbelio.streamline.widget.Fonts;
import com.belbelio.streamline.vision.ViColor;
import com.belbelio.streamline.vision.ViMouseEvent;
import com.belbelio.streamline.vision.ViRect;
import com.belbelio.streamline.vision.ViView;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.widgets.Display;

public class ToolbarInfoDisplayIndicator extends ViView
{
	private static final String EMPTY = "";
	private       String mDescription;
	private       String mValue;
	private       ViRect mDescriptionRect;
	private       ViRect mValueRect;
	private       double mValueMarginLeft = 0.0;
	private       String mTooltip = EMPTY;
	private final static ViColor TEXT_COLOR = new ViColor(0.2, 0.21, 0.39);
	public final static    double TEXT_TOP = 1.0;
	
	
	
	
	
	public ToolbarInfoDisplayIndicator(ViView parent, String description, String tooltip, String value)
	{
		super(parent);
		
		// The colon is stored as part of the description, so getDescription and the drawn label
		// both include it.
		mDescription = description.concat(":");
		if (Platform.isWindows()) {
			// On Windows the text is measured through TextMeasurer. On other platforms a GC on the
			// current display does the measuring, so this constructor must run where
			// Display.getCurrent returns a display.
			mValueMarginLeft = TextMeasurer.getExtent(Fonts.getNormal(), description).x;
		} else {
			// A temporary GC on the display measures the label in the normal font. It is
			// disposed right after to free its native handle.
			GC gc = new GC(Display.getCurrent());
			gc.setFont(Fonts.getNormal());
			mValueMarginLeft = gc.textExtent(mDescription).x;
			gc.dispose();
		}		
		mTooltip = tooltip;
		mValue = value;
		init();
	}
	
	
	
	
	@Override
	public void draw(GC gc, ViRect inRect)
	{
		setFont(Fonts.getNormal(), gc);
		setForegroundColor(TEXT_COLOR, gc);
		drawStringInRect(gc, mDescription, mDescriptionRect, SWT.RIGHT, false, !Platform.isWindows());
		// A null value leaves the value area blank while the label is still drawn.
		if (mValue != null) {
			drawStringInRect(gc, mValue, mValueRect, SWT.LEFT, true, !Platform.isWindows());
		}
	}
	
	
	
	
	/**
	 * Flags this view and asks the scene to repaint, so it needs the view to be attached to a
	 * scene already.
	 */
	public void setValue(String value)
	{
		mValue = value;
		setNeedsRedraw(true);
		getScene().redraw();
	}
	
	
	
	@Override
	public void setFrame(ViRect frame)
	{
		super.setFrame(frame);
		// Every frame change goes on to setBounds, so the description and value rects follow the
		// new size.
		setBounds(frame.clone(true, true, false, false));
	}
	
	
	
	@Override
	public void setBounds(ViRect bounds)
	{
		super.setBounds(bounds);
		// With a description, the label rect starts 5 in from the left and spans the remaining
		// width.
		if (mDescription != null) {
			mDescriptionRect = new ViRect(5.0, TEXT_TOP,
					bounds.size.width - 5.0,
					getBounds().size.height);
		} else {
			mDescriptionRect = bounds.clone();
		}
		// The width is clamped to at least 1: with a bounds width of 100 and a margin of 120, the
		// value rect is 1 wide rather than negative.
		mValueRect = new ViRect(mValueMarginLeft, TEXT_TOP,
								Math.max(1.0, getBounds().size.width - mValueMarginLeft),
								getBounds().size.height);
	}
	
	
	
	public String getDescription()
	{
		return mDescription;
	}
	
	
	
	public ViRect getDescriptionRect()
	{
		return mDescriptionRect;
	}
	
	
	
	public void setDescriptionRect(ViRect rect)
	{
		mDescriptionRect = rect;
	}
	
	
	
	/**
	 * Rebuilds the value rect at once from the current bounds, so bounds must already be set when
	 * this is called.
	 */
	public void setValueMarginLeft(double value)
	{
		mValueMarginLeft = value;
		mValueRect = new ViRect(mValueMarginLeft, TEXT_TOP,
								Math.max(1.0, getBounds().size.width - mValueMarginLeft),
								getBounds().size.height);
	}
	
	
	
	@Override
	public void mouseMove(ViMouseEvent event)
	{
		// A scene may be absent before the view is attached, so the tooltip change is skipped
		// then.
		if (getScene() != null) {
			getScene().getCanvas().setToolTipText(mTooltip);
		}
	}
	
	
	
	@Override
	public void mouseLeave(ViMouseEvent event)
	{
		if (getScene() != null) {
			getScene().getCanvas().setToolTipText(EMPTY);
		}
	}
	
	
}
