/*
 * Shows three chart-type icons, keeps the selected one as an index from 0 to 2 in mCurrentIcon,
 * and reports selection clicks to listeners. The constructor builds three fixed hit rectangles in
 * local coordinates, and mouseClick tests the local point against them, updates the index,
 * notifies listeners and asks the scene to redraw. draw reads the same index to choose each icon's
 * sprite. getChartType and setChartType convert between the index and ChartType. mouseMove and
 * mouseLeave only manage the tooltip and cursor.
 */
package com.belbelio.streamline.editortabs.timeline.graph.configuration;

import com.belbelio.eclipse.toolkit.utility.AnalyticsCollector;
import com.belbelio.streamline.model.timeline.ChartType;
import com.belbelio.streamline.application.StreamlinePlugin;
import com.belbelio.streamline.vision.ViMouseEvent;
import com.belbelio.streamline.vision.ViRect;
import com.belbelio.streamline.vision.ViSize;
import com.belbelio.streamline.vision.ViSpriteAtlas;
import com.belbelio.streamline.vision.ViView;
import com.belbelio.streamline.visionwidgets.ViEvent;
import com.belbelio.streamline.visionwidgets.ViModifyListener;

import java.util.ArrayList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;

/**
 * Three clickable chart-type icons laid out in a row. The selected icon is drawn with its
 * highlighted sprite.
 */
public class GraphConfigurationTypeIcons extends ViView
{
	/**
	 * The same sizes cut frames out of the atlas and size the hit rectangles, so changing them
	 * moves both the artwork and the clickable areas.
	 */
	private static final int SPRITE_WIDTH = 14;
	private static final int SPRITE_HEIGHT = 12;
	private static final int GAP = 8;

	/**
	 * draw and mouseClick compare against the literals 0, 1 and 2 rather than these names, so
	 * renumbering these constants also requires editing those methods.
	 */
	public static final int STACKED_CHART = 0;
	public static final int OVERLAY_CHART = 1;
	public static final int BAR_CHART = 2;

	private ViSpriteAtlas mSprites;

	/**
	 * A new view reports ChartType.STACKED until setChartType is called or an icon is clicked.
	 */
	private int mCurrentIcon = STACKED_CHART;
	/**
	 * These rectangles are fixed at construction, and setFrame does not rebuild them, so the icons
	 * always sit at the view's local origin.
	 */
	private ViRect mStackedRect;
	private ViRect mFilledRect;
	private ViRect mBarRect;

	private ArrayList<ViModifyListener> mListeners = new ArrayList<ViModifyListener>();

	public GraphConfigurationTypeIcons(ViView parentView, ViRect frame)
	{
		super(parentView);

		mSprites = new ViSpriteAtlas(StreamlinePlugin.getImage("ChartConfigChartTypeIcons.png"), SPRITE_WIDTH,
			SPRITE_HEIGHT, 0);
		init(frame);

		mStackedRect = new ViRect(0.0, 0.0, SPRITE_WIDTH, SPRITE_HEIGHT);
		// Icons start at x = 0, 22 and 44 (each 14 wide with a gap of 8).
		mFilledRect = new ViRect((SPRITE_WIDTH + GAP), 0.0, SPRITE_WIDTH, SPRITE_HEIGHT);
		mBarRect = new ViRect((2 * (SPRITE_WIDTH + GAP)), 0.0, SPRITE_WIDTH, SPRITE_HEIGHT);

		registerForMouseEvents();
	}

	@Override
	public void draw(GC gc, ViRect inRect)
	{
		// The second sprite index is 1 when the icon is selected and 0 otherwise. Sprite order in
		// the sheet is stacked 1, overlay 2, bar 0, which differs from the on-screen order.
		if (mCurrentIcon == 0)
		{
			drawImage(gc, mSprites.image(), mSprites.getSpriteSourceRect(1, 1), mStackedRect);
		}
		else
		{
			drawImage(gc, mSprites.image(), mSprites.getSpriteSourceRect(1, 0), mStackedRect);
		}

		if (mCurrentIcon == 1)
		{
			drawImage(gc, mSprites.image(), mSprites.getSpriteSourceRect(2, 1), mFilledRect);
		}
		else
		{
			drawImage(gc, mSprites.image(), mSprites.getSpriteSourceRect(2, 0), mFilledRect);
		}

		if (mCurrentIcon == 2)
		{
			drawImage(gc, mSprites.image(), mSprites.getSpriteSourceRect(0, 1), mBarRect);
		}
		else
		{
			drawImage(gc, mSprites.image(), mSprites.getSpriteSourceRect(0, 0), mBarRect);
		}
	}

