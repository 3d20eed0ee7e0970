/*
 * Draws one segment of a segmented toolbar control and turns left clicks into runs of its action.
 * setUp derives the fill and stroke colours from the system widget background and builds the
 * outline path for the segment's style: left and right segments get rounded outer corners and an
 * open inner edge, and middle segments get a plain rectangle. draw picks the NORMAL or DEPRESSED
 * rendering from mState. The mouse handlers, setButtonState and propertyChange change that state,
 * recentre the icon and ask the scene to redraw. The pressed state follows the action's checked
 * flag, so a checked action leaves the segment pressed.
 */
package com.belbelio.streamline.visionwidgets.toolbar;

import com.belbelio.streamline.widget.Colors;
import com.belbelio.streamline.vision.ViColor;
import com.belbelio.streamline.vision.ViMouseEvent;
import com.belbelio.streamline.vision.ViPath;
import com.belbelio.streamline.vision.ViPoint;
import com.belbelio.streamline.vision.ViRect;
import com.belbelio.streamline.vision.ViSize;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;

public class ViToolbarSegmentedButton extends ViToolbarItem
{
    // Icon variables
    private Image mIcon = null; // icon loaded from file or set explicitly
    /**
     * A grey copy of mIcon made on demand by drawIcon for the disabled look. This item owns it, so
     * setIcon and dispose release it.
     */
    private Image mIconDisabled = null;
    /**
     * Recomputed by calculateIconDestRect on every state change, since the pressed icon sits one
     * pixel lower.
     */
    private ViRect mIconDestRect = null; // current destination rect for the icon
    private ViRect mIconSourceRect = null; // source rect for an icon
    private ViPath mPath = null;
    /**
     * Set only by the Action constructor; this item created the image, and dispose frees it.
     */
    private Image mCreatedIcon = null; // icon created from the action's image descriptor

    // Other properties
    private boolean mDrawHighlght = true;

    /**
     * NORMAL or DEPRESSED; it selects the rendering in draw and the icon offset.
     */
    private int mState = NORMAL;
    private int mStyle = BUTTON_MIDDLE;
    /**
     * The state saved by mouseDown, so mouseLeave can restore it when the pointer is dragged out
     * with the button held.
     */
    private int mCurrentState = NORMAL;

    // Variables used to draw the toolbar
    private ViColor mBaseColor = null;
    private ViColor mStrokeColor = null;
    private ViColor mTopColor = null;
    private ViColor mBottomColor = null;
    private ViColor mTopColorDark = null;
    private ViColor mBottomColorDark = null;

    private static final ViColor DIVIDER_DARK_COLOR = new ViColor(0.00, 0.00, 0.00);
    private static final ViColor DIVIDER_LIGHT_COLOR = new ViColor(1.00, 1.00, 1.00);

    /**
     * defaultSize reports 12 × 29, while buttonSize gives the usual 36 × 29 segment.
     */
    private static final int SPRITE_WIDTH = 12;
    private static final int SPRITE_HEIGHT = 29;

    public static final int NORMAL = 0;
    public static final int DEPRESSED = 1;

    private static final float CORNER_DIAMETER = 8.0f;
    /**
     * Rounded corners of the outer segments use an 8-pixel arc, so their straight edges stop 4
     * pixels short of each corner.
     */
    private static final float CORNER_RADIUS = (CORNER_DIAMETER / 2.0f);

    public static final int BUTTON_LEFT = 0;
    public static final int BUTTON_MIDDLE = 1;
    public static final int BUTTON_RIGHT = 2;

    public ViToolbarSegmentedButton()
    {
        super();
    }

    /**
     * Creates an instance with the given icon.
     * 
     * @param value button icon
     */
    public ViToolbarSegmentedButton(Image value)
    {
        // The icon is stored, its source rect is taken from its pixel size, and its destination
        // rect is centred in the current bounds.
        setIcon(value);
    }

    /**
     * Constructor with an Action model element.
     * 
     * @param value action model element
     */
    public ViToolbarSegmentedButton(Action value)
    {
        super(value);

        // The image is created from the action's descriptor and kept in mCreatedIcon so that
        // dispose can free it. A checked action starts the segment DEPRESSED.
        mCreatedIcon = value.getImageDescriptor().createImage();
        setIcon(mCreatedIcon);

        if (value.isChecked()) mState = DEPRESSED;
    }

