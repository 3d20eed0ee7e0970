package com.belbelio.streamline.vision;

import com.belbelio.streamline.visionwidgets.ViEvent;
import com.belbelio.streamline.visionwidgets.ViModifyListener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.eclipse.swt.events.KeyEvent;

/**
 * Routes mouse and key input to views. Holds the pending redraw area and the focus view.
 */
public abstract class ViScene {

	protected ViRect mRedrawRect = null;
	protected ViCanvas mCanvas;
	protected ViDirector mDirector;
	protected ViBaseView mBaseView;
	private ViTabController mTabController = new ViTabController();
	private ViRect mFrame = new ViRect();
	private ArrayList<ViView> mMouseScrollEventViews = new ArrayList<ViView>();
	private Vector<ViModifyListener> mMouseDownListeners = new Vector<ViModifyListener>();
	private ViView mLastMouseView = null;
	private ViView mLastMouseClickView = null;
	private ArrayList<ViAnimator> mAnimatorProxies = new ArrayList<ViAnimator>();
	private ViView mMouseTarget = null;
	private ViPoint mMouseJitterTopLeft = new ViPoint(0, 0);
	private ViPoint mMouseJitterBottomRight = new ViPoint(0, 0);
	private ViView mFocusView = null;
	private int mMouseClickCount = 0;
	protected boolean mAllowLocalBuffering = false;
	protected boolean mIsDisposed = false;

	public abstract void animate();

	public abstract void animate(int duration_ms);

	public void animationCycleComplete() {
	}

	public abstract boolean isAnimating();

	/**
	 * The base view is given the same frame object as the scene.
	 */
	public ViScene(ViRect aFrame) {
		mFrame = aFrame;
		mBaseView = new ViBaseView(aFrame, this);
	}

	public abstract void redraw();

	public abstract void forceRedraw();

	public ViRect frame() {
		return mFrame;
	}

	public void setFrame(ViRect aF) {
		mFrame = aF;
		mBaseView.setFrame(aF);
	}

	public ArrayList<ViAnimator> getAnimatorProxies() {
		return mAnimatorProxies;
	}

	public void addAnimatorProxy(ViAnimator aA) {
		if (!mAnimatorProxies.contains(aA)) {
			mAnimatorProxies.add(aA);
		}
	}

	public void removeAnimatorProxy(ViAnimator aA) {
		mAnimatorProxies.remove(aA);
	}

	public void clearAnimatorProxies() {
		mAnimatorProxies.clear();
	}

	public abstract void setToolTip(String text);

	public ViBaseView baseView() {
		return mBaseView;
	}

	public ViCanvas getCanvas() {
		return mCanvas;
	}

	public void setCanvas(ViCanvas aCaC) {
		mCanvas = aCaC;
	}

	public ViDirector getDirector() {
		return mDirector;
	}

	public void setDirector(ViDirector aDirector) {
		mDirector = aDirector;
	}

	public void drawingCompleted() {
	}

	/**
	 * The first rectangle is kept by reference. Later ones are merged by union, snapped outward to
	 * whole units.
	 */
	public void addRedrawFrame(ViRect aRectangle) {
		if (mRedrawRect == null) {
			mRedrawRect = aRectangle;
		} else {
			mRedrawRect = ViRect.concatenateRects(mRedrawRect, aRectangle);
		}
	}

	/**
	 * With nothing pending, the default 1x1 rectangle at the origin is returned.
	 */
	public ViRect clippingFrame() {
		if (mRedrawRect != null) {
			return mRedrawRect;
		}
		return new ViRect();
	}

	/**
	 * Once a view captures the mouse, every later press goes to it until mouseUp clears the
	 * capture.
	 */
	public void mouseDown(ViMouseEvent aE) {
		if (mMouseTarget == null) {
			setToolTip(null);
			ViView target = mBaseView.getViewThatHandlesMouseEvent(aE, false);
			if (target != null) {
				target.mouseDown(target.updateMouseEvent(aE));
				// A rejecting view still receives this press. It does not capture the mouse, take
				// focus or notify listeners.
				if (target.getRejectMouseTarget()) {
					// this would be used by a viView
					// that wants mouse movement events
					// but doesn't want mouse up/down events.
				} else {
					mMouseTarget = target;
					setFocusView(mMouseTarget);
					mouseDown(mMouseTarget);
				}
			}
		} else {
			mMouseTarget.mouseDown(mMouseTarget.updateMouseEvent(aE));
		}
	}

