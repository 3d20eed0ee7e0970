/*
 * String constants named as analytics keys, covering the product, each editor tab, actions in the
 * timeline tab and properties of a capture. The interface has no methods. Its fields are
 * implicitly public, static and final, so they are compile-time constants that any class can
 * reference, or implement the interface to use unqualified.
 */
package com.belbelio.streamline.plugin;

/**
 * The nls suppression silences the Eclipse warning about string literals not marked for
 * translation, because these keys are identifiers and are not shown to users.
 */
@SuppressWarnings("nls")
public interface StreamlineAnalyticsKeys
{
    /**
     * The product identifier; unlike the other keys, it has no area prefix.
     */
    String PRODUCT = "streamline";

    /**
     * Each tab key joins the tab_ prefix to a tab name, and the timeline's other keys below all
     * start with timeline_.
     */
    String TAB_LOADER = "tab_loader";

    String TAB_LOG = "tab_log";

    String TAB_TEASER = "tab_teaser";

    String TAB_TIMELINE = "tab_timeline";
    /**
     * Toolbar keys follow the pattern timeline_toolbar_button_ plus the button name, apart from
     * the scale and filter entries.
     */
    String TIMELINE_TOOLBAR_BUTTON_SAMPLES_HUD = "timeline_toolbar_button_samples_hud";
    String TIMELINE_TOOLBAR_BUTTON_XRAY = "timeline_toolbar_button_xray";
    String TIMELINE_TOOLBAR_BUTTON_LOG = "timeline_toolbar_button_log";
    String TIMELINE_TOOLBAR_BUTTON_BOOKMARK_MARKERS = "timeline_toolbar_button_bookmark_markers";
    String TIMELINE_TOOLBAR_BUTTON_ZOOM_IN = "timeline_toolbar_button_zoom_in";
    String TIMELINE_TOOLBAR_BUTTON_ZOOM_OUT = "timeline_toolbar_button_zoom_out";
    String TIMELINE_TOOLBAR_BUTTON_RESET_CALIPERS = "timeline_toolbar_button_reset_calipers";
    String TIMELINE_TOOLBAR_BUTTON_EXPORT = "timeline_toolbar_button_export";
    /**
     * The value contains a display segment that the constant name lacks, so matching by text must
     * use the value, not the name.
     */
    String TIMELINE_TOOLBAR_SET_SCALE = "timeline_toolbar_display_set_scale";
    String TIMELINE_TOOLBAR_FILTER = "timeline_toolbar_filter";
    String TIMELINE_CHART_FOCUS = "timeline_chart_focus";
    String TIMELINE_CHART_RESIZE_H = "timeline_chart_resize_h";
    String TIMELINE_CHART_RESIZE_V = "timeline_chart_resize_v";
    String TIMELINE_CHART_REORDER = "timeline_chart_reorder";
    String TIMELINE_CHART_TOGGLE_AGGREGATE = "timeline_chart_toggle_aggregate";
    String TIMELINE_CHART_TOGGLE_CLUSTERS = "timeline_chart_toggle_clusters";
    String TIMELINE_CHART_TOGGLE_CORES = "timeline_chart_toggle_cores";
    /**
     * The config group shares the prefix timeline_chart_config_. Show and hide form a pair, and
     * there is one set_ entry per chart setting.
     */
    String TIMELINE_CHART_CONFIG_SHOW = "timeline_chart_config_show";
    String TIMELINE_CHART_CONFIG_HIDE = "timeline_chart_config_hide";
    String TIMELINE_CHART_CONFIG_ADD_SERIES = "timeline_chart_config_add_series";
    String TIMELINE_CHART_CONFIG_REMOVE_SERIES = "timeline_chart_config_remove_series";
    String TIMELINE_CHART_CONFIG_REORDER_SERIES = "timeline_chart_config_reorder_series";
    String TIMELINE_CHART_CONFIG_MOVE_SERIES_TO_CHART = "timeline_chart_config_move_series_to_chart";
    String TIMELINE_CHART_CONFIG_SET_COMPOSITING = "timeline_chart_config_set_compositing";
    String TIMELINE_CHART_CONFIG_SET_RENDERING = "timeline_chart_config_set_rendering";
    String TIMELINE_CHART_CONFIG_SET_PERCENT = "timeline_chart_config_set_percent";
    String TIMELINE_CHART_CONFIG_SET_AVERAGE_SELECTION = "timeline_chart_config_set_average_selection";
    String TIMELINE_CHART_CONFIG_SET_AVERAGE_CORES = "timeline_chart_config_set_average_cores";
    /**
     * These constant names lack the word chart, but their values carry it, as the other chart keys
     * do.
     */
    String TIMELINE_SNAP_ON = "timeline_chart_snap_on";
    String TIMELINE_SNAP_OFF = "timeline_chart_snap_off";
    /**
     * Snippet keys share the prefix timeline_snippets_.
     */
    String TIMELINE_SNIPPETS_SHOW_MENU = "timeline_snippets_show_menu";
    String TIMELINE_SNIPPETS_MOVE_SNIPPET = "timeline_snippets_move_snippet";
    String TIMELINE_SNIPPETS_DELETE_SNIPPET = "timeline_snippets_delete_snippet";
    String TIMELINE_SNIPPETS_RENAME_SNIPPET = "timeline_snippets_rename_snippet";
    String TIMELINE_SNIPPETS_DELETE_CATEGORY = "timeline_snippets_delete_category";
    String TIMELINE_SNIPPETS_RENAME_CATEGORY = "timeline_snippets_rename_category";
    String TIMELINE_SNIPPETS_SAVE_SNIPPET = "timeline_snippets_save_snippet";
    String TIMELINE_SNIPPETS_ADD_BLABK_CHART = "timeline_snippets_add_blank_chart";
    String TIMELINE_SNIPPETS_RESET = "timeline_snippets_reset";
    String TIMELINE_SNIPPETS_IMPORT = "timeline_snippets_import";
    String TIMELINE_SNIPPETS_EXPORT = "timeline_snippets_export";
    String TIMELINE_SNIPPETS_SET_STICKY = "timeline_snippets_set_sticky";
    /**
     * The four csm keys share one prefix and differ only in their last segment.
     */
    String TIMELINE_CSM_PAN = "timeline_csm_pan";
    String TIMELINE_CSM_PARK = "timeline_csm_park";
    String TIMELINE_CSM_SET = "timeline_csm_set";
    String TIMELINE_CSM_SET_RANGE = "timeline_csm_set_range";
    String TIMELINE_BOOKMARK_ADD = "timeline_bookmark_add";
    String TIMELINE_BOOKMARK_REMOVE = "timeline_bookmark_remove";
    String TIMELINE_BOOKMARK_SET_COLOR = "timeline_bookmark_set_color";
    String TIMELINE_BOOKMARK_SET_TEXT = "timeline_bookmark_set_text";
    String TIMELINE_BOOKMARK_SHOW = "timeline_bookmark_show";
    String TIMELINE_PROCESS_REORDER = "timeline_process_reorder";
    String TIMELINE_PROCESS_FOCUS = "timeline_process_focus";
    String TIMELINE_PROCESS_THREAD_FOCUS = "timeline_process_thread_focus";
    String TIMELINE_PROCESS_SHOW_THREADS = "timeline_process_show_threads";
    String TIMELINE_PROCESS_SHOW_ANNOTATION = "timeline_process_show_annotation";
    String TIMELINE_PROCESS_SHOW_ANNOTATION_GROUP = "timeline_process_show_annotation_group";
    String TIMELINE_VISUAL_ANNOTATION_HAS_VISUAL_ANNOTATIONS = "timeline_visual_annotation_has_visual_annotations";
    String TIMELINE_VISUAL_ANNOTATION_QUICK_LOOK_HUD = "timeline_visual_annotation_quick_look_hud";
    String TIMELINE_CALIPERS_ADJUST = "timeline_calipers_adjust";
    String TIMELINE_DIVIDER_BAR_MOVE = "timeline_divider_bar_move";
    String TIMELINE_DIVIDER_BAR_SET_CSM = "timeline_divider_bar_set_csm";
    String TIMELINE_ADJUST_POWER_CHART_ALIGNMENT = "timeline_adjust_power_chart_alignment";
    String TIMELINE_DRAG_PAN = "timeline_drag_pan";
    /**
     * These three are named for amounts, a duration and two counts, rather than for actions like
     * the keys above.
     */
    String TIMELINE_DURATION = "timeline_duration";
    String TIMELINE_PROCESS_COUNT = "timeline_process_count";
    String TIMELINE_MAX_THREAD_COUNT = "timeline_max_thread_count";
    String TIMELINE_OVERVIEW_CLICK = "timeline_overview_click";

