/*
 * A rounded card for one warning showing a bold title, a severity icon taken from a sprite atlas,
 * and body text wrapped at construction. Hovering switches to highlight colors and sets the scene
 * tooltip, and leaving restores both. The rounded background path is rebuilt whenever CTMupdated
 * is called and disposed in dispose. preferredHeight gives the parent the height the wrapped text
 * needs for layout.
 */
package com.belbelio.streamline.editortabs.report.warnings;

import com.belbelio.eclipse.toolkit.utility.text.TextFilter;
import com.belbelio.eclipse.toolkit.utility.text.TextMeasurer;
import com.belbelio.streamline.widget.Fonts;
import com.belbelio.streamline.model.warnings.WarningItem;
import com.belbelio.streamline.application.StreamlinePlugin;
import com.belbelio.streamline.vision.ViColor;
import com.belbelio.streamline.vision.ViMouseEvent;
import com.belbelio.streamline.vision.ViPath;
import com.belbelio.streamline.vision.ViRect;
import com.belbelio.streamline.vision.ViSpriteAtlas;
import com.belbelio.streamline.vision.ViView;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.widgets.Display;

public class WarningView extends ViView
{
	private static final ViColor BACKGROUND_COLOR          = new ViColor(206, 226, 253);
	private static final ViColor STROKE_COLOR              = new ViColor(105, 134, 180);
	private static final ViColor BACKGROUND_COLOR_SELECTED = new ViColor(202, 253, 239);
	private static final ViColor STROKE_COLOR_SELECTED     = new ViColor(138, 213, 190);
	private static final ViColor FOREGROUND_COLOR          = new ViColor(0.0, 0.0, 0.0);
	private static final int SEVERITY_ICON_WIDTH  = 22;
	private static final int SEVERITY_ICON_HEIGHT = 21;
	/**
	 * These hold the current colors, which the mouse handlers swap between the normal and selected
	 * pairs.
	 */
	private ViColor mBackgroundColor = BACKGROUND_COLOR;
	private ViColor mStokeColor      = STROKE_COLOR;
	private String  mTitle           = "";
	private String  mText            = "";
	private ViRect mTitleRect        = new ViRect();
	private ViRect mTextRect         = new ViRect();
	private ViRect mSeverityIconRect = new ViRect();
	private ViPath       mBackgroundPath;
	private ViSpriteAtlas mWarningSeverityIcons;
	private WarningItem  mWarningItem = null;
	
	
	public WarningView(ViView parentView, ViRect frame, String title, String text)
	{
		super(parentView);
		setTitle(title);
		setText(text);
		mWarningSeverityIcons = new ViSpriteAtlas(StreamlinePlugin.getImage("WarningSeverityIcons.png"),
				SEVERITY_ICON_WIDTH, SEVERITY_ICON_HEIGHT, 0);
		init(frame);
		// Registration is what lets hover highlighting and tooltips reach this view.
		registerForMouseEvents();
	}
	
	
	
	@Override
	public void dispose()
	{
		// The path holds a native resource, so it is released here and the reference is cleared.
		if (mBackgroundPath != null) {
			mBackgroundPath.dispose();
			mBackgroundPath = null;
		}
		super.dispose();
	}
	
	
	
	@Override
	public void draw(GC gc, ViRect inRect)
	{
		// Nothing is drawn until a path exists. mWarningItem must be set before the first draw,
		// because its severity picks the icon.
		if (mBackgroundPath != null) {
			setAntialiasing(true, gc);
			setBackgroundColor(mBackgroundColor, gc);
			setForegroundColor(mStokeColor, gc);
			setLineWidth(1.0, gc);
			fillPath(getBackgroundPath(), gc);
			drawPath(getBackgroundPath(), gc);
			drawImage(gc, mWarningSeverityIcons.image(),
					mWarningSeverityIcons.getSpriteSourceRect(mWarningItem.severity.iconIndex(), 0),
					mSeverityIconRect);
			// Title and text are drawn at 70% opacity. Opacity and antialiasing are reset
			// afterwards so later drawing is unaffected.
			setDrawingOpacity(0.7, gc);
			setForegroundColor(FOREGROUND_COLOR, gc);
			setFont(Fonts.getNormalStandout(), gc);
			drawStringInRect(gc, getTitle(), mTitleRect, SWT.LEFT, true, true);
			setFont(Fonts.getNormal(), gc);
			drawTextInRect(gc, mText, mTextRect, SWT.LEFT, false, true);
			setDrawingOpacity(1.0, gc);
			setAntialiasing(false, gc);
		}
	}
	
	
	
