package com.belbelio.streamline.visionwidgets.toolbar;

import com.belbelio.streamline.widget.Colors;
import com.belbelio.streamline.vision.ViColor;
import com.belbelio.streamline.vision.ViMouseEvent;
import com.belbelio.streamline.vision.ViPath;
import com.belbelio.streamline.vision.ViPoint;
import com.belbelio.streamline.vision.ViRect;
import com.belbelio.streamline.vision.ViSize;
import com.belbelio.streamline.visionwidgets.ViClickListener;
import com.belbelio.streamline.visionwidgets.ViEvent;

import java.util.Vector;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;

/**
 * The default ViToolbarButton shows an icon. To set the icon, use the setIcon() method, the ToolbarButton will
 * automatically calculate the needed dimensions. The button is drawn 'depressed' while it is pressed or while its
 * action is checked.
 */
public class ViToolbarButton extends ViToolbarItem
{
    /**
     * Icons end up owned by the button: dispose() releases mIcon and the gray copy, including an
     * image passed to setIcon.
     */
    private Image mIcon = null;
    private Image mIconDisabled = null;
    private ViRect mIconDestRect = null;
    private ViRect mIconSourceRect = null;
    private ViColor mBaseColor = null;
    private ViColor mStrokeColor = null;
    private ViColor mTopColor = null;
    private ViColor mBottomColor = null;
    private ViColor mTopColorDark = null;
    private ViColor mBottomColorDark = null;
    private ViPath mPath = null;
    private Vector<ViClickListener> mClickListeners = new Vector<ViClickListener>();
    private boolean mDrawHighlght = true;
    private boolean mDrawIconOnTop = false;
    /**
     * mState is what is drawn. mCurrentState holds the state from before the press, so leaving
     * while held can restore it.
     */
    protected int mState = NORMAL;
    protected int mCurrentState = NORMAL;
    private boolean mShiftKeyState = false;
    protected static final int SPRITE_WIDTH = 36;
    protected static final int SPRITE_HEIGHT = 29;
    private static final float CORNER_DIAMETER = 8.0F;
    private static final float CORNER_RADIUS = CORNER_DIAMETER / 2.0F;
    public static final int NORMAL = 0;
    public static final int DEPRESSED = 1;

    /**
     * Default constructor.
     */
    public ViToolbarButton()
    {
        super();
    }

    /**
     * Default constructor, with initializing the icon.
     *
     * @param inIcon is the icon that will be used on the button.
     */
    public ViToolbarButton(ImageDescriptor inIcon)
    {
        // The implicit super() call gives this button LEFT alignment.
        setIcon(inIcon.createImage());
    }

    public ViToolbarButton(int inAlignment)
    {
        super(inAlignment);
    }

    public ViToolbarButton(ImageDescriptor inIcon, int inAlignment)
    {
        super(inAlignment);
        setIcon(inIcon.createImage());
    }

    public ViToolbarButton(Action inAction)
    {
        super(inAction);

        if(inAction.getImageDescriptor() != null)
        {
            setIcon(inAction.getImageDescriptor().createImage());
        }
        // A checked action starts the button depressed.
        if(inAction.isChecked() == true)
        {
            mState = DEPRESSED;
        }
    }

    public ViToolbarButton(Action inAction, int inAlignment)
    {
        super(inAction, inAlignment);

        if(inAction.getImageDescriptor() != null)
        {
            setIcon(inAction.getImageDescriptor().createImage());
        }
        if(inAction.isChecked() == true)
        {
            mState = DEPRESSED;
        }
    }

    /** {@inheritDoc} */
    @Override
    public void dispose()
    {
        if(mPath != null)
        {
            mPath.dispose();
            mPath = null;
        }
        if(mIconDisabled != null)
        {
            mIconDisabled.dispose();
            mIconDisabled = null;
        }
        if(mIcon != null)
        {
            mIcon.dispose();
            mIcon = null;
        }
        if(mIconDisabled != null)
        {
            mIconDisabled.dispose();
            mIconDisabled = null;
        }

        super.dispose();
    }

