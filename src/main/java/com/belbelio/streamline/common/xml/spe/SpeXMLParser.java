package com.belbelio.streamline.common.xml.spe;

import java.io.IOException;
import java.util.Collection;
import java.util.function.Consumer;

import com.belbelio.eclipse.toolkit.utility.io.XMLGenerator;
import com.belbelio.eclipse.toolkit.utility.io.XMLParser;

/**
 * Reads and writes the &lt;spe id="..."/&gt; elements of a counter configuration file.
 */
public final class SpeXMLParser
{
    private static final String TAG_SPE = "spe"; //$NON-NLS-1$
    private static final String ATTR_ID = "id"; //$NON-NLS-1$

    private SpeXMLParser()
    {
    }

    /**
     * Reads the spe element the parser is on, whose id must name one of _targets. Problems inside
     * the element that do not stop it being read go to _errorHandler.
     *
     * @throws SpeParsingException when the element has no id or names no known target
     */
    public static SpeFilterConfiguration parseSpeConfigXml(XMLParser _in, Collection<SpeTargetDescription> _targets,
            Consumer<Throwable> _errorHandler) throws SpeParsingException
    {
        final String id = _in.getAttribute(ATTR_ID);
        try
        {
            _in.skip();
        }
        catch (IOException exception)
        {
            _errorHandler.accept(exception);
        }
        if (id == null || id.isEmpty())
        {
            throw new SpeParsingException(SpeMessages.MISSING_ID);
        }
        for (SpeTargetDescription target : _targets)
        {
            if (target.getId().equals(id))
            {
                return new SpeFilterConfiguration(target);
            }
        }
        throw new SpeParsingException(String.format(SpeMessages.UNKNOWN_ID, id));
    }

    /** Writes _configuration as an spe element. */
    public static void saveConfiguration(XMLGenerator _xml, SpeFilterConfiguration _configuration) throws IOException
    {
        _xml.startEmptyTag(TAG_SPE);
        _xml.addAttribute(ATTR_ID, _configuration.getId());
    }
}
