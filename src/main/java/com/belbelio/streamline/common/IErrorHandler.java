package com.belbelio.streamline.common;

/**
 * Receives the failure of work that runs in the background.
 */
public interface IErrorHandler
{
    void reportError(Throwable _throwable);
}
