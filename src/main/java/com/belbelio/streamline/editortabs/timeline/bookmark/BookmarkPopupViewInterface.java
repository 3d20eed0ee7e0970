/*
 * Popup properties reachable through animator(), so opacity changes and arrow moves can be
 * animated.
 */
package com.belbelio.streamline.editortabs.timeline.bookmark;

import com.belbelio.streamline.vision.ViViewInterface;

public interface BookmarkPopupViewInterface extends ViViewInterface {

    double getBackgroundOpacity();

    void setBackgroundOpacity(double value);

    double getToolTipTextOpacity();

    void setToolTipTextOpacity(double value);

    double getArrowX();

    void setArrowX(double value);

}
