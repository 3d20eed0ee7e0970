package com.belbelio.streamline.authentication;

import java.io.File;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * What the target authentication dialog asks for and how it is titled, for one use of it.
 */
public final class TargetAuthenticationConfig
{
    private static final String IMAGE_EXTRACTION_HELP_ID = "com.belbelio.streamline.fetch_images_dialog"; //$NON-NLS-1$

    /**
     * For fetching images from the target: user credentials only, no root password and no setup
     * script.
     */
    public static @NonNull TargetAuthenticationConfig createForImageExtraction(@Nullable File _pathToAdb)
    {
        return new TargetAuthenticationConfig(AuthenticationMessages.IMAGE_EXTRACTION_TITLE, AuthenticationMessages.IMAGE_EXTRACTION_MESSAGE,
                AuthenticationMessages.IMAGE_EXTRACTION_OK, IMAGE_EXTRACTION_HELP_ID, false, false, _pathToAdb);
    }

    private final @NonNull String m_dialogTitle;
    private final @NonNull String m_dialogMessage;
    private final @NonNull String m_dialogOKButtonTitle;
    private final @NonNull String m_dialogHelpId;
    private final boolean m_showRootPasswordField;
    private final boolean m_showTargetSetupPath;
    private final @Nullable File m_pathToAdb;

    private TargetAuthenticationConfig(@NonNull String _dialogTitle, @NonNull String _dialogMessage, @NonNull String _dialogOKButtonTitle,
            @NonNull String _dialogHelpId, boolean _showRootPasswordField, boolean _showTargetSetupPath, @Nullable File _pathToAdb)
    {
        m_dialogTitle = _dialogTitle;
        m_dialogMessage = _dialogMessage;
        m_dialogOKButtonTitle = _dialogOKButtonTitle;
        m_dialogHelpId = _dialogHelpId;
        m_showRootPasswordField = _showRootPasswordField;
        m_showTargetSetupPath = _showTargetSetupPath;
        m_pathToAdb = _pathToAdb;
    }

    public @NonNull String getDialogTitle()
    {
        return m_dialogTitle;
    }

    public @NonNull String getDialogMessage()
    {
        return m_dialogMessage;
    }

    public @NonNull String getDialogOKButtonTitle()
    {
        return m_dialogOKButtonTitle;
    }

    public @NonNull String getDialogHelpId()
    {
        return m_dialogHelpId;
    }

    public boolean showRootPasswordField()
    {
        return m_showRootPasswordField;
    }

    public boolean showTargetSetupPath()
    {
        return m_showTargetSetupPath;
    }

    /** The adb the dialog lists Android devices with; null when there is none. */
    public @Nullable File getPathToAdb()
    {
        return m_pathToAdb;
    }
}
