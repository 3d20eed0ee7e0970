/*
 * Holds the translated texts of the code tab's source and disassembly views as public static
 * strings. The static block has Eclipse NLS fill each field from the properties bundle named by
 * BUNDLE_NAME, matching property keys to field names. A field and its key must be spelled alike
 * for the text to arrive.
 */
package com.belbelio.streamline.editortabs.code;

import org.eclipse.osgi.util.NLS;

/**
 * Texts of the code tab: source and disassembly views.
 */
public class CodeMessages extends NLS
{
    /**
     * NLS loads this as a resource path, with the dots turned into slashes and .properties added;
     * locale variants are looked up beside it.
     */
    private static final String BUNDLE_NAME = "com.belbelio.streamline.editortabs.code.CodeMessages"; //$NON-NLS-1$

    /**
     * No values are written here: each field gets its text when the class is initialised, under
     * the key of the same name.
     */
    public static String ADDRESS;
    public static String BAD_SUBSTITION_MESSAGE;
    public static String BYTE_BREAK;
    public static String CLICK_HERE;
    public static String DISASM;
    public static String DISASM_INLINE_TOOLTIP;
    public static String DISASM_TARGET;
    public static String INFO;
    public static String INFO_HEADER_TOOLTIP;
    public static String INLINED_BOTH_TOOLTIP;
    public static String INLINED_FROM_TOOLTIP;
    public static String INLINED_INTO_TOOLTIP;
    public static String INLINE_LOCATION;
    public static String LINE;
    public static String LOCATE_SOURCE_FILE_TITLE;
    public static String MISSING;
    public static String MORE;
    public static String NO_SOURCE_AVAILABLE;
    public static String NO_SOURCE_HINT;
    public static String NO_SYMBOLS_HINT;
    public static String OPCODE;
    public static String ORIGINAL_LOCATION;
    public static String SOURCE_FILE;
    public static String SOURCE_SEARCH_ACTIVE;
    public static String STALE_TOOLTIP;
    public static String FORMAT_SELF_VALUE_PERCENT_TITLE;
    public static String FORMAT_SELF_VALUE_PERCENT_DESCRIPTION;
    public static String FORMAT_SELF_PERCENT_TITLE;
    public static String FORMAT_SELF_PERCENT_DESCRIPTION;
    public static String FORMAT_SELF_VALUE_TITLE;
    public static String FORMAT_SELF_VALUE_DESCRIPTION;
    public static String LOCATE;
    public static String MISSING_SOURCE_FILES;
    public static String PATH_SUBSTITUTIONS;
    public static String PATH_SUBSTITUTIONS_MESSAGE;
    public static String PATH_SUBSTITUTIONS_TITLE;

    static
    {
        NLS.initializeMessages(BUNDLE_NAME, CodeMessages.class);
    }

    /**
     * Private, so the class is never instantiated; only its static fields are read.
     */
    private CodeMessages()
    {
    }
}