	public void mouseDoubleClick(ViMouseEvent aE) {
		ViView target = mBaseView.getViewThatHandlesMouseEvent(aE, false);
		if (target != null) {
			if (target.handlesMouseEvent(aE)) {
				target.mouseDoubleClick(target.updateMouseEvent(aE));
			}
		}
	}

	/** Called after a mouse_down action is fired. */
	public void mouseDown(ViView aT) {
		ViEvent event = new ViEvent(aT);
		event.eventObject = new ViEventObject("mouse_down");
		// Iterates over a copy so listeners may register or unregister while being notified.
		ArrayList<ViModifyListener> listeners = new ArrayList<ViModifyListener>(mMouseDownListeners);
		for (ViModifyListener listener : listeners) {
			// A view that is itself a listener is not told about its own press.
			if (listener != aT) {
				listener.modified(event);
			}
		}
	}

    public void mouseClick(ViView aT) {
    }

    public void mouseUp(ViView aT) {
    }

	/**
	 * If there is no mouse target and no animation in progress, the event goes to
	 * the view under the pointer, and the previous view gets a mouse leave when it
	 * changes. If there is a mouse target, the event goes to the target, which
	 * gets a mouse leave once the pointer is outside its bounds. Views that
	 * cascade mouse events pass the event on to the views below them.
	 */
	public void mouseMove(ViMouseEvent aE) {
		mouseMove(aE, null);
	}

	/**
	 * With no capture, moves during an animation are dropped.
	 */
	public void mouseMove(ViMouseEvent aE, ViView aIgnoreView) {
		if ((mMouseTarget == null) && (!isAnimating())) {
			// ignore any buttons being pressed
			aE.setButton1(false);
			aE.setButton2(false);
			aE.setButton3(false);

			// Each hover move restarts the jitter box, so it measures movement from the last hover
			// position before the press.
			resetMouseJitter(aE.devicePoint());
			ViView target = mBaseView.getViewThatHandlesMouseEvent(aE, false);
			if ((target != null) && (target != aIgnoreView)) {
				if ((target != mLastMouseView) && (mLastMouseView != null)) {
					mLastMouseView.mouseLeave(mLastMouseView.updateMouseEvent(aE));
				}
				target.mouseMove(target.updateMouseEvent(aE));
				if (target != mLastMouseView) {
					mLastMouseView = target;
					if (mLastMouseView.cascadeMouseEvents()) {
						// The cascading view is excluded on this pass so the event reaches the
						// view beneath it and not the same view again.
						mouseMove(aE, mLastMouseView);
					}
				}
			} else {
				if ((mLastMouseView != null) && (aIgnoreView == null)) {
					mLastMouseView.mouseLeave(mLastMouseView.updateMouseEvent(aE));
					mLastMouseView = null;
				}
			}
		} else if (mMouseTarget != null) {
			ViMouseEvent modifiedEvent = mMouseTarget.updateMouseEvent(aE);
			mMouseTarget.mouseMove(modifiedEvent);
			// Check the location. If it is no longer in the bounds
			// then call the leave implementation.
			if (ViRect.isPointInRect(aE.devicePoint(), mMouseTarget.parentIntersection())) {
				// really a jitter
			} else {
				mMouseTarget.mouseLeave(modifiedEvent);
			}
			if (mMouseTarget.cascadeMouseEvents()) {
				ViView captured = mMouseTarget;
				mMouseTarget = null;
				mouseMove(aE, captured);
				mMouseTarget = captured;
			} else {
				updateMouseJitter(aE.devicePoint());
			}
		}
	}

