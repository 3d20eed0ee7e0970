package com.belbelio.eclipse.toolkit.utility.io;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * A pull parser that walks an XML document element by element.
 * <p>
 * nextTag() returns the name of the next start tag anywhere in the document, or null at its end.
 * getMarker() marks the element whose start tag was returned last; nextTag(marker) then returns its
 * descendants' start tags, and null once its end tag has been read. skip() moves past the rest of the
 * innermost element still open; getText() reads the text of the element whose start tag was returned
 * last and moves past its end. The attribute getters read the element whose start tag was returned
 * last.
 */
public class XMLParser implements Closeable
{
    private static final XMLInputFactory FACTORY = createFactory();

    private final InputStream mStream;
    private final XMLStreamReader mReader;
    /** number of elements whose start tag has been read and whose end tag has not */
    private int mDepth;
    /** true if the last call completed an element (nextTag returned null, or getText read one) */
    private boolean mJustClosed;
    /** the depth of the element whose start tag was returned last */
    private int mLastStartDepth;
    private String[] mAttributeNames = new String[0];
    private String[] mAttributeValues = new String[0];
    private String mText = ""; //$NON-NLS-1$

    private static XMLInputFactory createFactory()
    {
        final XMLInputFactory factory = XMLInputFactory.newFactory();
        factory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
        factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
        factory.setProperty(XMLInputFactory.IS_COALESCING, Boolean.TRUE);
        return factory;
    }

    public XMLParser(InputStream stream) throws IOException
    {
        mStream = stream;
        try
        {
            mReader = FACTORY.createXMLStreamReader(stream);
        }
        catch (XMLStreamException e)
        {
            throw new IOException(e.getMessage(), e);
        }
    }

    /**
     * @return a parser reading the file
     */
    public static XMLParser create(File file) throws IOException
    {
        return create(new BufferedInputStream(new FileInputStream(file)));
    }

    /**
     * @return a parser reading the stream; if none can be made, the stream is closed
     */
    public static XMLParser create(InputStream stream) throws IOException
    {
        try
        {
            return new XMLParser(stream);
        }
        catch (IOException | RuntimeException e)
        {
            FileUtils.ignoredClose(stream);
            throw e;
        }
    }

    /**
     * @return a marker for the element whose start tag was returned last
     */
    public String getMarker()
    {
        return Integer.toString(mDepth);
    }

    /**
     * @return the name of the next start tag in the document, or null at the end of the document
     */
    public String nextTag() throws IOException
    {
        return nextTag(null);
    }

    /**
     * @return the name of the next start tag inside the marked element, or null once the marked
     *         element's end tag has been read
     */
    public String nextTag(String marker) throws IOException
    {
        final int markerDepth = marker != null ? Integer.parseInt(marker) : 0;
        mJustClosed = false;
        try
        {
            if (marker != null && mDepth < markerDepth)
            {
                // the marked element has already ended
                mJustClosed = true;
                return null;
            }
            final StringBuilder text = new StringBuilder();
            while (true)
            {
                if (!mReader.hasNext())
                {
                    return null;
                }
                final int event = mReader.next();
                switch (event)
                {
                case XMLStreamConstants.START_ELEMENT:
                    mDepth++;
                    mLastStartDepth = mDepth;
                    readAttributes();
                    mText = ""; //$NON-NLS-1$
                    return mReader.getLocalName();
                case XMLStreamConstants.END_ELEMENT:
                    mDepth--;
                    mText = text.toString();
                    text.setLength(0);
                    if (marker != null && mDepth < markerDepth)
                    {
                        mJustClosed = true;
                        return null;
                    }
                    break;
                case XMLStreamConstants.CHARACTERS:
                case XMLStreamConstants.CDATA:
                case XMLStreamConstants.SPACE:
                    text.append(mReader.getText());
                    break;
                case XMLStreamConstants.END_DOCUMENT:
                    return null;
                default:
                    break;
                }
            }
        }
        catch (XMLStreamException e)
        {
            throw new IOException(e.getMessage(), e);
        }
    }

    /**
     * Reads past the end of the innermost element still open. Does nothing straight after nextTag
     * returned null for a marked element, as that element is already complete.
     */
    public void skip() throws IOException
    {
        if (mJustClosed)
        {
            mJustClosed = false;
            return;
        }
        final int target = mDepth - 1;
        if (target < 0)
        {
            return;
        }
        final int ownDepth = mDepth;
        final StringBuilder text = new StringBuilder();
        try
        {
            while (mDepth > target && mReader.hasNext())
            {
                final int event = mReader.next();
                if (event == XMLStreamConstants.START_ELEMENT)
                {
                    mDepth++;
                }
                else if (event == XMLStreamConstants.END_ELEMENT)
                {
                    mDepth--;
                }
                else if (mDepth == ownDepth
                        && (event == XMLStreamConstants.CHARACTERS || event == XMLStreamConstants.CDATA || event == XMLStreamConstants.SPACE))
                {
                    text.append(mReader.getText());
                }
            }
        }
        catch (XMLStreamException e)
        {
            throw new IOException(e.getMessage(), e);
        }
        mText = text.toString();
    }

