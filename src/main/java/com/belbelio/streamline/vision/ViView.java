package com.belbelio.streamline.vision;

import com.belbelio.eclipse.toolkit.utility.Interfaces;
import com.belbelio.streamline.utility.text.TextDrawing;
import com.belbelio.eclipse.toolkit.utility.text.TextMeasurer;
import com.belbelio.streamline.widget.Colors;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Pattern;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;

/**
 * The base view for all Vision views.
 */
public abstract class ViView implements ViViewInterface {
	private ViScene mScene = null;
	protected ViView mParent = null;
	protected String mName = "";

	private ViViewController mController = null;

	/**
	 * The animator proxy for this class
	 */
	public ViAnimator mAnimator = null;

	protected List<ViView> mSubviews = new ArrayList<ViView>();

	protected ViTransformationMatrix mCTM;
	protected ViTransformationMatrix mTranslationMatrix;
	protected ViTransformationMatrix mScaleMatrix;
	protected ViTransformationMatrix mRotationMatrix;

	private ViRect mFrame = new ViRect();
	private ViRect mBounds = new ViRect();
	private ViRect mFrameScreen = new ViRect();
	private ViRect mClippedBounds = new ViRect();
	/**
	 * This is the intersection region between this view and its parent. Any
	 * draw call that is not inside this region is redundent and therefore cast
	 * out.
	 */
	protected ViRect mParentIntersection = new ViRect();

	private ViPoint mOrigin = new ViPoint();

	private ViRect mCurrentClipping = new ViRect();

	/**
	 * The opacity of this view when it is drawn to the screen.
	 */
	protected double mOpacity = 1.0;

	private double mBaseOpacity = 1.0;

	/**
	 * The angle in radians in which this view will rotated when it is drawn to
	 * the screen.
	 */
	private double mRotationAngle = 0;

	private boolean mAnimate = false;

	/**
	 * True if the Y-coordinate system of this view has been swapped. Normally
	 * the Y-axis goes from TOP to BOTTOM. Swapping the coodinate system means
	 * the the Y-axis will go from BOTTOM to TOP.
	 */
	private boolean mFlipYCoordinates = false;

	/**
	 * If this is TRUE and this view moves its frame, then this view will call
	 * <code>childViewFrameHasChanged(ViView)</code> on its parent.
	 * 
	 * @see childViewFrameHasChanged(ViView)
	 */
	private boolean mNotifyParentViewOfFrameChange = false;

	/*
	 * Vision flags
	 */
	protected boolean mNeedsRedraw = true;
	protected boolean mUseBuffer = true;
	protected boolean mRestrictedClipping = true;
	protected boolean mIsInRedrawArea = false;
	protected boolean mCascadeMouseEvents = false;
	protected boolean mRedrawVisibility = true;
	protected boolean mVisibility = true;
	/**
	 * Starts true so the first draw fills any local buffer.
	 */
	protected boolean mViewUpdated = true;
	protected boolean mRejectMouseTarget = false;
	protected boolean mRegisteredForMouseEvents = false;
	protected boolean mTakeFocus = false;
	protected boolean mUseLocalBuffer = false;
	protected boolean mUseLocalBufferForSubviews = false;
	protected Image mLocalBuffer1 = null;
	protected Image mLocalBuffer2 = null;
	/**
	 * 0 until drawLocalBuffer allocates the images, then alternates between 1 and 2 on each
	 * swapBuffers.
	 */
	protected int mCurrentBuffer = 0;

	private boolean debugIsVisible = false;

	protected static boolean DEBUG_MODE = false;
	protected static boolean DEBUG_BUFFER_MODE = false;

	/**
	 * Creates an empty instance of the Vision view class. Requires the
	 * frame of this view to be set before it can be used.
	 */
	public ViView() {
		mCTM = new ViTransformationMatrix();
		mTranslationMatrix = new ViTransformationMatrix();
		mScaleMatrix = new ViTransformationMatrix();
		mRotationMatrix = new ViTransformationMatrix();
	}

	/**
	 * Creates an instance of the Vision view class with a parent view.
	 * 
	 * @param parentView The parent view.
	 */
	public ViView(ViView parentView) {
		mCTM = new ViTransformationMatrix();
		mTranslationMatrix = new ViTransformationMatrix();
		mScaleMatrix = new ViTransformationMatrix();
		mRotationMatrix = new ViTransformationMatrix();
		setParent(parentView);
	}

	/**
	 * Creates an instance of the Vision view class.
	 * 
	 * @param frame The screen frame of this view.
	 * @param scene The scene for this view.
	 */
	public ViView(ViRect frame, ViScene scene) {
		// The scene is set first so setFrame can queue a redraw. mBounds is set before setFrame
		// because the scale divides frame size by bounds size.
		setScene(scene);
		mCTM = new ViTransformationMatrix();
		mTranslationMatrix = new ViTransformationMatrix();
		mScaleMatrix = new ViTransformationMatrix();
		mRotationMatrix = new ViTransformationMatrix();
		mBounds = new ViRect(0, 0, frame.size.width, frame.size.height);
		setFrame(frame);
		updateLocalTransformationMatrices();
		updateCTMChain(getParentCTM());
	}

	/**
	 * Disposes of any resources associated with this view.
	 */
	public void dispose() {
		if (mLocalBuffer1 != null) {
			mLocalBuffer1.dispose();
			mLocalBuffer1 = null;
		}
		if (mLocalBuffer2 != null) {
			mLocalBuffer2.dispose();
			mLocalBuffer2 = null;
		}

		unregisterForMouseScrollEvents();

		// Walked backwards because removeSubview shrinks mSubviews. Each removal disposes the
		// subview, so the whole subtree is released.
		for (int i = mSubviews.size() - 1; i >= 0; i--) {
			removeSubview(mSubviews.get(i));
		}
	}

	/**
	 * Initiates this view with a frame and bounds size of 1 x 1.
	 */
	public void init() {
		init(new ViRect(0, 0, 1, 1), new ViRect(0, 0, 1, 1));
	}

	/**
	 * Initiates this view with a frame and bounds size of the frame
	 * argument.
	 * 
	 * @param frame The frame of this view.
	 */
	public void init(ViRect frame) {
		init(frame, frame.clone(true, true, false, false));
	}

	/**
	 * Initiates this view with a frame and bounds. This should be called
	 * immediately after instantiation of sub classes.
	 * 
	 * @param frame The frame of this view.
	 * @param bounds The bounds of this view.
	 */
	public void init(ViRect frame, ViRect bounds) {
		mBounds = bounds;
		setFrame(frame);
		updateLocalTransformationMatrices();
		updateCTMChain(getParentCTM());
	}

	/*********************************************************************************
	 * KEYBOARD METHODS
	 *********************************************************************************/

	/**
	 * This is called when a view with focus has just lost it.
	 */
	public void lostFocus() {

	}

	/**
	 * This is called when a view has had its focus from another view.
	 */
	public void gotFocus() {

	}

	/**
	 * Has this view taken focus from its parent?
	 * 
	 * @return boolean
	 */
	public boolean takesFocus() {
		return mTakeFocus;
	}

	/**
	 * Sets if this view takes focus from its parent view.
	 * 
	 * @param value boolean
	 */
	public void setTakeFocus(boolean value) {
		mTakeFocus = value;
	}

	/*********************************************************************************
	 * BUFFER DRAW METHODS
	 *********************************************************************************/
	/**
	 * Set if this view and/or its subviews use their own local buffer. If so,
	 * then can't use the scene buffer.
	 * 
	 * @param value boolean
	 * @param bufferSubviews If this is TRUE, then all subviews will use the
	 *  view's buffer, and not the full scene buffer.
	 */
	public void useLocalBuffer(boolean value, boolean bufferSubviews) {
		// Turning buffering off releases both images and resets the buffer index to 0.
		if (value == false) {
			if (mLocalBuffer1 != null) {
				mLocalBuffer1.dispose();
				mLocalBuffer1 = null;
			}
			if (mLocalBuffer2 != null) {
				mLocalBuffer2.dispose();
				mLocalBuffer2 = null;
			}
			mCurrentBuffer = 0;
		}
		mUseLocalBuffer = value;
		mUseLocalBufferForSubviews = bufferSubviews;
	}

	/**
	 * Returns TRUE if this view does reside in a buffer.
	 * 
	 * @return boolean
	 */
	public boolean isBuffered() {
		// The scene can veto local buffering, in which case the view's own flag is ignored.
		if (getScene().allowLocalBuffering() == true) {
			return mUseLocalBuffer;
		} else {
			return false;
		}
	}

	/**
	 * Returns TRUE if this view and all subviews do reside in a buffer.
	 * 
	 * @return boolean
	 */
	public boolean isBufferingSubviews() {
		if (getScene().allowLocalBuffering() == true) {
			return mUseLocalBufferForSubviews;
		} else {
			return false;
		}
	}

	/**
	 * Returns TRUE if this view was updated since last drawing cycle.
	 * Returns FALSE otherwise.
	 * 
	 * @return boolean
	 */
	public boolean viewWasUpdated() {
		return mViewUpdated;
	}

	/**
	 * Notifies <code>ViScene</code> that a critical change has been made to this view so that
	 * <code>ViScene</code> knows to do a complete redraw during the next drawing cycle.
	 * 
	 * @param value
	 */
	public void markViewAsUpdated(boolean value) {
		// true propagates up to the root so every ancestor redraws; false clears only this view.
		mViewUpdated = value;
		if (value == true) {
			if (parent() != null) {
				parent().markViewAsUpdated(true);
			}
		}
	}

	/*********************************************************************************
	 * SCENE METHODS
	 *********************************************************************************/

	/**
	 * If this view is not receiving draw calls from the scene, then
	 * this is its last known draw visibility condition.
	 * 
	 * @return boolean 
	 * 
	 * @see setRedrawVisibility(boolean)
	 */
	public boolean getRedrawVisibility() {
		return mRedrawVisibility;
	}

	/**
	 * If this is called with a FALSE value, the view will not receive
	 * draw calls, even if is isn't marked. 
	 * 
	 * @param value
	 */
	public void setRedrawVisibility(boolean value) {
		mRedrawVisibility = value;
	}

	/**
	 * Returns the view controller for this view.
	 */
	public ViViewController getController() {
		return mController;
	}

	/**
	 * If this view uses a view controller, then you may set it here.
	 * 
	 * @param controller
	 */
	public void setController(ViViewController controller) {
		mController = controller;
	}

	public ViScene getScene() {
		// Walks up the parent chain to the first view with its own scene. Returns null if none has
		// one.
		if (mScene == null) {
			if (mParent != null) {
				return mParent.getScene();
			} else {
				return null;
			}
		} else {
			return mScene;
		}
	}

	/**
	 * Registers this view to accept mouse events when
	 * <code>getViewThatHandlesMouseEvent(ViMouseEvent)</code> is called.
	 * 
	 * @see unregisterForMouseEvents()
	 */
	public void registerForMouseEvents() {
		mRegisteredForMouseEvents = true;
	}

	/**
	 * Unregisters this view from accepting mouse events when
	 * <code>getViewThatHandlesMouseEvent(ViMouseEvent)</code> is called.
	 * 
	 * @see registerForMouseEvents()
	 */
	public void unregisterForMouseEvents() {
		mRegisteredForMouseEvents = false;
	}

