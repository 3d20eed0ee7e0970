/*
 * A clickable checkbox view that draws a 13x13 sprite with a text label to its right. A left click
 * flips the value through setValue, which notifies the registered ViModifyListeners and redraws
 * only when the value really changes. mouseMove and mouseLeave track the hover flag that picks the
 * sprite, and they show or clear the tooltip. While the box is disabled, clicks and new hovers are
 * ignored and the title is drawn grey. preferredSize uses the same font measurement as the label
 * rect, so callers can size the frame before constructing the view.
 */
package com.belbelio.streamline.editortabs.timeline.graph.configuration;

import com.belbelio.eclipse.toolkit.utility.text.TextMeasurer;
import com.belbelio.streamline.widget.Fonts;
import com.belbelio.streamline.application.StreamlinePlugin;
import com.belbelio.streamline.vision.ViColor;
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
import org.eclipse.swt.graphics.Point;

public class GraphConfigurationCheckbox extends ViView {
    private static final int SPRITE_WIDTH = 13;
    private static final int SPRITE_HEIGHT = 13;
    private static final int GAP = 3;
    private static final ViRect CHECKBOX_RECT = new ViRect(0, 0, SPRITE_WIDTH, SPRITE_HEIGHT);

    private ViSpriteAtlas mSprites;
    private ViRect mTitleRect;
    private String mTitle;
    private String mTooltip;
    private boolean mValue;
    private boolean mMouseHover;
    private boolean mEnabled;
    private ArrayList<ViModifyListener> mListeners;

    public GraphConfigurationCheckbox(ViView parentView, ViRect frame, String title) {
        super(parentView);
        mTooltip = "";
        mValue = false;
        mMouseHover = false;
        mEnabled = true;
        mListeners = new ArrayList<ViModifyListener>();
        mTitle = title;
        // The label starts just past the sprite and gap (x = 3 + 13 = 16) and sits 3 units higher,
        // with a fixed height of 20 and the measured title width.
        mTitleRect = new ViRect(GAP + SPRITE_WIDTH, -GAP, titleSize(mTitle).width, 20);
        mSprites = new ViSpriteAtlas(StreamlinePlugin.getImage("ChartConfigCheckBox.png"), //$NON-NLS-1$
                SPRITE_WIDTH, SPRITE_HEIGHT, 0);
        init(frame);
        registerForMouseEvents();
    }

    @Override
    public void mouseClick(ViMouseEvent event) {
        // Only the first button toggles, and a disabled box keeps its value.
        if (event.button1() && isEnabled()) {
            setValue(!getValue());
        }
    }

    @Override
    public void mouseMove(ViMouseEvent event) {
        if (isEnabled()) {
            // Only the first move after entering sets the flag and redraws, so later moves over
            // the box cause no repeated redraws.
            if (!mMouseHover) {
                mMouseHover = true;
                setNeedsRedraw(true);
                getScene().redraw();
            }
        }
        // An empty tooltip leaves the scene's current tooltip untouched, even while disabled.
        if (mTooltip.length() > 0) {
            getScene().setToolTip(mTooltip);
        }
    }

    @Override
    public void mouseLeave(ViMouseEvent event) {
        // Hover is cleared even when the box is disabled, so a box disabled while hovered loses
        // its highlight once the mouse leaves.
        if (mMouseHover) {
            mMouseHover = false;
            setNeedsRedraw(true);
            getScene().redraw();
        }
        getScene().setToolTip(""); //$NON-NLS-1$
    }

    @Override
    public void draw(GC gc, ViRect inRect) {
        // The first sprite index follows hover and the second follows the value, so a checked,
        // hovered box uses (1, 1) and an unchecked, idle one uses (0, 0).
        if (getValue()) {
            if (mMouseHover) {
                drawImage(gc, mSprites.image(), mSprites.getSpriteSourceRect(1, 1), CHECKBOX_RECT);
            } else {
                drawImage(gc, mSprites.image(), mSprites.getSpriteSourceRect(0, 1), CHECKBOX_RECT);
            }
        } else {
            if (mMouseHover) {
                drawImage(gc, mSprites.image(), mSprites.getSpriteSourceRect(1, 0), CHECKBOX_RECT);
            } else {
                drawImage(gc, mSprites.image(), mSprites.getSpriteSourceRect(0, 0), CHECKBOX_RECT);
            }
        }

        setFont(Fonts.getNormal(), gc);
        if (isEnabled()) {
            setForegroundColor(ViColor.blackColor(), gc);
        } else {
            setForegroundColor(ViColor.midGrayColor(), gc);
        }

        drawStringInRect(gc, mTitle, mTitleRect, SWT.LEFT, false, false);
    }

    public boolean getValue() {
        return mValue;
    }

    public void setValue(boolean value) {
        // Setting the current value again does nothing, so listeners hear only real changes and no
        // redraw is queued.
        if (value != mValue) {
            mValue = value;
            notifyListeners();
            setNeedsRedraw(true);
            getScene().redraw();
        }
    }

    public static ViSize preferredSize(String title) {
        ViSize titleSize = titleSize(title);
        // For a title measuring 40x15, the size is 13 + 3 + 40 = 56 wide and max(13, 15) = 15
        // tall.
        return new ViSize(SPRITE_WIDTH + GAP + titleSize.width, Math.max(SPRITE_HEIGHT, titleSize.height));
    }

    private static ViSize titleSize(String title) {
        Point extent = TextMeasurer.getExtent(Fonts.getNormal(), title);
        return new ViSize(extent.x, extent.y);
    }

    public String getTooltip() {
        return mTooltip;
    }

    public void setTooltip(String tooltip) {
        mTooltip = tooltip;
    }

    public boolean isEnabled() {
        return mEnabled;
    }

    public void setEnabled(boolean enabled) {
        // The hover flag is kept as it is, so a box enabled while the mouse is over it still shows
        // its hover sprite.
        mEnabled = enabled;
        setNeedsRedraw(true);
        getScene().redraw();
    }

    public void addListener(ViModifyListener listener) {
        // A listener that is already registered is not added again, so it is called once per
        // change.
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void removeListener(ViModifyListener listener) {
        mListeners.remove(listener);
    }

    public void notifyListeners() {
        for (ViModifyListener listener : mListeners) {
            // Each listener gets its own new ViEvent whose source is this checkbox.
            listener.modified(new ViEvent(this));
        }
    }

}
