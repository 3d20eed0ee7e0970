package com.belbelio.streamline.editortabs.callgraph;

import com.belbelio.eclipse.toolkit.utility.Platform;
import com.belbelio.streamline.widget.Colors;
import com.belbelio.eclipse.toolkit.widget.OriginGraphics;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;

/**
 * Thumbnail of the whole call graph, drawn 10 pixels in from the left and bottom edges of the
 * visible panel. mScale maps document coordinates to mini-map pixels; mWidth and mHeight of 0 mean
 * the map is hidden.
 */
class MiniMap
{
    private static final int MIN_BOX_WIDTH = 4;
    private static final int MIN_BOX_HEIGHT = 2;
    private static final int MAX_AREA = 30000;
    private final CallGraphPanel mGraph;
    private Image mImage = null;
    private int mWidth = 0;
    private int mHeight = 0;
    private float mScale = (float)0.0;
    /**
     * Reused as the return value of getBounds and getView, so each call overwrites the previous
     * result; callers must not keep the rectangle across calls.
     */
    private Rectangle mTempBounds = new Rectangle(0,0,0,0);
    private Rectangle mTempView = new Rectangle(0,0,0,0);


    public MiniMap(CallGraphPanel graph)
    {
        mGraph = graph;
    }

    
    public void dispose()
    {
        if (mImage != null) {
            mImage.dispose();
            mImage = null;
        }
    }


    /**
     * Draw the mini-map.
     * 
     * @param gc The graphics context to draw into.
     */
    public void draw(OriginGraphics gc)
    {
        // A zero size means setContentSize rejected the content or the space available, so nothing
        // is drawn.
        if (mWidth <= 0 || mHeight <= 0) {
            /* No size */
            return;
        }
        Point size = mGraph.getSize();
        int x = mGraph.mOrigin.x + 10;
        int y = mGraph.mOrigin.y + size.y - 10 - mHeight;
        
        /* Draw the image */
        Display display = Display.getCurrent();
        // The function boxes are cached in mImage and repainted only when the size changes or
        // clear() has discarded the image.
        if (mImage == null
        		|| mImage.getImageData().width != mWidth
        		|| mImage.getImageData().height != mHeight) {
        	/* Recreate it */
            clear();
            if (mImage != null) {
            	mImage.dispose();
            }
            mImage = new Image(display, mWidth, mHeight);
            GC imageGC = new GC(mImage);
            imageGC.setBackground(Colors.getSystemWhite());
            imageGC.fillRectangle(0, 0, mWidth + 1, mHeight + 1);
            ArrayList<FunctionBox> sorted =
                new ArrayList<FunctionBox>();
            for (FunctionBox function : mGraph.mFunctions) {
                if (function.isVisible()) {
                    sorted.add(function);
                }
            }
            // Later boxes paint over earlier ones, so this ordering decides which overlapping
            // function ends up on top.
            Collections.sort(sorted, AnnotationComparator.ASCENDING);
            Rectangle box = new Rectangle(0, 0, 0, 0);
            for (FunctionBox function : sorted) {
                imageGC.setBackground(function.getColor());
                function.getBox(box);
                box.x = Math.max(0, Math.round(box.x * mScale));
                box.y = Math.max(0, Math.round(box.y * mScale));
                // Minimum sizes keep tiny functions visible: a box 6 wide at scale 0.5 rounds to 3
                // and is drawn 4 wide.
                box.width = Math.max(MIN_BOX_WIDTH, Math.round(box.width * mScale));
                box.height = Math.max(MIN_BOX_HEIGHT, Math.round(box.height * mScale));
                imageGC.fillRectangle(box);
            }
            imageGC.dispose();
        }
        gc.drawImage(mImage, x, y);
        
        /* Draw the selected functions */
        Collection<LocatedGraphicsElement> selected =
            mGraph.getSelectionList();
        // The selection is painted straight onto gc on every draw, not into the cached image, so a
        // selection change needs no rebuild.
        if (selected.size() > 0) {
            gc.setBackground(Colors.getSystemSelection(true));
            Rectangle box = new Rectangle(0, 0, 0, 0);
            int centerX = x;
            int centerY = y;
            for (LocatedGraphicsElement element : selected) {
                if (element instanceof FunctionBox) {
                    FunctionBox function = (FunctionBox)element;
                    function.getBox(box);
                    box.x = centerX + Math.max(0, Math.round(box.x * mScale));
                    box.y = centerY + Math.max(0, Math.round(box.y * mScale));
                    box.width = Math.max(MIN_BOX_WIDTH, Math.round(box.width * mScale));
                    box.height = Math.max(MIN_BOX_HEIGHT, Math.round(box.height * mScale));
                    gc.fillRectangle(box);
                }
            }
        }
                    
        /* Draw the viewport */
        int viewX = Math.round(mGraph.mOrigin.x * mScale);
        int viewY = Math.round(mGraph.mOrigin.y * mScale);
        int viewWidth = Math.round(size.x * mScale);
        int viewHeight = Math.round(size.y * mScale);
        
        /* Don't overlap the image */
        viewX = Math.max(0, Math.min(viewX, mWidth - viewWidth - 1));
        viewY = Math.max(0, Math.min(viewY, mHeight - viewHeight - 1));
	viewWidth = Math.min(viewWidth, mWidth - 1);
	viewHeight = Math.min(viewHeight, mHeight - 1);
        
        /* Draw it */
        gc.setForeground(Colors.getSystemSelection(true));
        gc.drawWithinRectangle(x + viewX, y + viewY, viewWidth, viewHeight);
        
        /* Draw a frame */
        gc.setForeground(Colors.getSystemBlack());
        gc.drawWithinRectangle(x - 1, y - 1, mWidth + 2, mHeight + 2);
        
        /* Draw the drop-shadow */
        gc.setForeground(Colors.getSystemGray());
        // On Linux the shadow runs one pixel further right, and the two vertical lines sit one
        // pixel further out.
        int right = x + mWidth + (Platform.isLinux() ? 3 : 2);
        int bottom = y + mHeight + 1;
        gc.drawLine(x + 2, bottom, right, bottom);
        gc.drawLine(x + 2, bottom + 1, right, bottom + 1);
        right -= Platform.isLinux() ? 2 : 1;
        gc.drawLine(right, y + 2, right, bottom);
        right++;
        gc.drawLine(right, y + 2, right, bottom);
    }
    
    
    public int getWidth()
    {
        return mWidth;
    }
    
    
    public int getHeight()
    {
        return mHeight;
    }