	/**
	 * This returns TRUE if the scene was found. FALSE otherwise.
	 * 
	 * @return boolean
	 */
	public boolean registerForMouseScrollEvents() {
		ViScene scene = getScene();
		if (scene != null) {
			scene.registerForMouseScrollEvents(this);
			return true;
		} else
			return false;
	}

	/**
	 * Unregisters this view from the scene so that it will not receive
	 * mouse scroll events.
	 */
	public void unregisterForMouseScrollEvents() {
		ViScene scene = getScene();
		if (scene != null) {
			scene.unregisterForMouseScrollEvents(this);
		}
	}

	/**
	 * Sets the scene for this view.
	 * 
	 * @param scene
	 */
	public void setScene(ViScene scene) {
		mScene = scene;
	}

	/**
	 * Returns the opacity of this view when it is drawn to the
	 * screen.
	 * 
	 * @return double
	 */
	public double getOpacity() {
		return mOpacity;
	}

	/**
	 * Sets the opacity of this view when it is drawn to the screen.
	 * The opacity value will be truncated between 0 and 1.
	 * 
	 * @param opacity value between 0 and 1
	 */
	public void setOpacity(double opacity) {
		if (opacity < 0) {
			opacity = 0;
		}
		if (opacity > 1) {
			opacity = 1;
		}

		mOpacity = opacity;
	}

	protected double baseOpacity() {
		// Example: base 0.5 and opacity 0.8 give 0.4.
		return mBaseOpacity * getOpacity();
	}

	protected void setBaseOpacity(double opacity) {
		if (opacity < 0) {
			opacity = 0;
		}
		if (opacity > 1) {
			opacity = 1;
		}
		mBaseOpacity = opacity;
	}

	/*********************************************************************************
	 * COORDINATE SYSTEM METHOD
	 *********************************************************************************/

	/**
	 * Returns the frame of this view in its parent coordinate system.
	 * 
	 * @return ViRect
	 */
	public ViRect getFrame() {
		return mFrame;
	}

	/**
	 * 
	 * Sets the frame in this view to the the frame argument.
	 * 
	 * @param frame The new frame of this view.
	 */
	public void setFrame(ViRect frame) {

		// Redraw and parent notification happen only for a real change. Transforms and
		// intersections below are recomputed regardless.
		if (mFrame.equals(frame) == false) {

			if (parent() != null) {
				// newRect is taken before mFrame and mFrameScreen change, so the dirty area is the
				// union of the old and new screen frames and the vacated area repaints too.
				ViRect newRect = parent().translateRect(frame);
				ViRect container = ViRect.concatenateRects(mFrameScreen, newRect);
				setNeedsRedraw(true, container);
			} else {
				setNeedsRedraw(true);
			}

			// Only a size change marks the view updated, which makes drawLocalBuffer reallocate
			// its buffers. A pure move keeps them.
			if (frame.size.width != mFrame.size.width || frame.size.height != mFrame.size.height) {
				markViewAsUpdated(true);
			}

			mFrame = frame;

			// update this view's screen frame
			if (parent() != null) {
				mFrameScreen = parent().translateRect(frame);
			} else {
				mFrameScreen = frame;
			}

			/*
			 * call childViewFrameHasChanged on this view's parent. Only do this
			 * if setNotifyParentViewOfFrameChange has been set to TRUE.
			 */
			if (notifyParentViewOfFrameChange() == true && parent() != null) {
				parent().childViewFrameHasChanged(this);
			}
		}
		updateTransformationMatrices();
		if (parent() != null) {
			updateParentIntersection(parent().parentIntersection());
		} else {
			// A root view intersects with its own screen bounds, so its region is its bounds.
			updateParentIntersection(translateRect(getBounds()));
		}
	}

	/**
	 * Returns the bounds rectangle of this view. The bounds rectangle is used to
	 * specify the view's drawable area relative to its parent coordinates.
	 * 
	 * @return ViRect
	 */
	public ViRect getBounds() {
		return mBounds;
	}

	public ViRect getClippedBounds() {
		return mClippedBounds;
	}

	/**
	 * Sets the bounds rectangle of this view. The bounds rectangle is used to
	 * specify the view's drawable area relative to its parent coordinates.
	 * 
	 * @param bounds
	 */
	public void setBounds(ViRect bounds) {
		// setNeedsRedraw runs before mBounds is replaced, so the marked area is the old bounds on
		// screen.
		if (bounds.equals(mBounds) == false) {
			markViewAsUpdated(true);
			setNeedsRedraw(true);
			mBounds = bounds;
			updateTransformationMatrices();
			if (parent() != null) {
				updateParentIntersection(parent().parentIntersection());
			} else {
				updateParentIntersection(translateRect(getBounds()));
			}
		}
	}

	/**
	 * Updates the parent intersection rectangle of this view and its subviews.
	 * This is the intersection region between this view's bounds on screen and
	 * the given parent rectangle. If a draw is made outside this, then its
	 * redundent and the view will cast that call out.
	 * 
	 * @param parentRect
	 */
	public void updateParentIntersection(ViRect parentRect) {
		// Screen-space bounds clipped by the parent's region. Recursing with the result makes each
		// region lie inside every ancestor's region.
		ViRect selfRect = translateRect(getBounds());
		mParentIntersection = ViRect.intersectionRect(selfRect, parentRect);
		for (ViView v : mSubviews) {
			v.updateParentIntersection(mParentIntersection);
		}
	}

	public ViRect parentIntersection() {
		return mParentIntersection;
	}

	/**
	 * Returns the position of this view in its parent coordinates.
	 * 
	 * @return ViPoint
	 */
	public ViPoint getPosition() {
		return getFrame().point;
	}

	/**
	 * Sets the position of this view in its parent coordinates
	 * 
	 * @param position
	 */
	public void setPosition(ViPoint position) {
		setFrame(new ViRect(position.x, position.y, getFrame().size.width, getFrame().size.height));
	}

	/**
	 * Returns the origin of this view. The origin offsets the translation of
	 * drawn geometry.
	 * 
	 * @return ViPoint
	 */
	public ViPoint origin() {
		return mOrigin;
	}

	/**
	 * Sets the origin of this view. The origin offsets the translation of
	 * drawn geometry.
	 * 
	 * @param origin
	 */
	public void setOrigin(ViPoint origin) {
		mOrigin = origin;
		updateLocalTransformationMatrices();
		updateCTMChain(getParentCTM());
	}

	/**
	 * Returns the rotation angle in radians that will rotate this view
	 * when it is drawn to the screen.
	 * 
	 * @return double
	 */
	public double getRotationAngleRadians() {
		return mRotationAngle;
	}

	/**
	 * Sets the rotation angle in radians that will rotate this view
	 * when it is drawn to the screen.
	 * 
	 * @param value rotation angle in radians.
	 */
	public void setRotationAngleRadians(double value) {
		mRotationAngle = value;
	}

	/**
	 * Returns the rotation angle in degrees that will rotate this view
	 * when it is drawn to the screen.
	 * 
	 * @return double
	 */
	public double rotationAngleDegrees() {
		// Example: π/2 radians gives 90 degrees.
		return mRotationAngle * 180 / Math.PI;
	}

	/**
	 * Sets the rotation angle in degrees that will rotate this view
	 * when it is drawn to the screen.
	 * 
	 * @param value rotation angle in degrees.
	 */
	public void setRotationAngleDegrees(double value) {
		mRotationAngle = value * Math.PI / 180;
	}

	/*********************************************************************************
	 * ANIMATION METHODS
	 *********************************************************************************/
	/**
	 * Returns the proxied version of this class with animator.
	 * 
	 * @return ViViewInterface
	 */
	public ViViewInterface animator() {
		// One ViAnimator is shared by every proxy, but each call creates a new proxy over all
		// interfaces returned for the runtime class.
		if (mAnimator == null) {
			mAnimator = new ViAnimator(this);
		}

		@SuppressWarnings("unchecked")
		Class<? extends ViView> cls = (Class<? extends ViView>) getClass();
		return ((ViViewInterface) Proxy.newProxyInstance(cls.getClassLoader(), Interfaces.getAllInterfaces(cls), mAnimator));
	}

	/**
	 * Returns the animator proxy object.
	 */
	public ViAnimator animatorProxy() {
		return mAnimator;
	}

	/**
	 * Returns TRUE if this view is animating. Returns FALSE otherwise.
	 * 
	 * @return boolean
	 */
	public boolean isAnimating() {
		if (mAnimator != null) {
			return mAnimator.hasStarted();
		} else {
			return false;
		}
	}

	/**
	 * Cancels animations currently being performed on this view.
	 */
	public void cancelAnimation() {
		if (mAnimator != null) {
			mAnimator.cancel();
		}
	}

	/**
	 * Returns TRUE if ths view is animatable.
	 * 
	 * @return boolean
	 */
	public boolean isAnimatable() {
		return mAnimate;
	}

	/**
	 * Set if this view is animatable.
	 * 
	 * @param value boolean
	 */
	public void setAnimatable(boolean value) {
		mAnimate = value;
		// animatorProxy() stays null until animator() has been called once.
		getScene().addAnimatorProxy(animatorProxy());
	}

	public void animationComplete() {

	}

	/*********************************************************************************
	 * BUFFER METHODS
	 *********************************************************************************/
	/**
	 * If TRUE, then the view will use a buffer. If FALSE, then the view will
	 * always be redrawn.
	 * 
	 * @param value
	 */
	public void setUseBuffer(boolean value) {
		mUseBuffer = value;

		// Images are sized from the current CTM, so this must run after the transforms are set.
		// With a flipped CTM the height comes from scaleHeight and stays positive.
		if (mUseLocalBuffer) {
			if (mLocalBuffer1 == null) {
				mLocalBuffer1 = new Image(getScene().getCanvas().getDisplay(), (int) scaleX(getBounds().size.width), (int) scaleHeight(getBounds().size.height));
			}
			if (mLocalBuffer2 == null) {
				mLocalBuffer2 = new Image(getScene().getCanvas().getDisplay(), (int) scaleX(getBounds().size.width), (int) scaleHeight(getBounds().size.height));
			}
		} else {
			if (mLocalBuffer1 != null) {
				mLocalBuffer1.dispose();
				mLocalBuffer1 = null;
			}
			if (mLocalBuffer2 != null) {
				mLocalBuffer2.dispose();
				mLocalBuffer2 = null;
			}
		}
	}

	/**
	 * Returns TRUE if this view is inside the current
	 * redraw area.
	 * 
	 * @return boolean
	 */
	public boolean isInRedrawArea() {
		return mIsInRedrawArea;
	}

	/**
	 * If this is TRUE, then the view will defer all drawing calls
	 * outside of its frame.
	 * 
	 * @return boolean
	 */
	public boolean restrictedClipping() {
		return mRestrictedClipping;
	}

	/**
	 * If this is TRUE, then this view will defer all drawing calls
	 * outside of its frame.
	 * 
	 * @param value
	 */
	public void setRestrictedClipping(boolean value) {
		mRestrictedClipping = value;
	}

