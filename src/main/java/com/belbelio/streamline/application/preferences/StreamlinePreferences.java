/*
 * The program's settings in one place: the key constants, their defaults, and typed getters and
 * setters that all go through getPreferenceStore. That method returns the plug-in's store while a
 * plug-in instance exists, and otherwise one lazily built ScopedPreferenceStore on the instance
 * scope for the plug-in id, so a run without the plug-in reads the same scope. Until initialize
 * has run, unset keys read as the store's own defaults (false, empty string). Path lists are kept
 * as one string joined with the platform path separator; some setters write the store out at once
 * through save(), the others only change it in memory.
 */
package com.belbelio.streamline.application.preferences;

import com.belbelio.streamline.application.StreamlinePlugin;
import com.belbelio.streamline.application.StreamlineTheme;
import com.belbelio.streamline.application.preferences.editors.EditablePathWithEnabledFlagEditor;
import com.belbelio.streamline.databrowser.ElfImage;
import com.belbelio.streamline.model.session.PathWithEnabledFlag;
import com.belbelio.streamline.model.session.Session;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.ui.preferences.ScopedPreferenceStore;

/**
 * Typed accessors over the plug-in's preference store. Values are saved under these key strings,
 * so renaming a key loses the values already stored under the old one.
 */
@SuppressWarnings("nls")
public class StreamlinePreferences
{
    /** The id the preference page is registered under. */
    public static final String ID = "com.belbelio.streamline.preferences";

    /**
     * These strings are the storage keys themselves; DATA_LOCATIONS and DEFAULT_IMAGES hold path
     * lists in the form splitPaths reads.
     */
    public static final String ADB_PATH = "com.belbelio.streamline.adb_path";
    public static final String ANALYTICS_ENABLED = "com.belbelio.streamline.analytics_enabled";
    public static final String AUTH_CACHE = "com.belbelio.streamline.auth_cache";
    public static final String DATA_LOCATIONS = "com.belbelio.streamline.data_locations";
    public static final String DEBUG_LABEL_SEPARATOR = "com.belbelio.streamline.debug_label_separator";
    public static final String DEBUG_LABEL_SHOW = "com.belbelio.streamline.debug_label_show";
    public static final String DEFAULT_IMAGES = "com.belbelio.streamline.default_images";
    public static final String FIRST_RUN = "com.belbelio.streamline.first_run";
    public static final String RETRIEVE_IMAGES = "com.belbelio.streamline.retrieve_images";
    public static final String SESSION = "com.belbelio.streamline.session";
    public static final String SHOW_DELETE_TEMPLATE_CONFIRM_DIALOG = "com.belbelio.streamline.show_delete_template_confirm_dialog";
    public static final String SHOW_REMOVE_CHART_CONFIRM_DIALOG = "com.belbelio.streamline.show_remove_chart_confirm_dialog";
    public static final String SOURCE_SEARCH_PATHS = "com.belbelio.streamline.source_search_paths";
    public static final String TARGET_SETUP_SCRIPT_PATH = "com.belbelio.streamline.target_setup_script_path";
    public static final String THEME = "com.belbelio.streamline.theme_id";

    // Keys kept from the earlier preference page.
    public static final String ADVANCED_GRAPHICS = "advanced_graphics";
    public static final String SHOW_DELETE_CONFIRM_DIALOG = "show_delete_confirm_dialog";
    public static final String COMPACT_DATA_VIEW = "compact_data_view";
    public static final String SNIPPET_CONFIGURATION = "snippet_configuration";
    private static final String LAST_SAVE_PATH = "last_save_path";
    private static final String LAST_CAPTURE_NAME = "last_capture_name";

    /** A change to any of these keys changes how activity map debug labels are shown. */
    public static final @NonNull Set<@NonNull String> DEBUG_LABEL_PREFERENCES_PROPERTIES = Set.of(DEBUG_LABEL_SHOW, DEBUG_LABEL_SEPARATOR);

    /**
     * The fallback store, built on first need only while no plug-in instance exists;
     * getPreferenceStore's synchronized guards its creation.
     */
    private static IPreferenceStore s_store;

    /**
     * A non-blank ADB_PATH is used as given after trimming, without checking that the file exists;
     * a blank one searches the system again on each call.
     */
    private static final @NonNull IPreferences APPLICATION_PREFERENCES = () -> {
        String path = getPreferenceStore().getString(ADB_PATH).trim();
        if (!path.isEmpty())
        {
            return new File(path);
        }
        return getDefaultAdbPath();
    };

