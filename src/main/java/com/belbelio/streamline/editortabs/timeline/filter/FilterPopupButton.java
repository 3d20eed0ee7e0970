/*
 * Toggles a filter popup on click: a transparent popup is shown at 0.80 opacity and moved to
 * z-order 0, while a visible popup is made transparent again. setPopupView must be called before
 * any click.
 */
package com.belbelio.streamline.editortabs.timeline.filter;

import com.belbelio.streamline.editortabs.timeline.genericviews.PopupButton;
import com.belbelio.streamline.vision.ViMouseEvent;
import com.belbelio.streamline.vision.ViPoint;
import com.belbelio.streamline.vision.ViView;

public class FilterPopupButton extends PopupButton {

    private FilterPopupView mPopupView;

    public FilterPopupButton(ViView parentView, ViPoint position, String text, String tooltip) {
        super(parentView, position, text, tooltip);
    }

    @Override
    public void mouseClick(ViMouseEvent event) {
        // Opacity exactly 0.0 is the hidden state. This exact comparison holds because only this
        // method sets the opacity, and it writes the literal 0.0 or 0.80.
        if (mPopupView.getBackgroundOpacity() == 0.0) {
            mPopupView.setBackgroundOpacity(0.80);
            mPopupView.setZOrder(0); // bring to front
        } else {
            mPopupView.setBackgroundOpacity(0.0);
        }
        // Both the popup and the scene are redrawn so the toggle shows at once.
        mPopupView.setNeedsRedraw(true);
        getScene().redraw();
    }

    public void setPopupView(FilterPopupView view) {
        mPopupView = view;
    }

}
