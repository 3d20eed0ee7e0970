/*
 * Opens events.xml from the class path at an absolute resource path; getResourceAsStream returns
 * null when the resource is absent, which is turned into FileNotFoundException.
 */
package com.belbelio.streamline.perf.misc;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.eclipse.jdt.annotation.NonNull;

/**
 * The events.xml shipped beside the perf classes.
 */
public class ResourceEventsXmlProvider implements IEventsXMLProvider {
    private static final @NonNull String RESOURCE = "/com/belbelio/streamline/perf/apc/events.xml"; //$NON-NLS-1$

    @Override
    public @NonNull InputStream getEventsXmlInputStream() throws IOException {
        InputStream result = ResourceEventsXmlProvider.class.getResourceAsStream(RESOURCE);
        if (result == null) {
            throw new FileNotFoundException(RESOURCE);
        }
        return result;
    }
}
