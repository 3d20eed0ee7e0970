/*
 * Draws a small clickable sprite that marks whether one chart source is the solo one. A click
 * records an analytics count, asks the shared SoloStateController to make this view the only
 * active one, and redraws the scene. Hovering shows a tooltip chosen by the current state, and
 * leaving clears it.
 */
package com.belbelio.streamline.editortabs.timeline.solo;

import com.belbelio.eclipse.toolkit.utility.AnalyticsCollector;
import com.belbelio.streamline.application.StreamlinePlugin;
import com.belbelio.streamline.vision.ViMouseEvent;
import com.belbelio.streamline.vision.ViPoint;
import com.belbelio.streamline.vision.ViRect;
import com.belbelio.streamline.vision.ViSize;
import com.belbelio.streamline.vision.ViSpriteAtlas;
import com.belbelio.streamline.vision.ViView;

import org.eclipse.swt.graphics.GC;

public class SoloView extends ViView {

    /**
     * One 11 by 30 cell size serves as the view's frame size, as the sprite cell size and as the
     * drawn rectangle.
     */
    public static final ViSize SIZE = new ViSize(11, 30);
    private SoloStateController mStateController;
    /**
     * The atlas is cut into cells of SIZE; column 0 is drawn when activated and column 1
     * otherwise.
     */
    private ViSpriteAtlas mSprite = new ViSpriteAtlas(StreamlinePlugin
            .getImage("TimelineHandleSoloLED.png"), (int) SIZE.width, (int) SIZE.height, 0);
    private boolean mActivated;
    private String mSourceName;

    public SoloView(ViView parentView, ViPoint position, String sourceName) {
        super(parentView);
        setSourceName(sourceName);
        registerForMouseEvents();
        ViRect frame = new ViRect(position, SIZE);
        init(frame);
    }

    @Override
    public void draw(GC gc, ViRect inRect) {
        int spriteXIndex = 1;

        if (isActivated()) {
            spriteXIndex = 0;
        }

        // The sprite is centered vertically in the bounds: with a bounds height of 40, y = 40 / 2
        // - 30 / 2 = 5.
        drawImage(gc, mSprite.image(), mSprite.getSpriteSourceRect(spriteXIndex, 0), new ViRect(0, getBounds().size.height / 2 - SIZE.height / 2, SIZE.width, SIZE.height));
    }

    @Override
    public void mouseClick(ViMouseEvent event) {
        // add in the use of the solo chart
        AnalyticsCollector.addToCount("streamline", "timeline_chart_focus", 1L);
        // The view must already be registered through SoloStateController.addSoloView, which is
        // what sets mStateController.
        mStateController.setActive(this);
        getScene().redraw();
    }

    @Override
    public void mouseMove(ViMouseEvent event) {
        setMouseCursor(0);
        // The tooltip reflects mActivated at hover time, so it is refreshed on each mouse move.
        getScene().setToolTip(mActivated ? SoloView_LS.TOOL_TIP_SELECTED : SoloView_LS.TOOL_TIP_UNSELECTED);
    }

    @Override
    public void mouseLeave(ViMouseEvent event) {
        getScene().setToolTip(""); //$NON-NLS-1$
    }

    @Override
    public void setFrame(ViRect frame) {
        super.setFrame(frame);
        // Bounds are refreshed on every frame change because draw centers the sprite against the
        // bounds height.
        setBounds(frame.clone(true, true, false, false));
    }

    public boolean isActivated() {
        return mActivated;
    }

    public void setActivated(boolean value) {
        mActivated = value;
        // Flags a redraw so the sprite column changes on the next paint.
        setNeedsRedraw(true);
    }

    public SoloStateController getStateController() {
        return mStateController;
    }

    public void setStateController(SoloStateController controller) {
        this.mStateController = controller;
    }

    public String getSourceName() {
        return mSourceName;
    }

    public void setSourceName(String value) {
        mSourceName = value;
    }
}
