package com.belbelio.streamline.editortabs.timeline.infopanel;

import com.belbelio.streamline.editortabs.timeline.TimelineScene;
import com.belbelio.streamline.application.StreamlinePlugin;
import com.belbelio.streamline.vision.ViRect;
import com.belbelio.streamline.vision.ViSize;
import com.belbelio.streamline.vision.ViSpriteAtlas;
import com.belbelio.streamline.visionwidgets.toolbar.ViToolbar;
import com.belbelio.streamline.visionwidgets.toolbar.ViToolbarItem;

import org.eclipse.swt.graphics.GC;

/**
 * Constitutes container for all the displays within the info panel, providing background
 * and boundaries
 * 
 */
public class ToolbarDisplayItem extends ViToolbarItem {
	/**
	 * The background atlas has three columns (left cap, tile, right cap) in two rows: row 0 is the
	 * background, row 1 the highlight.
	 */
	private static final int SPRITE_WIDTH = 10;
	private static final int SPRITE_HEIGHT = 39;
	private ViSpriteAtlas mBackgroundSprite = null;
	private ResolutionDisplayView mResolutionDisplay;
	private LEDDisplayView mLEDDisplay;
	private TimelineOverviewDisplayView mTimelineOverviewDisplay;
	private DataLengthIndicatorView mDataLengthIndicator;
	private ProcessCountIndicatorView mProcessCountIndicator;
	private TimelineScene mScene;

	public ToolbarDisplayItem(TimelineScene scene) {
		super(ViToolbar.LEFT);
		mScene = scene;
	}

	public ToolbarDisplayItem(TimelineScene scene, int alignment) {
		super(alignment);
		mScene = scene;
	}

	@Override
	public void draw(GC gc, ViRect inRect) {
		// Background first, then lazy child creation, then the highlight drawn on top of the
		// background.
		drawBackground(gc);
		drawComponents();
		drawHighlight(gc);
	}

	private void drawBackground(GC gc) {
		double right = ViRect.right(getBounds());

		// Defer image loading until draw is first called
		if (mBackgroundSprite == null) {
			mBackgroundSprite = new ViSpriteAtlas(
					StreamlinePlugin.getImage("TimelineToolbarDisplayBackground.png"), //$NON-NLS-1$
					SPRITE_WIDTH, SPRITE_HEIGHT, 0);
		}

		drawImage(gc, mBackgroundSprite.image(),
				mBackgroundSprite.getSpriteSourceRect(0, 0), new ViRect(0, 0,
						SPRITE_WIDTH, SPRITE_HEIGHT));

		// draw backgrounds step by step to fill the entire area

		ViRect drawRect = mBackgroundSprite.getSpriteSourceRect(1, 0);
		// Tiles the middle between the two caps. For right = 250: the left cap covers 0..10, tiles
		// cover 10..240 and the right cap covers 240..250.
		for (double x = SPRITE_WIDTH; x < right - SPRITE_WIDTH; x += SPRITE_WIDTH) {

			// Clips the last tile so it ends where the right cap begins. The width stays above
			// zero.
			if (x + drawRect.size.width > (right - SPRITE_WIDTH))
				drawRect.size.width = (right - SPRITE_WIDTH) - x;

			drawImage(gc, mBackgroundSprite.image(), drawRect, new ViRect(x, 0,
					drawRect.size.width, SPRITE_HEIGHT));

		}

		drawImage(gc, mBackgroundSprite.image(),
				mBackgroundSprite.getSpriteSourceRect(2, 0), new ViRect(right
						- SPRITE_WIDTH, 0, SPRITE_WIDTH, SPRITE_HEIGHT));

	}

	private void drawHighlight(GC gc) {
		double right = ViRect.right(getBounds());

		// Defer image loading until draw is first called
		if (mBackgroundSprite == null) {
			mBackgroundSprite = new ViSpriteAtlas(
					StreamlinePlugin.getImage("TimelineToolbarDisplayBackground.png"), //$NON-NLS-1$
					SPRITE_WIDTH, SPRITE_HEIGHT, 0);
		}

		drawImage(gc, mBackgroundSprite.image(),
				mBackgroundSprite.getSpriteSourceRect(0, 1), new ViRect(0, 0,
						SPRITE_WIDTH, SPRITE_HEIGHT));

		// draw backgrounds step by step to fill the entire area

		ViRect drawRect = mBackgroundSprite.getSpriteSourceRect(1, 1);
		for (double x = SPRITE_WIDTH; x < right - SPRITE_WIDTH; x += SPRITE_WIDTH) {

			if (x + drawRect.size.width > (right - SPRITE_WIDTH))
				drawRect.size.width = (right - SPRITE_WIDTH) - x;

			drawImage(gc, mBackgroundSprite.image(), drawRect, new ViRect(x, 0,
					drawRect.size.width, SPRITE_HEIGHT));

		}

		drawImage(gc, mBackgroundSprite.image(),
				mBackgroundSprite.getSpriteSourceRect(2, 1), new ViRect(right
						- SPRITE_WIDTH, 0, SPRITE_WIDTH, SPRITE_HEIGHT));

	}

	/**
	 * Each child is created only once, at the first draw. The overview width comes from the bounds
	 * at that time and is not changed afterwards.
	 */
	private void drawComponents() {
		if (mResolutionDisplay == null)
			mResolutionDisplay = new ResolutionDisplayView(this, new ViRect(5,
					5, 55, 15), mScene);
		if (mTimelineOverviewDisplay == null)
			mTimelineOverviewDisplay = new TimelineOverviewDisplayView(this,
					new ViRect(5, 26, getBounds().size.width
							- SPRITE_WIDTH, 8), mScene);
		if (mLEDDisplay == null)
			mLEDDisplay = new LEDDisplayView(this, new ViRect(55, 2, 120, 22),
					ToolbarDisplayItem_LS.TIME_TOOLTIP);
		if (mDataLengthIndicator == null)
			mDataLengthIndicator = new DataLengthIndicatorView(this,
					new ViRect(175, 2, 70, 15), mScene);
		if (mProcessCountIndicator == null)
			mProcessCountIndicator = new ProcessCountIndicatorView(this,
					new ViRect(175, 12, 70, 15), mScene);
	}

	/**
	 * Report default panel size, typically used for layouts
	 */
	@Override
	public ViSize defaultSize() {
		// Height matches the sprite height so the background fills it exactly.
		return new ViSize(250, SPRITE_HEIGHT);
	}

	/**
	 * Update panel display
	 */
	public void update() {
		setNeedsRedraw(true);
		getScene().redraw();
	}

	/**
	 * Update the time shown in the LED display and redraw
	 * @param time
	 */
	public void updateTimeDisplay(long time) {

		// Does nothing until the first draw has created the LED display.
		if (mLEDDisplay != null) {
			mLEDDisplay.update(time);
			getScene().redraw();
		}
	}

	/**
	 * Set scene for components of the display panel
	 * @param scene {@link TimelineScene}
	 */
	public void setScene(TimelineScene scene) {
		// Call only after the first draw, since the child views are created there.
		mResolutionDisplay.setScene(scene);
		mTimelineOverviewDisplay.setScene(scene);
		mDataLengthIndicator.setScene(scene);
		mProcessCountIndicator.setScene(scene);
	}


}
