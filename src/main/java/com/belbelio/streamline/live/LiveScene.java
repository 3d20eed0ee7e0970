/*
 * Builds and lays out the live capture screen. A toolbar with capture and navigation buttons sits
 * on top, the time ruler below it, the scrolling graph area under that, and a horizontal
 * fractional scroll bar at the bottom, offset by a fixed 150 px handle column. Scroll bar changes
 * arrive through modified and go to updateUI. There the selection becomes a start pixel and a
 * start index (5 px per index), decides whether the panning controller follows the live edge, and
 * pushes the position to the graph collection and the ruler. start, stop and error move their work
 * onto the display thread through asyncExec. After error, mError keeps layout and scroll bar
 * updates away from the views that error removed.
 */
package com.belbelio.streamline.live;

import com.belbelio.streamline.editortabs.timeline.FractionalScrollBar;
import com.belbelio.streamline.editortabs.timeline.genericviews.MarginView;
import com.belbelio.streamline.live.toolbaritems.BeginningAction;
import com.belbelio.streamline.live.toolbaritems.HaltAction;
import com.belbelio.streamline.live.toolbaritems.LiveAction;
import com.belbelio.streamline.live.toolbaritems.LiveToolbarDisplayItem;
import com.belbelio.streamline.live.toolbaritems.StopCaptureAction;
import com.belbelio.streamline.live.toolbaritems.StopCaptureButton;
import com.belbelio.streamline.model.session.KeepOptions;
import com.belbelio.streamline.views.documents.AnalysisDocument;
import com.belbelio.streamline.vision.ViCanvas;
import com.belbelio.streamline.vision.ViContainer;
import com.belbelio.streamline.vision.ViRect;
import com.belbelio.streamline.vision.ViSceneSWT;
import com.belbelio.streamline.visionwidgets.ViEvent;
import com.belbelio.streamline.visionwidgets.ViModifyListener;
import com.belbelio.streamline.visionwidgets.toolbar.ViToolbar;
import com.belbelio.streamline.visionwidgets.toolbar.ViToolbarSegmentedButton;
import com.belbelio.streamline.visionwidgets.toolbar.ViToolbarSegmentedContainer;

import org.eclipse.swt.SWT;

public class LiveScene extends ViSceneSWT implements ViModifyListener {

	LiveScrollView mScrollView;
	ViToolbar mToolbar;
	protected AnalysisDocument mAnalysisDocument;

	LivePanningController mPanningController;
	private LiveRuleView mRuleView;
	LiveGraphCollectionController mCollectionController;
	FractionalScrollBar mHScrollBar;
	MarginView mHMargin;
	MarginView mVMargin;
	/**
	 * Full-frame container that holds the margin views and, after an error, the error message
	 * view.
	 */
	ViContainer mGlass;

	private static final double TOOLBAR_HEIGHT = 45;
	private static final double RULE_HEIGHT = 20;

	double mScrollBarWidth;
	double mScrollBarHeight;
	/**
	 * Horizontal scroll offset in pixels, derived in updateUI from the scroll bar selection.
	 */
	double mStartPixel = 0;
	/**
	 * The scroll offset in 5 px ticks, i.e. mStartPixel / 5, read by the ruler and the graph
	 * controllers.
	 */
	int mStartIndex = 0;
	int mMaxIndex = 0;
	/**
	 * Set by setFrame once the frame has a positive width and height; updateUI only restarts
	 * panning after that.
	 */
	boolean mReady = false;
	/**
	 * Cleared after any updateTimeDisplay call that saw buffering, so the next call skips its time
	 * update.
	 */
	boolean mUpdateTimeDisplay = true;
    private LiveAction mLiveAction;
    private BeginningAction mBeginningAction;
    private HaltAction mHaltAction;

    protected LiveToolbarDisplayItem mToolbarDisplay;

    private StopCaptureAction mStopCaptureAction;

    protected StopCaptureButton mStopCaptureButton;

    LiveErrorMessageView mErrorView = null;
    /**
     * Once set by error(), setFrame and updateScrollBar leave alone the margins, scroll view and
     * scroll bar that error() has removed or disposed.
     */
    boolean mError = false;

    LiveData mLiveData;