    /** {@inheritDoc} */
    @Override
    public void setUp(ViRect inFrame)
    {
        super.setUp(inFrame);

        // setUp is called by ViToolbar.addItem after layout. The top is darkened 0.35 and the
        // bottom lightened 0.075, so the gradient runs dark to light.
        mBaseColor = new ViColor(Colors.getSystemWidgetBackground());
        mStrokeColor = ViColor.darkenColor(mBaseColor, 0.5);
        mBottomColor = ViColor.lightenColor(mBaseColor, 0.075);
        mTopColor = ViColor.darkenColor(mBaseColor, 0.35);
        mTopColorDark = ViColor.darkenColor(mTopColor, 0.08);
        mBottomColorDark = ViColor.darkenColor(mBottomColor, 0.08);

        calculatePath();
    }

    /**
     * Calculates the button outline path.
     */
    private void calculatePath()
    {
        // Calculate the button outline path when we have a scene.
        if(getScene() != null)
        {
            if(mPath == null)
            {
                mPath = new ViPath(this);
            }
            else
            {
                mPath.clear();
            }
            // The outline is traced clockwise with a quarter arc at each corner, inset by 1 on the
            // right and bottom so the stroke stays inside. At width 36 the top edge ends at 36 - 4
            // - 1 = 31.
            mPath.moveToPoint(new ViPoint(0.0, CORNER_DIAMETER / 2f));
            mPath.addArc(CORNER_DIAMETER, CORNER_DIAMETER, 180.0f, -90.0f, false);
            mPath.addLineToPoint(new ViPoint(getBounds().size.width - CORNER_DIAMETER / 2.0 - 1.0, 0.0));
            mPath.addArc(CORNER_DIAMETER, CORNER_DIAMETER, 90.0f, -90.0f, false);
            mPath.addLineToPoint(new ViPoint(getBounds().size.width - 1.0, getBounds().size.height - CORNER_DIAMETER
                    / 2.0 - 1.0));
            mPath.addArc(CORNER_DIAMETER, CORNER_DIAMETER, 0.0f, -90.0f, false);
            mPath.addLineToPoint(new ViPoint(CORNER_DIAMETER / 2f, getBounds().size.height - 1.0));
            mPath.addArc(CORNER_DIAMETER, CORNER_DIAMETER, 270.0f, -90.0f, false);
            mPath.closePath();
        }
    }

    /**
     * Called to redraw ViToolbarButton. Overrides the draw() method of the ViView.
     *
     * @param inGC The graphics context for the view to be drawn in.
     * @param inRectangle A rectangle in which the updates need to happen.
     */
    @Override
    public void draw(GC inGC, ViRect inRectangle)
    {
        // Any state other than DEPRESSED is drawn as normal.
        switch(mState)
        {
        case DEPRESSED:
            drawButtonDepressed(inGC);
            break;
        default:
            drawButtonNormal(inGC);
            break;
        }
    }

    /**
     * Draws the button normally, looking like a light rounded rectangle.
     *
     * @param inGC is the graphics context used for drawing.
     */
    private void drawButtonNormal(GC inGC)
    {
        setAntialiasing(true, inGC);
        // Draw the button.
        if(mEnabled == true)
        {
            fillPathWithGradient(mPath, inGC, true, mTopColor, mBottomColor);
        }
        else
        {
            setBackgroundColor(mBaseColor, inGC);
            fillPath(mPath, inGC);
        }

        // mDrawIconOnTop decides whether the icon goes under or over the highlight.
        if(mDrawIconOnTop == false)
        {
            drawIcon(inGC);
        }

        // Draw a white highlight over the upper half that fades out towards the middle.
        if(mDrawHighlght == true)
        {
            fillRectangleWithAlphaGradient(new ViRect(0.0, 0.0, getBounds().size.width,
                    getBounds().size.height / 2.0), inGC, true, new ViColor(1.0, 1.0, 1.0, 0.2),
                    new ViColor(1.0, 1.0, 1.0, 0.05));
        }

        if(mDrawIconOnTop == true)
        {
            drawIcon(inGC);
        }

        // Draw the outline.
        setForegroundColor(mStrokeColor, inGC);
        drawPath(mPath, inGC);

        setAntialiasing(false, inGC);
    }

