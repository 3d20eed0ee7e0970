/*
 * Loads the template model's localized message texts from a resource bundle into its public static
 * fields when the class is first used.
 */
package com.belbelio.streamline.model.templates;

import org.eclipse.osgi.util.NLS;

/**
 * Texts of the template model.
 */
public class TemplatesMessages extends NLS
{
    private static final String BUNDLE_NAME = "com.belbelio.streamline.model.templates.TemplatesMessages"; //$NON-NLS-1$

    public static String ONLY_ST_SUPPORTED;
    public static String TEMPLATE_NOT_EXISTS;

    static
    {
        // NLS assigns each public static String field the bundle value whose key matches the field
        // name.
        NLS.initializeMessages(BUNDLE_NAME, TemplatesMessages.class);
    }

    private TemplatesMessages()
    {
    }
}
