/*
 * A single-method contract for anything that can be asked to stop its work.
 */
package com.belbelio.streamline.analysis;

public interface Interruptible {
    void interrupt();
}
