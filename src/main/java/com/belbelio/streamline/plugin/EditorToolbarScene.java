package com.belbelio.streamline.plugin;

import com.belbelio.streamline.editortabs.report.CommunityEditionBadgeToolbarItem;
import com.belbelio.streamline.editortabs.report.EBSBadgeToolbarItem;
import com.belbelio.streamline.model.EventBasedSampleInfo;
import com.belbelio.streamline.vision.ViCanvas;
import com.belbelio.streamline.vision.ViRect;
import com.belbelio.streamline.vision.ViSceneSWT;
import com.belbelio.streamline.visionwidgets.toolbar.ViToolbar;
import com.belbelio.streamline.visionwidgets.toolbar.ViToolbarButton;
import com.belbelio.streamline.visionwidgets.toolbar.ViToolbarSeparator;

import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;

/**
 * An EditorToolbarScene manages a {@link ViToolbar}, along with optional toolbar items
 */
public class EditorToolbarScene extends ViSceneSWT implements IPropertyChangeListener {
	// The height of the toolbar, in pixels
	private static final double TOOLBAR_HEIGHT = 45.0;

	/**
	 * Becomes null after dispose.
	 */
	private ViToolbar mToolbar;

	/**
	 * Creates an editor toolbar scene with the given bounds
	 * 
	 * @param bounds           the bounds of the scene
	 * @param baseView         the base {@link ViCanvas} object for this scene
	 * @param addHelp          if <code>true</code>, a help item is added to the toolbar
	 * @param showSampleInfo   the EBS sample information; if <code>null</code>, no
	 *                         EBS badge is shown
	 * @param showCommunityBug if <code>true</code>, the community edition badge is
	 *                         shown
	 */
	public EditorToolbarScene(ViRect bounds, ViCanvas baseView, boolean addHelp, EventBasedSampleInfo showSampleInfo,
			boolean showCommunityBug) {
		super(bounds, baseView);
		// The toolbar sits at the scene's top-left, spans the full base view width and has the
		// fixed height.
		mToolbar = new ViToolbar(baseView(), new ViRect(0.0, 0.0, mBaseView.getBounds().size.width, TOOLBAR_HEIGHT));
		// Items are added in this order: community badge, EBS badge, then help with a separator
		// after it.
		if (showCommunityBug) {
			mToolbar.addItem(new CommunityEditionBadgeToolbarItem());
		}

		if (showSampleInfo != null)
			mToolbar.addItem(new EBSBadgeToolbarItem(showSampleInfo));

		if (addHelp) {
			mToolbar.addItem(new ViToolbarButton(new HelpAction(true)));
			mToolbar.addItem(new ViToolbarSeparator());
		}
	}

	/**
	 * Dispose any internal fields or resources
	 */
	@Override
	public void dispose() {
		// The null check lets dispose run more than once without disposing the toolbar twice.
		if (null != mToolbar) {
			mToolbar.dispose();
			mToolbar = null;
		}
		super.dispose();
	}

	/**
	 * We are not listening to anything for this viScene
	 */
	@Override
	public void propertyChange(PropertyChangeEvent event) {
	}

	/**
	 * Set the frame for the tool bar and its physical elements
	 */
	@Override
	public void setFrame(ViRect frame) {
		super.setFrame(frame);
		// Only the width follows the new frame. The height always stays TOOLBAR_HEIGHT.
		mToolbar.setFrame(new ViRect(0, 0, frame().size.width, TOOLBAR_HEIGHT));
	}

	/**
	 * Returns the toolbar managed by this scene; useful if you need to add objects
	 * to it
	 * 
	 * @return the managed toolbar
	 */
	public ViToolbar getToolbar() {
		// Returns null once the scene is disposed.
		return mToolbar;
	}
}
