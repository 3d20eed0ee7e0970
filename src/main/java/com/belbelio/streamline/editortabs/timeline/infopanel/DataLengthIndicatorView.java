package com.belbelio.streamline.editortabs.timeline.infopanel;

import com.belbelio.streamline.widget.Fonts;
import com.belbelio.streamline.editortabs.timeline.Common;
import com.belbelio.streamline.editortabs.timeline.TimelineScene;
import com.belbelio.streamline.vision.ViColor;
import com.belbelio.streamline.vision.ViMouseEvent;
import com.belbelio.streamline.vision.ViRect;
import com.belbelio.streamline.vision.ViView;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;

/**
 * The data length indicator view is a simple non-interactive view that simply indicates the total
 * amount of time that captured data spans.
 * 
 */
public class DataLengthIndicatorView extends ViView
{// =================================== FIELDS ==================================================

    /**
     * Passed to setToolTip on mouse leave so the scene's tooltip is cleared, not left showing this
     * view's text.
     */
    private static final String EMPTY = "";

    // ============================ NON-GENERATED, NON-FINAL FIELDS ============================

    private TimelineScene mScene;

    // =============================== CONSTRUCTORS ===============================

    /**
     * Creates a new DataLengthIndicatorView with the supplied frame and view hierarchy.
     * 
     * @param parent
     *            parent view
     * @param frame
     *            frame of the new view
     * @param scene
     *            the timeline view we are attached to
     */
    public DataLengthIndicatorView(ViView parent, ViRect frame, TimelineScene scene)
    {
        super(parent);
        mScene = scene;
        registerForMouseEvents();
        // mScene is assigned before init so that any drawing triggered while the frame is applied
        // can already reach the scene's controllers.
        init(frame);
    }

    // ================================== METHODS ==================================================

    // ViView overrides --------------------------------------------------------------------------

    /* (non-Javadoc)
     * @see com.belbelio.streamline.vision.ViView#draw(org.eclipse.swt.graphics.GC,
     * com.belbelio.streamline.vision.ViRect) */
    @Override
    public void draw(GC gc, ViRect inRect)
    {
        setFont(Fonts.getSmall(), gc);
        setForegroundColor(ViColor.midGrayColor(), gc);
        // The label and the value share the same bounds: the label takes the default alignment and
        // the value is right-aligned, so both sit on one row.
        drawStringInRect(gc, DataLengthIndicatorView_LS.LABEL, getBounds());
        // The data length is formatted at the densest zoom scale, not the current one, so its
        // precision does not change with zoom.
        drawStringInRect(gc, Common.getPositionTime(mScene.getTimelineModelController()
                .getDataLength(), mScene.getZoomController().getDensestScale()), getBounds(),
                SWT.RIGHT, true, true);
    }

    /* (non-Javadoc)
     * @see com.belbelio.streamline.vision.ViView#mouseMove(com.belbelio.streamline.vision.ViMouseEvent) */
    @Override
    public void mouseMove(ViMouseEvent event)
    {
        getScene().setToolTip(DataLengthIndicatorView_LS.TOOLTIP);
    }

    /* (non-Javadoc)
     * @see com.belbelio.streamline.vision.ViView#mouseLeave(com.belbelio.streamline.vision.ViMouseEvent) */
    @Override
    public void mouseLeave(ViMouseEvent event)
    {
        getScene().setToolTip(EMPTY);
    }

    /**
     * Signal that the model object has changed.
     * 
     * @param scene
     *            the new scene
     */
    public void setScene(TimelineScene scene)
    {
        // Only the reference is swapped and no redraw is requested here; the next draw reads the
        // new scene's controllers.
        mScene = scene;
    }
}
