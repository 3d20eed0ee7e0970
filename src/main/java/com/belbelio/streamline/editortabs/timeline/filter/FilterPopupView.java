/*
 * Builds a filter popup with three text boxes and an Apply button, and draws a title plus
 * right-aligned labels beside the boxes. The view registers itself as the modify listener of its
 * own widgets. Either a text-box event carrying the "CRLF" descriptor or an Apply click runs
 * applyFilters. applyFilters merges the integers matched by the process and thread filter texts,
 * hands them to the scene's container controller, records an analytics count and redraws the
 * scene.
 */
package com.belbelio.streamline.editortabs.timeline.filter;

import com.belbelio.eclipse.toolkit.utility.AnalyticsCollector;
import com.belbelio.streamline.widget.Fonts;
import com.belbelio.streamline.editortabs.timeline.TimelineScene;
import com.belbelio.streamline.editortabs.timeline.genericviews.PopupView;
import com.belbelio.streamline.editortabs.timeline.genericviews.TextBox;
import com.belbelio.streamline.vision.ViColor;
import com.belbelio.streamline.vision.ViRect;
import com.belbelio.streamline.vision.ViSize;
import com.belbelio.streamline.vision.ViView;
import com.belbelio.streamline.visionwidgets.ViButton;
import com.belbelio.streamline.visionwidgets.ViEvent;
import com.belbelio.streamline.visionwidgets.ViModifyListener;

import gnu.trove.TIntHashSet;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;

public class FilterPopupView extends PopupView implements ViModifyListener {

    /**
     * These colors are shared by all three text boxes; the process box gets no selection color.
     */
    private final static ViColor TXT_BG_COLOR  = new ViColor(0.5, 0.5, 0.50);
    private final static ViColor TXT_FG_COLOR  = new ViColor(0.0, 0.0, 0.00);
    private final static ViColor TXT_BORDER_COLOR    = new ViColor(0.6, 0.6, 0.6);
    private final static ViColor TXT_SELECTION_COLOR = new ViColor(0.35, 0.35, 0.35);
    private final static ViColor LBL_COLOR  = new ViColor(0.75, 0.75, 0.75);

    /**
     * Supplies both collection controllers used by applyFilters and is the scene that is redrawn
     * after filtering.
     */
    private TimelineScene mScene;

    private TextBox mTxtFilterProcesses;
    private TextBox mTxtFilterThreads;
    private TextBox mTxtFilterAnnotations;
    private ViButton mBtnApply;

    public FilterPopupView(ViView parentView, ViRect frame, TimelineScene scene) {
        super(parentView, frame);

        mScene = scene;

        // Text boxes start at x=100, where the 90-wide labels drawn from x=10 in draw end. Rows
        // sit at y=30, 60 and 90, matching those labels.
        mTxtFilterProcesses = new TextBox(this, new ViRect(100, 30, 190, 18), Fonts.getNormal(), mScene);
        mTxtFilterProcesses.setBackgroundColor(TXT_BG_COLOR);
        mTxtFilterProcesses.setForegroundColor(TXT_FG_COLOR);
        mTxtFilterProcesses.setBorderColor(TXT_BORDER_COLOR);
        mTxtFilterProcesses.addListener(this);

        mTxtFilterThreads = new TextBox(this, new ViRect(100, 60, 190, 18), Fonts.getNormal(), mScene);
        mTxtFilterThreads.setBackgroundColor(TXT_BG_COLOR);
        mTxtFilterThreads.setForegroundColor(TXT_FG_COLOR);
        mTxtFilterThreads.setBorderColor(TXT_BORDER_COLOR);
        mTxtFilterThreads.setSelectionColor(TXT_SELECTION_COLOR);
        mTxtFilterThreads.addListener(this);

        mTxtFilterAnnotations = new TextBox(this, new ViRect(100, 90, 190, 18), Fonts.getNormal(), mScene);
        mTxtFilterAnnotations.setBackgroundColor(TXT_BG_COLOR);
        mTxtFilterAnnotations.setForegroundColor(TXT_FG_COLOR);
        mTxtFilterAnnotations.setBorderColor(TXT_BORDER_COLOR);
        mTxtFilterAnnotations.setSelectionColor(TXT_SELECTION_COLOR);
        mTxtFilterAnnotations.addListener(this);

        // This frame is only the initial placement; setBounds re-centres the button horizontally
        // at its default size.
        mBtnApply = new ViButton(this, new ViRect(140, 120, 40.0, 12.0), FilterPopupView_LS.APPLY_BUTTON_LABEL, FilterPopupView_LS.APPLY_BUTTON_TOOLTIP);
        mBtnApply.setSmall(true);
        mBtnApply.addListener(this);
    }

    @Override
    public void draw(GC gc, ViRect inRect) {
        // The popup background is drawn first so the title and labels paint over it.
        super.draw(gc, inRect);

        setFont(Fonts.getNormal(), gc);
        setForegroundColor(ViColor.whiteColor(), gc);
        // The title is centred across the full popup width in a 20-pixel band at the top.
        drawStringInRect(gc, FilterPopupView_LS.LABEL_FILTERS,
                              new ViRect(0, 5, getBounds().size.width, 20),
                              SWT.CENTER, false, false);

        setForegroundColor(LBL_COLOR, gc);
        drawStringInRect(gc, FilterPopupView_LS.LABEL_PROCESSES,
                            new ViRect(10, 30, 90, 18),
                            SWT.RIGHT, false, false);
        drawStringInRect(gc, FilterPopupView_LS.LABEL_THREADS,
                              new ViRect(10, 60, 90, 18),
                              SWT.RIGHT, false, false);
        drawStringInRect(gc, FilterPopupView_LS.LABEL_ANNOTATIONS,
                              new ViRect(10, 90, 90, 18),
                              SWT.RIGHT, false, false);
    }

    @Override
    public void modified(ViEvent event) {
        // Events carrying an object come from the text boxes, and only the "CRLF" descriptor
        // applies filters, so ordinary edits are ignored. Events without an object act only when
        // they come from the Apply button.
        if (event.eventObject != null) {
            if (event.eventObject.getDescriptor().equals("CRLF"))
                applyFilters();
        } else if (event.widget == mBtnApply)
            applyFilters();
    }

    private void applyFilters() {
        // The set removes duplicates. For example, if the process filter yields 12 and 15 and the
        // thread filter yields 15 and 20, the controller receives {12, 15, 20} in no guaranteed
        // order.
        TIntHashSet filtered = new TIntHashSet();
        filtered.addAll(mScene.getProcessCollectionController().filterProcesses(mTxtFilterProcesses.getText()));
        filtered.addAll(mScene.getProcessCollectionController().filterThreads(mTxtFilterThreads.getText()));
        mScene.getContainerCollectionController().filterProcesses(filtered.toArray());
        AnalyticsCollector.incrementCount("streamline", "timeline_toolbar_filter");
        mScene.redraw();
    }

    @Override
    public void setBounds(ViRect bounds) {
        super.setBounds(bounds);
        // mBtnApply is null until the constructor assigns it, so an earlier setBounds call skips
        // the button layout.
        if (mBtnApply != null) {
            ViSize applyButtonDefaultSize = mBtnApply.defaultSize();
            // The button is centred: for a popup 300 wide and a default button width of 40, x =
            // (300 - 40) / 2 = 130.
            mBtnApply.setFrame(new ViRect((getBounds().size.width - applyButtonDefaultSize.width) / 2, 120, applyButtonDefaultSize.width, applyButtonDefaultSize.height));
        }
    }
}
