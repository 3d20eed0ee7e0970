package com.belbelio.streamline.analysis;

/**
 * Told when something the owner must save has changed.
 */
public interface IDirtyFlag {
    void markDirty();
}
