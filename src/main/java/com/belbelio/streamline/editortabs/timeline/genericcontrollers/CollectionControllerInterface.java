/*
 * Contract for controllers that reorder a given container view and reposition containers by added
 * height.
 */
package com.belbelio.streamline.editortabs.timeline.genericcontrollers;

import com.belbelio.streamline.editortabs.timeline.genericviews.ContainerView;

public interface CollectionControllerInterface {
    void adjustGraphContainerViewOrder(ContainerView v);
    void setContainerPositions(int addHeight, boolean inverse);
}
