package com.belbelio.streamline.counters.model;

import com.belbelio.eclipse.toolkit.utility.io.FileUtils;
import com.belbelio.eclipse.toolkit.utility.io.XMLParser;
import com.belbelio.streamline.views.documents.GatorTarget;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Model for the counter names available on the target.
 */
public class CounterNames extends ArrayList<String> {
	/***
	 *  XML scheme definitions for loading the counter XML file.
	 */
	private static final String TAG_COUNTERS = "counters";
	private static final String TAG_COUNTER = "counter";
	private static final String ATTR_NAME = "name";

	/***
	 * Loads/Reads the counter names from the target.
	 *
	 * @param target the target that we are loading the names from.
	 */
	public void load(GatorTarget target) throws IOException {
		// Clear first so a reload replaces the previous names instead of appending to them.
		clear();
		XMLParser in = null;
		try {
            in = new XMLParser(new ByteArrayInputStream(target.requestXML("counters")));
            String tag;
            while ((tag = in.nextTag()) != null) {
                if (TAG_COUNTERS.equals(tag)) {
                    String marker = in.getMarker();
                    // The marker bounds this loop to the children of the counters element.
                    while ((tag = in.nextTag(marker)) != null) {
                        if (TAG_COUNTER.equals(tag)) {
                            String counterName = in.getAttribute(ATTR_NAME);
							if (counterName != null && !counterName.isEmpty()) {
								add(counterName);
							}
                        }
                        // Consume the rest of each child so the next nextTag() starts at its
                        // sibling.
                        in.skip();
                    }
                } else {
                    in.skip();
                }
            }
		} finally {
			// The parser is closed even when parsing throws.
			FileUtils.ignoredClose(in);
		}
	}
}