	/**
	 * Sets the mouse cursor.
	 * 
	 * @param value
	 * 
	 * @see ViMouseCursorTypes
	 */
	public void setMouseCursor(int value) {
		getScene().getCanvas().setCursorType(value);
	}

	/**
	 * Sets the mouse cursor.
	 * 
	 * @param cursor
	 */
	public void setMouseCursor(Cursor cursor) {
		getScene().getCanvas().setCursor(cursor);
	}

	/*********************************************************************************
	 * APPEARANCE METHODS
	 *********************************************************************************/
	/**
	 * Returns the name of this view.
	 * 
	 * @return String
	 */
	public String name() {
		return mName;
	}

	/**
	 * Sets the name of this class. This is used to tag or identify this view.
	 * 
	 * @param value
	 */
	public void setName(String value) {
		mName = value;
	}

	/**
	 * If FALSE, then this view will still receive draw calls but it will
	 * not draw its contents. Default value is TRUE.
	 * 
	 * @return boolean
	 */
	public boolean getVisibility() {
		return mVisibility;
	}

	/**
	 * If FALSE, then this view will still receive draw calls but it will
	 * not draw its contents.
	 * 
	 * @param value boolean
	 */
	public void setVisibility(boolean value) {
		mVisibility = value;
	}

	/**
	 * Returns TRUE if this view rejects mouse events. The default value for all
	 * views is FALSE.
	 * 
	 * @return boolean
	 */
	public boolean getRejectMouseTarget() {
		return mRejectMouseTarget;
	}

	/**
	 * Calling this with TRUE will reject this view as a target for mouse events.
	 * 
	 * @param value
	 */
	public void setRejectMouseTarget(boolean value) {
		mRejectMouseTarget = value;
	}

	/*********************************************************************************
	 * VIEW HIERARCHY METHODS
	 *********************************************************************************/

	/**
	 * Adds a subview to the list of subviews belonging to this view.
	 * 
	 * @param subview The subview to add to the current parent view.
	 */
	public void addSubview(ViView subview) {
		// A view already present is not added twice. Only mParent is set here; transforms are not
		// recalculated, and setParent does that.
		if (mSubviews.contains(subview) == false) {
			mSubviews.add(subview);
			subview.mParent = this;

		}
	}

	/**
	 * Removes a subview from the list of subviews of belonging to this view.
	 * 
	 * @param subview The subview to remove from the current parent view.
	 */
	public void removeSubview(ViView subview) {
		if (mSubviews.contains(subview) == true) {
			// The subview is disposed before removal, which in turn removes and disposes its own
			// subviews.
			subview.dispose();
			mSubviews.remove(subview);
		}
	}

	/**
	 * Removes all the subviews from this view.
	 */
	public void removeAllSubviews() {
		for (int i = mSubviews.size() - 1; i >= 0; i--) {
			ViView view = mSubviews.get(i);
			removeSubview(view);
		}
	}

	/*********************************************************************************
	 * HIERARCHY METHODS
	 *********************************************************************************/

	/**
	 * Returns the parent view if it is assigned. Returns NIL
	 * otherwise.
	 * 
	 * @return ViView
	 */
	public ViView parent() {
		return mParent;
	}

	/**
	 * Sets the parent for this view.
	 * 
	 * @param parent The parent view for this instance
	 */
	public void setParent(ViView parent) {
		// parent must not be null. Adding first gives getParentCTM a parent to read from.
		parent.addSubview(this);
		updateCTMChain(getParentCTM());
	}

	/**
	 * Returns the siblings for this view. If no siblings are found, then it
	 * will return an empty List of Class ViView.
	 * 
	 * @return List of Class ViView
	 */
	public List<ViView> siblings() {
		if (parent() != null) {
			// This is the parent's live list and includes this view, so changing it changes the
			// parent.
			return parent().subviews();
		} else {
			return new ArrayList<ViView>();
		}
	}

	/**
	 * Returns an array of subviews belonging to this view.
	 * 
	 * @return List<ViView>
	 */
	public List<ViView> subviews() {
		// The live list, not a copy.
		return mSubviews;
	}

	/**
	 * Returns the subviews of this view and the subviews of those views.
	 * 
	 * @return List<ViView>
	 */
	public List<ViView> getAllSubviewsOLD() {
		// Each child's list includes the child itself, so this returns every descendant but not
		// this view.
		List<ViView> views = new ArrayList<ViView>();
		for (ViView view : mSubviews) {
			views.addAll(view.getAllSubviews());
		}
		return views;
	}

	/**
	 * Returns this view, its subviews and the subviews of those views.
	 * 
	 * @return List<ViView>
	 */
	public List<ViView> getAllSubviews() {
		List<ViView> views = new ArrayList<ViView>();
		views.add(this);
		for (ViView view : mSubviews) {
			views.addAll(view.getAllSubviews());
		}
		return views;
	}

	/**
	 * Returns the parent hierarchy path of this view. The values will
	 * be ordered with the most parent view first.
	 * 
	 * @return List<ViView>
	 */
	public List<ViView> getParentHierarchyPath() {

		// Root first and immediate parent last; this view is not included.
		List<ViView> parents = new ArrayList<ViView>();

		if (parent() != null) {
			parents.addAll(parent().getParentHierarchyPath());
			parents.add(parent());
		}
		return parents;
	}

	/**
	 * Returns the parent hierarchy path of this view. The values will
	 * be ordered with the most child view first.
	 * 
	 * @return List<ViView>
	 */
	public List<ViView> getParentHierarchyPathReverseOrder() {
		// Immediate parent first and root last; this view is not included.
		List<ViView> parents = new ArrayList<ViView>();
		if (parent() != null) {
			parents.add(parent());
			parents.addAll(parent().getParentHierarchyPathReverseOrder());
		}
		return parents;
	}

	/**
	 * Sets the z-order depth of this particular view in its subview hierarchy.
	 * The value of 0 is the front most view.
	 * 
	 * @param value
	 */
	public void setZOrder(int value) {
		if (mParent != null) {
			mParent.setSubViewZOrder(this, value);
		}
	}

	/*
	 * Sets the Z-order depth of this particular view in its parent hierarchy.
	 */
	protected void setSubViewZOrder(ViView view, int z) {
		if (mSubviews.contains(view)) {
			if (z >= 0) {
				// z 0 is the last list slot, which redraw paints last and mouse hit-testing tries
				// first. Example: with 4 subviews, z 0 goes to index 3 and z 3 goes to index 0.
				// index is computed before the removal, so for z 0 it equals the shortened size,
				// which add accepts. z must stay within 0 to size - 1.
				int index = mSubviews.size() - 1 - z;

				mSubviews.remove(view);
				mSubviews.add(index, view);
			}
		}
	}

	/**
	 * Sets the z order of this view and all of its parents.
	 * 
	 * @param value int
	 */
	protected void setParentChainZOrder(int value) {
		// Ancestors are reordered first, from the root down, then this view. A view without a
		// parent does nothing.
		if (mParent != null) {
			mParent.setParentChainZOrder(value);
			setZOrder(value);
		}
	}

	/*********************************************************************************
	 * TRANSFORMATION METHODS
	 *********************************************************************************/

	/**
	 * Updates the transformation matrices of this view. You do not
	 * normally need to call this method.
	 */
	public void updateTransformationMatrices() {
		updateLocalTransformationMatrices();
		updateCTMChain(getParentCTM());
	}

	/**
	 * Internal local matrices calculation method. This is done in preparation
	 * for concatenate performing the transformation matrices.
	 */
	protected void updateLocalTransformationMatrices() {
		// Scale is frame size over bounds size. A zero bounds dimension falls back to the frame
		// size itself, as if the bounds were 1 unit, which avoids a division by zero.
		if (getBounds().size.width != 0) {
			mScaleMatrix.setSx(getFrame().size.width / getBounds().size.width);
		} else {
			mScaleMatrix.setSx(getFrame().size.width);
		}
		if (getBounds().size.height != 0) {
			mScaleMatrix.setSy(getFrame().size.height / getBounds().size.height);
		} else {
			mScaleMatrix.setSy(getFrame().size.height);
		}

		// The translation maps the bounds origin onto the frame origin, less the view origin.
		// Example: frame x 10 width 200, bounds x 5 width 100, origin 0 gives sx 2 and tx 10 - 2*5
		// = 0, so bounds x 5 lands at x 10.
		mTranslationMatrix.setTx(getFrame().point.x - mScaleMatrix.sx() * getBounds().point.x - origin().x);
		mTranslationMatrix.setTy(getFrame().point.y - mScaleMatrix.sy() * getBounds().point.y - origin().y);
		mRotationMatrix.setA(Math.cos(getRotationAngleRadians()));
		mRotationMatrix.setB(Math.sin(getRotationAngleRadians()));
		mRotationMatrix.setC(-Math.sin(getRotationAngleRadians()));
		mRotationMatrix.setD(Math.cos(getRotationAngleRadians()));

		// Flipping negates sy and adds the frame height to ty, so bounds y 0 maps to the bottom
		// edge. Example: frame y 0 height 100, bounds height 100 gives sy -1 and ty 100, so y 0
		// maps to 100 and y 100 maps to 0.
		if (mFlipYCoordinates == true) {
			mTranslationMatrix.setTy(mTranslationMatrix.ty() + getFrame().size.height);
			mScaleMatrix.setSy(mScaleMatrix.sy() * -1);
		}
	}

	/**
	 * Internal method for updating the transformation matrices
	 * of this view.
	 */
	public ViTransformationMatrix updateCTMChain(ViTransformationMatrix parentMatrix) {

		// rotation is disabled at the moment, as such, only concatenating
		// scaling and translation matrices.
		ViTransformationMatrix localMatrix = ViTransformationMatrix.concatenateMatrices(mScaleMatrix, // scaling
				// matrix
				mTranslationMatrix); // translation matrix
		if (parentMatrix != null) {
			// The parent's CTM is applied after this view's scale and translation, so mCTM maps
			// local coordinates straight to device coordinates. A root view has no parent matrix
			// and uses its local matrix alone.
			mCTM = ViTransformationMatrix.concatenateMatrices(localMatrix, parentMatrix);
		} else {
			mCTM = localMatrix;
		}
		// Subviews are refreshed only after mCTM is replaced, because each builds on it.
		// CTMupdated runs once the whole subtree is current.
		updateSubviewsCTMs();
		CTMupdated();
		return mCTM;
	}

	/*
	 * Updates the CTM's of any subviews of this view (if any).
	 */
	private void updateSubviewsCTMs() {
		for (ViView view : mSubviews) {
			view.updateCTMChain(mCTM);
		}
	}

	/**
	 * Returns parents's current transformation matrix.
	 * 
	 * @return ViTransformationMatrix
	 */
	public ViTransformationMatrix getParentCTM() {
		if (parent() != null) {
			return parent().getCTM();
		} else {
			return null;
		}
	}

	/**
	 * Returns this view's current transformation matrix.
	 * 
	 * @return ViTransformationMatrix
	 */
	public ViTransformationMatrix getCTM() {
		return mCTM;
	}

	protected void CTMupdated() {

	}

