package com.belbelio.streamline.protocol.capture.apc.pass_one;

import java.io.IOException;

import org.eclipse.jdt.annotation.NonNull;

/**
 * Told of capture-wide state the first pass finds in the frames.
 */
public interface IPassOneGlobalStateNotificationCallbacks {

    /**
     * Whether the virtual machine traces one application only.
     */
    void notifyApplicationTracingMode(long _vmUID, boolean _applicationTracingMode) throws IOException;

    /**
     * Callbacks that do nothing; subclasses take the notifications they want.
     */
    class IgnoreAll implements IPassOneGlobalStateNotificationCallbacks {
        @Override
        public void notifyApplicationTracingMode(long _vmUID, boolean _applicationTracingMode) throws IOException {
        }
    }

    /**
     * Passes every notification to each of _callbacks in turn.
     */
    static @NonNull IPassOneGlobalStateNotificationCallbacks allOf(
            @NonNull IPassOneGlobalStateNotificationCallbacks @NonNull... _callbacks) {
        return new IPassOneGlobalStateNotificationCallbacks() {
            @Override
            public void notifyApplicationTracingMode(long _vmUID, boolean _applicationTracingMode) throws IOException {
                for (IPassOneGlobalStateNotificationCallbacks callbacks : _callbacks) {
                    callbacks.notifyApplicationTracingMode(_vmUID, _applicationTracingMode);
                }
            }
        };
    }
}
