package com.belbelio.streamline.common.xml.counters;

import java.io.IOException;

/**
 * An XML element that lacks a required attribute or holds a value that cannot be read.
 */
public class BadXmlException extends IOException
{
    private static final long serialVersionUID = 1L;

    public BadXmlException(String _message)
    {
        super(_message);
    }
}
