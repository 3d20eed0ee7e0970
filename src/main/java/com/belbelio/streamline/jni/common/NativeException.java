package com.belbelio.streamline.jni.common;

/**
 * Thrown by the native library when a native operation fails.
 */
public class NativeException extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    public NativeException(String _message)
    {
        super(_message);
    }
}
