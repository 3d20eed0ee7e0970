package com.belbelio.streamline.protocol.capture.apc.pass_two;

/**
 * Keeps the unique threads of one virtual machine while a capture's frames are read.
 */
public interface IUniqueThreadTracker {
}