    /**
     * Frees the path, the gray icon copy made by drawIcon and an icon created from an action. An
     * icon passed to setIcon is not disposed here.
     */
    @Override
    public void dispose()
    {
        if (this.mPath != null) {
            this.mPath.dispose();
            this.mPath = null;
        }

        if (this.mIconDisabled != null) {
            this.mIconDisabled.dispose();
            this.mIconDisabled = null;
        }

        if (this.mCreatedIcon != null) {
            this.mCreatedIcon.dispose();
            this.mCreatedIcon = null;
        }
    }

    @Override
    public void setUp(ViRect frame)
    {
        super.setUp(frame);

        // Initialize the colors used to draw the segmented button
        mBaseColor = new ViColor(Colors.getSystemWidgetBackground());

        // All colours come from the one system background. The stroke is darkened by 0.5, the top
        // gradient colour darkened by 0.35 and the bottom one lightened by 0.075. The two Dark
        // variants used when pressed are each a further 0.08 darker.
        this.mStrokeColor = ViColor.darkenColor(mBaseColor, 0.5);
        this.mBottomColor = ViColor.lightenColor(mBaseColor, 0.075);
        this.mTopColor = ViColor.darkenColor(mBaseColor, 0.35);
        this.mTopColorDark = ViColor.darkenColor(mTopColor, 0.08);
        this.mBottomColorDark = ViColor.darkenColor(mBottomColor, 0.08);

        // The path needs the frame and a scene, so it is first built here and rebuilt in
        // CTMupdated and setStyle.
        calculatePath();
    }

    private void calculatePath()
    {
        // Before the item belongs to a scene nothing is built and mPath keeps its old value, so
        // draw relies on setUp having run.
        if (getScene() != null) {
            if (this.mPath == null) {
                this.mPath = new ViPath(this);
            }
            else {
                this.mPath.clear();
            }

            switch (this.mStyle) {
                // Left segment: an open path from the bottom-right, along the bottom, round the
                // two left corners and back along the top. The right edge is left unstroked for
                // the divider.
                case BUTTON_LEFT:
                    this.mPath.moveToPoint(new ViPoint(getBounds().size.width, getBounds().size.height
                            - 1.0));
                    this.mPath.addLineToPoint(new ViPoint(CORNER_RADIUS, getBounds().size.height - 1.0));
                    this.mPath.addArc(CORNER_DIAMETER, CORNER_DIAMETER, 270f, -90f, false);
                    this.mPath.addLineToPoint(new ViPoint(0.0, CORNER_RADIUS));
                    this.mPath.addArc(CORNER_DIAMETER, CORNER_DIAMETER, 180f, -90f, false);
                    this.mPath.addLineToPoint(new ViPoint(getBounds().size.width, 0.0));
                    break;
                // Middle segment: a closed rectangle inset by one pixel on the right and bottom so
                // the stroke stays inside the bounds.
                case BUTTON_MIDDLE:
                    this.mPath.moveToPoint(new ViPoint(0.0, 0.0));
                    this.mPath.addLineToPoint(new ViPoint(getBounds().size.width - 1.0, 0.0));
                    this.mPath.addLineToPoint(new ViPoint(getBounds().size.width - 1.0,
                            getBounds().size.height - 1.0));
                    this.mPath.addLineToPoint(new ViPoint(0.0, getBounds().size.height - 1.0));
                    this.mPath.closePath();
                    break;
                case BUTTON_RIGHT:
                    // The right segment starts at x = -1, so its open left end reaches one pixel
                    // past the edge, and it rounds the two right corners.
                    this.mPath.moveToPoint(new ViPoint(-1.0, 0.0));
                    this.mPath.addLineToPoint(new ViPoint(getBounds().size.width - CORNER_RADIUS - 1.0, 0.0));
                    this.mPath.addArc(CORNER_DIAMETER, CORNER_DIAMETER, 90f, -90f, false);
                    this.mPath.addLineToPoint(new ViPoint(getBounds().size.width - 1.0, getBounds().size.height
                            - CORNER_RADIUS - 1.0));
                    this.mPath.addArc(CORNER_DIAMETER, CORNER_DIAMETER, 0f, -90f, false);
                    this.mPath.addLineToPoint(new ViPoint(-1.0, getBounds().size.height - 1.0));
                    break;
            }
        }
    }