    public LiveScene(ViRect frame, ViCanvas canvas) {
        super(frame, canvas);

        // The stack runs from the top: toolbar (45 px), ruler (20 px), scroll view, with the
        // scroll bar height reserved at the bottom.
        mToolbar = new ViToolbar(baseView(), new ViRect(0, 0, frame.size.width, TOOLBAR_HEIGHT));
        mRuleView = new LiveRuleView(baseView(), new ViRect(0, TOOLBAR_HEIGHT, frame.size.width,
                RULE_HEIGHT), this);

        mGlass = new ViContainer(baseView(), frame());
        // mScrollBarHeight and mScrollBarWidth are still zero here because createScrollBar runs at
        // the end of the constructor; setFrame lays these margins out again with the real sizes.
        mHMargin = new MarginView(mGlass, new ViRect(0, frame().size.height - mScrollBarHeight, frame()
                .size.width, mScrollBarHeight), false);
        mVMargin = new MarginView(mGlass, new ViRect(ViRect.right(frame()) - (mScrollBarWidth + 3),
                TOOLBAR_HEIGHT, mScrollBarWidth + 3, frame().size.height - TOOLBAR_HEIGHT
                        - mScrollBarHeight), true);

        mScrollView = new LiveScrollView(baseView(), new ViRect(0, TOOLBAR_HEIGHT + RULE_HEIGHT,
                frame.size.width, frame.size.height - TOOLBAR_HEIGHT - RULE_HEIGHT - mScrollBarHeight),
                this);
        mScrollView.setUpdateWithSubviewChanges(true);
        mCollectionController = new LiveGraphCollectionController(this, mScrollView);

        mPanningController = new LivePanningController(this);
        
        mBeginningAction = new BeginningAction(this);
        mHaltAction = new HaltAction(this);
        mLiveAction = new LiveAction(this);
        mStopCaptureAction = new StopCaptureAction(this);

        // The stop button, the segmented control (beginning, halt, live) and the time display are
        // added to the toolbar in this order.
        mStopCaptureButton = new StopCaptureButton(mStopCaptureAction);
        mStopCaptureButton.setEnabled(true);

        mToolbar.addItem(mStopCaptureButton);
        ViToolbarSegmentedContainer viewControlSegment = new ViToolbarSegmentedContainer(SWT.RIGHT, 3);
        mToolbar.addItem(viewControlSegment);
        viewControlSegment.addButton(new ViToolbarSegmentedButton(mBeginningAction));
        viewControlSegment.addButton(new ViToolbarSegmentedButton(mHaltAction));
        viewControlSegment.addButton(new ViToolbarSegmentedButton(mLiveAction));
        mToolbarDisplay = new LiveToolbarDisplayItem(SWT.CENTER);
        mToolbar.addItem(mToolbarDisplay);
        mGlass.setZOrder(0);
        mHMargin.setZOrder(0);
        mVMargin.setZOrder(0);

        // Must run after mScrollView exists, because it reads the scroll view's preferred
        // scrollbar width.
        createScrollBar();
    }

    @Override
    public void dispose() {
        // The panning controller is disposed before the scene's own teardown.
        mPanningController.dispose();
        super.dispose();
    }

    @Override
    public void setFrame(ViRect frame) {

        super.setFrame(frame);

        mGlass.setFrame(frame);

        mToolbar.setFrame(new ViRect(0, 0, frame.size.width, TOOLBAR_HEIGHT));
        mRuleView.setFrame(new ViRect(0, TOOLBAR_HEIGHT, frame.size.width, RULE_HEIGHT));

        // After error() the margins and scroll view are null, so only the toolbar, ruler and glass
        // are resized.
        if (!mError) {
            mHMargin.setFrame(new ViRect(0, frame().size.height - mScrollBarHeight, frame().size.width,
                    mScrollBarHeight));

            mVMargin.setFrame(new ViRect(ViRect.right(frame()) - (mScrollBarWidth + 3), TOOLBAR_HEIGHT,
                    mScrollBarWidth + 3, frame().size.height - TOOLBAR_HEIGHT - mScrollBarHeight));

            mScrollView.setFrame(new ViRect(0, TOOLBAR_HEIGHT + RULE_HEIGHT, frame.size.width,
                    frame.size.height - TOOLBAR_HEIGHT - RULE_HEIGHT - mScrollBarHeight));
        }

        // Runs on every resize, error or not, and then the scroll bar thumb is recomputed for the
        // new graph width.
        mCollectionController.updateFrames();

        updateScrollBar();

        // A frame with zero width or height does not count as ready, so updateUI will not start
        // panning before the scene has been laid out.
        if (frame.size.width > 0 && frame.size.height > 0) {
            mReady = true;
            if (mErrorView != null) {
                mErrorView.setFrame(new ViRect(0, TOOLBAR_HEIGHT + RULE_HEIGHT, frame.size.width, frame.size.height
                        - TOOLBAR_HEIGHT - RULE_HEIGHT));
            }
        }
    }

    public AnalysisDocument getAnalysisDocument(){
    	return mAnalysisDocument;
    }
    /**
     * Fixed width of the left column in pixels; the ruler offsets its ticks by it and the scroll
     * bar starts at it.
     */
    public double getHandleWidth() {

        return 150.0;
    }

