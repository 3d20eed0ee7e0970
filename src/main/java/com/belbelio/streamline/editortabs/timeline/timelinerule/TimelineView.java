package com.belbelio.streamline.editortabs.timeline.timelinerule;

import com.belbelio.streamline.widget.Fonts;
import com.belbelio.streamline.editortabs.timeline.CSMSelection;
import com.belbelio.streamline.editortabs.timeline.Common;
import com.belbelio.streamline.editortabs.timeline.TimelineScene;
import com.belbelio.streamline.editortabs.timeline.bookmark.Bookmark;
import com.belbelio.streamline.editortabs.timeline.bookmark.BookmarkAnnotationView;
import com.belbelio.streamline.editortabs.timeline.calipers.CaliperView;
import com.belbelio.streamline.editortabs.timeline.genericviews.ScrollView2;
import com.belbelio.streamline.vision.ViColor;
import com.belbelio.streamline.vision.ViMouseEvent;
import com.belbelio.streamline.vision.ViPoint;
import com.belbelio.streamline.vision.ViRect;
import com.belbelio.streamline.vision.ViView;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;

public class TimelineView extends ViView
{
    private static final ViColor BG_HIGHLIGHT = new ViColor(0.86, 0.86, 0.86);
    private static final ViColor BG_SHADOW = new ViColor(0.15, 0.15, 0.15);
	
    private ViColor MARKERS = new ViColor(0.2, 0.2, 0.2);

	private ViColor mBgColorBottom = ViColor.midGrayColor();
	private ViColor mBgColorTop = ViColor.midGrayColor();
	
	private ViRect mBackgroundRect = new ViRect();
	private ViRect mBackgroundHighlightRect = new ViRect();
	private ViRect mBackgroundShadowRect = new ViRect();
	
	private double TICK_HEIGHT = 6;
	private double SHORT_TICK_HEIGHT = 3;
	
	private static final String EMPTY = ""; //$NON-NLS-1$

    private static final double PADDING = 10;
    private static final double BOOKMARK_SPRITE_HEIGHT = 6;
    
    
	private double mSlotWidth = 5.0;

	private int mStart = 0;

	private CSMSelection mSelection;
    
	private CaliperView mCaliper;
 
	private TimelineScene mScene;
	
	private ViRect mVisualCueRect = null;
	private List<Bookmark> mBookmarks = new ArrayList<Bookmark>();
	
	private long mLastMouseIndex = -1;
	private ScrollView2 mMidView;
	
	public TimelineView(ViView parent, ViRect frame) 
	{
		super(parent);
		init(frame);
		
		// Get a handle to the scene
		mScene = (TimelineScene) getScene();
		
    	mSelection = new CSMSelection(1, mScene.getZoomController().getScale());
    	
    	// Get a handle to the scroll view that we should keep aligned
    	mMidView = mScene.getMidView();
    	
        // Caliper
    	mCaliper = new CaliperView(this, new ViRect(103, 0, 100, 15), 0, 20000);
        
		mBgColorBottom = new ViColor(0.73, 0.73, 0.73);
		mBgColorTop = new ViColor(0.91, 0.91, 0.91);
		
		registerForMouseEvents();
	}
	
	public void setBookmarks(List<Bookmark> bookmarks)
	{
		setNeedsRedraw(true);
		// The list is kept by reference, so later changes made by the caller show up on the next
		// redraw.
		mBookmarks = bookmarks;
	}
	
	public void draw(GC gc, ViRect inRect) 
	{
		setForegroundColor(mBgColorTop, gc);
		setBackgroundColor(mBgColorBottom, gc);
		fillRectangleWithGradient(mBackgroundRect, gc, true);
				
		setBackgroundColor(BG_HIGHLIGHT, gc);
		fillRectangle(mBackgroundHighlightRect, gc);
				
		setBackgroundColor(BG_SHADOW, gc);
		fillRectangle(mBackgroundShadowRect, gc);
				
		// Draw order matters. The cue, markers, selection and bookmarks are painted after the
		// background, and bookmarks go last so they sit on top.
		drawVisualCue(gc);
		drawMarkers(gc);		
		drawCrossSection(gc);
		drawBookmarks(gc);		
	}
	
	private void drawVisualCue(GC gc) 
	{
        if (mVisualCueRect != null) 
        {
        	setDrawingOpacity(0.3, gc);
        	setBackgroundColor(ViColor.blackColor(), gc);
            fillRectangle(mVisualCueRect, gc);
            // Opacity is shared GC state and must be restored, or every later fill would be
            // translucent.
            setDrawingOpacity(1.0, gc);
        }
    }
	