    @Override
    public void draw(GC gc, ViRect inRect)
    {
        // Dividers are drawn only in the branch that is not pressed; the pressed rendering draws
        // its own edge lines in drawShadow.
        switch (mState) {
            case DEPRESSED: {
                drawDepressedState(gc);
                break;
            }
            default: {
                drawNormalState(gc);

                // Draw right divider
                if (mStyle == BUTTON_LEFT) {
                    drawDividerRight(gc);
                }

                // Draw both dividers
                if (mStyle == BUTTON_MIDDLE) {
                    drawDividerLeft(gc);
                    drawDividerRight(gc);
                }

                // Draw left divider
                if (mStyle == BUTTON_RIGHT) {
                    drawDividerLeft(gc);
                }
            }
        }
    }

    private void drawNormalState(GC gc)
    {
        setDrawingOpacity(1.0, gc);
        setAntialiasing(true, gc);

        // A disabled segment in NORMAL state gets no gradient fill; only the icon, the highlight
        // and the outline are drawn.
        if (mEnabled) {
            setForegroundColor(this.mTopColor, gc);
            setBackgroundColor(this.mBottomColor, gc);
            fillPathWithGradient(mPath, gc, true, this.mTopColor, this.mBottomColor);
        }

        // Draw icon and highlight
        drawIcon(gc);
        // The highlight covers the upper half of the segment: white fading from 20% to 5% alpha.
        fillRectangleWithAlphaGradient(
                new ViRect(0, 0, getBounds().size.width, getBounds().size.height / 2.0), gc, true, new ViColor(
                        1.0, 1.0, 1.0, 0.2), new ViColor(1.0, 1.0, 1.0, 0.05));

        // Middle segments get only top and bottom lines, since their sides are the dividers; the
        // outer segments stroke their open path.
        if (mStyle != BUTTON_MIDDLE) {
            setForegroundColor(mStrokeColor, gc);
            drawPath(mPath, gc);
        }
        else {
            // Draw top and bottom outlines
            setBackgroundColor(mStrokeColor, gc);
            fillRectangle(new ViRect(0, 0, getBounds().size.width, 1.0), gc);
            fillRectangle(new ViRect(0, getBounds().size.height - 1.0, getBounds().size.width, 1.0), gc);
        }

        setAntialiasing(false, gc);
    }

    private void drawDepressedState(GC gc)
    {
        setDrawingOpacity(1.0, gc);
        setAntialiasing(true, gc);

        // Draws background gradient
        fillPathWithGradient(mPath, gc, true, this.mTopColorDark, this.mBottomColorDark);

        // Draw icon and shadow
        drawIcon(gc);
        // drawShadow leaves the opacity at 0.1, which is why it is reset to 1.0 before the stroke.
        drawShadow(gc);

        // Draw stroke
        setDrawingOpacity(1.0, gc);
        setForegroundColor(mStrokeColor, gc);
        drawPath(mPath, gc);

        setAntialiasing(false, gc);
    }

    private void drawShadow(GC gc)
    {
        double value = 0.25;
        // The current clipping is saved so the shadow can be clipped to the segment path and the
        // old clip restored at the end.
        final ViRect clipping = getClipping(gc);

        setClipping(gc, mPath);
        setBackgroundColor(ViColor.blackColor(), gc);

        // Four rows at y 1 to 4, with opacity 0.25, 0.1875, 0.125 and 0.0625, form an inner shadow
        // under the top edge.
        for (int i = 0; i < 4; i++) {
            setDrawingOpacity(value, gc);
            fillRectangle(new ViRect(0, i + 1, getBounds().size.width, 1.0), gc);
            value -= 0.0625;
        }

        value = 0.25;
        // Left segments get columns at x 0 and 1 with opacity 0.25 and 0.125. Other styles skip i
        // = 0 and draw only x 0 at 0.125, a lighter edge next to their left neighbour.
        for (int i = 0; i < 2; i++) {
            setDrawingOpacity(value, gc);
            if (mStyle == BUTTON_LEFT) {
                fillRectangle(new ViRect(i, 0.0, 1.0, getBounds().size.height), gc);
            }
            else {
                if (i > 0) {
                    fillRectangle(new ViRect(i - 1, 0.0, 1.0, getBounds().size.height), gc);
                }
            }

            value -= 0.125;
        }

        // Right divider
        setDrawingOpacity(0.1, gc);
        // An inner line on the right at 10% opacity: one pixel in from the right bound for left
        // segments, two pixels in for the others.
        if (mStyle == BUTTON_LEFT)
            fillRectangle(new ViRect(ViRect.right(getBounds()) - 1.0, 0.0, 1.0, getBounds().size.height),
                    gc);
        else
            fillRectangle(new ViRect(ViRect.right(getBounds()) - 2.0, 0.0, 1.0, getBounds().size.height), gc);

        // Bottom divider
        fillRectangle(new ViRect(0, ViRect.bottom(getBounds()) - 2.0, getBounds().size.width, 1.0), gc);

        // Reset the clipping
        setClipping(gc, clipping);
    }

