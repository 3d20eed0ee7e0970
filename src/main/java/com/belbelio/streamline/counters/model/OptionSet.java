package com.belbelio.streamline.counters.model;

import com.belbelio.eclipse.toolkit.utility.io.XMLParser;

import java.io.IOException;
import java.util.ArrayList;

public class OptionSet {
    /**
     * XML scheme definitions for XML loading.
     */
    private static final String TAG_OPTION = "option";
    private static final String ATTR_NAME = "name";

    /**
     * The name of the option set.
     */
    private String mName;

    /**
     * The set of options.
     */
    private ArrayList<Option> mOptions = new ArrayList<Option>();

    /**
     * Constructs an option set.
     *
     * @param in the XML data
     *
     * @throws IOException if possible errors occur parsing XML
     */
    public OptionSet(XMLParser in) throws IOException {
        // The marker is taken before reading children so the loop stops at the end of this
        // element.
        String marker = in.getMarker();
        mName = in.getAttribute(ATTR_NAME, "");
        String tag;
        while ((tag = in.nextTag(marker)) != null) {
            if (TAG_OPTION.equals(tag)) {
                // Option consumes its own element, so no skip is needed here. Options keep
                // document order, and duplicates are kept.
                mOptions.add(new Option(in));
            } else {
                // Skip unknown elements.
                in.skip();
            }
        }
    }

    public String getName() {
        return mName;
    }

    public ArrayList<Option> getOptions() {
        return mOptions;
    }
}