	private void drawMarkers(GC gc)
	{
		// Bottom y position of mid view, and where we're drawing from
		double height = getBounds().size.height;
		
		// The x position of the marker and it's string
		double lastRight = -1;
		double nextStringX = -1;
		double nextStringWidth = -1;
		String nextString = EMPTY;
		boolean skipOdd = false;		
	
		// Calculate start and end indices
		int index = mStart - (int) (mScene.getHandleWidth() / mSlotWidth);
		// max is one past the last slot that fits in the visible width, counted from mStart.
		int max = ((int) (getBounds().size.width / mSlotWidth)) + mStart;
		
		// Array list of time values
		ArrayList<TimeValue> values = new ArrayList<TimeValue>();
		
		// Settings for the stream line view
		setFont(Fonts.getSmall(), gc);
		setBackgroundColor(MARKERS, gc);		
		setForegroundColor(MARKERS, gc);	
		
		// Loop through each slot width and add the times
		for (; index < max; ++index)
		{
			// We do not draw anything in front of 0 seconds
			if ( index < 0 )
				continue;

			// Only populate every 10 or so ticks
			boolean drawTimeIndex = false;
			// Tick positions are shifted right by the handle width, so slot 0 sits just after the
			// handle.
			double tickX = index * mSlotWidth + mScene.getHandleWidth();
			double tickHeight;			
			// Every tenth slot gets a tall tick and a time label, and the rest get short ticks.
			if (index % 10 != 0)
			{
				tickHeight = SHORT_TICK_HEIGHT;
			}
			else 
			{
				tickHeight = TICK_HEIGHT;
				drawTimeIndex = true;
			}
			
			// Fill the rectangle for the tick
			fillRectangle(new ViRect(tickX, height - tickHeight, 1, tickHeight), gc);
		
			// If we should draw the time index
			if (drawTimeIndex)
			{
				// Obtain the time index string for the index
				TimeValue v = new TimeValue(nextStringX, nextStringWidth, nextString, index);
					
				// Get the time index of the marker
				if (v.x == -1)
				{
					// The label is measured here only for the first labelled tick. After that,
					// each label reuses the text, width and position computed for index + 10 on
					// the previous labelled tick.
					v.text = getTimeString(index);
					v.width = getTextSize(v.text, gc, true).width + PADDING;
					v.x = index * mSlotWidth + mScene.getHandleWidth();
					v.x = v.x - (v.width / 2.0);
				}
				
				// Compute the next time index label
				nextString = getTimeString(index + 10);
				// The label width includes PADDING, and the label is centred on its tick by
				// shifting it left by half that width.
				nextStringWidth = getTextSize(nextString, gc, true).width + PADDING;
				nextStringX = (index + 10) * mSlotWidth + mScene.getHandleWidth();
				nextStringX = nextStringX - (nextStringWidth / 2.0);
					
				// Labels overlap, so skip every other one
				if ((v.right() >= nextStringX) || (v.x <= lastRight))
					skipOdd = true;
					
				// Last drawn is now current right
				lastRight = v.right();
					
				// Add the value
				values.add(v);
			}
		}
		
		// Draw the marker time indexes
		for (int i = 0; i < values.size(); ++i)
		{
        	// Render all the time indices
        	boolean renderValue = true;
            TimeValue v = (TimeValue) values.get(i);         
            // skipOdd covers the whole pass. If any neighbouring pair overlapped, only labels on
            // multiples of 20 are drawn, which halves the label density everywhere.
            if (skipOdd && (v.index % 20 != 0))
            	renderValue = false;
            
            // Draw the time index
            if (renderValue)
            	drawStringInRect(gc, v.text, new ViRect(v.x, 4.0, v.width, height), SWT.CENTER, true, false);   
		}
	}
	
	private void drawCrossSection(GC gc)
    {
       if (mSelection.start() > -1)
        {
            // The +1 here and the -1 on the width keep the slot boundary lines visible at both
            // ends of the selection.
            double x = mScene.getHandleWidth() + mSelection.start() * mSlotWidth + 1;
            setBackgroundColor(new ViColor(0.5, 0.5, 0.9), gc);
        
            setDrawingOpacity(0.5, gc);
            fillRectangle(x, 0, mSelection.length() * mSlotWidth - 1, getBounds().size.height, gc);
            setDrawingOpacity(1.0, gc);
        }
    }
	