    private void drawDividerLeft(GC gc)
    {
        // Draw divider line on the left
        if (mState == NORMAL) {
            // The left divider is light (white at 50%) when NORMAL and dark (black at 35%) when
            // DEPRESSED. drawDividerRight uses the reverse pair, so adjacent segments show a dark
            // line beside a light one.
            setDrawingOpacity(0.5, gc);
            setBackgroundColor(DIVIDER_LIGHT_COLOR, gc);
        }
        else if (mState == DEPRESSED) {
            setDrawingOpacity(0.35, gc);
            setBackgroundColor(DIVIDER_DARK_COLOR, gc);
        }

        // The line spans y 1 to height - 2, leaving the top and bottom outline pixels untouched.
        fillRectangle(new ViRect(0, 1.0, 1.0, getBounds().size.height - 2.0), gc);

        // Reset opacity
        setDrawingOpacity(1.0, gc);
    }

    private void drawDividerRight(GC gc)
    {
        // Draw divider line on the right
        if (mState == NORMAL) {
            setDrawingOpacity(0.35, gc);
            setBackgroundColor(DIVIDER_DARK_COLOR, gc);
        }
        else if (mState == DEPRESSED) {
            setDrawingOpacity(0.5, gc);
            setBackgroundColor(DIVIDER_LIGHT_COLOR, gc);
        }

        fillRectangle(
                new ViRect(getBounds().size.width - 1.0, 1.0, 1.0, getBounds().size.height - 2.0), gc);

        // Reset opacity
        setDrawingOpacity(1.0, gc);
    }

    private void drawIcon(GC gc)
    {
        // draw icon if present
        if (mIcon != null) {
            if (mEnabled) {
                drawImage(gc, mIcon, mIconSourceRect, mIconDestRect);
            }
            else {
                // The grey copy is built once from the canvas display and cached until setIcon or
                // dispose releases it; it is drawn at half opacity.
                if (mIconDisabled == null) mIconDisabled = new Image(getScene().getCanvas().getDisplay(),
                        mIcon, SWT.IMAGE_GRAY);

                setDrawingOpacity(0.5, gc);
                drawImage(gc, mIconDisabled, mIconSourceRect, mIconDestRect);
                setDrawingOpacity(1.0, gc);
            }
        }
    }

    @Override
    public void mouseDown(ViMouseEvent event)
    {
        if (mEnabled && event.button1()) {
            // The state before the press is saved, so a checked segment stays DEPRESSED if the
            // drag is abandoned.
            mCurrentState = mState;
            setButtonState(DEPRESSED);
        }
    }

    @Override
    public void mouseUp(ViMouseEvent event)
    {
        if (mEnabled && event.button1()) {
            // The action runs only when the release is inside the bounds and the action is not
            // already checked, so clicking a checked segment does not run it again. Afterwards the
            // state mirrors the checked flag.
            if (ViRect.isPointInRect(event.localPoint(), getBounds())
                    && mAction != null && !mAction.isChecked()) {
                mAction.run();
            }

            if (mAction != null && mAction.isChecked())
                setButtonState(DEPRESSED);
            else
                setButtonState(NORMAL);
        }
        else {
            // A release from another mouse button, or while disabled, returns the segment to
            // NORMAL.
            setButtonState(NORMAL);
        }
    }

