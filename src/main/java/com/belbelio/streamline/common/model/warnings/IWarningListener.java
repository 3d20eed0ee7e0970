package com.belbelio.streamline.common.model.warnings;

/**
 * Told after warnings were added to a collection.
 */
public interface IWarningListener
{
    void warningsUpdated();
}