	/**
	 * Flips the Y-coordinate system. Normally Y-coordinate system goes from TOP
	 * to BOTTOM. Flipping the Y-coordinate system means it will go from BOTTOM to TOP.
	 */
	public void flipYCoordinateSystem() {
		// Toggles, so a second call restores the normal direction.
		mFlipYCoordinates = !mFlipYCoordinates;
		updateLocalTransformationMatrices();
		updateCTMChain(getParentCTM());
	}

	/*********************************************************************************
	 * INTERNAL GEOMETRY TRANSFORMATION METHODS
	 *********************************************************************************/

	/**
	 * Translates alternating X and Y values from the current coordinate
	 * system to the device coordinate system.
	 * 
	 * @param points
	 * @return int[]
	 */
	public int[] translateArray(double[] points) {

		// points holds x,y pairs and must have even length. An odd length makes the last iteration
		// write past the end of iPoints.
		int max = points.length;
		int[] iPoints = new int[points.length];

		for (int i = 0; i < max; i += 2) {
			iPoints[i] = (int) Math.round(translateX(points[i]));
			iPoints[i + 1] = (int) Math.round(translateY(points[i + 1]));
		}
		return iPoints;
	}

	/**
	 * Translates an X value from current coordinate system to device
	 * coordinate system.
	 * 
	 * @param x
	 * @return double
	 */
	public double translateX(double x) {
		// Only sx and tx of the CTM take part. Other matrix terms are ignored here and in every
		// translate and scale helper below.
		double tx = x * mCTM.sx();
		tx += mCTM.tx();
		return tx;
	}

	/**
	 * Translates a Y value from current coordinate system to device
	 * coordinate system.
	 * 
	 * @param y
	 * @return double
	 */
	public double translateY(double y) {
		double ty = y * mCTM.sy();
		ty += mCTM.ty();
		return ty;
	}

	/**
	 * Translates an X value from device coordinate system to current
	 * coordinate system.
	 * 
	 * @param x
	 * @return double
	 */
	public double translateScreenX(double x) {
		// Inverse of translateX. A zero sx yields an infinite or NaN result.
		double tx = x - mCTM.tx();
		tx /= mCTM.sx();
		return tx;
	}

	/**
	 * Translates a Y value from device coordinate system to current
	 * coordinate system.
	 * 
	 * @param y
	 * @return double
	 */
	public double translateScreenY(double y) {
		double ty = y - mCTM.ty();
		ty /= mCTM.sy();
		return ty;
	}

	/**
	 * Translates a width value from device coordinate system to the
	 * current coordinate system.
	 * 
	 * @param value
	 * @return double
	 */
	public double scaleScreenWidth(double value) {
		return value / mCTM.sx();
	}

	/**
	 * Translates a height value from device coordinate system to the
	 * current coordinate system.
	 * 
	 * @param value
	 * @return double
	 */
	public double scaleScreenHeight(double value) {
		// Absolute value, so a flipped view still reports a positive height. Example: sy -2 and
		// value 20 gives 10, not -10.
		return Math.max(value / mCTM.sy(), (value / mCTM.sy()) * -1);
	}

	/**
	 * Translates a width value from current coordinate system to the
	 * device coordinate system.
	 * 
	 * @param value
	 * @return double
	 */
	public double scaleX(double value) {
		return value * mCTM.sx();
	}

	/**
	 * Translates a height value from current coordinate system to the
	 * device coordinate system.
	 * 
	 * @param value
	 * @return double
	 */
	public double scaleY(double value) {
		return value * mCTM.sy();
	}

	/**
	 * Translates a height value from current coordinate system to the
	 * device coordinate system.
	 * 
	 * @param value
	 * @return double
	 */
	public double scaleHeight(double value) {
		// Absolute value of scaleY. Example: sy -2 and value 10 gives 20, where scaleY gives -20.
		return Math.max(value * mCTM.sy(), (value * mCTM.sy() * -1));
	}

	/**
	 * Translates a point from current coordinate system to the
	 * device coordinate system.
	 * 
	 * @param point
	 * @return ViPoint
	 */
	public ViPoint translatePoint(ViPoint point) {
		ViPoint output = new ViPoint();
		output.x = translateX(point.x);
		output.y = translateY(point.y);
		return output;
	}

	/**
	 * Translates a size from current coordinate system to the
	 * device coordinate system.
	 * 
	 * @param size
	 * @return ViSize
	 */
	public ViSize scaleSize(ViSize size) {
		ViSize output = new ViSize();
		output.width = size.width * mCTM.sx();
		output.height = size.height * mCTM.sy();
		return output;
	}

	/**
	 * Translates a rectangle from current coordinate system
	 * to the device coordinate system.
	 * 
	 * @param rect
	 * @return ViRect
	 */
	public ViRect translateRect(ViRect rect) {

		double x = translateX(rect.point.x);
		double y = translateY(rect.point.y);
		double w = scaleX(rect.size.width);
		double h = scaleY(rect.size.height);

		// When the CTM flips Y, scaleY gives a negative height. The height is made positive and y
		// is moved up by it, so the returned rect still starts at its top-left corner. Example
		// with sy -1 and ty 100: rect y 10, height 20 gives y 90 and h -20, then h 20 and y 70,
		// covering device rows 70 to 90.
		if (h < 0.0) {
			h *= -1;
			y -= h;
		}

		return new ViRect(x, y, w, h);
	}

	/**
	 * Translates a rectangle from device coordinate
	 * system to the current coordinate system.
	 * 
	 * @param rect
	 * @return ViRect
	 */
	public ViRect translateScreenRect(ViRect rect) {
		double x = translateScreenX(rect.point.x);
		double y = translateScreenY(rect.point.y);
		double w = scaleScreenWidth(rect.size.width);
		double h = scaleScreenHeight(rect.size.height);
		return new ViRect(x, y, w, h);
	}

	/**
	 * Returns an instance of the size of a Text string in the Font currently set
	 * to this <code>GC</code>
	 * 
	 * Note: If you use this with not using the GC for measuring text, then make sure
	 * the text font instance is set to the GC.
	 * 
	 * @param text
	 * @param gc
	 * @param useGC
	 * @return
	 */
	public ViSize getTextSize(String text, GC gc, boolean useGC) {
		if (useGC) {
			return new ViSize(gc.textExtent(text));
		} else {
			return new ViSize(TextMeasurer.getExtent(gc.getFont(), text));
		}
	}

	/**
	 * Returns an instance of the size of a Text string in the given font.
	 * 
	 * Note: this only works if SWT has been initiated.
	 * 
	 * @param text
	 * @param font
	 * @param gc
	 * @param useGC
	 * @return
	 */
	public ViSize getTextSize(String text, Font font, GC gc, boolean useGC) {
		// The GC font is restored after measuring, so the caller's font survives.
		Font savedFont = gc.getFont();
		setFont(font, gc);
		ViSize size;
		if (useGC) {
			size = new ViSize(gc.textExtent(text));
		} else {
			size = new ViSize(TextMeasurer.getExtent(gc.getFont(), text));
		}
		setFont(savedFont, gc);
		return size;
	}

	/*********************************************************************************
	 * DRAW METHODS
	 *********************************************************************************/

	/**
	 * Requests a redraw of this view.
	 * 
	 * @param gc GC instance
	 * @param bufferGC GC Buffer instance
	 * @param inRect The rectangle in world coordinate system that defines
	 *               where this view resides.
	 */
	public void redraw(GC gc, GC bufferGC, ViRect inRect) {

		ViRect clipping;
		if (mRestrictedClipping) {
			// Clipping is the frame on screen intersected with the area handed down by the parent.
			// Without restricted clipping, the scene's clipping frame replaces that area, so the
			// view may draw outside its parent.
			clipping = getClippingRect(inRect);
		} else {
			clipping = getClippingRect(getScene().clippingFrame());
		}

		// The clipped region expressed back in this view's own coordinates, limited to its bounds.
		mClippedBounds = ViRect.intersectionRect(translateScreenRect(clipping), getBounds());

		// A view is drawn when it is marked dirty or its clipped screen area is non-empty, and
		// only while visible. An invisible view still passes its clipping on to its subviews
		// below.
		if ((mNeedsRedraw || ((clipping.size.width > 0) && (clipping.size.height > 0))) && (mVisibility == true)) {

			debugIsVisible = false;

			// willBecomeVisible fires once each time the view enters the drawn area. The else
			// branch clears the flag, so it fires again after the view has been out of the area.
			if (mIsInRedrawArea == false) {
				mIsInRedrawArea = true;
				willBecomeVisible();
			}

			if (isBuffered() == false) {
				setClipping(gc, clipping);
				// draw receives the clipping in local coordinates, so a subclass can skip content
				// outside it.
				draw(gc, translateScreenRect(clipping));
			} else if ((isBuffered() == true && bufferGC != null) || isBufferingSubviews() || !parent().isBufferingSubviews()) {
				// This branch calls parent() on the next lines, so a buffered view must have a
				// parent.
				GC localGC = drawLocalBuffer(bufferGC);
				// When neither this view nor its parent buffers subviews, the buffer is blitted
				// right away, clipped to this view's own screen bounds.
				if (!isBufferingSubviews() && !parent().isBufferingSubviews()) {
					swapBuffers(gc, null);
				}
				// Buffered subviews draw into this view's buffer GC before it is shown, so they
				// reach the screen together in one blit.
				if (isBufferingSubviews()) {
					for (ViView view : mSubviews) {
						if (view.isBuffered()) {
							view.redraw(gc, localGC, clipping);
						}
					}
				}

				// A view that buffers its subviews owns localGC and disposes it after the blit.
				// When the parent buffers subviews, localGC is the parent's GC and is left open
				// for it.
				if (isBufferingSubviews()) {
					swapBuffers(gc, clipping);
					localGC.dispose();
				} else if (!parent().isBufferingSubviews()) {
					localGC.dispose();
				}
			}

			drawDebugRect(gc);

			// Flags are cleared only after drawing, so the next cycle reuses the buffer unless
			// something marks the view again.
			setNeedsRedraw(false);

			debugIsVisible = true;

			markViewAsUpdated(false);
		} else {
			// In DEBUG_MODE, views outside the redraw area still draw, clipped to their frame.
			if (DEBUG_MODE) {
				mIsInRedrawArea = false;

				setClipping(gc);
				draw(gc, clipping);
			} else {
				mIsInRedrawArea = false;
			}
		}

		// Every subview is offered this view's clipping as its area, with a null buffer GC. The
		// buffered branch above therefore skips buffered subviews already drawn into this view's
		// buffer, unless they buffer their own subviews.
		for (ViView view : mSubviews) {
			view.redraw(gc, null, clipping);
		}
	}

