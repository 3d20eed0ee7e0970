package com.belbelio.streamline.jni.common;

/**
 * Thrown by the native library when the data it is given cannot be decoded, for example a report
 * and image combination that does not match.
 */
public class CodecException extends Exception
{
    private static final long serialVersionUID = 1L;

    public CodecException(String _message)
    {
        super(_message);
    }
}
