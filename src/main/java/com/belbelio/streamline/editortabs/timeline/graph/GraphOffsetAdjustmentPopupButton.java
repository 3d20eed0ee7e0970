package com.belbelio.streamline.editortabs.timeline.graph;

import com.belbelio.streamline.editortabs.timeline.genericviews.PopupButton;
import com.belbelio.streamline.vision.ViMouseEvent;
import com.belbelio.streamline.vision.ViPoint;
import com.belbelio.streamline.vision.ViView;

/**
 * Button that toggles the alignment popup.
 */
public class GraphOffsetAdjustmentPopupButton extends PopupButton {
	
	/** Popup view associated with this button */
	private GraphAlignmentPopupView mPopupView;
	
	/**
	 * Constructor
	 * @param parentView	view containing this button
	 * @param position		position of this view
	 * @param label			label for button
	 * @param icon			icon for button
	 */
	public GraphOffsetAdjustmentPopupButton(ViView parentView, ViPoint position, String label, String icon) {
		super(parentView, position, label, icon);
	}
	
	/**
	 * Called when button is clicked.
	 */
	@Override
	public void mouseClick(ViMouseEvent event) {
		// Opacity 0 means the popup is hidden, so the click toggles it between 0 and 0.8.
		// setPopupView must be called before the first click.
		if (mPopupView.getBackgroundOpacity() == 0) {
			mPopupView.setBackgroundOpacity(0.8);
			
			// Bring the popup to the front.
			mPopupView.setZOrder(0); 
		} else {
			mPopupView.setBackgroundOpacity(0);
		}
		
		// A redraw is requested after both the show and the hide.
		mPopupView.setNeedsRedraw(true);
		getScene().redraw();
	}
	
	/**
	 * Set popup view of this button
	 * @param view PopupView to set
	 */
	public void setPopupView(GraphAlignmentPopupView view) {
		mPopupView = view;
	}
}