	/*
	 * Draws the content of this view to its own local buffer
	 */
	private GC drawLocalBuffer(GC gc) {

		int width = (int) scaleX(getBounds().size.width);
		int height = (int) scaleHeight(getBounds().size.height);

		// When the parent buffers subviews, this view draws into the parent's GC and keeps no
		// images of its own.
		if (!parent().isBufferingSubviews()) {
			// Both images are recreated whenever the view was updated, since a size change alters
			// width and height. The new first image becomes the current buffer.
			if (mLocalBuffer1 == null || viewWasUpdated() == true) {
				if (mLocalBuffer1 != null)
					mLocalBuffer1.dispose();
				mLocalBuffer1 = new Image(getScene().getCanvas().getDisplay(), width, height);
				mCurrentBuffer = 1;
			}
			if (mLocalBuffer2 == null || viewWasUpdated() == true) {
				if (mLocalBuffer2 != null)
					mLocalBuffer2.dispose();
				mLocalBuffer2 = new Image(getScene().getCanvas().getDisplay(), width, height);
			}
		}

		// set-up gc for buffer
		GC bufferGC;

		// With no GC handed in, the back buffer is used. It is pre-filled with the previous frame,
		// so an unchanged view needs no redraw.
		if (gc == null && !parent().isBufferingSubviews()) {
			bufferGC = backBuffer(translateRect(getBounds()));
		} else {
			bufferGC = gc;
		}

		// Content is drawn only when the view changed; otherwise the copied previous frame stands.
		if (viewWasUpdated() == true) {
			ViTransformationMatrix oldCTM = mCTM.clone();
			double ty = 0;

			if (oldCTM.sy() < 0) {
				ty = scaleHeight(getBounds().size.height);

				if (parent().isBufferingSubviews() && getFrame().point.y > 0) {
					ty += getFrame().point.y;
				}

			} else {
				if (parent().isBufferingSubviews() && getFrame().point.y > 0) {
					ty += getFrame().point.y;
				}
			}

			// A temporary CTM keeps the scale and x translation but replaces the y translation, so
			// drawing starts at the top of the buffer. When flipped, ty is the buffer height, so
			// bounds y 0 lands on its bottom row. Drawing into a parent's buffer adds this view's
			// frame y when that is positive.
			mCTM = new ViTransformationMatrix(oldCTM.sx(), 0, 0, oldCTM.sy(), oldCTM.tx(), ty);
			draw(bufferGC, getBounds());
			// The real CTM is put back so later translations use device coordinates again.
			mCTM = oldCTM;
		}

		return bufferGC;
	}

	/*
	 * Loads the previous buffer into the current buffer return the
	 * backbuffer GC
	 */
	private GC backBuffer(ViRect bufferRect) {
		GC tempGc;
		// mCurrentBuffer names the image drawn into and shown next. A value of 1 draws into
		// mLocalBuffer1 after copying mLocalBuffer2 into it; any other value does the reverse,
		// including 0 before any allocation.
		if (mCurrentBuffer == 1) {
			tempGc = new GC(mLocalBuffer1);
			tempGc.drawImage(mLocalBuffer2, 0, 0, (int) bufferRect.size.width, (int) bufferRect.size.height, 0, 0, (int) bufferRect.size.width, (int) bufferRect.size.height);
			// Reused frames are tinted so buffer reuse is visible while debugging.
			if (DEBUG_BUFFER_MODE) {
				if (viewWasUpdated() == false) {
					Color previousColor = tempGc.getBackground();
					tempGc.setBackground(Colors.COLORS.create(new RGB(255, 0, 0)));
					tempGc.fillRectangle(new Rectangle(0, 0, (int) bufferRect.size.width, (int) bufferRect.size.height));
					tempGc.setBackground(previousColor);
				}
			}
		} else {
			tempGc = new GC(mLocalBuffer2);
			tempGc.drawImage(mLocalBuffer1, 0, 0, (int) bufferRect.size.width, (int) bufferRect.size.height, 0, 0, (int) bufferRect.size.width, (int) bufferRect.size.height);
			if (DEBUG_BUFFER_MODE) {
				if (viewWasUpdated() == false) {
					Color previousColor = tempGc.getBackground();
					tempGc.setBackground(Colors.COLORS.create(new RGB(0, 255, 0)));
					tempGc.fillRectangle(new Rectangle(0, 0, (int) bufferRect.size.width, (int) bufferRect.size.height));
					tempGc.setBackground(previousColor);
				}
			}
		}

		return tempGc;
	}

	/*
	 * Draws the LocalBuffer to the view's parent GC
	 */
	private void swapBuffers(GC gc, ViRect clipping) {
		// A null clipping limits the blit to this view's bounds on screen; otherwise the given
		// device rectangle is used.
		if (clipping == null) {
			gc.setClipping((int) translateX(getBounds().point.x), (int) translateY(getBounds().point.y), (int) scaleX(getBounds().size.width), (int) scaleHeight(getBounds().size.height));
		} else {
			gc.setClipping((int) clipping.point.x, (int) clipping.point.y, (int) clipping.size.width, (int) clipping.size.height);
		}
		// After the blit the roles swap, so the image just shown is copied into the other one on
		// the next cycle.
		if (mCurrentBuffer == 1) {
			drawImage(gc, mLocalBuffer1, new ViRect(0, 0, mLocalBuffer1.getImageData().width, mLocalBuffer1.getImageData().height), getBounds());
			mCurrentBuffer = 2;
		} else {
			drawImage(gc, mLocalBuffer2, new ViRect(0, 0, mLocalBuffer1.getImageData().width, mLocalBuffer1.getImageData().height), getBounds());
			mCurrentBuffer = 1;
		}
	}

	/**
	 * Override this method in sub-classes to perform any tasks required
	 * after the view has become visible. Typically preparing graphic buffers
	 * or data.
	 */
	protected void willBecomeVisible() {

	}

	/**
	 * Internal CTM function for returning the clipping rectangle for the
	 * <code>redraw(a,b,c)</code>
	 * 
	 * @param parentRect
	 * @return ViRect
	 */
	public ViRect getClippingRect(ViRect parentRect) {
		// Requires a parent. The frame is in parent coordinates and is mapped to the screen
		// through the parent's CTM.
		ViRect rect = ViRect.intersectionRect(parent().translateRect(getFrame()), parentRect);

		return rect;

	}

	/**
	 * Returns the current clipping of this view instance on
	 * the given GC instance.
	 * 
	 * @param gc
	 * @return
	 */
	public ViRect getClipping(GC gc) {
		return new ViRect(gc.getClipping());
	}

	/**
	 * Method for children to override. Provides a graphics context and a ViRect
	 * instance of the area that is to be clipped.
	 * <code>translateScreenRect(inrect)</code>.
	 * 
	 * @param gc
	 * @param inRect
	 */
	public void draw(GC gc, ViRect inRect) {

	}

	public boolean getNeedsRedraw() {
		return mNeedsRedraw;
	}

	public void setNeedsRedraw(boolean value) {
		// With a parent, the area is this view's bounds through its own CTM. A root view uses its
		// frame as is.
		if (parent() != null) {
			setNeedsRedraw(value, translateRect(getBounds()));
		} else {
			setNeedsRedraw(value, getFrame());
		}
	}

	public void setNeedsRedraw(boolean value, ViRect rect) {
		// Only a rectangle overlapping the scene frame is queued; otherwise the flag is cleared so
		// an offscreen view does not stay dirty. Without a scene the flag is set but nothing is
		// queued.
		mNeedsRedraw = value;
		if (mNeedsRedraw) {
			ViScene scene = getScene();
			if (scene != null) {
				if (ViRect.intersects(rect, scene.frame())) {
					scene.addRedrawFrame(rect);
				} else {
					mNeedsRedraw = false;
				}
			}
		}
	}

	/**
	 * can be overridden by subclasses to do nothing
	 * 
	 * @param gc GC instance
	 */
	public void setClipping(GC gc) {
		int x, y, width, height;
		if (parent() != null) {
			// Origin is floored and size is ceiled, so partial device pixels at both edges stay
			// inside the clip. Example: x 10.4 and width 20.2 give 10 and 21.
			x = (int) Math.floor(parent().translateX(getFrame().point.x - origin().x));
			y = (int) Math.floor(parent().translateY(getFrame().point.y - origin().y));
			width = (int) Math.ceil(parent().scaleX(getFrame().size.width));
			height = (int) Math.ceil(parent().scaleY(getFrame().size.height));
		} else {
			// For a root view, the frame point is only scaled, with no translation.
			x = (int) Math.floor(scaleX(getFrame().point.x));
			y = (int) Math.floor(scaleY(getFrame().point.y));
			width = (int) Math.ceil(scaleX(getFrame().size.width));
			height = (int) Math.ceil(scaleY(getFrame().size.height));
		}
		gc.setClipping(x, y, width, height);
	}

	/**
	 * can be overridden by subclasses to do nothing
	 * 
	 * @param gc GC instance
	 * @param path ViPath instance
	 */
	public void setClipping(GC gc, ViPath path) {
		gc.setClipping(path.swtPath());
	}

	/**
	 * can be overridden by subclasses to do nothing
	 * 
	 * @param gc GC instance
	 * @param rect ViRect instance
	 */
	public void setClipping(GC gc, ViRect rect) {
		// Rounded the same way as the GC clip, so getCurrentClipping returns exactly what was
		// applied.
		mCurrentClipping = new ViRect((int) Math.floor(rect.point.x), (int) Math.floor(rect.point.y), (int) Math.ceil(rect.size.width), (int) Math.ceil(rect.size.height));
		gc.setClipping((int) Math.floor(rect.point.x), (int) Math.floor(rect.point.y), (int) Math.ceil(rect.size.width), (int) Math.ceil(rect.size.height));
	}

	/**
	 * The current ViRect instance of the clipping being applied by <code>setClipping</code>.
	 * 
	 * @return Returns the current ViRect instance of the clipping being applied by <code>setClipping</code>
	 */
	public ViRect getCurrentClipping() {
		return mCurrentClipping;
	}

	/*********************************************************************************
	 * DRAW CALL METHODS
	 *********************************************************************************/

	/**
	 * Sets the background colour of future draw calls.
	 * 
	 * @param color
	 */
	protected final void setBackgroundColor(ViColor color, GC gc) {
		gc.setBackground(Colors.COLORS.create(new RGB(color.red8(), color.green8(), color.blue8())));
		// An opaque colour leaves the GC alpha unchanged, so a lower alpha set earlier persists.
		if (color.alpha() < 1.0) {
			setDrawingOpacity(color.alpha(), gc);
		}
	}

	/**
	 * Sets the foreground colour of future draw calls.
	 * 
	 * @param color
	 */
	protected final void setForegroundColor(ViColor color, GC gc) {
		gc.setForeground(Colors.COLORS.create(new RGB(color.red8(), color.green8(), color.blue8())));
		if (color.alpha() < 1.0) {
			setDrawingOpacity(color.alpha(), gc);
		}
	}

	/**
	 * Sets the opacity of items drawn with the draw calls.
	 * 
	 * @param opacity
	 */
	protected final void setDrawingOpacity(double opacity, GC gc) {
		if (opacity < 0) {
			opacity = 0;
		}
		if (opacity > 1) {
			opacity = 1;
		}
		// Clamped to 0..1 and truncated, so 0.5 gives alpha 127.
		gc.setAlpha((int) (255 * opacity));
	}

	/**
	 * Sets the width of the lines drawn with the draw calls.
	 * 
	 * @param width
	 */
	protected final void setLineWidth(double width, GC gc) {
		gc.setLineWidth((int) Math.round(width));

	}

