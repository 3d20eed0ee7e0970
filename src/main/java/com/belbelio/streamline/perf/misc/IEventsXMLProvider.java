package com.belbelio.streamline.perf.misc;

import java.io.IOException;
import java.io.InputStream;

import org.eclipse.jdt.annotation.NonNull;

/**
 * Supplies the events.xml that names the counters a perf capture is converted to.
 */
public interface IEventsXMLProvider {
    /**
     * A new stream each call; the caller closes it.
     */
    @NonNull
    InputStream getEventsXmlInputStream() throws IOException;
}
