package com.belbelio.streamline.common.utility.io;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The toolkit's XML reader with the few extra reads the newer code uses.
 */
public class XMLParser extends com.belbelio.eclipse.toolkit.utility.io.XMLParser
{
    public XMLParser(InputStream _stream) throws IOException
    {
        super(_stream);
    }

    /** A parser reading the file. */
    public static XMLParser create(File _file) throws IOException
    {
        return create(new BufferedInputStream(new FileInputStream(_file)));
    }

    /** A parser reading the stream; if none can be made, the stream is closed. */
    public static XMLParser create(InputStream _stream) throws IOException
    {
        try
        {
            return new XMLParser(_stream);
        }
        catch (IOException | RuntimeException e)
        {
            CommonFileUtils.ignoredClose(_stream);
            throw e;
        }
    }

    /** The attribute as a long; an absent attribute gives 0. */
    public long getLongAttribute(String _name)
    {
        return getLongAttribute(_name, 0L);
    }
}
