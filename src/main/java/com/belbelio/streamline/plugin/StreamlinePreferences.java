/*
 * Defines the preference keys and wraps reads and writes of them in static getters and setters
 * over the store returned by StreamlinePlugin.getPreferences. initialize registers a default for
 * each stored key, and StreamlinePlugin.start calls it, so getters return those defaults until a
 * value is set. LAST_SAVE_PATH and LAST_CAPTURE_NAME are private and reachable only through their
 * accessors; the other keys are public.
 */
package com.belbelio.streamline.plugin;

import org.eclipse.jface.preference.IPreferenceStore;

public class StreamlinePreferences {
    // Constants
    /** The id used to register the preference page */
    public static final String ID = "com.belbelio.streamline.plugin.PreferencePage";
    /**
     * These strings are the keys persisted in the store. Renaming one leaves any value saved under
     * the old key unread.
     */
    public static final String ADVANCED_GRAPHICS = "advanced_graphics";
    public static final String SHOW_DELETE_CONFIRM_DIALOG = "show_delete_confirm_dialog";
    public static final String DISCLOSE_ANNOTATIONS_ON_OPEN = "disclose_annotations_on_open";
    public static final String COMPACT_DATA_VIEW = "compact_data_view";
    public static final String FORCE_CHART_CONFIG_DISPLAY = "force_chart_config_display";
    public static final String SNIPPET_CONFIGURATION = "snippet_configuration";
    
    private static final String LAST_SAVE_PATH = "last_save_path";
    private static final String LAST_CAPTURE_NAME = "last_capture_name";

    // Public Methods
    static final void initialize() {
        // Package-private and run from StreamlinePlugin.start after the instance is set.
        // setDefault only supplies the value used while no explicit value is stored, so calling it
        // again does not overwrite user choices.
        IPreferenceStore sp = StreamlinePlugin.getPreferences();
        sp.setDefault(ADVANCED_GRAPHICS, true);
        sp.setDefault(SHOW_DELETE_CONFIRM_DIALOG, true);
        sp.setDefault(DISCLOSE_ANNOTATIONS_ON_OPEN, true);
        sp.setDefault(COMPACT_DATA_VIEW, false);
        sp.setDefault(FORCE_CHART_CONFIG_DISPLAY, true);
        // getDefaultDocumentPath also creates that folder on disk as a side effect.
        sp.setDefault(LAST_SAVE_PATH, StreamlinePlugin.getDefaultDocumentPath());
        // This default comes from the locale-matched properties loaded in
        // StreamlinePreferences_LS, so it follows the JVM's default locale.
        sp.setDefault(LAST_CAPTURE_NAME, StreamlinePreferences_LS.DEFAULT_CAPTURE_NAME);
        // An empty string is the value returned while no snippet configuration has been saved.
        sp.setDefault(SNIPPET_CONFIGURATION, "");
    }

    public static final String getLastSavePath() {
        return StreamlinePlugin.getPreferences().getString(LAST_SAVE_PATH);
    }

    public static final void setLastSavePath(String path) {
        StreamlinePlugin.getPreferences().setValue(LAST_SAVE_PATH, path);
    }

    public static final String getLastCaptureName() {
        return StreamlinePlugin.getPreferences().getString(LAST_CAPTURE_NAME);
    }

    public static final void setLastCaptureName(String path) {
        StreamlinePlugin.getPreferences().setValue(LAST_CAPTURE_NAME, path);
    }

    public static final boolean useAdvancedGraphics() {
        // The boolean getters rely on the defaults set in initialize. Without one,
        // IPreferenceStore.getBoolean returns false.
        return StreamlinePlugin.getPreferences().getBoolean(ADVANCED_GRAPHICS);
    }

    public static final void setAdvancedGraphics(boolean useAdvancedGraphics) {
        StreamlinePlugin.getPreferences().setValue(ADVANCED_GRAPHICS, useAdvancedGraphics);
    }

    public static final boolean showDeleteConfirmDialog() {
        return StreamlinePlugin.getPreferences().getBoolean(SHOW_DELETE_CONFIRM_DIALOG);
    }

    public static final void setShowDeleteConfirmDialog(boolean show) {
        StreamlinePlugin.getPreferences().setValue(SHOW_DELETE_CONFIRM_DIALOG, show);
    }

    public static final boolean shouldDiscloseAnnotationsOnOpen() {
        return StreamlinePlugin.getPreferences().getBoolean(DISCLOSE_ANNOTATIONS_ON_OPEN);
    }

    public static final void setShouldDiscloseAnnotationsOnOpen(boolean disclose) {
        StreamlinePlugin.getPreferences().setValue(DISCLOSE_ANNOTATIONS_ON_OPEN, disclose);
    }

    public static final boolean useCompactDataView() {
        return StreamlinePlugin.getPreferences().getBoolean(COMPACT_DATA_VIEW);
    }

    public static final void setUseCompactDataView(boolean compact) {
        StreamlinePlugin.getPreferences().setValue(COMPACT_DATA_VIEW, compact);
    }

    public static final boolean forceChartConfigDisplay() {
        return StreamlinePlugin.getPreferences().getBoolean(FORCE_CHART_CONFIG_DISPLAY);
    }

    public static final void setForceChartConfigDisplay(boolean force) {
        StreamlinePlugin.getPreferences().setValue(FORCE_CHART_CONFIG_DISPLAY, force);
    }

    public static final String getSnippetConfiguration() {
        return StreamlinePlugin.getPreferences().getString(SNIPPET_CONFIGURATION);
    }

    public static final void setSnippetConfiguration(String value) {
        StreamlinePlugin.getPreferences().setValue(SNIPPET_CONFIGURATION, value);   
    }
}
