package com.belbelio.streamline.analysis;

/**
 * Work that can be asked to stop early.
 */
public interface IInterruptible {
    void interrupt();
}