	/**
	 * Draw an arc using the current line width and the stroke color. The arc will
	 * use the x, y of the rectangle as the upper left of the oval it is drawn on.
	 * The angles are rounded and passed to the GC unchanged.
	 * 
	 * @param x
	 * @param y
	 * @param height
	 * @param width
	 * @param startAngle
	 * @param arcAngle
	 */
	protected final void drawArc(double x, double y, double height, double width, double startAngle, double arcAngle, GC gc) {

		int iX = (int) Math.round(translateX(x));
		int iY = (int) Math.round(translateY(y));
		int iHeight = (int) Math.round(scaleY(height));
		int iWidth = (int) Math.round(scaleX(width));
		int iStartAngle = (int) Math.round(startAngle);
		int iArcAngle = (int) Math.round(arcAngle);

		gc.drawArc(iX, iY, iWidth, iHeight, iStartAngle, iArcAngle);
	}

	/**
	 * Draws a line from X Y to X1 Y1 using the current line width and
	 * stroke color.
	 * 
	 * @param x1 Start x1 coordinate
	 * @param y1 Start y1 coordinate
	 * @param x2 End x2 coordinate
	 * @param y2 End y2 coordinate
	 */
	protected final void drawLine(double x1, double y1, double x2, double y2, GC gc) {

		int iX1 = (int) Math.round(translateX(x1));
		int iY1 = (int) Math.round(translateY(y1));
		int iX2 = (int) Math.round(translateX(x2));
		int iY2 = (int) Math.round(translateY(y2));

		gc.drawLine(iX1, iY1, iX2, iY2);
	}

	/**
	 * Draws an outlined oval using the current line width and line color. X and
	 * Y are The x, y of the bounding rectangle the oval will be drawn in.
	 * 
	 * @param x
	 * @param y
	 * @param width
	 * @param height
	 */
	protected final void drawOval(double x, double y, double width, double height, GC gc) {

		int iX, iY, iWidth, iHeight;
		iX = (int) Math.round(translateX(x));
		iY = (int) Math.round(translateY(y));
		iWidth = (int) Math.round(scaleX(width));
		iHeight = (int) Math.round(scaleY(height));

		gc.drawOval(iX, iY, iWidth, iHeight);
	}

	/**
	 * Overload for <code>drawOval(x, y, width, height)</code>.
	 * 
	 * @param rect
	 */
	protected final void drawOval(ViRect rect, GC gc) {

		int iX, iY, iWidth, iHeight;
		iX = (int) Math.round(translateX(rect.point.x));
		iY = (int) Math.round(translateY(rect.point.y));
		iWidth = (int) Math.round(scaleX(rect.size.width));
		iHeight = (int) Math.round(scaleY(rect.size.height));

		gc.drawOval(iX, iY, iWidth, iHeight);
	}

	/**
	 * Draw an outlined rectangle using the current line width and line color.
	 * 
	 * @param x
	 * @param y
	 * @param width
	 * @param height
	 */
	protected final void drawRectangle(double x, double y, double width, double height, GC gc) {

		int iX, iY, iWidth, iHeight;
		iX = (int) Math.round(translateX(x));
		iY = (int) Math.round(translateY(y));
		iWidth = (int) Math.round(scaleX(width));
		iHeight = (int) Math.round(scaleY(height));

		gc.drawRectangle(iX, iY, iWidth, iHeight);
	}

	/**
	 * Draw an outlined rectangle using the current line width and line color.
	 * 
	 * @param rect ViRect instance for this rectangle.
	 */
	protected final void drawRectangle(ViRect rect, GC gc) {

		rect = translateRect(rect);

		int iX, iY, iWidth, iHeight;
		iX = (int) Math.round(rect.point.x);
		iY = (int) Math.round(rect.point.y);
		iWidth = (int) Math.round(rect.size.width);
		iHeight = (int) Math.round(rect.size.height);

		gc.drawRectangle(iX, iY, iWidth, iHeight);
	}

	/**
	 * Draws a polygon using the current line width and stroke color. The input
	 * array is a list of alternating X and Y points. The polygon will be closed
	 * from the first to last points. Input coordinate values are in this view's
	 * coordinate system.
	 * 
	 * @param points List of X and Y coordinates.
	 */
	protected final void drawPolygon(double[] points, GC gc) {

		int max = points.length;
		int[] iPoints = new int[max];

		for (int i = 0; i < max; i += 2) {
			iPoints[i] = (int) Math.round(translateX(points[i]));
			iPoints[i + 1] = (int) Math.round(translateY(points[i + 1]));
		}
		gc.drawPolygon(iPoints);
	}

	/**
	 * This is the same as <code>drawPolygon(points)</code>, except that the points in the parameter
	 * are already translated to the device coordinate system.
	 * 
	 * @param points int[]
	 */
	protected final void drawPolygonNT(int[] points, GC gc) {
		gc.drawPolygon(points);
	}

	/**
	 * Fills a rectangle using the current fill color.
	 * 
	 * @param x The x coordinate in this view's coordinate system.
	 * @param y The y coordinate in this view's coordinate system.
	 * @param width The width in this view's coordinate system.
	 * @param height The height in this view's coordinate system.
	 */
	protected final void fillRectangle(double x, double y, double width, double height, GC gc) {

		int iX, iY, iWidth, iHeight;
		iX = (int) Math.round(translateX(x));
		iY = (int) Math.round(translateY(y));
		iWidth = (int) Math.round(scaleX(width));
		iHeight = (int) Math.round(scaleY(height));

		gc.fillRectangle(iX, iY, iWidth, iHeight);
	}

	/**
	 * Fills a rectangle using the current fill color.
	 * 
	 * @param rect ViRect instance of the rectangle to fill.
	 */
	protected final void fillRectangle(ViRect rect, GC gc) {
		fillRectangle(rect, gc, true);
	}

	/**
	 * Fills a rectangle using the current fill color.
	 * 
	 * @param rect ViRect instance, in device coordinates if translate is FALSE
	 */
	protected final void fillRectangle(ViRect rect, GC gc, boolean translate) {
		ViRect fillRect;
		if (translate == true) {
			fillRect = translateRect(rect);
		} else {
			fillRect = rect;
		}

		int iX, iY, iWidth, iHeight;
		iX = (int) Math.round(fillRect.point.x);
		iY = (int) Math.round(fillRect.point.y);
		iWidth = (int) Math.round(fillRect.size.width);
		iHeight = (int) Math.round(fillRect.size.height);

		gc.fillRectangle(iX, iY, iWidth, iHeight);
	}

	/**
	 * Fills a rectangle with a round border using the current background color.
	 * 
	 * @param rect ViRect instance
	 * @param gc GC instance
	 * @param radius radius of the corner
	 */
	protected final void fillRoundRectangle(ViRect rect, GC gc, double radius) {

		int iX, iY, iWidth, iHeight, iRadius;

		iX = (int) Math.round(translateX(rect.point.x));
		iY = (int) Math.round(translateY(rect.point.y));
		iWidth = (int) Math.round(scaleX(rect.size.width));
		iHeight = (int) Math.round(scaleY(rect.size.height));
		iRadius = (int) Math.round(radius);
		gc.fillRoundRectangle(iX, iY, iWidth, iHeight, iRadius, iRadius);
	}

	/**
	 * Fills an oval. X and Y are the x, y coordinates of the
	 * bounding rectangle.
	 * 
	 * @param x The x coordinate in this view's coordinate system.
	 * @param y The y coordinate in this view's coordinate system.
	 * @param width The width in this view's coordinate system.
	 * @param height The height in this view's coordinate system.
	 */
	protected final void fillOval(double x, double y, double width, double height, GC gc) {

		int iX, iY, iWidth, iHeight;

		iX = (int) Math.round(translateX(x));
		iY = (int) Math.round(translateY(y));
		iWidth = (int) Math.round(scaleX(width));
		iHeight = (int) Math.round(scaleY(height));
		gc.fillOval(iX, iY, iWidth, iHeight);
	}

	/**
	 * Overload of <code>fillOval(x, y, width, height)</code>.
	 * 
	 * @param rect ViRect instance with coordinates in this view's coordinate system.
	 */
	protected final void fillOval(ViRect rect, GC gc) {
		fillOval(rect, gc, true);
	}

	/**
	 * Overload of <code>fillOval(x, y, width, height)</code>.
	 * 
	 * @param rect ViRect instance
	 * @param translate Set to TRUE if the rect needs to be translated from this view's
	 * coordinate system. Set to FALSE if the rect is already translated.
	 */
	protected final void fillOval(ViRect rect, GC gc, boolean translate) {

		int iX, iY, iWidth, iHeight;
		if (translate) {
			iX = (int) Math.round(translateX(rect.point.x));
			iY = (int) Math.round(translateY(rect.point.y));
			iWidth = (int) Math.round(scaleX(rect.size.width));
			iHeight = (int) Math.round(scaleY(rect.size.height));
		} else {
			iX = (int) Math.round(rect.point.x);
			iY = (int) Math.round(rect.point.y);
			iWidth = (int) Math.round(rect.size.width);
			iHeight = (int) Math.round(rect.size.height);
		}
		gc.fillOval(iX, iY, iWidth, iHeight);
	}

	/**
	 * Fills a polygon using the current fill color. The input array is a list of
	 * alternating X and Y points. The polygon will be closed from the first to
	 * last points.
	 * 
	 * @param points The alternating X and Y coordinates in this view's coordinate
	 * system.
	 */
	protected final void fillPolygon(double[] points, GC gc) {

		int max = points.length;
		int[] iPoints = new int[max];

		for (int i = 0; i < max; i += 2) {
			iPoints[i] = (int) Math.round(translateX(points[i]));
			iPoints[i + 1] = (int) Math.round(translateY(points[i + 1]));
		}
		gc.fillPolygon(iPoints);
	}

	/**
	 * This is the same as <code>fillPolygon(points)</code>, except that the points in the parameter
	 * are already translated to the device coordinate system.
	 * 
	 * @param points int[]
	 */
	protected final void fillPolygonNT(int[] points, GC gc) {
		gc.fillPolygon(points);
	}

	/**
	 * Fills a polygon using a linear gradient from the first color to the
	 * second color. The vertical extent of fading is determined by either
	 * 1) the bounding rectangle of the polygon, or 2) the bounding rectangle
	 * of this view, based on the useBounds parameter.
	 * 
	 * @param points double[] of alternating X and Y coordinates of polygon
	 *               specified in the current coordinate system.
	 * @param vertical boolean - True = vertical gradient, False = Horizontal gradient
	 * @param useBounds boolean (see above)
	 * @param color1 ViColor instance of first gradient color
	 * @param color2 ViColor instance of second gradient color
	 */
	protected final void fillPolygonWithGradient(double[] points, GC gc, boolean vertical, boolean useBounds, ViColor color1, ViColor color2) {
		int max = points.length;
		int[] iPoints = new int[max];

		// Extents start at the bounds origin in device space, so that point always lies within the
		// gradient range. top ends as the largest device y and bottom as the smallest.
		int top = (int) translateY(getBounds().point.y);
		int bottom = top;
		int left = (int) translateX(getBounds().point.x);
		int right = left;

		for (int i = 0; i < max; i += 2) {
			iPoints[i] = (int) Math.round(translateX(points[i]));
			iPoints[i + 1] = (int) Math.round(translateY(points[i + 1]));
			if (iPoints[i] < left) {
				left = iPoints[i];
			}
			if (iPoints[i] > right) {
				right = iPoints[i];
			}
			if (iPoints[i + 1] > top) {
				top = iPoints[i + 1];
			}
			if (iPoints[i + 1] < bottom) {
				bottom = iPoints[i + 1];
			}

		}
		// With useBounds, the vertical extent spans the view's bounds instead of the polygon.
		if (useBounds) {
			bottom = (int) translateY(getBounds().point.y);
			top = bottom + (int) scaleHeight(getBounds().size.height);
		}

		Color swtColor1 = Colors.COLORS.create(new RGB(color1.red8(), color1.green8(), color1.blue8()));
		Color swtColor2 = Colors.COLORS.create(new RGB(color2.red8(), color2.green8(), color2.blue8()));

		Pattern pattern;
		if (vertical == false) {
			pattern = new Pattern(getScene().getCanvas().getDisplay(), left, top, right, bottom, swtColor1, color1.alpha8(), swtColor2, color2.alpha8());
		} else {
			pattern = new Pattern(getScene().getCanvas().getDisplay(), (right - left) / 2, bottom, (right - left) / 2, top, swtColor1, color1.alpha8(), swtColor2, color2.alpha8());
		}
		gc.setBackgroundPattern(pattern);
		gc.fillPolygon(iPoints);
		// The pattern is disposed right after the fill.
		pattern.dispose();
	}

