/*
 * Loads the panel's display strings once, when the class is initialised, from properties resources
 * stored beside the class and named after it. Locale-specific files are layered over the base
 * file, so the most specific match wins and any key it lacks falls back to the more general files.
 * Each string is then copied into a static final field that EnergyCaptureOptionsPanel reads
 * directly, and a key missing from every file yields a visible warning text instead of null.
 */
package com.belbelio.streamline.views.documents;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

/**
 * This class holds the locale sensitive strings for the EnergyCaptureOptionsPanel.java class.
 *
 */
class EnergyCaptureOptionsPanel_LS {
    /**
     * Startup construction.
     */
    static {
        // Builds the candidate suffixes from the default locale, most general first: for "en_US"
        // the loop yields "_en.properties" then "_en_US.properties", and the base ".properties" is
        // put in front below.
        String name = Locale.getDefault().toString();
        List<String> files = new ArrayList<String>(4);
        while (true) {
            files.add(0, "_" + name + ".properties"); //$NON-NLS-1$ //$NON-NLS-2$
            int p = name.lastIndexOf('_');
            if (p == -1)
                break;
            name = name.substring(0, p);
        }
        files.add(0, ".properties"); //$NON-NLS-1$

        // Resources sit beside the class, for example
        // com/belbelio/streamline/views/documents/EnergyCaptureOptionsPanel_LS.properties.
        String baseFilename = EnergyCaptureOptionsPanel_LS.class.getName().replace('.', '/');
        // A null class loader means the bootstrap loader, so the system class loader is used to
        // look up the resource instead.
        ClassLoader loader = EnergyCaptureOptionsPanel_LS.class.getClassLoader();
        Properties properties = null;
        for (Iterator iterator = files.iterator(); iterator.hasNext();) {
            String resourceFilename = baseFilename + (String)iterator.next();
            InputStream inputStream = loader != null
                ? loader.getResourceAsStream(resourceFilename)
                : ClassLoader.getSystemResourceAsStream(resourceFilename);
            if (inputStream != null) {
                try {
                    // Each loaded file becomes a new Properties whose defaults are the previous
                    // one, so a more specific file overrides keys and getProperty falls back
                    // through the chain. If loading fails, the new and possibly partial layer
                    // stays in place.
                    properties = new Properties(properties);
                    properties.load(inputStream);
                } catch (IOException e) {
                    System.err.println("Error: Unable to load resource bundle: " + resourceFilename); //$NON-NLS-1$
                } finally {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                    }
                }
            }
        }

        // If no resource was found, an empty set makes every field below receive its warning text.
        if (properties == null)
        	properties = new Properties();
        // Each static final field must be assigned exactly once in this block; a new string needs
        // both a field declaration and a line here.
        AUTO_DETECT = getLocalizedMessage("AUTO_DETECT", properties); //$NON-NLS-1$
        BROWSE_TOOLTIP = getLocalizedMessage("BROWSE_TOOLTIP", properties); //$NON-NLS-1$
        CHANNEL_TITLE = getLocalizedMessage("CHANNEL_TITLE", properties); //$NON-NLS-1$
        CURRENT = getLocalizedMessage("CURRENT", properties); //$NON-NLS-1$
        CURRENT_TOOLTIP = getLocalizedMessage("CURRENT_TOOLTIP", properties); //$NON-NLS-1$
        DEVICE_TITLE = getLocalizedMessage("DEVICE_TITLE", properties); //$NON-NLS-1$
        DEVICE_TOOLTIP = getLocalizedMessage("DEVICE_TOOLTIP", properties); //$NON-NLS-1$
        PORT_TITLE = getLocalizedMessage("PORT_TITLE", properties); //$NON-NLS-1$
        PORT_TOOLTIP = getLocalizedMessage("PORT_TOOLTIP", properties); //$NON-NLS-1$
        POWER = getLocalizedMessage("POWER", properties); //$NON-NLS-1$
        POWER_TOOLTIP = getLocalizedMessage("POWER_TOOLTIP", properties); //$NON-NLS-1$
        RESISTANCE = getLocalizedMessage("RESISTANCE", properties); //$NON-NLS-1$
        RESISTANCE_TOOLTIP = getLocalizedMessage("RESISTANCE_TOOLTIP", properties); //$NON-NLS-1$
        SCALE = getLocalizedMessage("SCALE", properties); //$NON-NLS-1$
        TITLE = getLocalizedMessage("TITLE", properties); //$NON-NLS-1$
        TOOL_TITLE = getLocalizedMessage("TOOL_TITLE", properties); //$NON-NLS-1$
        TOOL_TOOLTIP = getLocalizedMessage("TOOL_TOOLTIP", properties); //$NON-NLS-1$
        VOLTAGE = getLocalizedMessage("VOLTAGE", properties); //$NON-NLS-1$
        VOLTAGE_TOOLTIP = getLocalizedMessage("VOLTAGE_TOOLTIP", properties); //$NON-NLS-1$
    }

    /**
     * Retrieve the message for the 'key'.
     *
     * @param key The key.
     * @param properties The properties.
     * @return String The related message.
     */
    private static final String getLocalizedMessage(String key, Properties properties) {
        // Falls back to a warning naming the key and this class, so a missing entry shows up in
        // the UI rather than as null.
        return properties.getProperty(
            key,
            "Warning: Missing message for " + key + " in: " + EnergyCaptureOptionsPanel_LS.class.getName());
    }

    static final String AUTO_DETECT;

    static final String BROWSE_TOOLTIP;

    static final String CHANNEL_TITLE;

    static final String CURRENT;

    static final String CURRENT_TOOLTIP;

    static final String DEVICE_TITLE;

    static final String DEVICE_TOOLTIP;

    static final String PORT_TITLE;

    static final String PORT_TOOLTIP;

    static final String POWER;

    static final String POWER_TOOLTIP;

    static final String RESISTANCE;

    static final String RESISTANCE_TOOLTIP;

    static final String SCALE;

    static final String TITLE;

    static final String TOOL_TITLE;

    static final String TOOL_TOOLTIP;

    static final String VOLTAGE;

    static final String VOLTAGE_TOOLTIP;



}