    /**
     * The plug-in's store while it runs; outside the platform, a store over the same scope.
     */
    public static synchronized @NonNull IPreferenceStore getPreferenceStore()
    {
        // Checked on every call, so once the plug-in is running its store is returned even if the
        // fallback store was built earlier.
        StreamlinePlugin plugin = StreamlinePlugin.getInstance();
        if (plugin != null)
        {
            return plugin.getPreferenceStore();
        }
        if (s_store == null)
        {
            s_store = new ScopedPreferenceStore(InstanceScope.INSTANCE, StreamlinePlugin.PLUGIN_ID);
        }
        return s_store;
    }

    /**
     * Sets defaults only, so values the user has stored still win; DATA_LOCATIONS and
     * LAST_SAVE_PATH both default to the Documents/Captures folder under the home folder.
     */
    public static final void initialize()
    {
        IPreferenceStore store = getPreferenceStore();
        store.setDefault(ANALYTICS_ENABLED, true);
        store.setDefault(FIRST_RUN, true);
        store.setDefault(RETRIEVE_IMAGES, true);
        store.setDefault(SHOW_DELETE_TEMPLATE_CONFIRM_DIALOG, true);
        store.setDefault(SHOW_REMOVE_CHART_CONFIRM_DIALOG, true);
        store.setDefault(THEME, StreamlineTheme.DARK.name());
        store.setDefault(DEBUG_LABEL_SHOW, true);
        store.setDefault(DEBUG_LABEL_SEPARATOR, ", ");
        store.setDefault(DATA_LOCATIONS, getDefaultDataLocation());
        store.setDefault(TARGET_SETUP_SCRIPT_PATH, "");
        store.setDefault(ADVANCED_GRAPHICS, true);
        store.setDefault(SHOW_DELETE_CONFIRM_DIALOG, true);
        store.setDefault(COMPACT_DATA_VIEW, false);
        store.setDefault(LAST_SAVE_PATH, getDefaultDataLocation());
        store.setDefault(LAST_CAPTURE_NAME, PreferencesMessages.DEFAULT_CAPTURE_NAME);
        store.setDefault(SNIPPET_CONFIGURATION, "");
    }

    private static @NonNull String getDefaultDataLocation()
    {
        // With user.home /home/u this gives /home/u/Documents/Captures; the folder is not created
        // here.
        return new File(new File(System.getProperty("user.home"), "Documents"), "Captures").getAbsolutePath();
    }

    /**
     * Splits on the platform path separator and on newlines, trims each token and drops blank
     * ones; null gives an empty list. On Linux "/a: /b\n\n/c" gives /a, /b and /c.
     */
    private static @NonNull List<@NonNull File> splitPaths(@Nullable String _value)
    {
        List<@NonNull File> files = new ArrayList<>();
        if (_value != null)
        {
            StringTokenizer tokens = new StringTokenizer(_value, File.pathSeparator + "\n\r");
            while (tokens.hasMoreTokens())
            {
                String path = tokens.nextToken().trim();
                if (!path.isEmpty())
                {
                    files.add(new File(path));
                }
            }
        }
        return files;
    }

    /**
     * The reverse of splitPaths: [/a, /b] gives "/a:/b" on Linux and an empty list gives "". A
     * path that itself contains the separator reads back as several paths.
     */
    private static @NonNull String joinPaths(@NonNull List<@NonNull File> _files)
    {
        StringBuilder result = new StringBuilder();
        for (File file : _files)
        {
            if (result.length() > 0)
            {
                result.append(File.pathSeparator);
            }
            result.append(file.getPath());
        }
        return result.toString();
    }

    public static @NonNull IPreferences getApplicationPreferences()
    {
        return APPLICATION_PREFERENCES;
    }

