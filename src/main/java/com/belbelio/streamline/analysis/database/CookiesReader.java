/*
 * Loads cookie id to name pairs from cookies.xml into a map, reading the whole file in the
 * constructor. Only cookie elements inside a cookies element are kept, and anything else is
 * skipped. getCookies hands out the same map instance, the form that ApplicationsWriter.addCookies
 * accepts.
 */
package com.belbelio.streamline.analysis.database;

import com.belbelio.eclipse.toolkit.utility.io.FileUtils;
import com.belbelio.eclipse.toolkit.utility.io.XMLParser;

import gnu.trove.TIntObjectHashMap;

import java.io.File;
import java.io.IOException;

public class CookiesReader {

    private TIntObjectHashMap<String> mCookies = new TIntObjectHashMap<String>();

    protected CookiesReader(String destination) throws IOException {
        XMLParser in = null;
        try {
            in = XMLParser.create(new File(destination, "cookies.xml")); //$NON-NLS-1$
            String tag;

            while ((tag = in.nextTag()) != null) {
                if ("cookies".equals(tag)) { //$NON-NLS-1$
                    String marker = in.getMarker();
                    while ((tag = in.nextTag(marker)) != null) {
                        if ("cookie".equals(tag)) { //$NON-NLS-1$
                            // A missing id falls back to 0; a repeated id keeps the last name
                            // read.
                            int symbolID = in.getIntegerAttribute("id", 0); //$NON-NLS-1$
                            String symbolName = in.getAttribute("name"); //$NON-NLS-1$

                            mCookies.put(symbolID, symbolName);
                        }
                        // Skips the rest of each child, cookie or not, before looking for the next
                        // tag.
                        in.skip();
                    }
                } else {
                    in.skip();
                }
            }
        } finally {
            FileUtils.ignoredClose(in);
        }
    }

    public TIntObjectHashMap<String> getCookies() {
        return mCookies;
    }

    public String get(int cookie) {
        return mCookies.get(cookie);
    }
}