	@Override
	public void mouseClick(ViMouseEvent event)
	{
		// The rectangles do not overlap, so at most one branch matches. A hit on the already
		// selected icon still notifies listeners.
		if (ViRect.isPointInRect(event.localPoint(), mStackedRect))
		{
			mCurrentIcon = 0;
		}
		else if (ViRect.isPointInRect(event.localPoint(), mFilledRect))
		{
			mCurrentIcon = 1;
		}
		else if (ViRect.isPointInRect(event.localPoint(), mBarRect))
		{
			mCurrentIcon = 2;
		}

		// A click outside every icon keeps the selection but still notifies listeners and counts
		// analytics.
		notifyListeners();
		setNeedsRedraw(true);
		getScene().redraw();
		// Both counters rise by one on every click, whichever icon was chosen.
		AnalyticsCollector.addToCount("streamline", "timeline_chart_config_set_compositing", 1);
		AnalyticsCollector.addToCount("streamline", "timeline_chart_config_set_rendering", 1);
	}

	@Override
	public void mouseMove(ViMouseEvent event)
	{
		if (ViRect.isPointInRect(event.localPoint(), mStackedRect))
		{
			getScene().setToolTip(GraphConfigurationTypeIcons_LS.STACKED_TOOL_TIP);
			setMouseCursor(SWT.CURSOR_HAND);
		}
		else if (ViRect.isPointInRect(event.localPoint(), mFilledRect))
		{
			getScene().setToolTip(GraphConfigurationTypeIcons_LS.OVERLAY_TOOL_TIP);
			setMouseCursor(SWT.CURSOR_HAND);
		}
		else if (ViRect.isPointInRect(event.localPoint(), mBarRect))
		{
			getScene().setToolTip(GraphConfigurationTypeIcons_LS.BAR_TOOL_TIP);
			setMouseCursor(SWT.CURSOR_HAND);
		}
		else
		{
			// Away from the icons only the cursor is reset, and the last tooltip stays until
			// mouseLeave clears it.
			setMouseCursor(SWT.CURSOR_ARROW);
		}
	}

	@Override
	public void mouseLeave(ViMouseEvent event)
	{
		getScene().setToolTip(""); //$NON-NLS-1$
		setMouseCursor(SWT.CURSOR_ARROW);
	}

	@Override
	public void setFrame(ViRect frame)
	{
		super.setFrame(frame);
		setBounds(frame.clone(true, true, false, false));
	}

	public static ViSize preferredSize()
	{
		// 14 * 3 + 2 * 8 = 58 wide by 12 high, matching the three rectangles.
		return new ViSize((SPRITE_WIDTH * 3 + 2 * GAP), SPRITE_HEIGHT);
	}

	public ChartType getChartType()
	{
		switch (mCurrentIcon)
		{
		case OVERLAY_CHART:
		{
			return ChartType.OVERLAY;
		}
		case BAR_CHART:
		{
			return ChartType.BAR;
		}
		// Any unknown index reports STACKED.
		default:
		{
			return ChartType.STACKED;
		}
		}
	}

	/**
	 * Any other value, null included, selects stacked. Unlike mouseClick, this neither notifies
	 * listeners nor redraws, so callers must request a redraw themselves.
	 */
	public void setChartType(ChartType type)
	{
		if (type == ChartType.BAR)
		{
			mCurrentIcon = BAR_CHART;
		}
		else if (type == ChartType.OVERLAY)
		{
			mCurrentIcon = OVERLAY_CHART;
		}
		else
		{
			mCurrentIcon = STACKED_CHART;
		}
	}

	public void addListener(ViModifyListener listener)
	{
		// Duplicate listeners are ignored, so each registered listener is called once per
		// notification.
		if (!mListeners.contains(listener))
		{
			mListeners.add(listener);
		}
	}

	public void removeListener(ViModifyListener listener)
	{
		mListeners.remove(listener);
	}

	public void notifyListeners()
	{
		for (ViModifyListener listener : mListeners)
		{
			// Each listener receives its own ViEvent whose source is this view.
			listener.modified(new ViEvent(this));
		}
	}
}