	@Override
	public void mouseMove(ViMouseEvent event)
	{
		// Over the icon the tooltip shows the severity title, and elsewhere it shows the full
		// warning text. The highlight is reapplied on every move.
		if (ViRect.isPointInRect(event.localPoint(), mSeverityIconRect)) {
			getScene().setToolTip(mWarningItem.severity.title());
		} else {
			getScene().setToolTip(getText());
		}
		mBackgroundColor = BACKGROUND_COLOR_SELECTED;
		mStokeColor = STROKE_COLOR_SELECTED;
		setNeedsRedraw(true);
		getScene().redraw();
	}
	
	
	
	@Override
	public void mouseLeave(ViMouseEvent event)
	{
		getScene().setToolTip("");
		mBackgroundColor = BACKGROUND_COLOR;
		mStokeColor = STROKE_COLOR;
		setNeedsRedraw(true);
		getScene().redraw();
	}
	
	
	
	@Override
	public void setFrame(ViRect frame)
	{
		super.setFrame(frame);
		setBounds(frame.clone(true, true, false, false));
	}
	
	
	
	@Override
	public void setBounds(ViRect bounds)
	{
		super.setBounds(bounds);
		// The title sits at (5, 5) and is 15 high. The text starts at (30, 25), leaving a left
		// column for the 22x21 icon at (5, 20).
		mTitleRect = new ViRect(5.0, 5.0,
				getBounds().size.width - 10.0,
				15.0);
		mTextRect = new ViRect(30.0, 25.0,
				getBounds().size.width - 35.0,
				getBounds().size.height - 25.0);
		mSeverityIconRect = new ViRect(5.0, 20.0, SEVERITY_ICON_WIDTH, SEVERITY_ICON_HEIGHT);
	}
	
	
	
	@Override
	public void CTMupdated()
	{
		generateBackgroundPath();
	}
	
	
	
	private ViPath getBackgroundPath()
	{
		if (mBackgroundPath == null) {
			generateBackgroundPath();
		}
		return mBackgroundPath;
	}
	
	
	
	private void generateBackgroundPath()
	{
		// The old path is disposed before being replaced.
		if (mBackgroundPath != null) {
			mBackgroundPath.dispose();
		}
		double radius = 5;
		// The rect is one smaller than the bounds in each direction so the 1-wide stroke stays
		// inside the view. The corner radius is 5.
		mBackgroundPath = ViPath.roundedRect(this,
				new ViRect(0.0, 0.0, getBounds().size.width - 1,
						getBounds().size.height - 1), (float) radius);
	}
	
	
	
	public double preferredHeight()
	{
		// Null text gives 20. Otherwise the wrapped text height plus 40, so a measured height of
		// 45 gives 85.
		double height = 20;
		if (mText != null) {
			height = TextMeasurer.getExtent(Fonts.getNormal(), mText).y + 40;
		}
		return height;
	}
	
	
	
	public String getTitle()
	{
		return mTitle;
	}
	
	
	
	public void setTitle(String title)
	{
		mTitle = title;
	}
	
	
	
	public String getText()
	{
		return mText;
	}
	
	
	
	public void setText(String text)
	{
		// A temporary GC in the normal font wraps the text to a width of 300 and is disposed right
		// after, so this must run where Display.getCurrent returns a display.
		GC gc = new GC(Display.getCurrent());
		gc.setFont(Fonts.getNormal());
		mText = TextFilter.wrap(text, 300, gc);
		gc.dispose();
	}
	
	
	
	public WarningItem getWarningItem()
	{
		return mWarningItem;
	}
	
	
	
	public void setWarningItem(WarningItem warningItem)
	{
		mWarningItem = warningItem;
	}
	
	
}