    /**
     * The remaining tab keys follow the same tab_ pattern as the earlier ones.
     */
    String TAB_CODE = "tab_code";
    String TAB_CALL_PATH = "tab_call_path";
    String TAB_CALL_GRAPH = "tab_call_graph";
    String TAB_FUNCTION = "tab_function";
    String TAB_STACK = "tab_stack";
    String TAB_WARNINGS = "tab_warnings";

    String CAPTURE_COUNT = "capture_count";
    String CAPTURE_DURATION_SUM = "capture_duration_sum";
    String CAPTURE_DURATION_MAX = "capture_duration_max";
    String CAPTURE_EBS = "capture_ebs";
    String CAPTURE_IKS = "capture_iks";
    /**
     * Values ending in an underscore already contain the separator, so appending a suffix needs no
     * extra one: CAPTURE_COUNTER + "x" gives "capture_counter_x".
     */
    String CAPTURE_VERSION = "capture_version_";
    String CAPTURE_COUNTER = "capture_counter_";
    String CAPTURE_ANNOTATION_COUNT = "capture_annotation_count_";
    String CAPTURE_SAMPLE_RATE = "capture_sample_rate_";
    String CAPTURE_KEEP = "capture_keep_";
    String CAPTURE_BUFFER_MODE = "capture_buffer_mode_";
    /**
     * From here on, only the cores and clusters entries end with an underscore.
     */
    String CAPTURE_HIGH_RES = "capture_high_res";
    String CAPTURE_ENERGY_PROBE = "capture_energy_probe";
    String CAPTURE_ENERGY_DAQ = "capture_energy_daq";
    String CAPTURE_ENERGY_CHANNELS = "capture_energy_channels";
    /**
     * These two also carry the trailing underscore in the constant name itself, matching their
     * values.
     */
    String CAPTURE_CORES_ = "capture_cores_";
    String CAPTURE_CLUSTERS_ = "capture_clusters_";
}
