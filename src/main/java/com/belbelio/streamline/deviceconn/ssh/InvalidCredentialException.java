package com.belbelio.streamline.deviceconn.ssh;

/**
 * The target refused the user name, password or key.
 */
public class InvalidCredentialException extends Exception
{
    private static final long serialVersionUID = 1L;

    public InvalidCredentialException(String _message, Throwable _cause)
    {
        super(_message, _cause);
    }
}
