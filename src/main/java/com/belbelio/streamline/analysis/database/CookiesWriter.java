/*
 * Collects cookie id to name pairs in memory and writes them to cookies.xml only when closed. They
 * are written sorted by id, in the layout CookiesReader parses.
 */
package com.belbelio.streamline.analysis.database;

import com.belbelio.eclipse.toolkit.utility.io.XMLGenerator;

import gnu.trove.TIntObjectHashMap;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;

public class CookiesWriter implements Closeable {

    protected static final String TAG_COOKIES = "cookies";
    protected static final String TAG_COOKIE = "cookie";

    protected static final String ATTR_ID = "id";
    protected static final String ATTR_NAME = "name";
    protected static final String ATTR_VERSION = "version";

    private String mPath;
    private TIntObjectHashMap<String> mKeys;

    protected CookiesWriter(String path) {
        mPath = path;
        mKeys = new TIntObjectHashMap<String>();
    }

    @Override
    public void close() throws IOException {
        // Sort the keys
        int[] keys = mKeys.keys();
        // Sorting makes the file order independent of hash map iteration, e.g. ids added as 7, 2,
        // 5 are written as 2, 5, 7.
        Arrays.sort(keys);

        XMLGenerator xml = null;
        try {
            xml = XMLGenerator.create(new File(mPath, "cookies.xml")); //$NON-NLS-1$
            xml.startDocument();
            xml.startTag(TAG_COOKIES);
            xml.addAttribute(ATTR_VERSION, 1);

            for (int key : keys) {
                xml.startEmptyTag(TAG_COOKIE);
                xml.addAttribute(ATTR_ID, key);
                xml.addAttribute(ATTR_NAME, mKeys.get(key));
            }

            xml.endTag();
            xml.endDocument();
        } finally {
            if (xml != null) {
                xml.close();
            }
        }
    }

    public void add(int key, String value) {
        // The first name added for an id wins and later duplicates are ignored, unlike
        // CookiesReader, where the last name read wins.
        if (mKeys.containsKey(key)) {
            return;
        }
        mKeys.put(key, value);
    }

}
