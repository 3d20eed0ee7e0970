/*
 * Custom-drawn toolbar item for the live view: a three-slice background, an LED time display, a
 * KITT activity bar and a rounded duration label, with a highlight layer on top. The
 * sub-components and the background atlas are created lazily on the first draw, so
 * updateTimeDisplay and updateActivityIndicator do nothing before then, while hideKITT, showKITT
 * and setBuffering need draw to have run. setDuration changes the label text, CTMupdated rebuilds
 * the label's shape from that text, and mouseMove picks a tooltip from the duration value.
 */
package com.belbelio.streamline.live.toolbaritems;

import com.belbelio.eclipse.toolkit.utility.text.TextMeasurer;
import com.belbelio.streamline.widget.Fonts;
import com.belbelio.streamline.editortabs.timeline.infopanel.KITT;
import com.belbelio.streamline.editortabs.timeline.infopanel.LEDDisplayView;
import com.belbelio.streamline.application.StreamlinePlugin;
import com.belbelio.streamline.vision.ViColor;
import com.belbelio.streamline.vision.ViMouseEvent;
import com.belbelio.streamline.vision.ViPath;
import com.belbelio.streamline.vision.ViRect;
import com.belbelio.streamline.vision.ViSize;
import com.belbelio.streamline.vision.ViSpriteAtlas;
import com.belbelio.streamline.visionwidgets.toolbar.ViToolbarItem;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;

public class LiveToolbarDisplayItem extends ViToolbarItem {

	/**
	 * Size of one atlas cell: background slices are 10 pixels wide and as tall as the item.
	 */
	private static final int SPRITE_WIDTH = 10;
	private static final int SPRITE_HEIGHT = 39;

	private ViSpriteAtlas mBackgroundSprite = null;
	private LEDDisplayView mLEDDisplay;
	private KITT mKITT;
	private boolean mBuffering;
	
	/**
	 * -1 means no duration has been set; 0, 1 and larger values pick different tooltips in
	 * mouseMove.
	 */
	private int mDuration = -1;
	private String mDurationString = LiveToolbarDisplayItem_LS.DURATION_KEEP_ALL;
	private ViRect mDurationIndicatorRect;
	private ViPath mDurationIndicatorPath;
	
	public LiveToolbarDisplayItem() 
	{
		super(SWT.LEFT);
		registerForMouseEvents();
	}

	public LiveToolbarDisplayItem(int alignment) 
	{
		super(alignment);
		registerForMouseEvents();
	}

	/**
	 * Frees the native path before the superclass disposes the item.
	 */
	public void dispose()
	{
		if (mDurationIndicatorPath != null)
		{
			mDurationIndicatorPath.dispose();
			mDurationIndicatorPath = null;
		}

		super.dispose();
	}
	
	/**
	 * The highlight is drawn last so it lies over the background and the duration label.
	 */
	public void draw(GC gc, ViRect inRect)
	{
		drawBackground(gc);
		drawComponents();
		drawDurationIndicator(gc);
		
		drawHighlight(gc);
	}
	
	private void drawBackground(GC gc)
	{
		double width = ViRect.right(getBounds());
		
		if (mBackgroundSprite == null)
			mBackgroundSprite = new ViSpriteAtlas(StreamlinePlugin.getImage("TimelineToolbarDisplayBackground.png"), SPRITE_WIDTH, SPRITE_HEIGHT, 0);

		drawImage(gc, mBackgroundSprite.image(), mBackgroundSprite.getSpriteSourceRect(0, 0), new ViRect(0.0, 0.0, SPRITE_WIDTH, SPRITE_HEIGHT));
		
		ViRect drawRect = mBackgroundSprite.getSpriteSourceRect(1, 0);
		// The middle slice is tiled from x=10 up to the right cap; for width 245, tiles start at
		// 10, 20, … 230, and the last is cut to 5 pixels so it ends at 235, where the right cap
		// begins.
		for (double i = SPRITE_WIDTH; i < width - SPRITE_WIDTH; i += SPRITE_WIDTH)
		{
			if (i + drawRect.size.width > width - SPRITE_WIDTH)
				drawRect.size.width = (width - SPRITE_WIDTH) - i;
			drawImage(gc, mBackgroundSprite.image(), drawRect, new ViRect(i, 0.0, drawRect.size.width, SPRITE_HEIGHT));
		}
		
		drawImage(gc, mBackgroundSprite.image(), mBackgroundSprite.getSpriteSourceRect(2, 0), new ViRect(width - SPRITE_WIDTH, 0.0, SPRITE_WIDTH, SPRITE_HEIGHT));
	}

	/**
	 * Same three-slice layout as drawBackground, but taken from atlas row 1.
	 */
	private void drawHighlight(GC gc)
	{
		double width = ViRect.right(getBounds());
		
		if (mBackgroundSprite == null)
			mBackgroundSprite = new ViSpriteAtlas(StreamlinePlugin.getImage("TimelineToolbarDisplayBackground.png"),
                    SPRITE_WIDTH, SPRITE_HEIGHT, 0);
		
		drawImage(gc, mBackgroundSprite.image(), mBackgroundSprite.getSpriteSourceRect(0, 1), new ViRect(0.0, 0.0, SPRITE_WIDTH, SPRITE_HEIGHT));
		
		ViRect drawRect = mBackgroundSprite.getSpriteSourceRect(1, 1);
		for (double i = SPRITE_WIDTH; i < width - SPRITE_WIDTH; i += SPRITE_WIDTH)
		{
			if (i + drawRect.size.width > width - SPRITE_WIDTH)
				drawRect.size.width = (width - SPRITE_WIDTH) - i;
			drawImage(gc, mBackgroundSprite.image(), drawRect, new ViRect(i, 0.0, drawRect.size.width, SPRITE_HEIGHT));
		}
		
		drawImage(gc, mBackgroundSprite.image(), mBackgroundSprite.getSpriteSourceRect(2, 1), new ViRect(width - SPRITE_WIDTH, 0.0, SPRITE_WIDTH, SPRITE_HEIGHT));
	}
	
