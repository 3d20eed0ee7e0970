package com.belbelio.streamline.counters.model;

import com.belbelio.eclipse.toolkit.utility.io.XMLParser;
import com.belbelio.utils.text.NumericStringComparator;

import java.io.IOException;

public class Option implements Comparable<Option> {
    /**
     * XML scheme definitions for XML loading.
     */
    private static final String ATTR_EVENT_DELTA = "event_delta";
    private static final String ATTR_NAME = "name";
    private static final String ATTR_DESCRIPTION = "description";

    /**
     * The event delta.
     */
    private int mEventDelta;

    /**
     * The name of the option.
     */
    private String mName;

    /**
     * The description of the option.
     */
    private String mDescription;

    /**
     * Constructs an option
     *
     * @param in the XML data
     *
     * @throws IOException if possible errors occur parsing XML
     */
    public Option(XMLParser in) throws IOException {
        // The delta is added to the stock counter's event to form this option's event. 0 keeps the
        // base event.
        mEventDelta = in.getIntegerAttribute(ATTR_EVENT_DELTA, 0);
        mName = in.getAttribute(ATTR_NAME, "");
        mDescription = in.getAttribute(ATTR_DESCRIPTION, "");
        // Consume the rest of the option element so the caller's loop resumes at the next sibling.
        in.skip();
    }

    public int getEventDelta() {
        return mEventDelta;
    }

    @Override
    public String toString() {
        return mName;
    }

    public String getName() {
        return mName;
    }

    public String getDescription() {
        return mDescription;
    }

    @Override
    public int compareTo(Option other) {
        // Options are ordered by name through NumericStringComparator, ignoring case.
        return NumericStringComparator.caselessCompareStrings(mName, other.mName);
    }
}
