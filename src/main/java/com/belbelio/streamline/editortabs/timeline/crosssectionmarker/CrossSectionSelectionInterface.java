/*
 * Declares one no-argument callback, with no return value, for cross-section marker updates.
 */
package com.belbelio.streamline.editortabs.timeline.crosssectionmarker;

public interface CrossSectionSelectionInterface {

	void crossSectionMarkerUpdated();
}