    /**
     * Draws the button depressed, looking like a dark rounded rectangle with an inner shadow.
     *
     * @param inGC is the graphics context used for drawing.
     */
    private void drawButtonDepressed(GC inGC)
    {
        setAntialiasing(true, inGC);
        // Draw the button.
        fillPathWithGradient(mPath, inGC, true, mTopColorDark, mBottomColorDark);

        // Draw the icon and the button shadow.
        drawIcon(inGC);
        drawShadow(inGC);

        // Draw the outline.
        setDrawingOpacity(1.0, inGC);
        setForegroundColor(mStrokeColor, inGC);
        drawPath(mPath, inGC);

        setAntialiasing(false, inGC);
    }

    /**
     * Draws the button shadow.
     *
     * @param inGC is the graphics context used for drawing.
     */
    private void drawShadow(GC inGC)
    {
        double opacity = 0.25;
        // Keep the old clipping and clip to the button path, so the shadow only draws inside the button.
        ViRect clip = getClipping(inGC);

        // The previous clipping is restored at the end because the GC is shared with the rest of
        // the scene.
        setClipping(inGC, mPath);

        setBackgroundColor(ViColor.blackColor(), inGC);
        // Top inner shadow: rows y = 1..4 at opacity 0.25, 0.1875, 0.125 and 0.0625.
        for(int i = 0; i < 4; i++)
        {
            setDrawingOpacity(opacity, inGC);
            fillRectangle(new ViRect(0.0, i + 1, getBounds().size.width, 1.0), inGC);
            opacity -= 0.0625;
        }

        opacity = 0.25;
        // Left inner shadow: columns x = 0 and 1 at opacity 0.25 and 0.125.
        for(int i = 0; i < 2; i++)
        {
            setDrawingOpacity(opacity, inGC);
            fillRectangle(new ViRect(i, 0.0, 1.0, getBounds().size.height), inGC);
            opacity -= 0.125;
        }

        setDrawingOpacity(0.1, inGC);
        fillRectangle(new ViRect(ViRect.right(getBounds()) - 1.0, 0.0, 1.0, getBounds().size.height),
                inGC);
        fillRectangle(new ViRect(0.0, ViRect.bottom(getBounds()) - 2.0, getBounds().size.width, 1.0), inGC);

        setClipping(inGC, clip);
    }

    /**
     * Draws the button icon.
     *
     * @param inGC is the graphics context used for drawing.
     */
    private void drawIcon(GC inGC)
    {
        if(mIcon != null)
        {
            // Draw the button Icon.
            if(mEnabled == true)
            {
                drawImage(inGC, mIcon, mIconSourceRect, mIconDestRect);
            }
            else
            {
                // Create a gray copy of the icon on first use and draw it half transparent.
                if(mIconDisabled == null)
                {
                    // The gray copy is made once, from the scene canvas's display; it needs a
                    // scene and is released in dispose().
                    mIconDisabled = new Image(getScene().getCanvas().getDisplay(), mIcon, SWT.IMAGE_GRAY);
                }

                setDrawingOpacity(0.5, inGC);
                drawImage(inGC, mIconDisabled, mIconSourceRect, mIconDestRect);
                // Restores full opacity for whatever is drawn next.
                setDrawingOpacity(1.0, inGC);
            }
        }
    }

    /**
     * Default implementation of the 'clicked' callback.
     */
    public void click()
    {
        ViEvent actionEvent = new ViEvent(this);
        for(ViClickListener i : mClickListeners)
        {
            i.clicked(actionEvent);
        }
    }

