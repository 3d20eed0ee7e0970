/*
 * Draws a pill-shaped button showing either a text label or an icon, and calls its
 * ViModifyListeners when a click completes. A left press marks the button as pressed. Moves and
 * leaves then change how it is drawn, and a release inside the bounds notifies the listeners.
 * CTMupdated rebuilds the outline path that draw fills, and setBounds recomputes the icon
 * rectangles that draw copies from. Both constructors run initButton before storing their content,
 * so the reset of mValue cannot erase the label.
 */
package com.belbelio.streamline.visionwidgets;

import com.belbelio.eclipse.toolkit.utility.text.TextMeasurer;
import com.belbelio.streamline.widget.Fonts;
import com.belbelio.streamline.vision.ViColor;
import com.belbelio.streamline.vision.ViMouseEvent;
import com.belbelio.streamline.vision.ViPath;
import com.belbelio.streamline.vision.ViPoint;
import com.belbelio.streamline.vision.ViRect;
import com.belbelio.streamline.vision.ViSize;
import com.belbelio.streamline.vision.ViView;

import java.util.ArrayList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;

public class ViButton extends ViWidget {

    // constants
    private static final String EMPTY = ""; //$NON-NLS-1$
    private static final ViColor DEFAULT_BACKGROUND_COLOR = new ViColor(0.3, 0.3, 0.3);
    private static final ViColor DEFAULT_FOREGROUND_COLOR = new ViColor(1.0, 1.0, 1.0);

    // model
    private ViColor mBackgroundColor;
    private ViColor mForegroundColor;
    /**
     * Holds each listener at most once, in the order it was added.
     */
    private ArrayList<ViModifyListener> mListeners;

    // geometry
    private ViPath mPath;

    // content
    private String mValue;
    private Image mIcon;
    /**
     * Covers the whole icon image and is set only while an icon is present.
     */
    private ViRect mImageSourceRect;
    /**
     * Centers the icon inside the bounds at its natural size.
     */
    private ViRect mImageDestRect;

    // state
    private boolean mDepressed;
    /**
     * Set by a left-button press on this button and cleared by any release. mDepressed
     * only tracks how the button is drawn.
     */
    private boolean mMouseDownDepressed;

    // appearance
    private boolean mSmall;

    /**
     * Creates a text button, which draws mValue in preference to any icon.
     */
    public ViButton(ViView parentView, ViRect frame, String value, String tooltip) {
        super(parentView, frame);
        initButton();
        mValue = value;
        setTooltip(tooltip);
        registerForMouseEvents();
    }

    /**
     * setIcon runs after initButton so that the icon rectangles are computed against the frame set
     * by the superclass constructor.
     */
    public ViButton(ViView parentView, ViRect frame, Image icon, String tooltip) {
        super(parentView, frame);
        initButton();
        setIcon(icon);
        setTooltip(tooltip);
        registerForMouseEvents();
    }

    /**
     * Resets mValue to null, which is why the text constructor assigns its label only after this
     * call.
     */
    private void initButton() {
        mValue = null;
        mBackgroundColor = DEFAULT_BACKGROUND_COLOR;
        mForegroundColor = DEFAULT_FOREGROUND_COLOR;
        mDepressed = false;
        mMouseDownDepressed = false;
        mSmall = false;
        mListeners = new ArrayList<ViModifyListener>();
    }

    /**
     * The path is freed before the superclass disposes the view that owns it.
     */
    @Override
    public void dispose() {
        // free resources
        if (mPath != null) {
            mPath.dispose();
            mPath = null;
        }

        super.dispose();
    }

    /**
     * Only a left press counts, so other buttons neither redraw the button nor arm a click.
     */
    @Override
    public void mouseDown(ViMouseEvent event) {
        // check for button 1
        if (event.button1()) {
            mMouseDownDepressed = true;
            mDepressed = true;
            setNeedsRedraw(true);
            getScene().redraw();
        }
    }

    /**
     * A click fires only when the press began on this button and the release lands inside its
     * bounds.
     */
    @Override
    public void mouseUp(ViMouseEvent event) {
        // check if mouse is over button now and mouse went down over button
        if (mMouseDownDepressed && ViRect.isPointInRect(event.localPoint(), getBounds())) {
            mDepressed = false;
            mMouseDownDepressed = false;
            notifyListeners();
            setNeedsRedraw(true);
            getScene().redraw();
        }
        // Cleared in every case, so a release outside the bounds cancels the click and a later
        // release cannot fire it.
        mMouseDownDepressed = false;
    }

    @Override
    public void mouseMove(ViMouseEvent event) {
        if (event.button1()) {
            if (mMouseDownDepressed) {
                mDepressed = true;
                setNeedsRedraw(true);
                getScene().redraw();
            }
        } else {
            // set fake tool tip for now so that mouseLeave() works
            getScene().setToolTip(getTooltip());
        }

        // set hand cursor
        setMouseCursor(21);
    }

    /**
     * While a left press is still held, leaving redraws the button as raised but keeps the press
     * armed, so moving back in presses it again.
     */
    @Override
    public void mouseLeave(ViMouseEvent event) {
        // redraw button in un-depressed state
        if (mMouseDownDepressed) {
            mDepressed = false;
            setNeedsRedraw(true);
            getScene().redraw();
        }

        // clear fake tool tip
        getScene().setToolTip(ViButton.EMPTY);

        // reset cursor
        setMouseCursor(0);
    }

