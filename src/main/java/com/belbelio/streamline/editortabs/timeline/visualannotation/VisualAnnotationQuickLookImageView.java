package com.belbelio.streamline.editortabs.timeline.visualannotation;

import com.belbelio.eclipse.toolkit.utility.io.ImageUtils;
import com.belbelio.streamline.vision.ViRect;
import com.belbelio.streamline.vision.ViSize;
import com.belbelio.streamline.vision.ViView;

import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

/**
 * View drawing the image of the quick look HUD.
 */
public class VisualAnnotationQuickLookImageView extends ViView {

    private Image mImage;
    private String mFile;
    private boolean mDraw = false;

    /**
     * Initialise the view.
     * 
     * @param parentView
     *            parent view
     * @param frame
     *            frame size
     * @param file
     *            file path
     */
    public VisualAnnotationQuickLookImageView(ViView parentView, ViRect frame, String file) {
        super(parentView);
        init(frame);

        mFile = file;
    }

    /**
     * The loaded image belongs to this view and is released here.
     */
    @Override
    public void dispose() {
        if (mImage != null) {
            mImage.dispose();
            mImage = null;
        }

        super.dispose();
    }

    /**
     * Load the image from the file and resize the HUD to fit it.
     */
    public void load() {
        Image image = null;
        boolean needsRedraw = false;
        final Display display = getScene().getCanvas().getDisplay();

        try {
            image = ImageUtils.load(display, mFile);

            // The previous image is released only once the new one has loaded.
            if (mImage != null) {
                mImage.dispose();
            }

            // The parent must be a VisualAnnotationQuickLookHUD, which then resizes itself to the
            // image's pixel size.
            mImage = image;

            ((VisualAnnotationQuickLookHUD) parent())
                    .adjustSize(new ViSize(mImage.getImageData().width, mImage.getImageData().height));
            setNeedsRedraw(true);

        } catch (Exception e) {
            // If the load fails, the previous image is dropped too, so draw shows nothing instead
            // of a stale picture.
            if (mImage != null) {
                mImage.dispose();
                mImage = null;
            }
        }

        if (!getScene().getCanvas().isDisposed() && needsRedraw) {
            getScene().getCanvas().getDisplay().asyncExec(new Runnable() {

                @Override
                public void run() {
                    setNeedsRedraw(true);
                }
            });
        }
    }

    @Override
    public void draw(GC gc, ViRect inRect) {
        // Drawing needs both the draw flag and a loaded image.
        if (mDraw && mImage != null) {
            // The whole image is scaled into the current bounds.
            drawImage(gc, mImage, new ViRect(0, 0, mImage.getImageData().width, mImage.getImageData().height),
                    new ViRect(0, 0, getBounds().size.width, getBounds().size.height));
        }
    }

    /**
     * Get the file path to the image.
     * 
     * @return the file
     */
    public String getFile() {
        return mFile;
    }

    /**
     * Set the file path to the image.
     * 
     * @param file
     *            the new file
     */
    public void setFile(String file) {
        mFile = file;
    }

    /**
     * Get the draw flag.
     * 
     * @return the draw
     */
    public boolean getDraw() {
        return mDraw;
    }

    /**
     * Set the draw flag.
     * 
     * @param value
     *            the new draw value
     */
    public void setDraw(boolean value) {
        mDraw = value;
    }

    @Override
    public void setFrame(ViRect frame) {
        super.setFrame(frame);

        // Bounds are reset on every frame change, so the HUD's resizing also changes the drawn
        // image size.
        setBounds(frame.clone(true, true, false, false));
    }
}
