/*
 * One row of the tree. It draws a rounded, filled background with its title, sends left clicks to
 * its TreeView as ID_NOTIFY events, and toggles whether its children are shown. TreeView owns the
 * layout state held here (parent, subnodes, deployed, hidden, cloaked) and reads and writes it
 * during layout and cleanup. The rounded outline is cached and rebuilt in CTMupdated, and only
 * while the node's translated bounds intersect the scene frame.
 */
package com.belbelio.streamline.editortabs.timeline.genericviews.TreeView;

import com.belbelio.streamline.vision.ViColor;
import com.belbelio.streamline.vision.ViEventObject;
import com.belbelio.streamline.vision.ViMouseEvent;
import com.belbelio.streamline.vision.ViPath;
import com.belbelio.streamline.vision.ViRect;
import com.belbelio.streamline.vision.ViView;
import com.belbelio.streamline.visionwidgets.ViEvent;

import java.util.ArrayList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;

public class TreeNodeView extends ViView implements TreeNodeViewInterface
{
	private TreeView mTreeView = null;
	private TreeNodeView mParentNode = null;
	private ViMouseEvent mLastMouseEvent = null;
	private ArrayList<TreeNodeView> mSubnodes = new ArrayList<TreeNodeView>();
	/**
	 * Default colors; TreeView replaces both with the data source's colors right after
	 * construction.
	 */
	private ViColor mBackgroundColor = new ViColor(0.57, 0.57, 0.57);
	private ViColor mForegroundColor = new ViColor(1.0, 1.0, 1.0);
	/**
	 * Cached rounded outline, built lazily from the bounds and released in dispose or when it is
	 * rebuilt.
	 */
	private ViPath mPath = null;
	private String mTitle = "";
	private ViRect mTitleRect = new ViRect();
	private String mTooltip = "";
	private TreeViewAnimatedDisclosureControl mDisclosure = null;
	private int[] mIndexPath = null;
	private int mID = -1;
	private boolean mIsDisclosed = false;
	/**
	 * False until the first layout pass. While false, layout starts the node from its parent's
	 * frame and fades it in instead of moving it from its current frame.
	 */
	private boolean mDeployed = false;
	/**
	 * Set when a collapse slides the node under its parent. The tree removes hidden nodes once the
	 * animation cycle completes.
	 */
	private boolean mHidden = false;
	/**
	 * Cloaked nodes are skipped by both drawing and layout, so they take up no row.
	 */
	private boolean mCloaked = false;
	private double mBackgroundOpacity = 1.0;

	/**
	 * generateNodes passes an empty frame; the real frame is assigned by TreeView's layout, which
	 * animates toward it.
	 */
	public TreeNodeView(TreeView parentView, ViRect frame, String title, String tooltipValue, int[] indexPath)
	{
		super(parentView);
		mTreeView = parentView;
		setTitle(title);
		setTooltipValue(tooltipValue);
		setIndexPath(indexPath);
		init(frame);
		registerForMouseEvents();

	}


	@Override public void dispose()
	{
		if (mPath != null)
		{
			mPath.dispose();
			mPath = null;
		}
		super.dispose();
	}


	@Override public void draw(final GC context, final ViRect clipFrame)
	{
		if (mTreeView.isVisible() && !isCloaked())
		{
			if (mPath == null)
			{
				// The outline may not exist yet, either because CTMupdated never ran or because
				// the bounds were off-scene at that time.
				CTMupdated();
			}
	
			setAntialiasing(true, context);
			setDrawingOpacity(mBackgroundOpacity, context);
			setBackgroundColor(mBackgroundColor, context);
			setForegroundColor(mForegroundColor, context);	
			fillPath(mPath, context);	
			drawStringInRect(context, getTitle(), mTitleRect, SWT.LEFT, true, true);
			// Opacity and antialiasing are restored because the GC is shared with the views drawn
			// after this one.
			setDrawingOpacity(1.0, context);
			setAntialiasing(false, context);
		}
	}
	
	@Override public void setFrame(ViRect newFrame)
	{
		super.setFrame(newFrame);
		setBounds(newFrame.clone(true, true, false, false));
	}



	@Override public void setBounds(ViRect newBounds)
	{
		super.setBounds(newBounds);
		// The title starts 20 units in, past the disclosure control (x 2, width 16), and leaves 13
		// on the right. For example, a width of 200 gives a title rect at x 20 with width 167.
		mTitleRect = new ViRect(20.0, 0.0, getBounds().size.width - 33.0, getBounds().size.height);
	}


	@Override public void CTMupdated()
	{
		if (mTreeView != null && mTreeView.isVisible())
		{
			ViRect translatedRect = translateRect(getBounds());
			// Skips rebuilding the outline for nodes scrolled out of the scene.
			if (ViRect.intersects(translatedRect, getScene().frame()))
			{
				if (mPath != null)
				{
					mPath.dispose();
				}
				ViRect rect = getBounds();
				// A radius of 7 is half the 14-unit row height that the tree uses, so the ends
				// come out fully round.
				mPath = ViPath.roundedRect(this, rect, (float)7.0);
			}
		}
	}