    /**
     * Trigger 'pressed' state of button.
     *
     * @param inEvent contains information about the mouse, such as position.
     */
    @Override
    public void mouseDown(ViMouseEvent inEvent)
    {
        // If the button is deactivated it will do nothing.
        if(mEnabled == true)
        {
            if(inEvent.button1() == true)
            {
                // Remembers the pre-press state, so a checked button that is pressed and dragged
                // off stays depressed.
                mCurrentState = mState;

                // The shift state is captured at press and cleared after release, so
                // getShiftKeyState is meaningful only while the action or listeners run.
                if((inEvent.stateMask() & SWT.SHIFT) != 0)
                {
                    mShiftKeyState = true;
                }
                else
                {
                    mShiftKeyState = false;
                }
                setButtonState(DEPRESSED);
            }
        }
    }

    /**
     * Trigger 'clicked' and change state back to previous state of button.
     *
     * @param inEvent contains information about the mouse, such as position.
     */
    @Override
    public void mouseUp(ViMouseEvent inEvent)
    {
        // If the button is deactivated it will do nothing.
        if(mEnabled == true)
        {
            // If we have the button held down and the cursor is still over the button when the button is released, we
            // trigger a click.
            if(inEvent.button1() == true && ViRect.isPointInRect(inEvent.localPoint(), getBounds()) == true)
            {
                // If we have an action, we trigger the action when the button is clicked. That way we correctly add the
                // 'toggle' action to the button.
                if(mAction != null)
                {
                    // The action runs first; its checked state afterwards decides how the button
                    // is shown, which gives toggle behaviour.
                    mAction.run();
                    if(mAction.isChecked() == true)
                    {
                        setButtonState(DEPRESSED);
                    }
                    else
                    {
                        setButtonState(NORMAL);
                    }
                }
                else
                {
                    click();
                    setButtonState(NORMAL);
                }
            }
        }
        // Cleared even when disabled or released outside the button.
        mShiftKeyState = false;
    }

    /**
     * This will be used to set the state whenever we move over the control while holding down the left mouse button.
     *
     * @param inEvent contains information about the mouse, such as position.
     */
    @Override
    public void mouseMove(ViMouseEvent inEvent)
    {
        super.mouseMove(inEvent);
        // If the button is deactivated it will do nothing.
        if(ViRect.isPointInRect(inEvent.localPoint(), getBounds()) == true && inEvent.button1() == true
                && mEnabled == true)
        {
            // Moving back inside while held makes the button look pressed again.
            setButtonState(DEPRESSED);
        }
    }

    /**
     * This will be used to set the state to the correct state, when we leave the control while holding down the left
     * mouse button.
     *
     * @param inEvent contains information about the mouse, such as position.
     */
    @Override
    public void mouseLeave(ViMouseEvent inEvent)
    {
        super.mouseLeave(inEvent);
        // If the button is deactivated it will do nothing.
        if(inEvent.button1() == true && mEnabled == true)
        {
            // Leaving while held restores the pre-press state instead of forcing NORMAL.
            setButtonState(mCurrentState);
        }
    }

    /**
     * Set the button state and redraw the button.
     *
     * @param inState is the state of the control.
     */
    protected void setButtonState(int inState)
    {
        mState = inState;
        // The icon offset depends on the state, so it is recomputed before the redraw.
        calculateIconDestRect();
        setNeedsRedraw(true);
        // Requires the button to be in a scene; there is no null check here.
        getScene().redraw();
    }

    /**
     * Sets the bounds of the button and calculates the icon destination rectangle.
     *
     * @param inBounds is the bounds of the button.
     */
    @Override
    public void setBounds(ViRect inBounds)
    {
        super.setBounds(inBounds);
        // Make the icon always in the middle of the button.
        calculateIconDestRect();
        calculatePath();
    }

