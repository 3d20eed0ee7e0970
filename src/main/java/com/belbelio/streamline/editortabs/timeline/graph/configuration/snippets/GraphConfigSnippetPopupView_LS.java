/*
 * Resolves the snippet popup view's localized labels, tooltips, dialog texts and error texts once,
 * during class initialization, into static constants. The static block turns the default locale
 * into a list of properties file suffixes ordered from the base file to the most specific variant.
 * It loads every file that exists into a chain of Properties objects, each wrapping the previous
 * one as defaults. Each constant is then read through getLocalizedMessage, so a missing key
 * produces a visible warning string rather than null.
 */
package com.belbelio.streamline.editortabs.timeline.graph.configuration.snippets;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Properties;

public class GraphConfigSnippetPopupView_LS {
    static final String ADD_BLANK_CHART;
    
    static final String CANCEL_BUTTON;
    
    static final String CATEGORIES;
    
    static final String DEFAULT_SNIPPET_LIST_TOOLTIP;
    
    static final String EXPORT_BUTTON_TOOLTIP;
    
    static final String EXPORT_DIALOG_TEXT;
    
    static final String EXPORT_ERROR_MESSAGE;
    
    static final String EXPORT_ERROR_TITLE;
    
    static final String IMPORT_BUTTON_TOOLTIP;
    
    static final String IMPORT_DIALOG_TEXT;
    
    static final String IMPORT_ERROR_MESSAGE;
    
    static final String IMPORT_ERROR_TITLE;
    
    static final String RESET_BUTTON;
    
    static final String RESET_BUTTON_TOOLTIP;
    
    static final String RESET_SNIPPETS_BUTTON;
    
    static final String RESET_SNIPPETS_MESSAGE_BOX_QUESTION;
    
    static final String RESET_SNIPPETS_MESSAGE_BOX_TITLE;
    
    /**
     * Unlike the other constants, this one is public, so code outside the package can read it.
     */
    public static final String STICKY_SNIPPETS;
    
    static {
        String nl = Locale.getDefault().toString();
        ArrayList<String> elements = new ArrayList<String>(4);
        // Strips one "_" segment per pass: "en_US" adds "_en_US.properties", then "_en.properties"
        // at the front, and stops once no underscore is left.
        for (;;) {
            String elem = "_" + nl + ".properties";
            elements.add(0, elem);
            int cut = nl.lastIndexOf('_');
            if (cut == -1)
                break;
            nl = nl.substring(0, cut);
        }
        // The plain base file goes first so that every locale file loaded later can override it.
        elements.add(0, ".properties");
        // Turns the class name into a resource path, so the files sit beside the class with a
        // suffix such as "_en.properties".
        String baseName = GraphConfigSnippetPopupView_LS.class.getName().replace('.', '/');
        ClassLoader loader = GraphConfigSnippetPopupView_LS.class.getClassLoader();
        Properties bundle = null;
        for (String elem : elements) {
            String deflt = baseName + elem;
            // A null class loader means the class came from the bootstrap loader, so the lookup
            // falls back to the system loader.
            InputStream is = loader != null? loader.getResourceAsStream(deflt) : ClassLoader.getSystemResourceAsStream(deflt);
            if (is != null) {
                try {
                    // Each found file gets a new Properties object whose defaults are everything
                    // loaded so far, so lookups fall back from specific to general.
                    bundle = new Properties(bundle);
                    bundle.load(is);
                } catch (IOException e) {
                    // A read failure is only reported, and the loop moves on to the next candidate
                    // file.
                    System.err.println("Error: Unable to load resource bundle: " + deflt);
                } finally {
                    try {
                        is.close();
                    }
                    catch (IOException e) {}
                }
            }
        }
        // When no file exists at all, an empty bundle makes every constant below take its warning
        // fallback text.
        if (bundle == null)
            bundle = new Properties();
        ADD_BLANK_CHART = getLocalizedMessage("ADD_BLANK_CHART", bundle);
        CANCEL_BUTTON = getLocalizedMessage("CANCEL_BUTTON", bundle);
        CATEGORIES = getLocalizedMessage("CATEGORIES", bundle);
        DEFAULT_SNIPPET_LIST_TOOLTIP = getLocalizedMessage("DEFAULT_SNIPPET_LIST_TOOLTIP", bundle);
        EXPORT_BUTTON_TOOLTIP = getLocalizedMessage("EXPORT_BUTTON_TOOLTIP", bundle);
        EXPORT_DIALOG_TEXT = getLocalizedMessage("EXPORT_DIALOG_TEXT", bundle);
        EXPORT_ERROR_MESSAGE = getLocalizedMessage("EXPORT_ERROR_MESSAGE", bundle);
        EXPORT_ERROR_TITLE = getLocalizedMessage("EXPORT_ERROR_TITLE", bundle);
        IMPORT_BUTTON_TOOLTIP = getLocalizedMessage("IMPORT_BUTTON_TOOLTIP", bundle);
        IMPORT_DIALOG_TEXT = getLocalizedMessage("IMPORT_DIALOG_TEXT", bundle);
        IMPORT_ERROR_MESSAGE = getLocalizedMessage("IMPORT_ERROR_MESSAGE", bundle);
        IMPORT_ERROR_TITLE = getLocalizedMessage("IMPORT_ERROR_TITLE", bundle);
        RESET_BUTTON = getLocalizedMessage("RESET_BUTTON", bundle);
        RESET_BUTTON_TOOLTIP = getLocalizedMessage("RESET_BUTTON_TOOLTIP", bundle);
        RESET_SNIPPETS_BUTTON = getLocalizedMessage("RESET_SNIPPETS_BUTTON", bundle);
        RESET_SNIPPETS_MESSAGE_BOX_QUESTION = getLocalizedMessage("RESET_SNIPPETS_MESSAGE_BOX_QUESTION", bundle);
        RESET_SNIPPETS_MESSAGE_BOX_TITLE = getLocalizedMessage("RESET_SNIPPETS_MESSAGE_BOX_TITLE", bundle);
        STICKY_SNIPPETS = getLocalizedMessage("STICKY_SNIPPETS", bundle);
        }
    
    /**
     * getProperty searches the whole default chain before it returns the warning text, which names
     * both the key and this class.
     */
    private static final String getLocalizedMessage(String key, Properties bundle) {
        return bundle.getProperty(key, "Warning: Missing message for " + key + " in: " +
        GraphConfigSnippetPopupView_LS.class.getName());
    }
}
