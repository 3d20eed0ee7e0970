/*
 * Resolves the localized watermark and tooltip text for the timeline process filter once, when the
 * class is initialized. A static block builds a chain of properties files named after this class,
 * from the base file to the most specific variant of the default locale, and each key is looked up
 * through that chain. A missing key yields a warning string instead of null.
 */
package com.belbelio.streamline.editortabs.timeline.tabmain;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Properties;

class TimelineTab_LS
{

    static final String PROCESS_FILTER_LABEL;
    static final String PROCESS_FILTER_TOOLTIP;

    static
    {
        // For a locale string such as en_US, the loop inserts at the front while trimming the last
        // underscore part, giving [_en.properties, _en_US.properties]; the base .properties is
        // then put first.
        String language = Locale.getDefault().toString();

        ArrayList<String> files = new ArrayList<String>(4);
        for(;;) {
            files.add(0, "_" + language + ".properties");
            int i = language.lastIndexOf('_');
            if(i == -1) {
                break;
            }
            language = language.substring(0, i);
        }
        files.add(0, ".properties");

        Properties properties = null;
        // Resources sit next to the class, e.g.
        // com/belbelio/streamline/editortabs/timeline/tabmain/TimelineTab_LS_en.properties.
        String root = TimelineTab_LS.class.getName().replace('.', '/');
        ClassLoader classLoader = TimelineTab_LS.class.getClassLoader();
        for(String file : files) {
            String resource = root + file;
            InputStream in;
            // A null class loader means the bootstrap loader, so the system loader is asked
            // instead.
            if(classLoader != null)
                in = classLoader.getResourceAsStream(resource);
            else
                in = ClassLoader.getSystemResourceAsStream(resource);
            if(in != null) {
                try {
                    // Each file found wraps the previous Properties as its defaults, so the most
                    // specific file is searched first and falls back to less specific ones; files
                    // not found are skipped.
                    properties = new Properties(properties);
                    properties.load(in);
                } catch(IOException e) {
                    System.err.println("Error: Unable to load resource bundle: " + resource);
                } finally {
                    try {
                        in.close();
                    } catch(IOException e) { }
                }
            }
        }

        // With no file found, an empty Properties makes every key resolve to the warning text.
        if(properties == null) {
            properties = new Properties();
        }

        PROCESS_FILTER_LABEL = getLocalizedMessage("PROCESS_FILTER_LABEL", properties);

        PROCESS_FILTER_TOOLTIP = getLocalizedMessage("PROCESS_FILTER_TOOLTIP", properties);
    }

    private static final String getLocalizedMessage(String key, Properties properties) {
        // getProperty also consults the less specific bundles chained as defaults
        String message = properties.getProperty(key);
        // The warning names the key and this class, so missing text shows up visibly in the UI
        // rather than as null.
        if(message == null) {
            String warning = "Warning: Missing message for " + key;
            warning = warning + " in: " + TimelineTab_LS.class.getName();
            return warning;
        } else {
            return message;
        }
    }
}
