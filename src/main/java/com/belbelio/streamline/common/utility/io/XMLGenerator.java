package com.belbelio.streamline.common.utility.io;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * The toolkit's XML writer with the few extra writes the newer code uses.
 */
public class XMLGenerator extends com.belbelio.eclipse.toolkit.utility.io.XMLGenerator
{
    public XMLGenerator(OutputStream _stream)
    {
        super(_stream);
    }

    /** A generator writing to the file, which is created or replaced. */
    public static XMLGenerator create(File _file) throws IOException
    {
        return new XMLGenerator(new BufferedOutputStream(new FileOutputStream(_file)));
    }

    /** Writes the attribute as "true" or "false". */
    public void addAttributeBool(String _name, boolean _value) throws IOException
    {
        addAttribute(_name, Boolean.toString(_value));
    }
}