    /**
     * adb under ANDROID_HOME or ANDROID_SDK_ROOT, else the first one on the PATH; null when there is
     * none.
     */
    public static @Nullable File getDefaultAdbPath()
    {
        // Windows is recognised by an os.name starting with "win" in any letter case; every other
        // system looks for the bare name adb.
        String adb = System.getProperty("os.name").toLowerCase().startsWith("win") ? "adb.exe" : "adb";
        // ANDROID_HOME is tried before ANDROID_SDK_ROOT; an SDK counts only if platform-tools/adb
        // exists as a file, without the executable check the PATH search below makes.
        for (String variable : new String[] { "ANDROID_HOME", "ANDROID_SDK_ROOT" })
        {
            String sdk = System.getenv(variable);
            if (sdk != null)
            {
                File file = new File(new File(sdk, "platform-tools"), adb);
                if (file.isFile())
                {
                    return file;
                }
            }
        }
        String path = System.getenv("PATH");
        // PATH entries are tried in order, so the first executable adb wins; an unset PATH gives
        // an empty list through splitPaths(null) and the method returns null.
        for (File dir : splitPaths(path))
        {
            File file = new File(dir, adb);
            if (file.isFile() && file.canExecute())
            {
                return file;
            }
        }
        return null;
    }

    public static void setAnalyticsEnabled(boolean _enabled)
    {
        getPreferenceStore().setValue(ANALYTICS_ENABLED, _enabled);
        save();
    }

    public static @NonNull String getAuthCache()
    {
        return getPreferenceStore().getString(AUTH_CACHE);
    }

    public static void setAuthCache(@NonNull String _cache)
    {
        getPreferenceStore().setValue(AUTH_CACHE, _cache);
        save();
    }

    public static @NonNull List<@NonNull File> getDataLocations()
    {
        // An unset key reads as the default initialize set, the Documents/Captures folder, so the
        // list is empty only when the user cleared it.
        return splitPaths(getPreferenceStore().getString(DATA_LOCATIONS));
    }

    public static void setDataLocations(@NonNull List<@NonNull File> _locations)
    {
        getPreferenceStore().setValue(DATA_LOCATIONS, joinPaths(_locations));
        save();
    }

    /**
     * The images sent with every capture, kept as a path list.
     */
    public static @NonNull Set<ElfImage> getDefaultImages()
    {
        // The set keeps the stored order and drops entries that ElfImage's equals treats as the
        // same.
        Set<ElfImage> images = new LinkedHashSet<>();
        for (File file : splitPaths(getPreferenceStore().getString(DEFAULT_IMAGES)))
        {
            images.add(new ElfImage(file));
        }
        return images;
    }

    /**
     * The enabled folders of the source search path list.
     */
    public static @NonNull List<@NonNull File> getEnabledDefaultSourcePaths()
    {
        List<@NonNull File> result = new ArrayList<>();
        // Entries whose isUsed is false are skipped; the others keep their stored order.
        for (PathWithEnabledFlag path : EditablePathWithEnabledFlagEditor.parsePrefValueAsPaths(getPreferenceStore().getString(SOURCE_SEARCH_PATHS)))
        {
            if (path.isUsed())
            {
                result.add(path.getFile());
            }
        }
        return result;
    }

    public static boolean getRetrieveImages()
    {
        return getPreferenceStore().getBoolean(RETRIEVE_IMAGES);
    }

    /**
     * The session the capture options start from; a fresh one when none is stored or it does not
     * parse.
     */
    public static @NonNull Session getSessionObject()
    {
        // An empty string means nothing was stored; a stored session that fails to parse is logged
        // as a warning and a fresh Session is returned instead of the error.
        String xml = getPreferenceStore().getString(SESSION);
        if (!xml.isEmpty())
        {
            try
            {
                return new Session(xml);
            }
            catch (IOException ex)
            {
                StreamlinePlugin.warning(ex);
            }
        }
        return new Session();
    }

    public static void setSession(@NonNull String _xml)
    {
        getPreferenceStore().setValue(SESSION, _xml);
        save();
    }

    public static @NonNull String getTargetSetupScriptPath()
    {
        return getPreferenceStore().getString(TARGET_SETUP_SCRIPT_PATH);
    }

    public static void setTargetSetupScriptPath(@NonNull String _path)
    {
        getPreferenceStore().setValue(TARGET_SETUP_SCRIPT_PATH, _path);
        save();
    }

    public static @NonNull StreamlineTheme getTheme()
    {
        // An unknown or empty stored name falls back to DARK, which is also the default initialize
        // sets.
        String name = getPreferenceStore().getString(THEME);
        for (StreamlineTheme theme : StreamlineTheme.values())
        {
            if (theme.name().equals(name))
            {
                return theme;
            }
        }
        return StreamlineTheme.DARK;
    }

