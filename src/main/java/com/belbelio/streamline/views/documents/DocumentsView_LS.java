/*
 * Loads this package's document-view strings once, at class initialization, from properties
 * resources named after the class. The files are layered from the base one to the most specific
 * one for the default locale. Any key that none of them defines becomes a warning text naming the
 * key and this class.
 */
package com.belbelio.streamline.views.documents;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Properties;

/**
 * Only static constants and their loader; the class is never instantiated here.
 */
@SuppressWarnings({"javadoc","nls"})
class DocumentsView_LS {
    // Each constant is assigned once in the static block below.
    static final String ALWAYS;
    static final String CANCEL;
    static final String CONFIRM_TEXT;
    static final String CONFIRM_TITLE;
    static final String COPY;
    static final String DELETE;
    static final String DELETE_MESSAGE;
    static final String DELETE_MESSAGE_CONTENT;
    static final String DELETE_TITLE;
    static final String DIALOG_MESSAGE;
    static final String DIALOG_TITLE;
    static final String ERROR_EXISTS;
    static final String ERROR_EXISTS2;
    static final String ERROR_EXISTS3;
    static final String ERROR_INVALID;
    static final String ERROR_MOVE_TEXT;
    static final String ERROR_MOVE_TITLE;
    static final String ERROR_NOPARENT;
    static final String ERROR_NOTARGETS;
    static final String ERROR_READ;
    static final String ERROR_RENAME_TEXT;
    static final String ERROR_RENAME_TITLE;
    static final String ERROR_SELF_DEST;
    static final String LOCATIONS;
    static final String MOVE;
    static final String OPEN;
    static final String REFRESH;
    static final String RENAME;
    static final String USE_COMPACT_VIEW;
    static final String USE_FULL_VIEW;
    static {
        // For "en_US" the loop builds "_en_US.properties" and then "_en.properties", each inserted
        // at the front. With ".properties" added last at the front, the list runs from least to
        // most specific.
        String language=Locale.getDefault().toString();
        ArrayList<String> suffixes=new ArrayList<String>(4);

        while(true) {
            suffixes.add(0,'_'+language+".properties");

            int index=language.lastIndexOf('_');
            if(index==-1) {
                break;
            }
            language=language.substring(0, index);
        }
        suffixes.add(0,".properties");

        // For example "com/belbelio/streamline/views/documents/DocumentsView_LS" plus a suffix.
        String variant=DocumentsView_LS.class.getName().replace('.', '/');

        // A null loader means the bootstrap loader, so the system loader is used instead.
        ClassLoader loader=DocumentsView_LS.class.getClassLoader();

        Properties properties=null;
        for(String suffix:suffixes) {
            String resource=variant+suffix;

            InputStream stream=loader!=null?
                    loader.getResourceAsStream(resource):
                        ClassLoader.getSystemResourceAsStream(resource);

            if(stream!=null) {
                try {
                    // Each new Properties uses the previous one as its defaults, so more specific
                    // files override keys and missing keys fall through to broader files.
                    properties=new Properties(properties);
                    properties.load(stream);
                } catch(IOException e) {
                    // The Properties created for the failed file stays in the chain with whatever
                    // entries were loaded before the error.
                    System.err.println("Error: Unable to load resource bundle: "+resource);
                } finally {
                    try {
                        stream.close();
                    } catch(IOException e) {}
                }
            }
        }

        // With no file found, every constant gets the warning text.
        if(properties==null)
            properties=new Properties();

       ALWAYS =getLocalizedMessage("ALWAYS",properties); 
       CANCEL =getLocalizedMessage("CANCEL",properties); 
       CONFIRM_TEXT =getLocalizedMessage("CONFIRM_TEXT",properties); 
       CONFIRM_TITLE =getLocalizedMessage("CONFIRM_TITLE",properties); 
       COPY =getLocalizedMessage("COPY",properties); 
       DELETE =getLocalizedMessage("DELETE",properties); 
       DELETE_MESSAGE =getLocalizedMessage("DELETE_MESSAGE",properties); 
       DELETE_MESSAGE_CONTENT =getLocalizedMessage("DELETE_MESSAGE_CONTENT",properties); 
       DELETE_TITLE =getLocalizedMessage("DELETE_TITLE",properties); 
       DIALOG_MESSAGE =getLocalizedMessage("DIALOG_MESSAGE",properties); 
       DIALOG_TITLE =getLocalizedMessage("DIALOG_TITLE",properties); 
       ERROR_EXISTS =getLocalizedMessage("ERROR_EXISTS",properties); 
       ERROR_EXISTS2 =getLocalizedMessage("ERROR_EXISTS2",properties); 
       ERROR_EXISTS3 =getLocalizedMessage("ERROR_EXISTS3",properties); 
       ERROR_INVALID =getLocalizedMessage("ERROR_INVALID",properties); 
       ERROR_MOVE_TEXT =getLocalizedMessage("ERROR_MOVE_TEXT",properties); 
       ERROR_MOVE_TITLE =getLocalizedMessage("ERROR_MOVE_TITLE",properties); 
       ERROR_NOPARENT =getLocalizedMessage("ERROR_NOPARENT",properties); 
       ERROR_NOTARGETS =getLocalizedMessage("ERROR_NOTARGETS",properties); 
       ERROR_READ =getLocalizedMessage("ERROR_READ",properties); 
       ERROR_RENAME_TEXT =getLocalizedMessage("ERROR_RENAME_TEXT",properties); 
       ERROR_RENAME_TITLE =getLocalizedMessage("ERROR_RENAME_TITLE",properties); 
       ERROR_SELF_DEST =getLocalizedMessage("ERROR_SELF_DEST",properties); 
       LOCATIONS =getLocalizedMessage("LOCATIONS",properties); 
       MOVE =getLocalizedMessage("MOVE",properties); 
       OPEN =getLocalizedMessage("OPEN",properties); 
       REFRESH =getLocalizedMessage("REFRESH",properties); 
       RENAME =getLocalizedMessage("RENAME",properties); 
       USE_COMPACT_VIEW =getLocalizedMessage("USE_COMPACT_VIEW",properties); 
       USE_FULL_VIEW =getLocalizedMessage("USE_FULL_VIEW",properties); 
    }

    private static final String getLocalizedMessage(String key,Properties properties) {
 		// getProperty also searches the defaults chain before falling back to the warning text.
 		return properties.getProperty(key, "Warning: Missing message for "+key+" in: "+DocumentsView_LS.class.getName());
   
    }
}
