package com.belbelio.streamline.editortabs.timeline.visualannotation;

import com.belbelio.eclipse.toolkit.utility.Platform;
import com.belbelio.eclipse.toolkit.utility.text.TextMeasurer;
import com.belbelio.streamline.widget.Fonts;
import com.belbelio.streamline.application.StreamlinePlugin;
import com.belbelio.streamline.vision.ViColor;
import com.belbelio.streamline.vision.ViRect;
import com.belbelio.streamline.vision.ViSpriteAtlas;
import com.belbelio.streamline.vision.ViView;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;

/**
 * Text bubble view for the VisualAnnotationGroupView
 */
public class VisualAnnotationTextView extends ViView {
    /**
     * Each cell is 10x23. Column 0 is the left cap, 1 the repeated middle, 2 the right cap and 3
     * the arrow.
     */
    private ViSpriteAtlas mSprite;
    private boolean mHidden = false;

    private static final ViColor TEXT_COLOR = ViColor.whiteColor();

    private static final int SPRITE_WIDTH = 10;
    private static final int SPRITE_HEIGHT = 23;
    private static final double TEXT_MARGIN = 7;

    private String mText;
    private ViRect mTextRect;

    /**
     * Text bubble view for the VisualAnnotationGroupView.
     * 
     * @param parentView
     *            the parent View
     * @param frame
     *            the frame to view in
     */
    public VisualAnnotationTextView(ViView parentView, ViRect frame) {
        super(parentView);
        init(frame);

        // Store location of the sprites
        mSprite = new ViSpriteAtlas(StreamlinePlugin.getImage("VisualAnnotationTextBubble.png"), SPRITE_WIDTH,
                SPRITE_HEIGHT, 0);
    }

    @Override
    public void setFrame(ViRect frame) {
        // Whole odd widths are rounded up to even, e.g. 41 becomes 42, so the arrow centred at
        // width / 2 lands on a whole pixel. This changes the caller's rect. A width like 41.5 is
        // left as it is.
        if (frame.size.width % 2 == 1) {
            frame.size.width += 1;
        }

        super.setFrame(frame);

        setBounds(frame.clone(true, true, false, false));
    }

    /**
     * Set the bounds variable relative to the frame.
     * 
     * @param bounds
     *            the bounds to be set (should always be relative to the
     *            frame)
     */
    @Override
    public void setBounds(ViRect bounds) {
        super.setBounds(bounds);

        // The text rect is 14 px high and inset TEXT_MARGIN on each side; on Linux and macOS it
        // also starts 2 px lower. A 60 px bubble gives 46 px for text.
        if (Platform.isLinux() || Platform.isMacintosh()) {
            mTextRect = new ViRect(TEXT_MARGIN, 2, getBounds().size.width - TEXT_MARGIN * 2, 14);
        } else {
            mTextRect = new ViRect(TEXT_MARGIN, 0, getBounds().size.width - TEXT_MARGIN * 2, 14);
        }
    }

    /**
     * Sets the actual x position and text which is then calculated into
     * coordinates in terms of the scene's coordinates.
     * 
     * @param x
     *            the centre point of the text bubble. Should point to the image
     *            directly below it!
     * 
     * @param text
     *            the text for the text bubble
     */
    public void set(double x, String text) {
        // A null text changes nothing: the frame, the old text and the hidden state all stay as
        // they were.
        if (text != null) {
            // The bubble is the text width plus a margin on each side. With text 30 px wide at x =
            // 100, the width is 44 and the frame starts at 100 + 3 - 22 = 81, 12 px above the
            // parent's top.
            double with = TextMeasurer.getExtent(Fonts.getSmall(), text).x + TEXT_MARGIN * 2;

            // The view is created from the top left so subtract half the width
            // to centre it
            setFrame(new ViRect(x + 3 - with / 2, -12, with, SPRITE_HEIGHT));

            mText = text;
            mHidden = false;
            setRestrictedClipping(false);
            setNeedsRedraw(true);
        }
    }

    /**
     * Hide the text bubble
     */
    public void hide() {
        // This does not request a redraw; the bubble disappears on the next draw.
        mHidden = true;
    }

    /**
     * Check if the text bubble is currently being hidden
     * 
     * @return true if the text bubble is expected to be hidden
     */
    public boolean isHidden() {
        return mHidden;
    }

    @Override
    public void draw(GC gc, ViRect inRect) {
        // Nothing is drawn until set() has supplied text.
        if (!mHidden && mText != null) {
            // Start point
            drawImage(gc, mSprite.image(), mSprite.getSpriteSourceRect(0, 0), new ViRect(0, 0, SPRITE_WIDTH,
                    SPRITE_HEIGHT));
            // End point
            drawImage(gc, mSprite.image(), mSprite.getSpriteSourceRect(2, 0), new ViRect(ViRect.right(getBounds())
                    - SPRITE_WIDTH, 0, SPRITE_WIDTH, SPRITE_HEIGHT));

            // Repeating mid-sprite
            int i = SPRITE_WIDTH;
            // Middle tiles start after the left cap and step one sprite width up to the right cap;
            // the last is cut short so it stops there. The arrow is drawn after them, so it sits on
            // top.
            for (; i < getBounds().size.width - SPRITE_WIDTH; i += SPRITE_WIDTH) {
                ViRect sourceRect = mSprite.getSpriteSourceRect(1, 0);
                sourceRect.size.width = Math.min(SPRITE_WIDTH, getBounds().size.width - SPRITE_WIDTH - i);
                drawImage(gc, mSprite.image(), sourceRect, new ViRect(i, 0, sourceRect.size.width,
                        SPRITE_HEIGHT));
            }

            // Pointing arrow at the image
            drawImage(gc, mSprite.image(), mSprite.getSpriteSourceRect(3, 0), new ViRect(getBounds().size.width / 2.0
                    - SPRITE_WIDTH / 2.0, 0, SPRITE_WIDTH, SPRITE_HEIGHT));

            // The text is drawn last, over all sprites.
            setFont(Fonts.getSmall(), gc);
            setForegroundColor(TEXT_COLOR, gc);
            drawStringInRect(gc, mText, mTextRect, SWT.CENTER, true, true);
        }
    }

}