	/**
	 * A release counts as a click only if the captured drag spanned under 6 units on both axes.
	 * Down at (10,10) then up at (14,12) gives 4x2, which is a click.
	 */
	public void mouseUp(ViMouseEvent aE) {
		if (mMouseTarget != null) {
			ViSize jitter = calculateMouseJitter();
			if ((jitter.width < 6) && (jitter.height < 6)) {
				// Consecutive clicks on the same view keep counting with no time limit. Clicking
				// another view restarts the count at 1.
				if (mLastMouseClickView == mMouseTarget) {
					mMouseClickCount++;
				} else {
					mMouseClickCount = 1;
					mLastMouseClickView = mMouseTarget;
				}
				aE.setClickCount(mMouseClickCount);
				mMouseTarget.mouseClick(mMouseTarget.updateMouseEvent(aE));
				mouseClick(mMouseTarget);
			}
			mMouseTarget.mouseUp(mMouseTarget.updateMouseEvent(aE));
			mouseUp(mMouseTarget);
			// The capture is cleared last so click and up handlers still run while the target
			// holds it.
			mMouseTarget = null;
		}
	}

	public void mouseLeave() {
		if (mLastMouseView != null) {
			// Sends a synthetic event at the origin. Clearing the last view makes the next move
			// start fresh.
			mLastMouseView.mouseLeave(new ViMouseEvent(new ViPoint(0, 0), new ViPoint(0, 0), 0, 0));
			mLastMouseView = null;
		}
	}

	public void mouseScrolled(ViMouseEvent aE) {
		// ignore events w/ buttons down
		if ((aE.button1()) || (aE.button2()) || (aE.button3())) {
			return;
		}

		int count = mMouseScrollEventViews.size();
		// Walks from the end, so later entries get the wheel first.
		for (int i = count - 1; i >= 0; i--) {
			ViView target = mMouseScrollEventViews.get(i);
			if (target.handleMouseWheel(aE)) {
				// Continue passing mouse wheel events until one of the views
				// say they handled the event and shouldn't pass it up the
				// chain.
				break;
			}
		}
	}

	public void resetMouseTarget() {
		mMouseTarget = null;
	}

	public void setMouseClickCount(int aCount) {
		mMouseClickCount = aCount;
	}

	private void updateMouseJitter(ViPoint mouseLocation) {
		// check for a new top left
		if (mouseLocation.x < mMouseJitterTopLeft.x) {
			mMouseJitterTopLeft.x = mouseLocation.x;
		}
		if (mouseLocation.y < mMouseJitterTopLeft.y) {
			mMouseJitterTopLeft.y = mouseLocation.y;
		}
		if (mouseLocation.x > mMouseJitterBottomRight.x) {
			mMouseJitterBottomRight.x = mouseLocation.x;
		}
		if (mouseLocation.y > mMouseJitterBottomRight.y) {
			mMouseJitterBottomRight.y = mouseLocation.y;
		}
	}

	private void resetMouseJitter(ViPoint mouseLocation) {
		mMouseJitterTopLeft.x = mouseLocation.x;
		mMouseJitterTopLeft.y = mouseLocation.y;
		mMouseJitterBottomRight.x = mouseLocation.x;
		mMouseJitterBottomRight.y = mouseLocation.y;
	}

	private ViSize calculateMouseJitter() {
		return (new ViSize(mMouseJitterBottomRight.x - mMouseJitterTopLeft.x, mMouseJitterBottomRight.y - mMouseJitterTopLeft.y));
	}