	public void drawBookmarks(GC gc)
	{	
		// Scale factor and index
		int factor = mScene.getZoomController().getScaleFactor();
		// Bookmark time indices are compared against index and max, so both bounds are scaled into
		// time-index units by multiplying slot positions by the scale factor.
		int index = ((mStart - (int) (mScene.getHandleWidth() / mSlotWidth)) * factor);
		int max = ((int) (getBounds().size.width / mSlotWidth + mStart)) * factor;
		int lastIndex = -1;
		double x = mScene.getHandleWidth();
		double y = getBounds().size.height - BOOKMARK_SPRITE_HEIGHT;
		
		// We loop through the list of bookmarks
		//	plotting their x positions
		for (Bookmark bookmark : mBookmarks)
		{
			// Calculate index
			double location = (double)bookmark.getTimeIndex() / (double)factor;
			// Converts a time index to the nearest slot, rounding half up. With factor 4, time
			// index 10 gives 2.5, which rounds to slot 3, while time index 9 gives 2.25, which
			// rounds to slot 2.
			location = Math.round(location);

			// We only draw one bookmark per scene
			//	under the current scale
			if ((int)location == lastIndex)
			{
				// Several bookmarks that round to the same slot draw one sprite. This only
				// collapses neighbours that are adjacent in mBookmarks, so the list is expected in
				// ascending time-index order.
				continue;
			}
			
			// Out of bounds to the left
			if (bookmark.getTimeIndex() < index)
			{
				continue;
			}
			
			// We've draw till the end
			if (bookmark.getTimeIndex() > max)
			{
				// Stopping at the first bookmark past max instead of skipping it also depends on
				// that ascending order.
				break;
			}

			ViColor bottomColor = ViColor.darkenColor(bookmark.getColor(), 0.3);
			ViColor topColor = bookmark.getColor();
			
			ViColor leftTopColor = ViColor.lightenColor(bottomColor, 0.25);
            ViColor leftBottomColor = ViColor.lightenColor(topColor, 0.25);
            ViColor rightTopColor = ViColor.darkenColor(bottomColor, 0.25);
            ViColor rightBottomColor = ViColor.darkenColor(topColor, 0.25);
			
			// Bookmark x position is rounded to the nearest scene
			//	position
			x = location * mSlotWidth;
			x += mScene.getHandleWidth();	
			
			// Left edge
			setBackgroundColor(leftBottomColor, gc);
			setForegroundColor(leftTopColor, gc);
			fillRectangleWithGradient(new ViRect(x, y, 1, BOOKMARK_SPRITE_HEIGHT), gc, true);
			
			// Right Edge
			setBackgroundColor(rightBottomColor, gc);
			setForegroundColor(rightTopColor, gc);
			// The sprite is one slot wide: a 1 px left edge, a 1 px right edge at x + slotWidth -
			// 1, and a body of slotWidth - 2 between them.
			fillRectangleWithGradient(new ViRect(x + mSlotWidth - 1, y, 1, BOOKMARK_SPRITE_HEIGHT), gc, true);
			
			setBackgroundColor(topColor, gc);
			setForegroundColor(bottomColor, gc);
			fillRectangleWithGradient(new ViRect(x + 1, y, mSlotWidth - 2, BOOKMARK_SPRITE_HEIGHT), gc, true);
			
			if ((bookmark.getCaption() != null) 
				&& (bookmark.getCaption().length() > 0))
			{
			    // The caption marker uses white on dark bookmarks and black on light ones so it
			    // stays visible.
			    if (ViColor.perceivedBrightness(bottomColor) < 0.5)
	            {
	                setBackgroundColor(ViColor.whiteColor(), gc);
	            }
	            else
	            {
	                setBackgroundColor(ViColor.blackColor(), gc);
	            }
			    
			    setDrawingOpacity(0.5, gc);
			    fillRectangle(new ViRect(x + 1, y + 1, 3, 3), gc);
			    
			    // The cross is painted over the 3x3 square at half opacity again, so the centre
			    // cross comes out stronger than the corners.
			    setDrawingOpacity(0.5, gc);
			    fillRectangle(new ViRect(x + 2, y + 1, 1, 3), gc);
			    fillRectangle(new ViRect(x + 1, y + 2, 3, 1), gc);
			    
			    setDrawingOpacity(1.0, gc);
			}
			
			// Set last index
			lastIndex = (int)location;
		}
	}
	
