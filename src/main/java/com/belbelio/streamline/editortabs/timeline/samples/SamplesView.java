/*
 * Hosts the sample bar list in a HUD panel with a vertical scroll bar beside it. The scroll bar's
 * page size comes from the list's scrollRatio, and each change to its value reaches modified,
 * which shifts the list's bounds by that value times the list's getDiff overflow. show and hide
 * turn the scroll bar and the list's mouse handling on and off together.
 */
package com.belbelio.streamline.editortabs.timeline.samples;

import com.belbelio.streamline.editortabs.timeline.TimelineScene;
import com.belbelio.streamline.editortabs.timeline.genericviews.HUDInterface;
import com.belbelio.streamline.editortabs.timeline.genericviews.HUDView;
import com.belbelio.streamline.model.SamplesData;
import com.belbelio.streamline.vision.ViMouseEvent;
import com.belbelio.streamline.vision.ViRect;
import com.belbelio.streamline.vision.ViView;
import com.belbelio.streamline.visionwidgets.ViEvent;
import com.belbelio.streamline.visionwidgets.ViModifyListener;
import com.belbelio.streamline.visionwidgets.ViScrollBar;

import java.util.ArrayList;

public class SamplesView extends HUDView implements HUDInterface, ViModifyListener {

    private TimelineScene mScene;
    private ViScrollBar mScrollBar;
    private SamplesListView mListView;

    public SamplesView(ViView parent, ViRect rect) {
        super(parent, rect);

        mScene = (TimelineScene) getScene();

        mTitle = SamplesView_LS.TITLE;

        mDraw = false;

        // These initial frames are replaced by setBounds, which lays out the list and scroll bar
        // from the new size.
        mListView = new SamplesListView(this,
                new ViRect(10, 20, getBounds().size.width - 20, getBounds().size.height - 20 - 10), mScene);

        mScrollBar = new ViScrollBar(this, new ViRect(ViRect.right(getBounds()) - 5, 15, 5,
                getBounds().size.height - 25));

        mScrollBar.addListener(this);
        mScrollBar.disable();
    }

    @Override
    protected ViRect getContentsRect() {
        return mListView.getContentsRect();
    }

    @Override
    public void mouseScroll(ViMouseEvent event) {

        // Each wheel step moves by a fifth of the page size, opposite to the scroll sign: page
        // size 0.5 and scroll 1 lowers the value by 0.1.
        mScrollBar.setValue(mScrollBar.getValue() + (event.scroll() * -1 * (0.2 * mScrollBar.getPageSize())));
    }

    @Override
    public void hide() {
        super.hide();

        mScrollBar.disable();
        // The scene's samples toolbar icon is switched off here, and show does not switch it back
        // on.
        mScene.setSamplesToolBarIconState(false);
        mListView.unregisterForMouseEvents();
        unregisterForMouseScrollEvents();

    }

    @Override
    public void show() {
        super.show();

        mScrollBar.enable();
        mListView.registerForMouseEvents();
        registerForMouseScrollEvents();
    }

    public void setSamplesData(ArrayList<SamplesData> samplesData) {
        mListView.setSamplesData(samplesData);
    }

    @Override
    public void setBounds(ViRect rect) {

        super.setBounds(rect);

        mListView.setFrame(new ViRect(10, 20, getBounds().size.width - 30, getBounds().size.height - 50));
        mScrollBar.setFrame(new ViRect(ViRect.right(getBounds()) - 10, 30, 5, getBounds().size.height - 50));
        updateScrollBar();
    }

    public void updateScrollBar() {
        mScrollBar.setPageSize(mListView.scrollRatio());
    }

    @Override
    public void modified(ViEvent event) {

        ViRect rect = mListView.getBounds().clone();

        // For example, a value of 0.5 with 90 pixels of overflow sets y to 45.
        rect.point.y = mScrollBar.getValue() * mListView.getDiff();

        mListView.setBounds(rect);
    }

}