    public double getStartPixel() {
        return mStartPixel;
    }

    public int getStartIndex() {
        return mStartIndex;
    }

    public double getGraphWidthInPixels() {

        // Example: a 1000 px frame with a 16 px scroll bar leaves 1000 - 150 - 16 = 834 px for the
        // graphs.
        return frame().size.width - getHandleWidth() - mScrollBarWidth;
    }

    public boolean isCancelled() {
        return mPanningController.isCancelled();
    }

    public void setLiveData(LiveData data, KeepOptions keep, AnalysisDocument doc) {

        mLiveData = data;
        mAnalysisDocument = doc;
        // A duration of -1 means no limit. Otherwise seconds are divided into whole minutes by
        // integer division, e.g. 150 s gives 2.
        if (keep != null && keep.getDurationInSeconds() != -1) {
            int minutes = keep.getDurationInSeconds() / 60;
            mToolbarDisplay.setDuration(minutes);
            mStopCaptureButton.updateTooltip(minutes);
        }
    }

    public LiveData getLiveData() {
        return mLiveData;
    }

    public void start(int duration) {
        // The duration is scaled by 1000 before it is passed on. Graph loading and the start of
        // panning only happen once live data has been set, and they run later on the display
        // thread.
        mPanningController.setCaptureLength(duration * 1000);
        if (mLiveData != null) {
            getCanvas().getDisplay().asyncExec(new Runnable() {
                @Override
                public void run() {
                    mCollectionController.loadGraphViews(mLiveData.getNumberOfCharts());
                    mPanningController.start();
                }
            });
        }

    }

    public void stop() {
        // The button, panning task and indicator are changed on the display thread, and only while
        // the canvas is still alive.
        if (!getCanvas().isDisposed()) {
            getCanvas().getDisplay().asyncExec(new Runnable() {
                @Override
                public void run() {
                    mStopCaptureButton.setEnabled(false);
                    mPanningController.cancelTask();
                    mToolbarDisplay.hideKITT();
                }
            });
        }
    }

    public void error(final String msg) {
        if (!getCanvas().isDisposed()) {
        getCanvas().getDisplay().asyncExec(new Runnable() {

            @Override
            public void run() {
                // Set first, so any later setFrame or updateScrollBar skips the parts removed
                // below.
                mError = true;
                // The error view fills the area under the toolbar and ruler; width and height are
                // kept at least 1 before the header heights are taken off.
                mErrorView = new LiveErrorMessageView(mGlass, new ViRect(0, TOOLBAR_HEIGHT + RULE_HEIGHT, Math.max(
                        frame().size.width, 1), Math.max(frame().size.height, 1) - TOOLBAR_HEIGHT
                        - RULE_HEIGHT), msg);
                if (mHMargin != null) {
                    mGlass.removeSubview(mHMargin);
                    mHMargin = null;
                }
                if (mVMargin != null) {
                    mGlass.removeSubview(mVMargin);
                    mVMargin = null;
                }
                // The scroll view is both detached from the base view and disposed; the scroll bar
                // is disposed but the field keeps its reference, and mError keeps updateScrollBar
                // from using it.
                if (mScrollView != null) {
                    baseView().removeSubview(mScrollView);
                    mScrollView.dispose();
                    mScrollView = null;
                }
                if (mHScrollBar != null) {
                    mHScrollBar.dispose();
                }
                mToolbar.removeItem(2);
                // Panning is started again even in the error state.
                mPanningController.start();
            }

        });
        }
    }

    private void createScrollBar() {
        mHScrollBar = new FractionalScrollBar(mCanvas, 524544);
        mHScrollBar.setBounds((int) getHandleWidth(), 550, 1000 - (int) getHandleWidth(), (int) mHScrollBar
                .getPreferredSize().height);

        mHScrollBar.addModifyListener(this);

        mScrollBarHeight = mHScrollBar.getPreferredSize().height;
        // The height and width are kept to at least 16 px, whatever preferred size the widgets
        // report.
        mScrollBarHeight = Math.max(mScrollBarHeight, 16); // min of 16 pixels

        mScrollBarWidth = mScrollView.getScrollbarPreferredSize().width;
        mScrollBarWidth = Math.max(mScrollBarWidth, 16); // min of 16 pixels
    }

    public void updateScrollBar() {
        if (!mError) {
            mHScrollBar.setBounds((int) getHandleWidth(), (int) (frame().size.height - mScrollBarHeight),
                    (int) getGraphWidthInPixels(), (int) mScrollBarHeight);
            // The thumb is the visible share of the content, e.g. 834 px of graph over a right
            // pixel of 1668 gives 0.5.
            mHScrollBar.setThumb(getGraphWidthInPixels() / mPanningController.getRightPixel());
            // While panning runs, the selection is pinned to the right end so the view follows the
            // newest data.
            if (mPanningController.isRunning()) {
                mHScrollBar.setSelection(1);
            }
			// When all content fits (thumb 1) the bar is hidden.
			if(mHScrollBar.getThumb() == 1){
				mHScrollBar.setVisibility(false);
			} else {
				mHScrollBar.setVisibility(true);
			}
		}
	}