    protected void calculateIconDestRect()
    {
        if(mIcon != null)
        {
            // Centers the icon in the fixed 36x29 sprite. A 16x16 icon gets x 10 and y 6.5, or 7.5
            // when depressed.
            double widthDiff = SPRITE_WIDTH - mIcon.getImageData().width;
            double heightDiff = SPRITE_HEIGHT - mIcon.getImageData().height;
            switch(mState)
            {
            // We draw the icon 1 pixel lower than usual when we have a pressed button.
            case DEPRESSED:
                mIconDestRect = new ViRect(widthDiff / 2.0, heightDiff / 2.0 + 1.0, mIcon.getImageData().width,
                        mIcon.getImageData().height);
                break;
            default:
                mIconDestRect = new ViRect(widthDiff / 2.0, heightDiff / 2.0, mIcon.getImageData().width,
                        mIcon.getImageData().height);
                break;
            }
        }
    }

    /**
     * Gets the icon, that is drawn on the button.
     *
     * @return the icon that will be drawn on the button.
     */
    public Image getIcon()
    {
        return mIcon;
    }

    /**
     * Sets the icon, that will be drawn on the button.
     *
     * @param inIcon is the image that will be drawn on the button.
     */
    public void setIcon(Image inIcon)
    {
        if(mIcon != null && mIcon != inIcon)
        {
            mIcon.dispose();
        }
        if(mIconDisabled != null)
        {
            mIconDisabled.dispose();
            mIconDisabled = null;
        }
        mIcon = inIcon;
        if(mIcon != null)
        {
            mIconSourceRect = new ViRect(0.0, 0.0, mIcon.getImageData().width, mIcon.getImageData().height);
            calculateIconDestRect();
        }
    }

    /** {@inheritDoc} */
    @Override
    public ViSize defaultSize()
    {
        // The size is fixed whatever the icon size is.
        return new ViSize(SPRITE_WIDTH, SPRITE_HEIGHT);
    }

    /**
     * Returns 'drawHighlight' boolean.
     *
     * @return the 'drawHighlight' boolean.
     */
    public boolean getDrawHighlight()
    {
        return mDrawHighlght;
    }

    /**
     * Sets the 'drawHighlight' boolean.
     *
     * @param inNewValue is the new boolean value.
     */
    public void setDrawHighlight(boolean inNewValue)
    {
        mDrawHighlght = inNewValue;
    }

    /**
     * Returns 'drawIconOnTop' boolean.
     *
     * @return the 'drawIconOnTop' boolean.
     */
    public boolean getDrawIconOnTop()
    {
        return mDrawIconOnTop;
    }

    /**
     * Sets the 'drawIconOnTop' boolean.
     *
     * @param inNewValue is the new boolean value.
     */
    public void setDrawIconOnTop(boolean inNewValue)
    {
        mDrawIconOnTop = inNewValue;
    }

    /**
     * Returns the state of the shift key.
     *
     * @return true if shift was pressed when the button was pressed.
     */
    public boolean getShiftKeyState()
    {
        return mShiftKeyState;
    }

    /**
     * Gets notified about property changes that are linked to this action.
     *
     * @param inEvent is the event type that holds information about the property.
     */
    @Override
    public void propertyChange(PropertyChangeEvent inEvent)
    {
        super.propertyChange(inEvent);
        // Mirrors the action's checked flag. The new value must be a non-null Boolean for the cast
        // and unboxing.
        if(inEvent.getProperty().equals(PROPERTY_CHECKED) == true)
        {
            if(((Boolean)inEvent.getNewValue()) == true)
            {
                setButtonState(DEPRESSED);
            }
            else
            {
                setButtonState(NORMAL);
            }
        }
    }

    /**
     * Add a click listener.
     *
     * @param inListener is the object that will be called when the button is pressed.
     */
    public void addClickListener(ViClickListener inListener)
    {
        mClickListeners.addElement(inListener);
    }

    /**
     * Remove a click listener.
     *
     * @param inListener is the object that will be called when the button is pressed.
     */
    public void removeClickListener(ViClickListener inListener)
    {
        mClickListeners.removeElement(inListener);
    }
}
