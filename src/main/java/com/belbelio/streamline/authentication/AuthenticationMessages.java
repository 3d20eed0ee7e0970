/*
 * Holds the localized texts of the target authentication dialog as public static String fields.
 * The static initializer fills them from the properties bundle named by BUNDLE_NAME when the class
 * is first used. Callers such as TargetAuthenticationConfig read the fields directly, so each
 * field name must match a key in that bundle.
 */
package com.belbelio.streamline.authentication;

import org.eclipse.osgi.util.NLS;

/**
 * The target authentication texts, loaded from AuthenticationMessages.properties beside this class.
 */
public class AuthenticationMessages extends NLS
{
    /**
     * This is the dotted base name of the bundle, equal to this class's package and name, so the
     * properties file is looked up beside the class.
     */
    private static final String BUNDLE_NAME = "com.belbelio.streamline.authentication.AuthenticationMessages"; //$NON-NLS-1$

    /**
     * Each field gets the bundle value whose key has the same name, so renaming a field also means
     * renaming its key in the properties file.
     */
    public static String ADDRESS;
    public static String ADDRESS_TOOLTIP;
    public static String ANDROID;
    public static String BROWSE_SCRIPT_TOOLTIP;
    public static String IMAGE_EXTRACTION_MESSAGE;
    public static String IMAGE_EXTRACTION_OK;
    public static String IMAGE_EXTRACTION_TITLE;
    public static String LINUX;
    public static String MUST_HAVE_ADDRESS;
    public static String MUST_HAVE_USER_NAME;
    public static String MUST_SELECT_ONE_DEVICE;
    public static String NO_ANDROID_DEVICES;
    public static String ROOT_PASSWORD;
    public static String ROOT_PASSWORD_TOOLTIP;
    public static String SCRIPT;
    public static String SCRIPT_MUST_EXIST;
    public static String SCRIPT_TOOLTIP;
    public static String SSH_KEYFILE;
    public static String SSH_KEYFILE_TOOLTIP;
    public static String USER_NAME;
    public static String USER_NAME_TOOLTIP;
    public static String USER_PASSWORD;
    public static String USER_PASSWORD_TOOLTIP;

    /**
     * This runs once, when the class is initialized, so the fields are filled before any caller
     * can read them.
     */
    static
    {
        NLS.initializeMessages(BUNDLE_NAME, AuthenticationMessages.class);
    }

    /**
     * The constructor is private because the class only carries static fields.
     */
    private AuthenticationMessages()
    {
    }
}