    /**
     * Moves to the next theme; listeners of the store see the THEME key change.
     */
    public static void cycleTheme()
    {
        StreamlineTheme[] themes = StreamlineTheme.values();
        // With the two themes, DARK (ordinal 0) gives (0 + 1) % 2 = 1, LIGHT, and LIGHT gives (1 +
        // 1) % 2 = 0, DARK.
        getPreferenceStore().setValue(THEME, themes[(getTheme().ordinal() + 1) % themes.length].name());
        save();
    }

    /**
     * True until the first call, so the examples are offered once.
     */
    public static boolean isFirstRun()
    {
        IPreferenceStore store = getPreferenceStore();
        // The flag is cleared and saved before true is returned, so a later call, in this run or
        // the next, reads false.
        boolean firstRun = store.getBoolean(FIRST_RUN);
        if (firstRun)
        {
            store.setValue(FIRST_RUN, false);
            save();
        }
        return firstRun;
    }

    public static boolean showDeleteTemplateConfirmDialog()
    {
        return getPreferenceStore().getBoolean(SHOW_DELETE_TEMPLATE_CONFIRM_DIALOG);
    }

    /**
     * This setter and the ones below change the store without calling save().
     */
    public static void setShowDeleteTemplateConfirmDialog(boolean _show)
    {
        getPreferenceStore().setValue(SHOW_DELETE_TEMPLATE_CONFIRM_DIALOG, _show);
    }

    public static boolean showRemoveChartConfirmDialog()
    {
        return getPreferenceStore().getBoolean(SHOW_REMOVE_CHART_CONFIRM_DIALOG);
    }

    public static void setShowRemoveChartConfirmDialog(boolean _show)
    {
        getPreferenceStore().setValue(SHOW_REMOVE_CHART_CONFIRM_DIALOG, _show);
    }

    /**
     * LAST_SAVE_PATH and LAST_CAPTURE_NAME are private keys reached only through these accessors;
     * their defaults are the capture folder and the localized default capture name.
     */
    public static final String getLastSavePath()
    {
        return getPreferenceStore().getString(LAST_SAVE_PATH);
    }

    public static final void setLastSavePath(String _path)
    {
        getPreferenceStore().setValue(LAST_SAVE_PATH, _path);
    }

    public static final String getLastCaptureName()
    {
        return getPreferenceStore().getString(LAST_CAPTURE_NAME);
    }

    public static final void setLastCaptureName(String _name)
    {
        getPreferenceStore().setValue(LAST_CAPTURE_NAME, _name);
    }

    /**
     * True unless the user turned it off; initialize sets the default to true.
     */
    public static final boolean useAdvancedGraphics()
    {
        return getPreferenceStore().getBoolean(ADVANCED_GRAPHICS);
    }

    public static final boolean showDeleteConfirmDialog()
    {
        return getPreferenceStore().getBoolean(SHOW_DELETE_CONFIRM_DIALOG);
    }

    public static final void setShowDeleteConfirmDialog(boolean _show)
    {
        getPreferenceStore().setValue(SHOW_DELETE_CONFIRM_DIALOG, _show);
    }

    public static final boolean useCompactDataView()
    {
        return getPreferenceStore().getBoolean(COMPACT_DATA_VIEW);
    }

    public static final void setUseCompactDataView(boolean _compact)
    {
        getPreferenceStore().setValue(COMPACT_DATA_VIEW, _compact);
    }

    public static final String getSnippetConfiguration()
    {
        return getPreferenceStore().getString(SNIPPET_CONFIGURATION);
    }

    public static final void setSnippetConfiguration(String _value)
    {
        getPreferenceStore().setValue(SNIPPET_CONFIGURATION, _value);
    }

    /**
     * Writes the store out at once, so a command-line run that ends straight after keeps the value.
     */
    private static void save()
    {
        IPreferenceStore store = getPreferenceStore();
        // Only a ScopedPreferenceStore with unsaved changes is written here; any other store type
        // is left as it is. A failed write is logged as a warning, the value stays set in memory
        // and the caller sees no error.
        if (store instanceof ScopedPreferenceStore scoped && scoped.needsSaving())
        {
            try
            {
                scoped.save();
            }
            catch (IOException ex)
            {
                StreamlinePlugin.warning(ex);
            }
        }
    }
}
