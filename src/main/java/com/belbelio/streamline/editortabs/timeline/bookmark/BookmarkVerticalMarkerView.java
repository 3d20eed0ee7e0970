/*
 * Draws a bookmark's vertical marker at a fixed local x: a white one-pixel line between two black
 * ones, over the full bounds height, at 40% opacity. It is drawn only while the scene shows
 * bookmarks. Its bounds width is the frame width scaled by a multiplier.
 */
package com.belbelio.streamline.editortabs.timeline.bookmark;

import com.belbelio.streamline.editortabs.timeline.TimelineScene;
import com.belbelio.streamline.vision.ViColor;
import com.belbelio.streamline.vision.ViRect;
import com.belbelio.streamline.vision.ViView;

import org.eclipse.swt.graphics.GC;

public class BookmarkVerticalMarkerView extends ViView {

    private double mX;
    private double mBoundsWidthMultiplier;
    private TimelineScene mScene;

    private Bookmark mBookmark;

    public BookmarkVerticalMarkerView(ViView parentView, ViRect frame, Bookmark bookmark, double x, double boundsWidthMultiplier) {
        super(parentView);
        setBookmark(bookmark);
        this.mX = x;
        this.mBoundsWidthMultiplier = boundsWidthMultiplier;
        mScene = (TimelineScene) getScene();
        init(frame);
    }

    @Override
    public void draw(GC gc, ViRect inRect) {

        if (mScene.bookmarkVisibility()) {
            double height = getBounds().size.height;

            setDrawingOpacity(0.4, gc);

            setBackgroundColor(ViColor.whiteColor(), gc);
            fillRectangle(new ViRect(mX, 0, 1, height), gc);

            setBackgroundColor(ViColor.blackColor(), gc);
            fillRectangle(new ViRect(mX - 1, 0, 1, height), gc);
            fillRectangle(new ViRect(mX + 1, 0, 1, height), gc);

            // Resets opacity so drawing after this view is not faded.
            setDrawingOpacity(1, gc);
        }
    }

    @Override
    public void setFrame(ViRect frame) {
        super.setFrame(frame);
        // For example, multiplier 2 and frame width 10 give bounds 20 wide at the origin, with the
        // frame height.
        setBounds(new ViRect(0, 0, frame.size.width * mBoundsWidthMultiplier, frame.size.height));
    }

    public Bookmark getBookmark() {
        return mBookmark;
    }

    public void setBookmark(Bookmark bookmark) {
        this.mBookmark = bookmark;
    }
}
