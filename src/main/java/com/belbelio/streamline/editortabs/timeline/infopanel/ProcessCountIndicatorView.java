package com.belbelio.streamline.editortabs.timeline.infopanel;

import com.belbelio.streamline.widget.Fonts;
import com.belbelio.streamline.editortabs.timeline.TimelineScene;
import com.belbelio.streamline.vision.ViColor;
import com.belbelio.streamline.vision.ViMouseEvent;
import com.belbelio.streamline.vision.ViRect;
import com.belbelio.streamline.vision.ViView;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;

/**
 * A simple non-interactive view which displays the number of processes present in the timeline
 * model.
 * 
 */
public class ProcessCountIndicatorView extends ViView
{// =================================== FIELDS ==================================================

    /**
     * Used to clear the scene tooltip when the pointer leaves this view.
     */
    private static final String EMPTY = "";

    // ============================ NON-GENERATED, NON-FINAL FIELDS ============================

    private TimelineScene mScene;

    // =============================== CONSTRUCTORS ===============================

    /**
     * Creates a new ProcessCountIndicatorView with the supplied parent and frame.
     * 
     * @param parent
     *            parent view
     * @param frame
     *            view frame
     * @param scene
     *            the timeline view we are attached to
     */
    public ProcessCountIndicatorView(ViView parent, ViRect frame, TimelineScene scene)
    {
        super(parent);
        mScene = scene;
        registerForMouseEvents();
        // mScene is assigned before init so that the scene is already available if the frame setup
        // triggers drawing.
        init(frame);
    }

    // ================================== METHODS ==================================================

    /* (non-Javadoc)
     * @see com.belbelio.streamline.vision.ViView#draw(org.eclipse.swt.graphics.GC,
     * com.belbelio.streamline.vision.ViRect) */
    @Override
    public void draw(GC gc, ViRect inRect)
    {
        setFont(Fonts.getSmall(), gc);
        setForegroundColor(ViColor.midGrayColor(), gc);
        // The label and the count are drawn into the same bounds, the count right-aligned, so they
        // share one row.
        drawStringInRect(gc, ProcessCountIndicatorView_LS.LABEL, getBounds());
        // The count is read from the current scene's model controller on every draw; nothing is
        // cached in this view.
        drawStringInRect(gc, String.format("%d", mScene.getTimelineModelController()
                .getProcessCount()), getBounds(), SWT.RIGHT, true, true);
    }

    /* (non-Javadoc)
     * @see com.belbelio.streamline.vision.ViView#mouseMove(com.belbelio.streamline.vision.ViMouseEvent) */
    @Override
    public void mouseMove(ViMouseEvent event)
    {
        getScene().setToolTip(ProcessCountIndicatorView_LS.TOOLTIP);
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
        // Only the reference changes; no redraw is requested, so the new count appears on the next
        // draw.
        mScene = scene;
    }
}