	public void adjustHScroller(int amount) {
		// Converts a pixel amount into a selection fraction, e.g. a right pixel of 2000 and an
		// amount of 50 move the selection by 0.025.
		double max = 1 / mPanningController.getRightPixel();
		double move = max * amount;
		mHScrollBar.setSelection(mHScrollBar.getSelection() + move);
	}


	public void updateUI() {
        // Example: selection 0.25 with a right pixel of 2000 gives a start pixel of 500 and a
        // start index of 100.
        mStartPixel = Math.round(mHScrollBar.getSelection() * mPanningController.getRightPixel());
        mStartIndex = (int) (mStartPixel / 5.0);

        // Panning runs only when the thumb reaches the right end and the frame is ready; scrolling
        // back anywhere else stops it.
        if (mHScrollBar.getSelection() + mHScrollBar.getThumb() >= 1 && mReady) {
            mPanningController.start();
        } else {
            mPanningController.stop();
        }

        // Both the graph controllers and the ruler read the start pixel and start index set above,
        // so these calls come after they are recomputed.
        mCollectionController.updateScrollPosition();
        mRuleView.updateScrollPosition();

        // Only a cancelled panning controller makes this method force a redraw of the scroll view
        // and the scene.
        if (isCancelled()) {
            mScrollView.setNeedsRedraw(true);
            redraw();
        }
    }

    public void refresh() {
        mCollectionController.updateScrollPosition();
    }

    @Override
    public void modified(ViEvent event) {
        // Every scroll bar modification goes to updateUI.
        updateUI();
    }

    public void goToBeginning() {
        // Selects the left end of the scroll bar and recomputes the thumb and its visibility.
        mHScrollBar.setSelection(0);
        updateScrollBar();
    }

    public void goToLive() {
        // Selects the right end of the scroll bar, where updateUI lets panning follow the live
        // edge.
        mHScrollBar.setSelection(1);
        updateScrollBar();
    }

    public void halt() {
        mPanningController.stop();
    }

    public void updateTimeDisplay() {
        mToolbarDisplay.setBuffering(mPanningController.isBuffering());
        if (mUpdateTimeDisplay && mPanningController.updateTime()) {
            // The right index is scaled by 100 * 1000 as a long before it goes to the display.
            mToolbarDisplay.updateTimeDisplay(mPanningController.getRightIndex()
                    * 100L * 1000L);
        }
        mToolbarDisplay.updateActivityIndicator();
        // The flag is updated after the time check, so buffering suppresses the time update on the
        // following call.
        if (mPanningController.isBuffering()) {
            mUpdateTimeDisplay = false;
        } else {
            mUpdateTimeDisplay = true;
        }
        redraw();
        
        // Needs mAnalysisDocument from setLiveData. Because the button is disabled here, this
        // block runs at most once per capture.
        if(mAnalysisDocument.hasBeenStopped() && mStopCaptureButton.getEnabled()){
            mStopCaptureButton.setEnabled(false);
            mToolbarDisplay.hideKITT();
            mPanningController.setUpdateTime(false);
        }
    }
    
    public void setTimeDisplay(long time, boolean forceTimeUpdate){
        // forceTimeUpdate shows the given time even when the panning controller has turned time
        // updates off.
        if (mPanningController.updateTime() || forceTimeUpdate) {
            mToolbarDisplay.updateTimeDisplay(time);
        }

        if(mAnalysisDocument.hasBeenStopped() && mStopCaptureButton.getEnabled()){
            mStopCaptureButton.setEnabled(false);
            mToolbarDisplay.hideKITT();
            mPanningController.setUpdateTime(false);
        }
        redraw();
    }

    public boolean isReady() {
        return mReady;
    }

    public boolean hasError() {
        return mError;
    }

    public boolean isScrolling() {
        // Fewer bins than fit across the graph (graph width / 5, e.g. 834 px gives 166) means
        // nothing scrolls yet.
        if (getLiveData().getNumberOfBins() < (int) (getGraphWidthInPixels() / 5.0)) {
            return false;
        } else if (mPanningController != null) {
            if (mPanningController.isCancelled()) {
                return false;
            } else {
                return !mPanningController.isPaused();
            }
        }
        return false;
    }

    public int getMaxIndex() {
        return mMaxIndex;
    }

    public void setMaxIndex(int value) {
        mMaxIndex = value;
    }

}