    /**
     * Reads the text of the element whose start tag was returned last, moving past its end tag
     * (text inside nested elements is left out). If that element has already been read past, returns
     * the text it held.
     */
    public String getText() throws IOException
    {
        if (mJustClosed || mDepth < mLastStartDepth)
        {
            return mText;
        }
        final StringBuilder text = new StringBuilder();
        final int target = mLastStartDepth - 1;
        try
        {
            while (mDepth > target && mReader.hasNext())
            {
                final int event = mReader.next();
                if (event == XMLStreamConstants.START_ELEMENT)
                {
                    mDepth++;
                }
                else if (event == XMLStreamConstants.END_ELEMENT)
                {
                    mDepth--;
                }
                else if (mDepth == mLastStartDepth
                        && (event == XMLStreamConstants.CHARACTERS || event == XMLStreamConstants.CDATA || event == XMLStreamConstants.SPACE))
                {
                    text.append(mReader.getText());
                }
            }
        }
        catch (XMLStreamException e)
        {
            throw new IOException(e.getMessage(), e);
        }
        mText = text.toString();
        // the element is complete: a following skip() must not leave its parent
        mJustClosed = true;
        return mText;
    }

    private void readAttributes()
    {
        final int count = mReader.getAttributeCount();
        mAttributeNames = new String[count];
        mAttributeValues = new String[count];
        for (int i = 0; i < count; i++)
        {
            mAttributeNames[i] = mReader.getAttributeLocalName(i);
            mAttributeValues[i] = mReader.getAttributeValue(i);
        }
    }

    public boolean hasAttribute(String name)
    {
        return getAttribute(name) != null;
    }

    /**
     * @return the attribute's value, or null if the element lacks it
     */
    public String getAttribute(String name)
    {
        for (int i = 0; i < mAttributeNames.length; i++)
        {
            if (mAttributeNames[i].equals(name))
            {
                return mAttributeValues[i];
            }
        }
        return null;
    }

    /**
     * @return the attribute's value, or the default if the element lacks it
     */
    public String getAttribute(String name, String defaultValue)
    {
        final String value = getAttribute(name);
        return value != null ? value : defaultValue;
    }

    /**
     * @return the attribute as an integer (decimal, or hexadecimal after 0x), or 0
     */
    public int getIntegerAttribute(String name)
    {
        return getIntegerAttribute(name, 0);
    }

    /**
     * @return the attribute as an integer (decimal, or hexadecimal after 0x), or the default if it is
     *         missing or no number
     */
    public int getIntegerAttribute(String name, int defaultValue)
    {
        return (int) getLongAttribute(name, defaultValue);
    }

    /**
     * @return the attribute as a long (decimal, or hexadecimal after 0x), or the default if it is
     *         missing or no number
     */
    public long getLongAttribute(String name, long defaultValue)
    {
        final String value = getAttribute(name);
        if (value != null)
        {
            final String text = value.trim();
            try
            {
                if (text.startsWith("0x") || text.startsWith("0X")) //$NON-NLS-1$ //$NON-NLS-2$
                {
                    return Long.parseUnsignedLong(text.substring(2), 16);
                }
                return Long.parseLong(text);
            }
            catch (NumberFormatException e)
            {
                // default
            }
        }
        return defaultValue;
    }

    /**
     * @return the attribute as a double, or the default if it is missing or no number
     */
    public double getDoubleAttribute(String name, double defaultValue)
    {
        final String value = getAttribute(name);
        if (value != null)
        {
            try
            {
                return Double.parseDouble(value.trim());
            }
            catch (NumberFormatException e)
            {
                // default
            }
        }
        return defaultValue;
    }

    /**
     * @return true if the attribute is "true", "yes" or "1"; false if the element lacks it
     */
    public boolean isAttributeSet(String name)
    {
        return isAttributeSet(name, false);
    }

    /**
     * @return true if the attribute is "true", "yes" or "1", false for any other value, the default if
     *         the element lacks it
     */
    public boolean isAttributeSet(String name, boolean defaultValue)
    {
        final String value = getAttribute(name);
        if (value == null)
        {
            return defaultValue;
        }
        final String text = value.trim();
        return "true".equalsIgnoreCase(text) || "yes".equalsIgnoreCase(text) || "1".equals(text); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }

    @Override
    public void close() throws IOException
    {
        try
        {
            mReader.close();
        }
        catch (XMLStreamException e)
        {
            throw new IOException(e.getMessage(), e);
        }
        finally
        {
            mStream.close();
        }
    }
}