	/**
	 * Fills a closed path with the current fill color. This fill method can be used
	 * to fill round rectangles.
	 * 
	 * @param path ViPath instance
	 * @param gc GC instance
	 */
	protected final void fillPath(ViPath path, GC gc) {
		gc.fillPath(path.swtPath());
	}

	/**
	 * Fills a closed path with a linear gradient fill spanning the bounds of
	 * this view.
	 * 
	 * @param path ViPath instance
	 * @param gc GC instance
	 * @param vertical boolean
	 * @param color1 ViColor instance
	 * @param color2 ViColor instance
	 */
	protected final void fillPathWithGradient(ViPath path, GC gc, boolean vertical, ViColor color1, ViColor color2) {

		Color swtColor1 = Colors.COLORS.create(new RGB(color1.red8(), color1.green8(), color1.blue8()));
		Color swtColor2 = Colors.COLORS.create(new RGB(color2.red8(), color2.green8(), color2.blue8()));

		int top = (int) translateY(getBounds().point.y);
		int bottom = top + (int) scaleHeight(getBounds().size.height);
		int left = (int) translateX(getBounds().point.x);
		int right = left + (int) scaleX(getBounds().size.width);

		Pattern pattern;
		if (vertical == false) {
			pattern = new Pattern(getScene().getCanvas().getDisplay(), left, top, right, bottom, swtColor1, color1.alpha8(), swtColor2, color2.alpha8());
		} else {
			pattern = new Pattern(getScene().getCanvas().getDisplay(), (right - left) / 2, bottom, (right - left) / 2, top, swtColor1, color1.alpha8(), swtColor2, color2.alpha8());
		}

		gc.setBackgroundPattern(pattern);
		gc.fillPath(path.swtPath());
		pattern.dispose();
	}

	/**
	 * Fills a closed path with a an image pattern.
	 * 
	 * @param path ViPath instance
	 * @param gc GC instance
	 * @param image Image instance
	 */
	protected final void fillPathWithImagePattern(ViPath path, GC gc, Image image) {
		Pattern pattern = new Pattern(getScene().getCanvas().getDisplay(), image);
		gc.setBackgroundPattern(pattern);
		gc.fillPath(path.swtPath());
		pattern.dispose();
	}

	/**
	 * Draws the current path using the current line width and color.
	 * 
	 * @param path ViPath instance
	 * @param gc GC instance
	 */
	protected final void drawPath(ViPath path, GC gc) {
		gc.drawPath(path.swtPath());
	}

	/**
	 * Fills a rectangle using a linear gradient from the current foreground
	 * color to the current background color.
	 * 
	 * @param rect ViRect describing the rectangle in this view's coordinate
	 *             system.
	 * @param vertical boolean - True = vertical gradient, False = Horizontal
	 *                 gradient
	 */
	protected final void fillRectangleWithGradient(ViRect rect, GC gc, boolean vertical) {

		int iX, iY, iWidth, iHeight;

		iX = (int) Math.round(translateX(rect.point.x));
		iY = (int) Math.round(translateY(rect.point.y));
		iWidth = (int) Math.round(scaleX(rect.size.width));
		iHeight = (int) Math.round(scaleY(rect.size.height));

		gc.fillGradientRectangle(iX, iY, iWidth, iHeight, vertical);
	}

	/**
	 * Fills a rectangle using an image pattern.
	 * 
	 * @param rect ViRect describing the rectangle in this view's coordinate
	 *             system.
	 * @param gc GC
	 * @param image Image instance
	 */
	protected final void fillRectangleWithImagePattern(ViRect rect, GC gc, Image image) {

		int iX, iY, iWidth, iHeight;
		iX = (int) Math.round(translateX(rect.point.x));
		iY = (int) Math.round(translateY(rect.point.y));
		iWidth = (int) Math.round(scaleX(rect.size.width));
		iHeight = (int) Math.round(scaleY(rect.size.height));

		Pattern pattern = new Pattern(getScene().getCanvas().getDisplay(), image);

		gc.setBackgroundPattern(pattern);
		gc.fillRectangle(iX, iY, iWidth, iHeight);
		gc.setBackgroundPattern(null);
		pattern.dispose();
	}

	/**
	 * Fills a rectangle using a gradient fill based on the alpha of each color
	 * along the gradient scale.
	 * 
	 * @param rect ViRect
	 * @param gc GC
	 * @param vertical boolean - True = vertical gradient, False = Horizontal gradient
	 * @param color1 ViColor
	 * @param color2 ViColor
	 */
	protected final void fillRectangleWithAlphaGradient(ViRect rect, GC gc, boolean vertical, ViColor color1, ViColor color2) {

		Color swtColor1 = Colors.COLORS.create(new RGB(color1.red8(), color1.green8(), color1.blue8()));
		Color swtColor2 = Colors.COLORS.create(new RGB(color2.red8(), color2.green8(), color2.blue8()));

		Pattern pattern;
		if (vertical == false) {
			pattern = new Pattern(getScene().getCanvas().getDisplay(), (int) rect.point.x, (int) rect.point.y, (int) ViRect.right(rect), (int) ViRect.bottom(rect), swtColor1, color1.alpha8(), swtColor2,
					color2.alpha8());
		} else {
			pattern = new Pattern(getScene().getCanvas().getDisplay(), (int) (ViRect.right(rect) - rect.point.x) / 2, (int) ViRect.bottom(rect), (int) (ViRect.right(rect) - rect.point.x) / 2, (int) rect.point.y,
					swtColor1, color1.alpha8(), swtColor2, color2.alpha8());
		}

		gc.setBackgroundPattern(pattern);

		fillRectangle(rect, gc);

		pattern.dispose();
	}

	/**
	 * Draws the image within this view using the view's bounds.
	 * 
	 * @param image Image instance to be drawn
	 */
	protected final void drawImage(GC gc, Image image) {

		int srcX, srcY, srcWidth, srcHeight, destX, destY, destWidth, destHeight;

		srcX = (int) Math.round(getBounds().point.x);
		srcY = (int) Math.round(getBounds().point.y);
		srcWidth = (int) Math.round(getBounds().size.width);
		srcHeight = (int) Math.round(getBounds().size.height);

		destX = (int) Math.round(translateX(getBounds().point.x));
		destY = (int) Math.round(translateY(getBounds().point.y));
		destWidth = (int) Math.round(scaleX(getBounds().size.width));
		destHeight = (int) Math.round(scaleHeight(getBounds().size.height));

		gc.drawImage(image, srcX, srcY, srcWidth, srcHeight, destX, destY, destWidth, destHeight);
	}

	/**
	 * Draws a region of the image into a region of this view.
	 * 
	 * @param image Image instance to be drawn
	 * @param sourceRect ViRect describing the source rectangle region of the image
	 *        to be drawn
	 * @param destinationRect ViRect describing the destination rectangle region of
	 *        the image to be drawn
	 */
	protected final void drawImage(GC gc, Image image, ViRect sourceRect, ViRect destinationRect) {

		int srcX, srcY, srcWidth, srcHeight, destX, destY, destWidth, destHeight;
		srcX = (int) Math.round(sourceRect.point.x);
		srcY = (int) Math.round(sourceRect.point.y);
		srcWidth = (int) Math.round(sourceRect.size.width);
		srcHeight = (int) Math.round(sourceRect.size.height);

		destX = (int) Math.round(translateX(destinationRect.point.x));
		destY = (int) Math.round(translateY(destinationRect.point.y));
		destWidth = (int) Math.round(scaleX(destinationRect.size.width));
		destHeight = (int) Math.round(scaleHeight(destinationRect.size.height));
		gc.drawImage(image, srcX, srcY, srcWidth, srcHeight, destX, destY, destWidth, destHeight);
	}

	/**
	 * Draws a string of text to a view at the given coordinates;
	 * 
	 * @param text
	 * @param x
	 * @param y
	 */
	protected final void drawString(GC gc, String text, double x, double y) {

		gc.drawString(text, (int) Math.round(translateX(x)), (int) Math.round(translateY(y)), true);
	}

	/**
	 * Draws a string of text to a view aligned to the left middle of the rectangle;
	 * 
	 * @param text
	 * @param rect
	 */
	protected final void drawStringInRect(GC gc, String text, ViRect rect) {
		drawStringInRect(gc, text, rect, SWT.LEFT, true, true);
	}

	/**
	 * Draws a string of text to a view;
	 * 
	 * @param text
	 * @param rect
	 * @param alignment
	 * @param truncate
	 * @param useGCTextMeasuring Uses the GraphicContext text measurement tools. If false,
	 *                           uses the TextMeasurer class. Also requires the 
	 *                           the GC to have the current font instance set to it.
	 */
	protected final void drawStringInRect(GC gc, String text, ViRect rect, int alignment, boolean truncate, boolean useGCTextMeasuring) {
		// The caller's rect is changed in place. Its origin is snapped to whole device pixels and
		// mapped back to local coordinates.
		rect.point.x = ViView.this.translateScreenX(Math.round(translateX(rect.point.x)));
		rect.point.y = ViView.this.translateScreenY(Math.round(translateY(rect.point.y)));
		ViRect spaceRect = ViView.this.translateRect(rect);

		String output;
		if (truncate) {
			output = TextDrawing.truncateString(gc.getFont(), text, (int) spaceRect.size.width, SWT.RIGHT);
		} else {
			output = text;
		}

		ViSize textSize = getTextSize(output, gc, useGCTextMeasuring);
		double x, y;
		switch (alignment) {
			case SWT.RIGHT:
				x = ViRect.right(spaceRect) - textSize.width;
			break;
			case SWT.CENTER:
				// Centred text wider than the rect starts at the left edge instead of overhanging
				// it.
				x = Math.max(spaceRect.point.x, spaceRect.point.x + (spaceRect.size.width - textSize.width) / 2);
			break;
			case SWT.LEFT:
			default:
				x = spaceRect.point.x;
			break;
		}
		// Vertically centred; the drawn x and y are truncated to int.
		y = spaceRect.point.y + (spaceRect.size.height - textSize.height) / 2;

		gc.drawString(output, (int) x, (int) y, true);
	}

