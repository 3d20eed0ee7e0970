package com.belbelio.streamline.model.warnings;

/**
 * Callback for warning updates.
 * 
 */
public interface WarningListener {

	/**
	 * Called synchronously after a Warnings collection actually adds or removes an item.
	 */
	void warningsUpdated();

}