	/**
	 * Toggles disclosure and returns true only when opening. The flag is changed before the tree
	 * is called, because layout checks the parent's isDisclosed to decide whether children are
	 * shown or slid away. Children are regenerated from the data source on every open and purged
	 * after each close animation.
	 */
	public boolean discloseChildren(boolean mouseIsDown)
	{
		boolean result = false;
		if (!mIsDisclosed)
		{
			mIsDisclosed = true;
	
			ViEvent viEvent = new ViEvent(this);
			viEvent.eventObject = new ViEventObject(TreeView.ID_SHOW_CHILDREN);
			mTreeView.disclosingNode(this);
			mTreeView.notifyListeners(viEvent);
			result = true;
		}
		else
		{
			mIsDisclosed = false;
	
			ViEvent viEvent = new ViEvent(this);
			viEvent.eventObject = new ViEventObject(TreeView.ID_HIDE_CHILDREN);
			mTreeView.hidingSubnodes();
			mTreeView.notifyListeners(viEvent);

			// With the mouse down, the clicked control animates its own arrow. Otherwise, as in
			// collapseAllNodes, the arrow is reset directly.
			if (!mouseIsDown)
			{
				resetDisclosure();
			}
		}
	
		return result;
	}
	
	/**
	 * Requires an existing disclosure control, which means setDisclosable(true) must have been
	 * called.
	 */
	public void resetDisclosure()
	{
		mDisclosure.reset();
	}


	@Override public void mouseClick(final ViMouseEvent mouseEvent)
	{
		if (mouseEvent.button1())
		{
			// Stored so that listeners receiving the forwarded ID_NOTIFY event can read the click
			// through getLastMouseEvent.
			mLastMouseEvent = mouseEvent;
			
			ViEvent viEvent = new ViEvent(this);
			viEvent.eventObject = new ViEventObject(TreeView.ID_NOTIFY);
			// Goes through the tree's modified, which forwards ID_NOTIFY events to the tree's
			// listeners.
			mTreeView.modified(viEvent);
		}
	}
	
	@Override public void mouseMove(final ViMouseEvent mouseEvent)
	{
		setMouseCursor(SWT.CURSOR_ARROW);
		getScene().setToolTip(getTooltipValue());
	}
	
	@Override public void mouseLeave(final ViMouseEvent mouseEvent)
	{
		getScene().setToolTip("");
	}

	/**
	 * Narrows the animator so background opacity and color can be animated through it.
	 */
	@Override public TreeNodeViewInterface animator() 
	{
		return (TreeNodeViewInterface)super.animator();
	}


	//---> SETTER/GETTER --------------------
	public void setTitle(String value)
	{
		mTitle = value;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getTooltipValue() {
		return mTooltip;
	}
	public void setTooltipValue(String value) {
		mTooltip = value;
	}

	public ArrayList<TreeNodeView> getSubnodes() {
		return mSubnodes;
	}

	public int[] getIndexPath() {
		return mIndexPath;
	}
	public void setIndexPath(int[] value) {
		mIndexPath = value;
	}
	
	public boolean isDisclosed()
	{
		return mIsDisclosed;
	}

	@Override public ViColor getBackgroundColor()
	{
		return mBackgroundColor;
	}

	@Override public void setBackgroundColor(ViColor value)
	{
		mBackgroundColor = value;
		setNeedsRedraw(true);
	}

	public void setForegroundColor(ViColor value)
	{
		mForegroundColor = value;
		setNeedsRedraw(true);
	}

	public void setDisclosable(boolean disclosable)
	{
		if (disclosable && mDisclosure == null)
		{
			// The control is created only once; a repeated true does nothing.
			mDisclosure = new TreeViewAnimatedDisclosureControl(this, new ViRect(2.0, -1.0, 16.0, 16.0), 0, "", this);
		}
		else if (!disclosable && mDisclosure != null)
		{
			// The control is detached before it is disposed, so the node no longer draws it or
			// routes events to it.
			removeSubview(mDisclosure);
			mDisclosure.dispose();
			mDisclosure = null;
		}
	}
	
	public TreeNodeView getParentNode()
	{
		return mParentNode;
	}

	public void setParentNode(TreeNodeView value)
	{
		mParentNode = value;
	}

	public boolean isDeployed()
	{
		return mDeployed;
	}
	public void setDeployed(boolean value)
	{
		mDeployed = value;
	}


	@Override public double getBackgroundOpacity()
	{
		return mBackgroundOpacity;
	}

	/**
	 * No clamping and no redraw request here; TreeView.setBackgroundOpacity clamps the value
	 * first, and the animator drives the fade in layout.
	 */
	@Override public void setBackgroundOpacity(double value)
	{
		mBackgroundOpacity = value;
	}

	public int getID()
	{
		return mID;
	}

	public void setID(int value)
	{
		mID = value;
	}

	public ViMouseEvent getLastMouseEvent()
	{
		return mLastMouseEvent;
	}

	public void setLastMouseEvent(ViMouseEvent value)
	{
		mLastMouseEvent = value;
	}


	public boolean isHidden()
	{
		return mHidden;
	}
	
	public void setHidden(boolean hidden)
	{
		mHidden = hidden;
	}

	public boolean isCloaked()
	{
		return mCloaked;
	}
	
	public void setCloaked(boolean cloaked)
	{
		mCloaked = cloaked;
	}
}