    /**
     * Check if a point lies on the mini-map.
     * 
     * @param x The point to check.
     * @param y The point to check.
     * @return <b>true</b> if the point lies on the mini-map.
     */
    public boolean contains(int x, int y)
    {
        return getBounds().contains(x, y);
    }
    
    
    public boolean isInViewRectangle(int x, int y)
    {
        return getView().contains(x, y);
    }
    
    
    /**
     * Convert a mini-map point to a document point.
     * 
     * @param x The mini-map point to convert
     * @param y The mini-map point to convert
     * @return The equivalent point in the document.
     */
    public Point toDocument(int x, int y)
    {
        // This inverts the placement in draw and getOrigin, then divides by mScale. Before the
        // first layout mScale is 0, so only call this for points that contains() accepts.
        x -= mGraph.mOrigin.x;
        x -= 10;
        y -= mGraph.mOrigin.y;
        y -= mGraph.getSize().y - mHeight - 10;
        
        return new Point(Math.round(x / mScale),
                         Math.round(y / mScale));
    }
    
    
    /**
     * Redraw the area of the panel covered by the mini-map.
     */
    public void repaint()
    {
        // redraw takes panel coordinates, so the origin is removed from the bounds.
        Rectangle bounds = getBounds();
        mGraph.redraw(bounds.x - mGraph.mOrigin.x, bounds.y - mGraph.mOrigin.y, 
        		bounds.width, bounds.height, false);
    }


    /**
     * Layout the minimap.
     */
	public void layout()
	{
		Point graphSize = mGraph.mLayout.getSize();
		Point viewSize = mGraph.getSize();
		// The first pass only finds the map height. The second adds that height to the content, so
		// the graph height includes room for the map drawn over it.
		setContentSize(graphSize.x + 20, graphSize.y + 20,
				       Math.max(0, (viewSize.x - 5) - 20),
				       Math.max(0, (viewSize.y - 5) - 20));
		setContentSize(graphSize.x + 20, graphSize.y + getHeight() + 20,
		        	   Math.max(0, (viewSize.x - 5) - 20), 
		        	   Math.max(0, (viewSize.y - 5) - 20));
	}