	/**
	 * Insertion order places a view after its first registered parent found and before any
	 * registered subview. The backward walk in mouseScrolled therefore asks children before their
	 * parents.
	 */
	public void registerForMouseScrollEvents(ViView aV) {
		if (!mMouseScrollEventViews.contains(aV)) {
			// check all of the parents first
			List<ViView> parents = aV.getParentHierarchyPathReverseOrder();
			Iterator<ViView> pi = parents.iterator();
			int parentPosition;
			while (pi.hasNext()) {
				ViView parent = pi.next();
				parentPosition = mMouseScrollEventViews.indexOf(parent);
				if (parentPosition >= 0) {
					mMouseScrollEventViews.add(parentPosition + 1, aV);
					return;
				}
			}

			parents.clear();
			parents = aV.getAllSubviews();
			Iterator<ViView> si = parents.iterator();
			int subPosition;
			while (si.hasNext()) {
				ViView sub = si.next();
				subPosition = mMouseScrollEventViews.indexOf(sub);
				if (subPosition >= 0) {
					mMouseScrollEventViews.add(subPosition, aV);
					return;
				}
			}

			mMouseScrollEventViews.add(mMouseScrollEventViews.size(), aV);
		}
	}

	public void unregisterForMouseScrollEvents(ViView aV) {
		if (mMouseScrollEventViews.contains(aV)) {
			mMouseScrollEventViews.remove(aV);
		}
	}

	public void registerMouseDownListener(ViModifyListener aL) {
		mMouseDownListeners.addElement(aL);
	}

	public void unregisterMouseDownListener(ViModifyListener aL) {
		mMouseDownListeners.removeElement(aL);
	}

	/** Called when the main canvas has a key press event. */
	public void keyPress(KeyEvent aE) {
		// pass the event to the focus view, if there is one.
		if (mFocusView != null) {
			mFocusView.keyPress(aE);
		} else {
			keyPressed(aE);
		}
	}

	/** Called from the ViScene when a keypress is detected. */
	public void keyPressed(KeyEvent aE) {
		// stub method. To be filled in by sub classes.
	}

	/** Called when the main canvas has a key release event. */
	public void keyRelease(KeyEvent aE) {
		// pass the event to the focus view, if there is one.
		if (mFocusView != null) {
			mFocusView.keyRelease(aE);
		} else {
			keyReleased(aE);
		}
	}

	/** Called from the ViScene when a key release is detected. */
	public void keyReleased(KeyEvent aE) {
		// stub method. To be filled in by sub classes.
	}

	/**
	 * Null and the current focus view are ignored. The old view gets lostFocus before the new one
	 * gets gotFocus.
	 */
	public void setFocusView(ViView aV) {
		if (aV == null) {
			return;
		}
		if (aV == mFocusView) {
			return;
		}
		if (aV.takesFocus()) {
			if ((mFocusView != null) && (mFocusView != aV)) {
				mFocusView.lostFocus();
			}
			mFocusView = aV;
			mFocusView.gotFocus();
		} else if (mFocusView != null) {
			// Remove the current focus view unless the view receiving
			// focus is one of its subviews.
			List<ViView> subviews = mFocusView.getAllSubviews();
			for (ViView sub : subviews) {
				if (sub == aV) {
					return;
				}
			}

			mFocusView.lostFocus();
			mFocusView = null;
		}
	}

	public ViView getFocusView() {
		return mFocusView;
	}

	/**
	 * Repeated calls do nothing. The scene is also removed from the director singleton.
	 */
	public void dispose() {
		if (!mIsDisposed) {
			mIsDisposed = true;
		} else {
			return;
		}

		mBaseView.dispose();
		mBaseView = null;
		mFocusView = null;
		mDirector = null;

		ViDirector.getInstance().removeScene(this);
	}

	public void obeyCommand(String command) {
	}

	/**
	 * Whether this scene may be rendered into an offscreen buffer.
	 */
	public boolean allowLocalBuffering() {
		return mAllowLocalBuffering;
	}

	/**
	 * Focus goes to whatever view the tab controller returns. A null result leaves focus
	 * unchanged.
	 */
	public void tabForward(ViView currentView) {
		ViView nextTabView = mTabController.getNextView(currentView);
		setFocusView(nextTabView);
	}

	public void tabBackward(ViView currentView) {
		ViView nextTabView = mTabController.getPreviousView(currentView);
		setFocusView(nextTabView);
	}

	public void setTabIndex(ViView aView, int aTabIndex) {
		mTabController.setTabIndex(aView, aTabIndex);
	}

	public void clearTabIndexes() {
		mTabController.clearTabIndexes();
	}
}
