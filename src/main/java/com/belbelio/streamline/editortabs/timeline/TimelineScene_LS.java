/*
 * Resolves thirteen timeline UI strings once, during static initialization. It reads properties
 * resources named after this class, from least to most locale-specific, and chains them so the
 * most specific match wins. Each constant gets its text through getLocalizedMessage, which never
 * returns null.
 */
package com.belbelio.streamline.editortabs.timeline;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Properties;

class TimelineScene_LS {
    
    static final String COMMUNITY_EDITION_MESSAGE;
    static final String COMMUNITY_EDITION_MESSAGE_TITLE;
    static final String FILTER_BUTTON_LABEL;
    static final String GRAPH_ALIGNMENT_BUTTON_TOOLTIP;
    static final String PARK_CSM;
    static final String REMOVE_BOOKMARK;
    static final String RESET_CALIPERS;
    static final String SET_BOOKMARK_TEXT;
    static final String SET_CALIPER_LEFT;
    static final String SET_CALIPER_RIGHT;
    static final String SET_CSM_LEFT;
    static final String SET_CSM_RIGHT;
    static final String VISUAL_ANNOTATION_HUD_TEXT;
    
    static { 
        String language =  Locale.getDefault().toString();
        ArrayList<String> alternatives = new ArrayList<String>(4);
        // With a locale like en_US_POSIX the loop runs three times, and the list ends as _en,
        // _en_US, _en_US_POSIX, least specific first.
        while (true) {
            alternatives.add(0, "_" + language + ".properties");
            int index = language.lastIndexOf('_');
            if (index == -1) {
                break;
            }
            language = language.substring(0, index);
        }
        // The base file without a locale suffix goes first, so it becomes the bottom layer that
        // every locale file overrides.
        alternatives.add(0, ".properties");
        String cls = TimelineScene_LS.class.getName().replace('.', '/');
        ClassLoader cl = TimelineScene_LS.class.getClassLoader();
        Properties p = null;
        for (String ext : alternatives) {
            String name = cls + ext;
            // A class loaded by the bootstrap loader reports a null class loader, hence the
            // system-loader fallback.
            InputStream is = (cl != null ? cl.getResourceAsStream(name)
                                       : ClassLoader.getSystemResourceAsStream(name));
            if (is != null) {
                try {
                    // If load then fails, this empty layer stays in place but still defers to the
                    // earlier layers through its defaults.
                    p = new Properties(p);
                    p.load(is);
                } catch (IOException e) {
                    System.err.println("Error: Unable to load resource bundle: " + name);
                } finally {
                    try { is.close(); } catch (IOException ioe) {}
                }
            }
        }
        // When no resource is found at all, p is still null here; an empty set makes every key
        // below fall back to the warning text.
        if (p == null) {
            p = new Properties();
        }
        COMMUNITY_EDITION_MESSAGE = getLocalizedMessage("COMMUNITY_EDITION_MESSAGE", p);
        COMMUNITY_EDITION_MESSAGE_TITLE = getLocalizedMessage("COMMUNITY_EDITION_MESSAGE_TITLE", p);
        FILTER_BUTTON_LABEL = getLocalizedMessage("FILTER_BUTTON_LABEL", p);
        GRAPH_ALIGNMENT_BUTTON_TOOLTIP = getLocalizedMessage("GRAPH_ALIGNMENT_BUTTON_TOOLTIP", p);
        PARK_CSM = getLocalizedMessage("PARK_CSM", p);
        REMOVE_BOOKMARK = getLocalizedMessage("REMOVE_BOOKMARK", p);
        RESET_CALIPERS = getLocalizedMessage("RESET_CALIPERS", p);
        SET_BOOKMARK_TEXT = getLocalizedMessage("SET_BOOKMARK_TEXT", p);
        SET_CALIPER_LEFT = getLocalizedMessage("SET_CALIPER_LEFT", p);
        SET_CALIPER_RIGHT = getLocalizedMessage("SET_CALIPER_RIGHT", p);
        SET_CSM_LEFT = getLocalizedMessage("SET_CSM_LEFT", p);
        SET_CSM_RIGHT = getLocalizedMessage("SET_CSM_RIGHT", p);
        VISUAL_ANNOTATION_HUD_TEXT = getLocalizedMessage("VISUAL_ANNOTATION_HUD_TEXT", p);
    }
    /**
     * getProperty searches this layer and then its chain of defaults; a key absent from all of
     * them returns a warning naming the key and this class.
     */
    private static final String getLocalizedMessage(String key, Properties p) {
        return p.getProperty(key, "Warning: Missing message for " + key + " in: " + TimelineScene_LS.class.getName());
    }
}
