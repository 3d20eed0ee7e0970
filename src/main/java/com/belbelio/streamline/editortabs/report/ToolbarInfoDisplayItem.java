/*
 * An abstract toolbar item that stacks ToolbarInfoDisplayIndicator rows over a tiled sprite
 * background. Subclasses fill mIndicators in createFields and refresh them in updateSummary, which
 * runs on every outline selection change. Label alignment is lazy: arrangeIndicators sets a flag,
 * and the next draw measures the widest description with that draw's GC, pushes a shared margin to
 * every indicator, then clears the flag. completeSetup must run after the indicators exist so they
 * receive mouse events.
 */
package com.belbelio.streamline.editortabs.report;

import com.belbelio.streamline.widget.Fonts;
import com.belbelio.streamline.widget.outline.Outline;
import com.belbelio.streamline.application.StreamlinePlugin;
import com.belbelio.streamline.vision.ViRect;
import com.belbelio.streamline.vision.ViSize;
import com.belbelio.streamline.vision.ViSpriteAtlas;
import com.belbelio.streamline.visionwidgets.toolbar.ViToolbarItem;

import java.util.ArrayList;

import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;

public abstract class ToolbarInfoDisplayItem extends ViToolbarItem implements ISelectionChangedListener
{
	private static final int    SPRITE_WIDTH  = 7;
	private static final int    SPRITE_HEIGHT = 39;
	private ViSpriteAtlas mBackgroundSprite;
	private boolean       mAlignIndicators      = true;
	protected Outline mOutline;
	protected ArrayList<ToolbarInfoDisplayIndicator> mIndicators =
			new ArrayList<ToolbarInfoDisplayIndicator>();
	
	
	
	/**
	 * This constructor neither calls createFields nor registers a listener, so mOutline stays null
	 * and no indicators are created here.
	 */
	public ToolbarInfoDisplayItem(int alignment)
	{
		super(alignment);
	}
	
	
	
	public ToolbarInfoDisplayItem(Outline outline)
	{
		super(SWT.LEFT);
		mOutline = outline;
		// createFields runs before any subclass field initializers or constructor body, so it can
		// rely only on state set up in this class. It also runs before the selection listener is
		// added.
		createFields();
		mOutline.addSelectionChangedListener(this);
	}
	
	
	
	public ToolbarInfoDisplayItem(int alignment, Outline outline)
	{
		super(alignment);
		mOutline = outline;
		createFields();
		mOutline.addSelectionChangedListener(this);
	}
	
	
	
	@Override
	public void selectionChanged(SelectionChangedEvent event)
	{
		updateSummary();
	}
	
	
	
	protected abstract void createFields();
	
	
	public abstract void updateSummary();
	
	
	
	@Override
	public void draw(GC gc, ViRect inRect)
	{
		drawBackground(gc);
	}
	
	
	
	private void drawBackground(GC gc)
	{
		final double right = ViRect.right(getBounds());
		// Calculate labels for indicators.
		if (mAlignIndicators) {
			alignIndicatorLabels(gc);
			setAlignIndicators(false);
		}
		
		// The sprite is loaded on first draw and then reused.
		if (mBackgroundSprite == null) {
			// Load the background sprite
			mBackgroundSprite = new ViSpriteAtlas(
					StreamlinePlugin.getImage("ToolbarDisplayBackground.png"),
					SPRITE_WIDTH, SPRITE_HEIGHT, 0);
		}
		
		// Draw the background
		ViRect drawRect = mBackgroundSprite.getSpriteSourceRect(0, 0);
		drawImage(gc, mBackgroundSprite.image(), drawRect, new ViRect(0.0, 0.0, SPRITE_WIDTH, SPRITE_HEIGHT));
		// Middle tiles cover x from 7 up to right minus 7, and the last tile is clipped to fit.
		// For example, with right = 300 the tiles sit at 7, 14, up to 287, and the tile at 287 is
		// cut to 6 wide so it ends at 293, where the right cap begins.
		drawRect = mBackgroundSprite.getSpriteSourceRect(1, 0);
		for (double x = SPRITE_WIDTH; x < right - SPRITE_WIDTH; x += SPRITE_WIDTH) {
			// Draw the middle background pieces
			if ((x + drawRect.size.width) > (right - SPRITE_WIDTH)) {
				drawRect.size.width = right - SPRITE_WIDTH - x;
			}
			drawImage(gc, mBackgroundSprite.image(), drawRect, new ViRect(x, 0, drawRect.size.width, SPRITE_HEIGHT));
		}
		drawRect = mBackgroundSprite.getSpriteSourceRect(2, 0);
		drawImage(gc, mBackgroundSprite.image(), drawRect,
				new ViRect(right - SPRITE_WIDTH, 0, SPRITE_WIDTH, SPRITE_HEIGHT));
	}
	
	
	
	@Override
	public void setBounds(ViRect bounds)
	{
		super.setBounds(bounds);
		
		arrangeIndicators();
	}
	
	
	
	protected void arrangeIndicators()
	{
		// Rows are 15 high, start at (8, 3) and are 6 narrower than the item, with a minimum width
		// of 1. Three indicators land at y = 3, 18 and 33.
		final double indicatorHeight = 15.0;
		double y = 3.0;
		double x = 8.0;
		
		for (int i = 0; i < mIndicators.size(); i++) {
			mIndicators.get(i).setFrame(new ViRect(x, y,
					Math.max(1.0, getBounds().size.width - 6.0), indicatorHeight));
			y += indicatorHeight;
		}
		
		// Marks the labels for realignment on the next draw, because new frames reset each
		// indicator's rects.
		setAlignIndicators(true);
	}
	
	
	
	@Override
	public ViSize defaultSize()
	{
		// The default height matches the background sprite height, so the caps fill the item
		// vertically.
		return new ViSize(300, SPRITE_HEIGHT);
	}
	
	
	
	/**
	 * Example: descriptions 40 and 62 wide give a label width of 67. The label rects are then 67
	 * wide starting at x = 5, and values start at 77. With no indicators, nothing is set.
	 */
	protected void alignIndicatorLabels(GC gc)
	{
		double valueMargin = 0.0;
		double labelWidth = 0.0;
		
		for (ToolbarInfoDisplayIndicator indicator : mIndicators) {
			labelWidth = getTextSize(indicator.getDescription(), Fonts.getNormal(), gc, true).width;
			if (labelWidth > valueMargin) {
				valueMargin = labelWidth;
			}
		}
		
		valueMargin += 5.0;
		
		for (ToolbarInfoDisplayIndicator indicator : mIndicators) {
			indicator.setValueMarginLeft(valueMargin + 10.0);
			// This reuses the existing rect's height, so each indicator must have been through
			// setBounds first, which arrangeIndicators ensures.
			indicator.setDescriptionRect(new ViRect(5, ToolbarInfoDisplayIndicator.TEXT_TOP,
					valueMargin, indicator.getDescriptionRect().size.height));
		}
	}
	
	
	
	/**
	 * Requires an attached scene.
	 */
	public void update()
	{
		setNeedsRedraw(true);
		getScene().redraw();
	}
	
	
	
	public void completeSetup()
	{
		for (ToolbarInfoDisplayIndicator indicator : mIndicators) {
			indicator.registerForMouseEvents();
		}
	}
	
	
	
	protected void setAlignIndicators(boolean value)
	{
		mAlignIndicators = value;
	}
	
	
}