    @Override
    public void mouseDown(ViMouseEvent event)
    {
    	// Right mouse button down
        if (event.button3())
        {
        	// Set the caliper location X
        	ViPoint caliperLocation = new ViPoint(event.devicePoint());
        	// The menu location is shifted by the handle width and by the bounds origin, which
        	// holds the scroll offset.
        	caliperLocation.x -= mScene.getHandleWidth() - getBounds().point.x;
        			
        	// Calculate current scale index
			int currentScaleIndex = (int) Math.floor((event.localPoint().x - mScene.getHandleWidth()) / mSlotWidth); 
			
        	// Retrieve the bookmark at our location
        	Bookmark bookmark = bookmarkExistsAtIndex(currentScaleIndex);
        	mScene.showContextMenu(caliperLocation, event.devicePoint(), bookmark, false);
        }
    }

	@Override
	public void mouseMove(ViMouseEvent event)
	{
	    setMouseCursor(0);
	    
	    // This snaps the pointer to the left edge of the slot under it. Positions left of the
	    // handle give negative slots.
	    double x = Math.floor((event.localPoint().x - mScene.getHandleWidth()) / mSlotWidth) * mSlotWidth;
		
		int currentScaleIndex = (int) Math.floor((event.localPoint().x - mScene.getHandleWidth()) / mSlotWidth);

		// Set the x value that takes into account handle widths
		x += mScene.getHandleWidth();
		
		// The hover cue is only shown over the timeline, not over the handle area.
		if (x >= mScene.getHandleWidth())
			mVisualCueRect = new ViRect(x, 0, mSlotWidth, getBounds().size.height);
		else
		    mVisualCueRect = null;
		
		Bookmark bookmark = bookmarkExistsAtIndex(currentScaleIndex);
		if (bookmark != null)
		{
            // Only show the popup when not obscured by the vertical scroller
            if ((event.localPoint().x < ViRect.right(getBounds()) - mScene.getScrollBarWidth() 
                && mMidView.isScrollBarVisible())
                || !mMidView.isScrollBarVisible())
            {
                // The popup time is computed from the raw bookmark time index at the densest
                // scale, so it does not depend on the current zoom.
                String time = Common.getPositionTime(bookmark.getTimeIndex(), mScene.getZoomController().getDensestScale()) + "s"; //$NON-NLS-1$
                if (bookmark.getCaption() != null)
                {
                    if (bookmark.getCaption().length() > 0)
                        mScene.setUpBookmarkPopup(bookmark, translateX(x + 2), time, bookmark.getCaption());
                    else
                        mScene.setUpBookmarkPopup(bookmark, translateX(x + 2), time, null);
                }
                else
                {
                    mScene.setUpBookmarkPopup(bookmark, translateX(x + 2), time, null);
                }
                
                // Update the bookmark index
                mLastMouseIndex = currentScaleIndex;
            }
		}
		else 
		{
			// A popup shown for a slot stays up while the pointer remains in that slot. Moving to
			// a different slot without a bookmark hides it.
			if ((currentScaleIndex < mLastMouseIndex) 
					|| (currentScaleIndex > mLastMouseIndex))
				mScene.hideBookmarkPopup();
		}
		
		// Calculate x for index and round up to floor
       	mScene.updateTimeIndexDisplay(
       			(long) (Math.floor(((event.localPoint().x - mScene.getHandleWidth()) / mSlotWidth)) 
       					* mScene.getZoomController().getScaleFactorMicroseconds()));
		
		// Force redrawing
		setNeedsRedraw(true);
		mScene.redraw();
	}
	
	@Override
	public void mouseDoubleClick(ViMouseEvent event)
	{
	    // Calculate x for index and round up to floor
        int currentScaleIndex = (int) Math.floor((event.localPoint().x - mScene.getHandleWidth()) / mSlotWidth); 
        
        // Remove existing bookmark annotation views
        for (Bookmark b : mBookmarks)
        {
            // Any open annotation view is closed before a new bookmark is added or another one is
            // opened.
            b.removeBookmarkAnnotationView(mScene);
        }
        
        // Retrieve the bookmark at our location
        Bookmark bookmark = bookmarkExistsAtIndex(currentScaleIndex);
		// The slot is converted back to a time index. Clicks in the handle area give a negative
		// position and clicks past the data end give an out-of-range one; both add nothing.
		if (bookmark == null) 
		{
			// Get the start time index for the next scale
			int position = currentScaleIndex * mScene.getZoomController().getScaleFactor();
			
			// Add the bookmark instance on the view 
			if ((position >= 0) && (position < mScene.getTimelineModelController().getDataLength()))
				mScene.getBookmarkController().addBookmark(position, EMPTY);	
		}
		else
		{
		    // Hide the bookmark popup
		    mScene.hideBookmarkPopup();
		    
		    // Show the annotation view for this bookmark
		    showBookmarkAnnotationView(bookmark, false, bookmark.getCaption());
		}
		
		// Set the Z-Order back to 0
		setZOrder(0);
	}
	
