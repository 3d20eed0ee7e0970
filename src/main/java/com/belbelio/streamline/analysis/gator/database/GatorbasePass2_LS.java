/*
 * Loads the localized warning strings used by GatorbasePass2 from properties files beside this
 * class, chained from the base file to the most specific locale. The static block builds the file
 * suffixes, loads each one found, and reads the two keys, falling back to a placeholder message
 * naming the key when a key is absent.
 */
package com.belbelio.streamline.analysis.gator.database;

public class GatorbasePass2_LS {

    public static final String INVALID_TIMESTAMP_DESCRIPTION;
    static final String INVALID_TIMESTAMP_TITLE;
    static {
        // initialize resource bundle
        String language = java.util.Locale.getDefault().toString();

        java.util.List<String> bundleList = new java.util.ArrayList<>(4);
        int index;
        // Each pass prepends a suffix and then strips the last underscore part. Example: for en_US
        // the final list is .properties, _en.properties, _en_US.properties, so more specific files
        // load last.
        while (true){
            bundleList.add(0, "_" + language + ".properties");//$NON-NLS-1$//$NON-NLS-2$
            if ( (index = language.lastIndexOf('_')) == -1){
                break;
            }
            language = language.substring(0, index);
        }
        bundleList.add(0, ".properties");//$NON-NLS-1$

        java.util.Properties properties = null;
        String base = GatorbasePass2_LS.class.getName().replace('.', '/');
        ClassLoader loader = GatorbasePass2_LS.class.getClassLoader();
        for (final String bundle : bundleList){
            final String name = base + bundle;
            final java.io.InputStream inputStream = loader != null ? loader.getResourceAsStream(name) : ClassLoader.getSystemResourceAsStream(name);
            if (inputStream != null) {
                try {
                    // Each loaded file takes the previous Properties as its defaults, so a more
                    // specific locale overrides the base while keys it lacks fall through.
                    properties = new java.util.Properties(properties);
                    properties.load(inputStream);
                }
                catch (java.io.IOException ioex) {
                    System.err.println("Error: Unable to load resource bundle: " + name);//$NON-NLS-1$
                } finally {
                    try {inputStream.close();} catch (java.io.IOException ioex) {}
                }
            }
        }
        // With no file found, an empty Properties makes both strings fall back to the placeholder
        // message.
        if (properties == null){
            properties = new java.util.Properties();
        }

        // initialize strings
        INVALID_TIMESTAMP_DESCRIPTION = getLocalizedMessage("INVALID_TIMESTAMP_DESCRIPTION", properties);//$NON-NLS-1$
        INVALID_TIMESTAMP_TITLE = getLocalizedMessage("INVALID_TIMESTAMP_TITLE", properties);//$NON-NLS-1$
    }
    private static final String getLocalizedMessage(final String s, final java.util.Properties p) {
        return p.getProperty(s,"Warning: Missing message for " + s + " in: "//$NON-NLS-1$//$NON-NLS-2$ //$NON-NLS-3$ 
                + GatorbasePass2_LS.class.getName());
    }

}
