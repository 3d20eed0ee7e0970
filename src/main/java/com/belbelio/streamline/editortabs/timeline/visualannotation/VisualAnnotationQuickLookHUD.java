package com.belbelio.streamline.editortabs.timeline.visualannotation;

import com.belbelio.eclipse.toolkit.utility.AnalyticsCollector;
import com.belbelio.streamline.editortabs.timeline.genericviews.HUDInterface;
import com.belbelio.streamline.editortabs.timeline.genericviews.HUDView;
import com.belbelio.streamline.vision.ViRect;
import com.belbelio.streamline.vision.ViSize;
import com.belbelio.streamline.vision.ViView;

import org.eclipse.swt.graphics.GC;

/**
 * HUD showing a larger view of a visual annotation image.
 */
public class VisualAnnotationQuickLookHUD extends HUDView implements HUDInterface {

    /**
     * Created on the first load while the HUD is drawn and then reused; only its file changes
     * afterwards.
     */
    private VisualAnnotationQuickLookImageView mVisualAnnotationView = null;
    private long mIndex = -1;
    private String mFile = null;
    private long mTimeMadeVisible = -1;
    private boolean mKeyRelease = true;
    /**
     * Used only when the image is too large for the bounds, so a shrunk image is always drawn at
     * 4:3 whatever its own proportions.
     */
    private final static double ASPECT_RATIO = 4.0 / 3.0;

    /**
     * Inits the hud.
     * 
     * @param parentView
     *            the parent view
     * @param frame
     *            the frame
     */
    public VisualAnnotationQuickLookHUD(ViView parentView, ViRect frame) {
        super(parentView, frame);
        mTitle = "Visual Annotation";
        mDraw = false;
    }

    @Override
    protected ViRect getContentsRect() {
        return null;
    }

    @Override
    public void draw(GC gc, ViRect inRect) {
        super.draw(gc, inRect);
    }

    /**
     * Shows the given image. While the HUD is not drawn, the file and index
     * are only stored.
     * 
     * @param file
     *            the path to the image
     * @param index
     *            the index of the image
     */
    public void showImage(String file, long index) {
        // While hidden, the file and index are only stored; setWillDraw replays them so the load
        // happens once the HUD is shown.
        if (willDraw()) {
            AnalyticsCollector.addToCount("streamline",
                    "timeline_visual_annotation_quick_look_hud", 1);

            // Asking again for the index already shown does not reload the file.
            if (mIndex != index) {
                mFile = file;

                if (mVisualAnnotationView == null) {
                    // The image view sits 10 px in from each side, 31 px below the top and 10 px
                    // above the bottom. For 420x341 bounds that gives a 400x300 view at (10, 31).
                    mVisualAnnotationView = new VisualAnnotationQuickLookImageView(this, new ViRect(10.0, 31.0,
                            getBounds().size.width - 20.0, getBounds().size.height - 41.0), file);
                }
                mVisualAnnotationView.setFile(file);
                mVisualAnnotationView.load();

                mIndex = index;
            }
        } else {
            mIndex = index;
            mFile = file;
        }
    }

    @Override
    public void setWillDraw(boolean value) {
        // With key release off the whole call is ignored, including the visibility time and the
        // image view's draw flag.
        if (mKeyRelease) {
            if (value) {
                updateTimeMadeVisible();
            } else {
                // -1 means the HUD is not currently visible.
                mTimeMadeVisible = -1;
            }

            super.setWillDraw(value);

            // Clearing mIndex makes showImage treat any stored index other than -1 as new, so the
            // stored file is loaded now that visibility has changed.
            long index = mIndex;
            mIndex = -1;
            showImage(mFile, index);

            if (mVisualAnnotationView != null) {
                mVisualAnnotationView.setDraw(value);
            }
        }
    }

    /**
     * Gets the time made visible.
     */
    public long getTimeMadeVisible() {
        return mTimeMadeVisible;
    }

    /**
     * Sets the key release.
     * 
     * @param value
     *            if false, calls to setWillDraw() are ignored
     */
    public void setKeyRelease(boolean value) {
        mKeyRelease = value;
    }

    /**
     * Update time made visible.
     */
    private void updateTimeMadeVisible() {
        mTimeMadeVisible = System.currentTimeMillis();
    }

    /**
     * Adjust size.
     * 
     * @param imageSize
     *            the image size
     */
    public void adjustSize(ViSize imageSize) {
        // The frame is grown to the image size plus the same 20 px and 41 px insets used for the
        // image view.
        if (imageSize.width != getFrame().size.width - 20.0 || imageSize.height != getFrame().size.height) {
            ViRect frame = getFrame().clone();

            frame.size.width = imageSize.width + 20.0;
            frame.size.height = imageSize.height + 41.0;

            setFrame(frame);

            double width = imageSize.width;
            double height = imageSize.height;

            // Shrinks the image to fit the bounds left after the insets, keeping 4:3. With 400x300
            // room, an 800x500 image becomes 400 wide and 400 / (4/3) = 300 high, which fits.
            while (width > getBounds().size.width - 20.0 || height > getBounds().size.height - 41.0) {
                if (width > getBounds().size.width - 20.0) {
                    width = getBounds().size.width - 20.0;
                    height = width / ASPECT_RATIO;
                } else if (height > getBounds().size.height - 41.0) {
                    height = getBounds().size.height - 41.0;
                    width = height * ASPECT_RATIO;
                }
            }

            // Before the first load there is no image view to resize.
            if (mVisualAnnotationView != null)
                mVisualAnnotationView.setFrame(new ViRect(10.0, 31.0, width, height));
        }
    }

}