    /**
     * Check if a point lies on the view window.
     * 
     * @param x The point to check.
     * @param y The point to check.
     * @return The origin offset of the centre of the view window
     * as it lies on the mini-map window, or <b>null</b> if the point
     * is outside the view window.
     */
	public Point getViewOffset(int x, int y)
	{
		// The offset from the grab point to the view centre lets a drag keep the same point under
		// the cursor.
		Rectangle view = getView();
		if (view.contains(x, y)) {
			int viewCentreX = view.x + (view.width / 2); 
			int viewCentreY = view.y + (view.height / 2);
			return new Point(viewCentreX - x, viewCentreY - y);
		}
		return null;
	}
    
	
    /**
     * The 3-pixel margin on each side covers the frame and drop shadow drawn outside the image.
     */
    private Rectangle getBounds()
    {
        Point origin = getOrigin();
        mTempBounds.x = origin.x - 3;
        mTempBounds.y = origin.y - 3;
        mTempBounds.width = mWidth + 3 + 3;
        mTempBounds.height = mHeight + 3 + 3;
        return mTempBounds;
    }
    
    
    private Point getOrigin()
    {
        return new Point(mGraph.mOrigin.x + 10,
                         mGraph.mOrigin.y + mGraph.getSize().y - mHeight - 10);
    }
    
    
    /**
     * Get the rectangle that represents the view window in mini-map
     * coordinates. 
     * 
     * @return The view rectangle.
     */
    private Rectangle getView()
    {
        // This must stay the same as the viewport calculation in draw, or clicks will not match
        // the rectangle shown.
        Point size = mGraph.getSize();
        int viewX = Math.round(mGraph.mOrigin.x * mScale);
        int viewY = Math.round(mGraph.mOrigin.y * mScale);
        int viewWidth = Math.round(size.x * mScale);
        int viewHeight = Math.round(size.y * mScale);
        
        /* Don't overlap the image */
        viewX = Math.max(0, Math.min(viewX, mWidth - viewWidth - 1));
        viewY = Math.max(0, Math.min(viewY, mHeight - viewHeight - 1));
        viewWidth = Math.min(viewWidth, mWidth - 1);
        viewHeight = Math.min(viewHeight, mHeight - 1);
        
        Point origin = getOrigin();
        mTempView.x = origin.x + viewX;
        mTempView.y = origin.y + viewY;
        mTempView.width = viewWidth;
        mTempView.height = viewHeight;
        return mTempView;
    }


    /**
     * Forces draw to rebuild the image on its next call.
     */
    public void clear()
    {
        if (mImage != null) {
            mImage.dispose();
            mImage = null;
        }
    }


    /**
     * Set the size of content the mini-map represents.
     * This will not resize the control, but will cause it
     * to resize the image if necessary.
     * 
     * @param contentWidth The overall width of the content the mini-map
     *     represents.
     * @param contentHeight The overall height of the content the mini-map
     *     represents.
     * @param width Width available to draw it in.
     * @param height Height available to draw it in.
     */
    private void setContentSize(int contentWidth,
                               int contentHeight,
                               int width,
                               int height)
    {
        // Any non-positive dimension hides the map rather than dividing by zero below.
        if (   contentWidth <= 0
            || contentHeight <= 0
            || width <= 0
            || height <= 0) {
            mWidth = 0;
            mHeight = 0;
            return;
        }
        
        /* Aim for an area of around 30k pixels */
        mScale = Math.min(0.5F, (float)Math.sqrt(MAX_AREA / ((double)contentWidth * contentHeight)));
        mWidth = (int)Math.ceil(mScale * contentWidth);
        mHeight = (int)Math.ceil(mScale * contentHeight);

        // Content of 4000x200 first scales to 775x39. With width 500 the scale becomes 0.125,
        // giving 500x25.
        if (width > 0 && mWidth > width) {
            /* Width constraint needs to be applied. */
            mScale = Math.min(mScale, (float)width / contentWidth);
            mWidth = (int)Math.ceil(mScale * contentWidth);
            mHeight = (int)Math.ceil(mScale * contentHeight);
        }
        if (height > 0 && mHeight > height) {
            /* Height constraint needs to be applied. */
            mScale = Math.min(mScale, (float)height / contentHeight);
            mWidth = (int)Math.ceil(mScale * contentWidth);
            mHeight = (int)Math.ceil(mScale * contentHeight);
        }
        
        // A map under 5 or over 4000 pixels in either direction is hidden.
        if (   mWidth < 5
            || mHeight < 5
            || mWidth > 4000
            || mHeight > 4000) {
        	/* Too small or too large */
            mWidth = 0;
            mHeight = 0;
        }
        // draw only compares dimensions, so the image is discarded here in case the scale changed
        // while the size stayed the same.
        clear();
    }
}