	/**
	 * Draws text to a view within the rectangle using the given alignment;
	 * 
	 * @param text
	 * @param rect
	 */
	protected final void drawTextInRect(GC gc, String text, ViRect rect, int alignment, boolean truncate, boolean useGCTextMeasuring) {

		ViRect spaceRect = translateRect(rect);

		String output;
		if (truncate) {
			output = TextDrawing.truncateString(gc.getFont(), text, (int) spaceRect.size.width, SWT.RIGHT);
		} else {
			output = text;
		}

		ViSize textSize = getTextSize(output, gc, useGCTextMeasuring);
		double x, y;
		switch (alignment) {
			case SWT.RIGHT:
				x = ViRect.right(spaceRect) - textSize.width;
			break;
			case SWT.CENTER:
				// Unlike drawStringInRect, centring here is not clamped, and the position is
				// rounded rather than truncated.
				x = spaceRect.point.x + (spaceRect.size.width - textSize.width) / 2;
			break;
			case SWT.LEFT:
			default:
				x = spaceRect.point.x;
			break;
		}
		y = spaceRect.point.y + (spaceRect.size.height - textSize.height) / 2;

		gc.drawText(output, (int) Math.round(x), (int) Math.round(y), true);
	}

	/**
	 * Sets the font instance on the GC.
	 * @param font
	 * @param gc
	 */
	protected final void setFont(Font font, GC gc) {
		gc.setFont(font);
	}

	/**
	 * Sets the antialiasing state to the <i>value</i>.
	 * 
	 * @param value boolean
	 * @param gc GC
	 */
	protected final void setAntialiasing(boolean value, GC gc) {
		if (value) {
			gc.setAntialias(SWT.ON);
		} else {
			gc.setAntialias(SWT.OFF);
		}
	}

	/*********************************************************************************
	 * DEBUG & TEST METHODS
	 *********************************************************************************/

	/**
	 * Draws a debug rectangle to see where the bounds of the objects are
	 * located if DEBUG_MODE is set to TRUE.
	 * 
	 * This method is called by redraw.
	 * 
	 * @param gc
	 */
	protected final void drawDebugRect(GC gc) {
		if (DEBUG_MODE == true && debugIsVisible == false) {
			setBackgroundColor(ViColor.blueColor(), gc);
			setDrawingOpacity(0.5, gc);

			fillRectangle(getBounds(), gc);
			setDrawingOpacity(1.0, gc);
		} else if (debugIsVisible == true) {
			setBackgroundColor(ViColor.yellowColor(), gc);
			setDrawingOpacity(0.5, gc);

			fillRectangle(getBounds(), gc);
			setDrawingOpacity(1.0, gc);
			debugIsVisible = false;
		}
	}

	/*********************************************************************************
	 * MOUSE EVENT METHODS
	 *********************************************************************************/

	/**
	 * If this <code>ViView</code> accepts a <code>ViMouseEvent</code> then this method
	 * returns the appropriate <code>ViView</code> for this <code>ViView</code>.
	 * 
	 * If nonRestrictiveClipping is set to TRUE, then the view will
	 * accept mouse events outside of its frame, otherwise it does not.
	 * 
	 * If you override this class, then it is up to you to add the code to
	 * do the following,
	 * 
	 * iteratively call this method for every known sub view.
	 * 
	 * @param event
	 * @param nonRestrictiveClipping if TRUE, then all children will not
	 *        be clipped to their parent's frame, if FALSE, then they are.
	 * @return ViView
	 * 
	 * @see setRestrictedClipping(boolean)
	 */
	public ViView getViewThatHandlesMouseEvent(ViMouseEvent event, boolean nonRestrictiveClipping) {
		ViView handleView = null;

		int max = mSubviews.size() - 1;

		//ensure we're no clipping to bounds
		if (!restrictedClipping()) {
			// Once this view drops restricted clipping, hit-testing is unrestricted for all its
			// descendants as well.
			nonRestrictiveClipping = true;
		}

		// Last subview first, which is the front of the z order. The first hit wins, so children
		// take precedence over this view.
		for (int i = max; i >= 0; i--) {
			ViView view = mSubviews.get(i);

			handleView = view.getViewThatHandlesMouseEvent(event, nonRestrictiveClipping);
			if (handleView != null) {
				break;
			}
		}
		// Only registered views become targets. With restricted clipping the hit area is the
		// region shared with ancestors; otherwise it is the full bounds on screen.
		if (handleView == null && mRegisteredForMouseEvents) {
			if (!nonRestrictiveClipping) {
				if (ViRect.isPointInRect(event.devicePoint(), mParentIntersection)) {
					handleView = this;
				}
			} else {
				if (ViRect.isPointInRect(event.devicePoint(), translateRect(getBounds()))) {
					handleView = this;
				}
			}
		}

		return handleView;
	}

	/**
	 * Determined if the event's device point is for this view
	 * inside of its parent view bounds.
	 * 
	 * Return TRUE if it is on.
	 * 
	 * @param event
	 * @return boolean
	 */
	public boolean handlesMouseEvent(ViMouseEvent event) {
		if (ViRect.isPointInRect(event.devicePoint(), mParentIntersection))
			return true;
		return false;
	}

	/**
	 * Internal mouse wheel handling method.
	 * 
	 * @param event
	 */
	public final boolean handleMouseWheel(ViMouseEvent event) {

		double tx = translateScreenX(event.devicePoint().x);
		double ty = translateScreenY(event.devicePoint().y);

		boolean isOnScreen = false;

		// The point must lie in the bounds on screen and, once mapped to local coordinates, inside
		// the bounds with edges included.
		if (ViRect.isPointInRect(event.devicePoint(), translateRect(getBounds()))) {
			if (tx >= getBounds().point.x && tx <= getBounds().point.x + getBounds().size.width && ty >= getBounds().point.y && ty <= getBounds().point.y + getBounds().size.height)

			{
				isOnScreen = true;
			}
		}

		if (isOnScreen == true) {
			// The forwarded scroll event carries a click count of 0.
			ViMouseEvent e = new ViMouseEvent(new ViPoint(tx, ty), event.devicePoint(), event.scroll(), event.button1(), event.button2(), event.button3(), 0, event.stateMask());
			mouseScroll(e);
			return true;
		} else {
			return false;
		}

	}

	/**
	 * Internal <code>ViMouseEvent</code> translation method. 
	 * 
	 * @param event ViMouseEvent instance
	 * @return ViMouseEvent
	 */
	public final ViMouseEvent updateMouseEvent(ViMouseEvent event) {

		double tx = translateScreenX(event.devicePoint().x);
		double ty = translateScreenY(event.devicePoint().y);

		// The same event with the point mapped to local coordinates; the other fields are copied.
		return new ViMouseEvent(new ViPoint(tx, ty), event.devicePoint(), event.scroll(), event.button1(), event.button2(), event.button3(), event.clickCount(), event.stateMask());
	}

	/**
	 * Called when the user presses the mouse. Point is in coordinates
	 * relative to this view.
	 * 
	 * @param event ViMouseEvent instance
	 */
	protected void mouseDown(ViMouseEvent event) {

	}

	/**
	 * Called when the user moves the mouse. Point is in coordinates
	 * relative to this view.
	 * 
	 * @param event ViMouseEvent instance
	 */
	protected void mouseMove(ViMouseEvent event) {

	}

	/**
	 * Called when the user releases the mouse. Point is in coordinates
	 * relative to this view.
	 * 
	 * @param event ViMouseEvent instance
	 */
	protected void mouseUp(ViMouseEvent event) {

	}

	/**
	 * Called when the mouse cursor leaves this view. Point is in coordinates
	 * relative to this view.
	 * 
	 * @param event ViMouseEvent instance
	 */
	protected void mouseLeave(ViMouseEvent event) {

	}

	/**
	 * Called when the user clicks the mouse. Point is in coordinates
	 * relative to this view.
	 * 
	 * @param event ViMouseEvent instance
	 */
	protected void mouseClick(ViMouseEvent event) {

	}

	/**
	 * Called when the user double clicks the mouse. Point is in coordinates
	 * relative to this view.
	 * 
	 * @param event ViMouseEvent instance
	 */
	protected void mouseDoubleClick(ViMouseEvent event) {

	}

	/**
	 * Called when the user scrolls the mouse wheel.
	 * Point is in coordinates relative to this view.
	 * 
	 * @param event ViMouseEvent instance
	 */
	protected void mouseScroll(ViMouseEvent event) {

	}

	/**
	 * Returns TRUE if this view intercepts all mouse events passed to its subviews.
	 *  Returns FALSE otherwise.
	 * 
	 * @return boolean
	 */
	public boolean cascadeMouseEvents() {
		return mCascadeMouseEvents;
	}

	/**
	 * If this is set to TRUE, then this view will intercept all mouse events that its
	 * subviews receive.
	 * 
	 * @param value boolean
	 */
	public void setCascadeMouseEvents(boolean value) {
		mCascadeMouseEvents = value;
	}

	/*********************************************************************************
	 * KEYBOARD EVENT METHODS
	 *********************************************************************************/
	/**
	 * Handles a key pressed event.
	 * 
	 * @param event KeyEvent
	 */
	public void keyPress(KeyEvent event) {

	}

	/**
	 * Handles a key release event.
	 * 
	 * @param event KeyEvent
	 */
	public void keyRelease(KeyEvent event) {

	}

	/*********************************************************************************
	 * FRAME SYNCHRONIZING METHODS
	 *********************************************************************************/

	/**
	 * Returns if this <code>ViView</code> will notify its parent <code>ViView</code> when
	 * <code>setFrame(ViRect)</code> is called.
	 * 
	 * @return boolean
	 */
	public boolean notifyParentViewOfFrameChange() {
		return mNotifyParentViewOfFrameChange;
	}

	/**
	 * If this is set to TRUE, then this view will notify its parent <code>ViView</code> when
	 * <code>setFrame(ViRect)</code> is called. This way, the parent view can perform tasks like
	 * adjusting the positioning of other subviews as well as itself.
	 * 
	 * @param notifyParentViewOfFrameChange boolean
	 */
	public void setNotifyParentViewOfFrameChange(boolean notifyParentViewOfFrameChange) {
		mNotifyParentViewOfFrameChange = notifyParentViewOfFrameChange;
	}

	/**
	 * If <code>notifyParentViewOfFrameChange()</code> has been set to TRUE, then this view will
	 * call this method on the parent view if the frame has been changed.
	 * 
	 * Subclasses of this method should override this method to perform their own operations
	 * in response to the frame changing.
	 * 
	 * Note: if the sub class of this view changes the size of this view's frame instance, then
	 * depending on the situation, it can result in a multiple redraws (freezes) of the user interface.
	 * 
	 * @param childView ViView
	 */
	public void childViewFrameHasChanged(ViView childView) {

	}

	/*********************************************************************************
	 * UNDO/REDO METHODS
	 *********************************************************************************/
	/**
	 * Notifies the view to undo an action.
	 */
	public void undo() {

	}

	/**
	 * Notifies the view to redo an action.
	 */
	public void redo() {

	}
}
