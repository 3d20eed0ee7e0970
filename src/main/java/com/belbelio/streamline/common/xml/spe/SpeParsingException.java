package com.belbelio.streamline.common.xml.spe;

/**
 * An SPE configuration file that cannot be read.
 */
public class SpeParsingException extends Exception
{
    private static final long serialVersionUID = 1L;

    public SpeParsingException(String _message)
    {
        super(_message);
    }

    public SpeParsingException(String _message, Throwable _cause)
    {
        super(_message, _cause);
    }
}
