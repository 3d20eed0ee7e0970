/*
 * A white panel with a 20-high title bar that shows the warning type's title, stacking WarningView
 * children below it. Adding a warning and every bounds change re-lay out the children top to
 * bottom. getTotalHeight reports the height that layout needs.
 */
package com.belbelio.streamline.editortabs.report.warnings;

import com.belbelio.streamline.widget.Fonts;
import com.belbelio.streamline.model.warnings.WarningItem;
import com.belbelio.streamline.model.warnings.Warnings;
import com.belbelio.streamline.vision.ViColor;
import com.belbelio.streamline.vision.ViRect;
import com.belbelio.streamline.vision.ViView;

import java.util.ArrayList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;

public class WarningGroupView extends ViView
{
	private static final ViColor TITLE_BACKGROUND_COLOR    = new ViColor(0.30, 0.46, 0.70);
	private static final ViColor TITLE_FOREGROUND_COLOR    = new ViColor(1.0, 1.0, 1.0);
	private static final ViColor BACKGROUND_COLOR          = new ViColor(1.0, 1.0, 1.0);
	private static final double  GAP                       = 2.0;
	private              Warnings.WarningType mWarningType  = null;
	private              ViRect mTitleBackgroundRect = new ViRect();
	private              ArrayList<WarningView> mWarningViews = new ArrayList<WarningView>();
	
	
	public WarningGroupView(ViView parentView, ViRect frame, Warnings.WarningType warningType)
	{
		super(parentView);
		setWarningType(warningType);
		init(frame);
	}
	
	
	
	@Override
	public void draw(GC gc, ViRect inRect)
	{
		setBackgroundColor(BACKGROUND_COLOR, gc);
		fillRectangle(getBounds(), gc);
		setBackgroundColor(TITLE_BACKGROUND_COLOR, gc);
		fillRectangle(mTitleBackgroundRect, gc);
		setForegroundColor(TITLE_FOREGROUND_COLOR, gc);
		setFont(Fonts.getNormalStandout(), gc);
		// The title is inset 5 from the left and is 20 narrower than the panel.
		drawStringInRect(gc, getWarningType().title(), new ViRect(5.0, 0.0, getBounds().size.width - 20.0, 20.0), SWT.LEFT, true, false);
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
		// The title bar always spans the full width at a fixed 20 high, and the children are
		// re-laid out under it.
		mTitleBackgroundRect = new ViRect(0.0, 0.0,
				getBounds().size.width,
				20.0);
		arrangeWarningViews();
	}
	
	
	
	public void addWarning(WarningItem warning)
	{
		// The initial frame here is replaced straight away by arrangeWarningViews.
		final WarningView view = new WarningView(this, new ViRect(GAP, GAP, getBounds().size.width - GAP * 2,
				30.0), warning.title, warning.description);
		view.setWarningItem(warning);
		mWarningViews.add(view);
		arrangeWarningViews();
	}
	
	
	
	public void removeWarning(WarningItem warning)
	{
		for (WarningView warningView : mWarningViews) {
			// Matches by identity and removes only the first hit. The loop stops right after
			// removing, so the list is not iterated after being changed. The remaining views keep
			// their frames until arrangeWarningViews runs again.
			if (warningView.getWarningItem() == warning) {
				removeSubview(warningView);
				mWarningViews.remove(warningView);
				break;
			}
		}
	}
	
	
	
	public void arrangeWarningViews()
	{
		// Views stack with a 2 gap on each side and between them. With the title bottom at 20, the
		// first view sits at y = 22, and if it is 50 high the next starts at 74.
		double yPos = ViRect.bottom(mTitleBackgroundRect) + GAP;
		for (WarningView warningView : mWarningViews) {
			warningView.setFrame(new ViRect(GAP, yPos, getBounds().size.width - GAP * 2,
					warningView.preferredHeight()));
			yPos += warningView.getFrame().size.height + GAP;
		}
	}
	
	
	
	public void clear()
	{
		// Detaches every child view before dropping the list.
		for (WarningView warningView : mWarningViews) {
			removeSubview(warningView);
		}
		mWarningViews.clear();
	}
	
	
	
	public double getTotalHeight()
	{
		// Title height plus 1, plus each view's height and gap. With two views 50 high that gives
		// 20 + 1 + 104 = 125.
		double totalHeight = mTitleBackgroundRect.size.height;
		totalHeight += 1.0;
		for (WarningView warningView : mWarningViews) {
			totalHeight += warningView.getFrame().size.height + GAP;
		}
		return totalHeight;
	}
	
	
	
	public Warnings.WarningType getWarningType()
	{
		return mWarningType;
	}
	
	
	
	public void setWarningType(Warnings.WarningType warningType)
	{
		mWarningType = warningType;
	}
	
	
}