    @Override
    public void mouseMove(ViMouseEvent event)
    {
        super.mouseMove(event);

        // Dragging back into the segment with the left button held presses it again.
        if (mEnabled && ViRect.isPointInRect(event.localPoint(), getBounds()) && event.button1()) {
            setButtonState(DEPRESSED);
        }
    }

    @Override
    public void mouseLeave(ViMouseEvent event)
    {
        super.mouseLeave(event);
        if (event.button1()) {
            // Leaving with the left button held restores the state saved by mouseDown.
            setButtonState(mCurrentState);
        }
    }

    /**
     * This needs a scene, since every call ends in a scene redraw. updateState does the same work
     * and also returns the new state.
     */
    private void setButtonState(int value)
    {
        mState = value;

        calculateIconDestRect();

        setNeedsRedraw(true);
        getScene().redraw();
    }

    @Override
    public void CTMupdated()
    {
        // Called when the transform changes; the icon rect and the path both depend on the bounds.
        calculateIconDestRect();
        calculatePath();
    }

    protected void calculateIconDestRect()
    {
        if (mIcon != null) {
            // The icon is centred. For a 36 × 29 segment and a 16 × 16 icon, marginX = 20 and
            // marginY = 13, which gives (10, 6.5), or (10, 7.5) when DEPRESSED.
            double marginX = getBounds().size.width - mIcon.getImageData().width;
            double marginY = getBounds().size.height - mIcon.getImageData().height;
            switch (mState) {
                case DEPRESSED:
                    mIconDestRect = new ViRect(marginX / 2.0, marginY / 2.0 + 1, mIcon.getImageData().width,
                            mIcon.getImageData().height);
                    break;
                default:
                    mIconDestRect = new ViRect(marginX / 2.0, marginY / 2.0, mIcon.getImageData().width,
                            mIcon.getImageData().height);
                    break;
            }
        }
    }

    /**
     * Gets the icon used to render the button if it has one.
     * 
     * @return button icon
     */
    public Image getIcon()
    {
        return mIcon;
    }

    /**
     * Sets the icon in the button.
     * 
     * @param icon button icon
     */
    public void setIcon(Image icon)
    {
        mIcon = icon;

        // Any cached grey copy belongs to the old icon and is freed here. A null icon keeps the
        // previous source and destination rects.
        if (mIconDisabled != null) {
            mIconDisabled.dispose();
            mIconDisabled = null;
        }

        if (mIcon != null) {
            mIconSourceRect = new ViRect(0, 0, mIcon.getImageData().width, mIcon.getImageData().height);
            calculateIconDestRect();
        }
    }

    @Override
    public ViSize defaultSize()
    {
        return new ViSize(SPRITE_WIDTH, SPRITE_HEIGHT);
    }

    /**
     * Returns whether this control draws a highlight in response to the state of the
     * ViToolbarSegmentedButton.
     * 
     * @return flag highlighted
     */
    public boolean getDrawHighlight()
    {
        return mDrawHighlght;

    }

    /**
     * Specifies whether to draw a highlight when the ViToolbarSegmentedButton changes state.
     * 
     * @param value includes highlight
     */
    public void setDrawHighlight(boolean value)
    {
        mDrawHighlght = value;
    }

    /**
     * Returns the style of the segmented button.
     * 
     * @return button style
     */
    public int getStyle()
    {
        return mStyle;
    }

    /**
     * Sets the style of the segmented button.
     * 
     * @param value button style
     */
    public void setStyle(int value)
    {
        mStyle = value;

        // The path shape depends on the style, so it is rebuilt at once if a scene is present.
        calculatePath();
    }

    /**
     * Returns the standard size of a segmented button.
     * 
     * @return button size
     */
    public static ViSize buttonSize()
    {
        return new ViSize(36.0, 29.0);
    }

    protected int updateState(int value)
    {
        mState = value;

        calculateIconDestRect();

        setNeedsRedraw(true);
        getScene().redraw();

        return mState;
    }

    @Override
    public void propertyChange(PropertyChangeEvent event)
    {
        super.propertyChange(event);

        // Keeps the drawn state in step with the action's checked property when it is changed
        // elsewhere; the new value is cast to Boolean.
        if (event.getProperty().equals("checked")) { //$NON-NLS-1$
            if (((Boolean)event.getNewValue()).booleanValue()) updateState(DEPRESSED);
            else
                updateState(NORMAL);
        }
    }
}