	private void drawComponents()
	{
		if (mLEDDisplay == null)
			mLEDDisplay = new LEDDisplayView(this, new ViRect(65.0, 2.0, 120.0, 22.0), LiveToolbarDisplayItem_LS.TIME_TOOLTIP);
		
		if (mKITT == null)
		{
            // KITT spans the item width less a 5-pixel margin on each side, fixed when it is
            // created; at the default width of 250 it is 240 wide.
            mKITT = new KITT(this, new ViRect(5.0, 26.0, getBounds().size.width - 10.0, 8.0));
			mKITT.setTooltip(LiveToolbarDisplayItem_LS.KITT_REAL_TIME_TOOLTIP);
		}
	}
	
	private void drawDurationIndicator(GC gc)
	{
		// Nothing is drawn until CTMupdated has built the rect and path.
		if (mDurationString == null || mDurationIndicatorPath == null || mDurationIndicatorRect == null)
			return;
		
		setBackgroundColor(new ViColor(49, 85, 156), gc);
		setAntialiasing(true, gc);		
		fillPath(mDurationIndicatorPath, gc);
		setAntialiasing(false, gc);
		setForegroundColor(ViColor.blackColor(), gc);
		setFont(Fonts.getSmall(), gc);
		drawStringInRect(gc, mDurationString, mDurationIndicatorRect, SWT.CENTER, false, false);
	}
	
	public ViSize defaultSize()
	{
		return new ViSize(250.0, 39.0);
	}

    public void CTMupdated()	{
        if (mDurationString != null) {
            if (mDurationIndicatorPath != null) {
                mDurationIndicatorPath.dispose();
            }
            // Pill width is the text width in the small font plus 10; a height of 14 with corner
            // radius 7 gives fully rounded ends.
            mDurationIndicatorRect = new ViRect(5.0, 3.0, TextMeasurer.getExtent(Fonts.getSmall(), mDurationString).x + 10.0, 14.0);

            mDurationIndicatorPath = ViPath.roundedRect(this, mDurationIndicatorRect, 7.0f);
        }
    }
	
	public void update()
	{
		setNeedsRedraw(true);
		getScene().redraw();
	}

	public void updateTimeDisplay(long time)
	{
		if (mLEDDisplay != null)
			mLEDDisplay.update(time);
	}
	
	public void updateActivityIndicator()
	{
		if (mKITT != null)
			mKITT.update();
	}
	
	/**
	 * Assumes draw has already created the KITT bar.
	 */
	public void hideKITT()
	{
		mKITT.setHidden(true);
	}
	
	public void showKITT()
	{
		mKITT.setHidden(false);
	}
	
	public void setBuffering(boolean buffering)
	{
		// Acts only on a change of state, so repeated calls with the same value leave the colour
		// and tooltip alone.
		if(buffering && !mBuffering)
		{
			mKITT.setElementColor(ViColor.redColor());
			mKITT.setTooltip(LiveToolbarDisplayItem_LS.KITT_BUFFERING_TOOLTIP);
		}
		else if(!buffering && mBuffering)
		{
			mKITT.setElementColorToDefault();
			mKITT.setTooltip(LiveToolbarDisplayItem_LS.KITT_REAL_TIME_TOOLTIP);
		}
		
		mBuffering = buffering;
	}

	public void setDuration(int value)
	{
		mDuration = value;
		
		// A value of 1 uses the singular format, and any other value except -1 (including 0) uses
		// the plural one; -1 keeps the previous text. The pill shape is rebuilt only by
		// CTMupdated.
		if (value == 1)
		{
			mDurationString = String.format(LiveToolbarDisplayItem_LS.DURATION_FORMAT,
					Integer.valueOf(value));
		}
		else if (value != -1)
		{
			mDurationString = String.format(LiveToolbarDisplayItem_LS.DURATION_FORMAT_PLURAL,
					Integer.valueOf(value));
		}
	}

    @Override
	public void mouseMove(ViMouseEvent theEvent)
	{
		setMouseCursor(SWT.CURSOR_ARROW);

		if (mDurationIndicatorRect != null)
		{
			if (ViRect.isPointInRect(theEvent.localPoint(), mDurationIndicatorRect))
			{
				// Inside the pill the tooltip follows mDuration; outside it, while a pill exists,
				// the tooltip is left as it was.
				switch (mDuration)
				{
				case -1:
					getScene().setToolTip(LiveToolbarDisplayItem_LS.TOOLTIP);
					break;
					
				case 0:
					getScene().setToolTip(LiveToolbarDisplayItem_LS.TOOLTIP_DISCARD);
					break;
					
				case 1:
					getScene().setToolTip(LiveToolbarDisplayItem_LS.TOOLTIP_KEEP);
					break;
					
				default:
					getScene().setToolTip(String.format(LiveToolbarDisplayItem_LS.TOOLTIP_KEEP_PLURAL, Integer.valueOf(mDuration)));
					break;
				}
			}
		}
        else
			getScene().setToolTip("");
	}

    @Override
	public void mouseLeave(ViMouseEvent theEvent)
	{
		getScene().setToolTip("");
	}
	
}
