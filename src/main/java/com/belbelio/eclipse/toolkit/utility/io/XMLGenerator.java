package com.belbelio.eclipse.toolkit.utility.io;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Writes an indented UTF-8 XML document, one element at a time. Attributes follow the startTag or
 * startEmptyTag that opened their element. An element opened with startEmptyTag has no content and
 * needs no endTag: it is closed by the next call that writes anything else.
 */
public class XMLGenerator implements Closeable
{
    private static final String INDENT = "  "; //$NON-NLS-1$

    private final Writer mWriter;
    private final Deque<String> mOpenTags = new ArrayDeque<>();
    /** true while the start tag just written still takes attributes */
    private boolean mTagOpen;
    /** true if the open start tag is an empty element */
    private boolean mTagEmpty;
    /** true if the innermost open element has child elements */
    private boolean mHasChildren;
    /** true if the innermost open element has text */
    private boolean mHasText;

    public XMLGenerator(OutputStream stream)
    {
        mWriter = new OutputStreamWriter(stream, StandardCharsets.UTF_8);
    }

    /**
     * @return a generator writing to the file, which is created or replaced
     */
    public static XMLGenerator create(File file) throws IOException
    {
        return new XMLGenerator(new BufferedOutputStream(new FileOutputStream(file)));
    }

    public void startDocument() throws IOException
    {
        mWriter.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"); //$NON-NLS-1$
    }

    public void endDocument() throws IOException
    {
        closeStartTag();
        while (!mOpenTags.isEmpty())
        {
            endTag();
        }
        mWriter.write('\n');
        mWriter.flush();
    }

    /**
     * Opens an element that will hold content; endTag closes it.
     */
    public void startTag(String tag) throws IOException
    {
        beginElement(tag);
        mOpenTags.push(tag);
        mTagEmpty = false;
        mHasChildren = false;
        mHasText = false;
    }

    /**
     * Opens an element without content, closed by the next write.
     */
    public void startEmptyTag(String tag) throws IOException
    {
        beginElement(tag);
        mTagEmpty = true;
    }

    private void beginElement(String tag) throws IOException
    {
        closeStartTag();
        mHasChildren = true;
        newLine(mOpenTags.size());
        mWriter.write('<');
        mWriter.write(tag);
        mTagOpen = true;
    }

    /**
     * Closes the innermost element opened with startTag.
     */
    public void endTag() throws IOException
    {
        if (mTagOpen && !mTagEmpty)
        {
            // no content: write it as an empty element
            mWriter.write("/>"); //$NON-NLS-1$
            mTagOpen = false;
            mOpenTags.pop();
            mHasChildren = true;
            mHasText = false;
            return;
        }
        closeStartTag();
        final String tag = mOpenTags.pop();
        if (mHasChildren && !mHasText)
        {
            newLine(mOpenTags.size());
        }
        mWriter.write("</"); //$NON-NLS-1$
        mWriter.write(tag);
        mWriter.write('>');
        mHasChildren = true;
        mHasText = false;
    }

    /**
     * Writes text content inside the innermost element.
     */
    public void addText(String text) throws IOException
    {
        closeStartTag();
        mHasText = true;
        escape(text, false);
    }

    public void addAttribute(String name, String value) throws IOException
    {
        if (!mTagOpen)
        {
            throw new IOException("Attribute " + name + " outside a start tag"); //$NON-NLS-1$ //$NON-NLS-2$
        }
        mWriter.write(' ');
        mWriter.write(name);
        mWriter.write("=\""); //$NON-NLS-1$
        escape(value != null ? value : "", true); //$NON-NLS-1$
        mWriter.write('"');
    }

    public void addAttribute(String name, int value) throws IOException
    {
        addAttribute(name, Integer.toString(value));
    }

    public void addAttribute(String name, long value) throws IOException
    {
        addAttribute(name, Long.toString(value));
    }

    public void addAttribute(String name, double value) throws IOException
    {
        addAttribute(name, Double.toString(value));
    }

    public void addAttribute(String name, boolean value) throws IOException
    {
        addAttribute(name, Boolean.toString(value));
    }

    /**
     * Writes the attribute unless its value equals the default.
     */
    public void addAttributeNot(String name, boolean value, boolean defaultValue) throws IOException
    {
        if (value != defaultValue)
        {
            addAttribute(name, value);
        }
    }

    /**
     * Writes the attribute unless its value equals the default.
     */
    public void addAttributeNot(String name, int value, int defaultValue) throws IOException
    {
        if (value != defaultValue)
        {
            addAttribute(name, value);
        }
    }

    /**
     * Writes the attribute unless its value equals the default.
     */
    public void addAttributeNot(String name, long value, long defaultValue) throws IOException
    {
        if (value != defaultValue)
        {
            addAttribute(name, value);
        }
    }

    /**
     * Writes the attribute unless its value equals the default.
     */
    public void addAttributeNot(String name, double value, double defaultValue) throws IOException
    {
        if (value != defaultValue)
        {
            addAttribute(name, value);
        }
    }

    /**
     * Writes the attribute unless its value equals the default (null counts as equal to null).
     */
    public void addAttributeNot(String name, String value, String defaultValue) throws IOException
    {
        if (value != null && !value.equals(defaultValue))
        {
            addAttribute(name, value);
        }
    }

    /**
     * Writes the attribute unless its value is null or empty.
     */
    public void addAttributeNotEmpty(String name, String value) throws IOException
    {
        if (value != null && !value.isEmpty())
        {
            addAttribute(name, value);
        }
    }

    public void flush() throws IOException
    {
        mWriter.flush();
    }

    @Override
    public void close() throws IOException
    {
        mWriter.close();
    }

    private void closeStartTag() throws IOException
    {
        if (mTagOpen)
        {
            mWriter.write(mTagEmpty ? "/>" : ">"); //$NON-NLS-1$ //$NON-NLS-2$
            mTagOpen = false;
            mTagEmpty = false;
        }
    }

    private void newLine(int depth) throws IOException
    {
        mWriter.write('\n');
        for (int i = 0; i < depth; i++)
        {
            mWriter.write(INDENT);
        }
    }

    private void escape(String text, boolean attribute) throws IOException
    {
        final int length = text.length();
        for (int i = 0; i < length; i++)
        {
            final char c = text.charAt(i);
            switch (c)
            {
            case '&':
                mWriter.write("&amp;"); //$NON-NLS-1$
                break;
            case '<':
                mWriter.write("&lt;"); //$NON-NLS-1$
                break;
            case '>':
                mWriter.write("&gt;"); //$NON-NLS-1$
                break;
            case '"':
                mWriter.write(attribute ? "&quot;" : "\""); //$NON-NLS-1$ //$NON-NLS-2$
                break;
            case '\n':
            case '\r':
            case '\t':
                if (attribute)
                {
                    mWriter.write("&#" + (int) c + ";"); //$NON-NLS-1$ //$NON-NLS-2$
                }
                else
                {
                    mWriter.write(c);
                }
                break;
            default:
                if (c < 0x20)
                {
                    // not representable in XML 1.0: dropped
                    break;
                }
                mWriter.write(c);
                break;
            }
        }
    }
}
