/*
 * Stores a styled TEXT element whose extras come from one of two public constructors, both of
 * which delegate to the private one.
 */
package com.belbelio.streamline.performanceadvisor.section;

import java.net.URL;

/**
 * A piece of text with a style, and optionally help text or a link to more information.
 */
public class TextBlock extends Element
{
    private final TextStyle style;
    private final String text;
    private final String help;
    private final URL link;

    public TextBlock(TextStyle _style, String _text, String _help)
    {
        // The help-text form leaves the link null.
        this(_style, _text, _help, null);
    }

    public TextBlock(TextStyle _style, String _text, URL _link)
    {
        // The link form stores an empty help string rather than null, so getHelp never returns
        // null for these blocks.
        this(_style, _text, "", _link); //$NON-NLS-1$
    }

    private TextBlock(TextStyle _style, String _text, String _help, URL _link)
    {
        super(ElementType.TEXT);
        this.style = _style;
        this.text = _text;
        this.help = _help;
        this.link = _link;
    }

    public TextStyle getStyle()
    {
        return style;
    }

    public String getText()
    {
        return text;
    }

    public String getHelp()
    {
        return help;
    }

    public URL getLink()
    {
        return link;
    }
}
