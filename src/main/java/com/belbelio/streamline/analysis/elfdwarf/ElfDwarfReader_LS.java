/*
 * Loads the localized message strings used while reading ELF/DWARF files, once, in a static
 * initializer, and exposes them as constants. It reads properties files stored beside the class,
 * from the base file through ever more specific locale variants. Each loaded file is chained over
 * the previous one as defaults, so specific entries override general ones. A key found in no file
 * yields a warning text naming the key rather than null.
 */
package com.belbelio.streamline.analysis.elfdwarf;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Properties;

@SuppressWarnings("nls")
public class ElfDwarfReader_LS {
    
    static final String DEBUG_INFO_MISSING_TITLE;
    
    public static final String DEBUG_INFO_MISSING_DESCRIPTION;
    
    public static final String ELF_BIG_ENDIAN;
    
    public static final String ELF_CLASS_SUPPORTED;
    
    public static final String ELF_DATA_ENCODING;
    
    public static final String ELF_NO_SECTION_HEADERS;
    
    public static final String ELF_NO_SECTION_MAPPING_STRING;
    
    public static final String ELF_SECTION_HEADERS;
    
    public static final String ELF_SMALL_PROGRAM_HEADER;
    
    public static final String ELF_UNSUPPORTED_FILE_TYPE;
    
    public static final String ELF_VERSION;
    
    public static final String FILE_SIZE;
    
    public static final String INVALID_SECTION_HEADER;
    
    public static final String NOT_ELF;
    
    public static final String SIZE_TOO_LARGE;
    
    static {
        // initialize resource bundles
        String bundleName = ElfDwarfReader_LS.class.getName();
        // The default locale string, for example "en_GB", drives which variant files are tried.
        String language = Locale.getDefault().toString();
        final ArrayList<String> bundles = new ArrayList<String>(4);
        String separator = "_"; //$NON-NLS-1$
        // Example with "en_GB": "_en_GB.properties" is inserted at index 0, then "_en.properties"
        // goes in front of it. The loop stops when no underscore remains, and ".properties" is
        // then put first, so files load from least to most specific.
        while (true) {
            bundles.add(0, separator + language + ".properties");
            int index = language.lastIndexOf('_');
            if (index == -1)
                break;
            language = language.substring(0, index);
        }
        bundles.add(0, ".properties");

        // The resource path is the class name with dots turned into slashes, so each file sits
        // next to the class with the suffix added.
        String packageName = bundleName.replace('.', '/');

        Properties properties = null;
        ClassLoader loader = ElfDwarfReader_LS.class.getClassLoader();
        for (String resource : bundles) {
            String name = packageName + resource;
            InputStream input;
            // A null class loader means the bootstrap loader, so the system resource lookup is
            // used instead.
            if (loader != null)
                input = loader.getResourceAsStream(name);
            else
                input = ClassLoader.getSystemResourceAsStream(name);
            if (input != null) {
                try {
                    // The previous Properties becomes the defaults of the new one. Keys missing
                    // from a more specific file therefore fall back to the earlier files.
                    properties = new Properties(properties);
                    properties.load(input);
                } catch (IOException ex) {
                    // A failed load only prints a message. The new Properties still carries the
                    // earlier chain as defaults, so messages already loaded stay reachable.
                    System.err.println("Error: Unable to load resource bundle: " + name);
                } finally {
                    try {
                        input.close();
                    } catch (IOException exc) {
                    }
                }
            }
        }
        // When no file was found at all, an empty Properties makes every constant fall back to the
        // warning text.
        if (properties == null)
            properties = new Properties();
        DEBUG_INFO_MISSING_DESCRIPTION = getLocalizedMessage("DEBUG_INFO_MISSING_DESCRIPTION", properties);
        DEBUG_INFO_MISSING_TITLE = getLocalizedMessage("DEBUG_INFO_MISSING_TITLE", properties);
        ELF_BIG_ENDIAN = getLocalizedMessage("ELF_BIG_ENDIAN", properties);
        ELF_CLASS_SUPPORTED = getLocalizedMessage("ELF_CLASS_SUPPORTED", properties);
        ELF_DATA_ENCODING = getLocalizedMessage("ELF_DATA_ENCODING", properties);
        ELF_NO_SECTION_HEADERS = getLocalizedMessage("ELF_NO_SECTION_HEADERS", properties);
        ELF_NO_SECTION_MAPPING_STRING = getLocalizedMessage("ELF_NO_SECTION_MAPPING_STRING", properties);
        ELF_SECTION_HEADERS = getLocalizedMessage("ELF_SECTION_HEADERS", properties);
        ELF_SMALL_PROGRAM_HEADER  = getLocalizedMessage("ELF_SMALL_PROGRAM_HEADER", properties);
        ELF_UNSUPPORTED_FILE_TYPE = getLocalizedMessage("ELF_UNSUPPORTED_FILE_TYPE", properties);
        ELF_VERSION = getLocalizedMessage("ELF_VERSION", properties);
        FILE_SIZE = getLocalizedMessage("FILE_SIZE", properties);
        INVALID_SECTION_HEADER = getLocalizedMessage("INVALID_SECTION_HEADER", properties);
        NOT_ELF = getLocalizedMessage("NOT_ELF", properties);
        SIZE_TOO_LARGE = getLocalizedMessage("SIZE_TOO_LARGE", properties);
    }

    /**
     * The fallback text names the key and this class, so a missing entry is visible in output
     * instead of leaving a null constant.
     */
    private static final String getLocalizedMessage(final String key, final Properties properties) {
        return properties.getProperty(key, "Warning: Missing message for "
                + key + " in: " + ElfDwarfReader_LS.class.getName());
    }

}
