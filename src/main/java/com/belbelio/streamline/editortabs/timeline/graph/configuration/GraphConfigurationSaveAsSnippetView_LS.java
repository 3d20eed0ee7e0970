/*
 * Holds the localized texts for the save-as-snippet strip, loaded once at class initialization
 * from properties files stored next to the class. The static block builds the candidate file
 * suffixes from least to most specific locale and loads every file it finds. Each file it loads
 * uses the previously loaded ones as defaults. Every constant is then read through
 * getLocalizedMessage, which falls back to a warning text naming the missing key.
 */
package com.belbelio.streamline.editortabs.timeline.graph.configuration;

class GraphConfigurationSaveAsSnippetView_LS
{
static final String BUTTON_CANCEL;
static final String BUTTON_SAVE;
static final String CATEGORY_DEFAULT_TEXT;
static final String LABEL_CATEGORY;
static final String LABEL_NAME;
static final String SAVE_CATEGORY_MESSAGE;
static final String SAVE_EMPTY_MESSAGE;
static final String SAVE_EMPTY_TITLE;
static final String SAVE_ERROR_MESSAGE;
static final String SAVE_ERROR_TITLE;

static
    {
    // Each suffix is inserted at index 0. For locale en_US the loop gives _en.properties ahead of
    // _en_US.properties, and the base .properties is then put first.
    String nl = java.util.Locale.getDefault().toString();
    java.util.ArrayList<String> toTry = new java.util.ArrayList<String>(4);
    for (;;)
        {
            toTry.add(0, "_" + nl + ".properties");
        //
        // Try for each variant, from least to most specific.
        //
        int split = nl.lastIndexOf('_');
        if (split == -1)
            {
            break;
            }
        nl = nl.substring(0, split);
        }
    toTry.add(0, ".properties");
    // The resource name is the class name with dots turned into slashes. It is resolved through
    // the class's loader, or through the system loader when the class has none.
    String baseName = com.belbelio.streamline.editortabs.timeline.graph.configuration.GraphConfigurationSaveAsSnippetView_LS.class.getName().replace('.', '/');
    ClassLoader loader = com.belbelio.streamline.editortabs.timeline.graph.configuration.GraphConfigurationSaveAsSnippetView_LS
.class.getClassLoader();
    java.util.Properties matches = null;
    for (String tryName : toTry)
        {
        String localizedName = baseName + tryName;
        java.io.InputStream input = null;
        if (loader != null)
            {
            input = loader.getResourceAsStream(localizedName);
            }
        else
            {
            input = java.lang.ClassLoader.getSystemResourceAsStream(localizedName);
            }
        if (input != null)
            {
            try
                {
                // Each later, more specific file gets the earlier matches as its defaults, so a
                // key missing from _en_US falls back to _en and then to the base file.
                matches = new java.util.Properties(matches);
                matches.load(input);
                }
            catch (java.io.IOException exception)
                {
                // A failed read is reported on stderr, and the remaining candidates are still
                // tried; the stream is closed in either case.
                System.err.println((("Error: Unable to load resource bundle: " + localizedName)));
                }
            finally
                {
                try
                    {
                    input.close();
                    }
                catch (java.io.IOException ignore) {}
                }
            }
        }
    // When no file is found an empty Properties is used, so every constant receives the warning
    // text.
    if (matches == null)
        {
        matches = new java.util.Properties();
        }
    BUTTON_CANCEL = getLocalizedMessage("BUTTON_CANCEL", matches);
    BUTTON_SAVE = getLocalizedMessage("BUTTON_SAVE", matches);
    CATEGORY_DEFAULT_TEXT = getLocalizedMessage("CATEGORY_DEFAULT_TEXT", matches);
    LABEL_CATEGORY = getLocalizedMessage("LABEL_CATEGORY", matches);
    LABEL_NAME = getLocalizedMessage("LABEL_NAME", matches);
    SAVE_CATEGORY_MESSAGE = getLocalizedMessage("SAVE_CATEGORY_MESSAGE", matches);
    SAVE_EMPTY_MESSAGE = getLocalizedMessage("SAVE_EMPTY_MESSAGE", matches);
    SAVE_EMPTY_TITLE = getLocalizedMessage("SAVE_EMPTY_TITLE", matches);
    SAVE_ERROR_MESSAGE = getLocalizedMessage("SAVE_ERROR_MESSAGE", matches);
    SAVE_ERROR_TITLE = getLocalizedMessage("SAVE_ERROR_TITLE", matches);
    }

/**
 * Returns the property, including values from the chained defaults, or a warning string naming the
 * key and this class; the result is never null.
 */
private static final String getLocalizedMessage(String key, java.util.Properties properties)
    {
    return properties.getProperty(key, (("Warning: Missing message for " + key + " in: ") + com.belbelio.streamline.editortabs.timeline.graph.configuration.GraphConfigurationSaveAsSnippetView_LS
.class.getName()));
    }

GraphConfigurationSaveAsSnippetView_LS()
    {
    }
}
