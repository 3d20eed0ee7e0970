/*
 * Callback interface that Warnings invokes with no arguments after its item list is changed
 * through addWarningItem or removeWarningItem.
 */
package com.belbelio.streamline.model.warnings;

import com.belbelio.streamline.common.model.warnings.IWarningListener;

/**
 * Callback for warning updates.
 * 
 */
public interface WarningListener extends IWarningListener {

	void warningsUpdated();

}