	@Override
	public void mouseLeave(ViMouseEvent event)
	{
	    mVisualCueRect = null;
	    // Resetting to -1 makes the next move after re-entering treat every slot as new.
	    mLastMouseIndex = -1;
	    
	    getScene().setToolTip(EMPTY);

	    setNeedsRedraw(true);
	    mScene.redraw();
	}
	
	private Bookmark bookmarkExistsAtIndex(int index)
	{
		// Scale factor
		int factor = mScene.getZoomController().getScaleFactor();
		
		// Find the bookmark whose rounded scale index matches
		for (Bookmark b : mBookmarks)
		{
			// Bookmark x
			int bIndex = (int)Math.round((double)b.getTimeIndex() / (double)factor);
			// This matches only when index equals the rounded slot. It uses the same rounding as
			// drawBookmarks, and the first bookmark in the list wins.
			if (index >= bIndex && index <= bIndex)
				return b;
		}
		
		return null;
	}
	
	public void showBookmarkAnnotationView(Bookmark bookmark, boolean isNewBookmark, String defaultCaption)
	{
		mScene.removeBookmarkAnnotationViews();
		
		BookmarkAnnotationView bav = new BookmarkAnnotationView(this, 
				new ViRect((Math.round((double)bookmark.getTimeIndex() / (double)mScene.getZoomController().getScaleFactor()) * mSlotWidth) + mScene.getHandleWidth(), 
						30, 
						100, 
						27), bookmark, isNewBookmark);
		
		if (defaultCaption != null)
			bav.setCaption(defaultCaption);
		
		setNeedsRedraw(true);
		mScene.redraw();
	}
	
	private String getTimeString(int index) 
	{
		return Common.getPositionTime(index, mScene.getZoomController().getScale()) + "s"; //$NON-NLS-1$
	}

	public double getSlotWidth() 
	{
		return mSlotWidth;
	}

	public void setSlotWidth(double value) 
	{
		mSlotWidth = value;
	}
	
	public void updateScrollPosition()
	{
		mStart = mScene.getDataRange().getStartIndex();
		// The bounds x is set to the scroll start pixel, so drawing happens in scrolled
		// coordinates and mStart stays in step with it.
		setBounds(new ViRect(mScene.getDataRange().getStartPixel(), getBounds().point.y, getBounds().size.width, getBounds().size.height));
		
		// Update any bookmark views
        mScene.updateBookmarkAnnotationViews();
	}
	
	public void setSelection(CSMSelection selection) 
	{
		mSelection = selection;
		setNeedsRedraw(true);
	}

    public CaliperView getCaliper()
    {
        return mCaliper;
    }
	
    @Override
	public void setFrame(ViRect frame) 
	{
		super.setFrame(frame);

		// Set the bounds to the w and h of frame		
		ViRect bounds = getBounds().clone();
		// Only the size is taken from the frame. The bounds origin keeps the current scroll
		// offset.
		bounds.size.width = frame.size.width;
		bounds.size.height = frame.size.height;		
		setBounds(bounds);
	}
    
	@Override
	public void setBounds(ViRect bounds)
	{
		super.setBounds(bounds);
		
		// The background pieces start at the bounds x so they cover the visible area in scrolled
		// coordinates: a 1 px highlight row on top, the gradient below it, and a 1 px shadow row
		// at the bottom.
		mBackgroundRect = new ViRect(getBounds().point.x, 1.0, bounds.size.width, bounds.size.height - 2.0);		
		mBackgroundHighlightRect = new ViRect(getBounds().point.x, 0.0, bounds.size.width, 1.0);		
		mBackgroundShadowRect = new ViRect(getBounds().point.x, bounds.size.height - 1.0, bounds.size.width, 1.0);
	}
}
