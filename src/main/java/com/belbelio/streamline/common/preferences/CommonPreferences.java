package com.belbelio.streamline.common.preferences;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Settings shared by the capture and data views.
 */
public final class CommonPreferences
{
    /** The keys the plug-in's preferences keep the last capture folder and name under. */
    private static final String LAST_SAVE_PATH = "last_save_path"; //$NON-NLS-1$
    private static final String LAST_CAPTURE_NAME = "last_capture_name"; //$NON-NLS-1$
    private static final String ADVANCED_CONFIG_MODE = "advanced_config_mode"; //$NON-NLS-1$
    private static final String APPLICATION_ARGUMENTS_HISTORY = "application_arguments_history"; //$NON-NLS-1$
    private static final String HISTORY_SEPARATOR = "\n"; //$NON-NLS-1$

    private CommonPreferences()
    {
    }

    /**
     * The folder documents are kept in by default: "Streamline" in the user's documents folder,
     * created if missing.
     */
    public static String getDefaultDocumentPath()
    {
        final StringBuilder buffer = new StringBuilder(System.getProperty("user.home")); //$NON-NLS-1$
        buffer.append(File.separator);
        buffer.append("Documents").append(File.separator).append("Streamline"); //$NON-NLS-1$ //$NON-NLS-2$
        final String path = buffer.toString();
        new File(path).mkdirs();
        return path;
    }

    /** The folder the last capture was saved in, or the default document folder. */
    public static String getLastSavePath()
    {
        final String path = PreferenceStores.get().getString(LAST_SAVE_PATH);
        return path == null || path.isEmpty() ? getDefaultDocumentPath() : path;
    }

    /** The base name of the last capture, or the default capture name. */
    public static String getLastCaptureName()
    {
        final String name = PreferenceStores.get().getString(LAST_CAPTURE_NAME);
        return name == null || name.isEmpty() ? CommonPreferencesMessages.DEFAULT_CAPTURE_NAME : name;
    }

    /**
     * _name if nothing in _parent is called so, else the name with the first free number put
     * before its extension: "run.apc" gives "run_01.apc", "run_02.apc" and so on.
     */
    public static String chooseUniqueName(File _parent, String _name)
    {
        if (!new File(_parent, _name).exists())
        {
            return _name;
        }
        final int dot = _name.lastIndexOf('.');
        final String base = dot > 0 ? _name.substring(0, dot) : _name;
        final String extension = dot > 0 ? _name.substring(dot) : ""; //$NON-NLS-1$
        for (int number = 1;; number++)
        {
            final String candidate = String.format("%s_%02d%s", base, number, extension); //$NON-NLS-1$
            if (!new File(_parent, candidate).exists())
            {
                return candidate;
            }
        }
    }

    public static boolean isAdvancedConfigModePreferred()
    {
        return PreferenceStores.get().getBoolean(ADVANCED_CONFIG_MODE);
    }

    public static void setAdvancedConfigModePreference(boolean _advanced)
    {
        PreferenceStores.get().setValue(ADVANCED_CONFIG_MODE, _advanced);
        PreferenceStores.save();
    }

    /** The argument lines last given to applications started for capture, newest first. */
    public static List<String> getApplicationArgumentsHistory()
    {
        final String text = PreferenceStores.get().getString(APPLICATION_ARGUMENTS_HISTORY);
        final List<String> history = new ArrayList<>();
        if (text != null && !text.isEmpty())
        {
            for (String line : text.split(HISTORY_SEPARATOR))
            {
                history.add(line);
            }
        }
        return history;
    }

    public static void setApplicationArgumentsHistory(List<String> _history)
    {
        PreferenceStores.get().setValue(APPLICATION_ARGUMENTS_HISTORY, String.join(HISTORY_SEPARATOR, _history));
        PreferenceStores.save();
    }
}