    /**
     * Uses the small or normal font to match defaultSize, and lightens the fill while the button
     * is pressed.
     */
    @Override
    public void draw(GC gc, ViRect inRect) {
        // set font
        if (!isSmall()) {
            setFont(Fonts.getNormal(), gc);
        } else {
            setFont(Fonts.getSmall(), gc);
        }

        // set color
        if (!mDepressed) {
            setBackgroundColor(mBackgroundColor, gc);
        } else {
            setBackgroundColor(ViColor.lightenColor(mBackgroundColor, 0.5), gc);
        }
        setForegroundColor(mForegroundColor, gc);

        // set antialiasing
        setAntialiasing(true, gc);

        // fill background
        fillPath(mPath, gc);

        // draw string or icon
        if (mValue != null) {
            // Text wins when both a label and an icon are set.
            drawStringInRect(gc, mValue, getBounds(), SWT.CENTER, false, true);
        } else if (mIcon != null) {
            drawImage(gc, mIcon, mImageSourceRect, mImageDestRect);
        }

        // return antialiasing to false
        setAntialiasing(false, gc);
    }

    @Override
    public void setFrame(ViRect frame) {
        super.setFrame(frame);
        setBounds(frame.clone(true, true, false, false));
    }

    /**
     * Recomputes the icon rectangles. With 40 by 20 bounds and a 16 by 16 icon, the destination is
     * (12, 2, 16, 16).
     */
    @Override
    public void setBounds(ViRect bounds) {
        super.setBounds(bounds);

        // update image rects (if necessary)
        if (mIcon != null) {
            mImageSourceRect = new ViRect(0.0, 0.0, mIcon.getImageData().width, mIcon.getImageData().height);
            // The icon half sizes use integer division, so a 15-pixel-wide icon is offset by 7
            // rather than 7.5.
            mImageDestRect = new ViRect((getBounds().size.width / 2.0) - (mIcon.getImageData().width / 2),
                    (getBounds().size.height / 2.0) - (mIcon.getImageData().height / 2), mIcon.getImageData().width,
                    mIcon.getImageData().height);
        }
    }

    /**
     * Rebuilds the fill path as a pill: straight top and bottom edges joined by half circles whose
     * diameter is the smaller side of the bounds.
     */
    @Override
    public void CTMupdated() {
        // use the smaller of width and height
        float diameter = (float) Math.min(getBounds().size.width, getBounds().size.height);

        // calculate radius
        float radius = diameter / 2.0f;

        // allocate or reset path
        if (mPath == null) {
            mPath = new ViPath(this);
        } else {
            mPath.clear();
        }

        // draw path
        mPath.moveToPoint(new ViPoint(radius, 0.0));
        // For bounds 100 by 20 starting at 0, the radius is 10 and the top edge runs from x 10 to
        // x 90.
        mPath.addLineToPoint(new ViPoint(ViRect.right(getBounds()) - radius, 0.0));
        mPath.addArc(diameter, diameter, 90.0f, -180.0f, false);
        mPath.addLineToPoint(new ViPoint(radius, ViRect.bottom(getBounds())));
        mPath.addArc(diameter, diameter, 270.0f, -180.0f, false);
        mPath.closePath();
    }

    // set background color
    public void setBackgroundColor(ViColor color) {
        mBackgroundColor = color;
    }

    // set foreground color
    public void setForegroundColor(ViColor color) {
        mForegroundColor = color;
    }

    public boolean isSmall() {
        return mSmall;
    }

    public void setSmall(boolean small) {
        mSmall = small;
    }

    public Image getIcon() {
        return mIcon;
    }

    public void setIcon(Image icon) {
        // The image rects are computed in setBounds, so they are rebuilt here for the new icon.
        mIcon = icon;
        // Passing the current bounds back in recomputes or keeps the icon rectangles for the new
        // icon.
        setBounds(getBounds());
    }

    /**
     * The height is 20, or 16 when small. A label adds the text width to the pill's cap diameter,
     * an icon adds 10 to its width, and an empty button is 20 wide.
     */
    @Override
    public ViSize defaultSize() {
        double height = 20;
        if (isSmall()) {
            height = 16;
        }
        if (mValue != null) {
            Point textSize;
            if (!isSmall()) {
                textSize = TextMeasurer.getExtent(Fonts.getNormal(), mValue);
            } else {
                textSize = TextMeasurer.getExtent(Fonts.getSmall(), mValue);
            }
            // For 60 by 20 bounds and a label measured at 40 pixels, the result is 20 + 40 = 60
            // wide.
            return new ViSize(Math.min(getBounds().size.width, getBounds().size.height) + textSize.x, height);
        } else if (mIcon != null) {
            return new ViSize(10 + mIcon.getImageData().width, height);
        } else {
            return new ViSize(20, height);
        }
    }

    /**
     * Adding a listener that is already registered has no effect.
     */
    public void addListener(ViModifyListener listener) {
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void removeListener(ViModifyListener listener) {
        mListeners.remove(listener);
    }

    /**
     * Each listener receives its own new ViEvent whose widget is this button.
     */
    private void notifyListeners() {
        for (ViModifyListener listener : mListeners) {
            listener.modified(new ViEvent(this));
        }
    }

}
