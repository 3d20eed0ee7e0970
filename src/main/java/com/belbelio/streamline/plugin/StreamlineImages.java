/*
 * Holds the file names of the plug-in's images as public string constants, one per image, with no
 * logic of its own. StreamlinePlugin.initializeImageRegistry passes this class object, together
 * with the plug-in ID, to Images.registerImages. StreamlinePlugin.getImage and getImageDescriptor
 * then look images up in that registry by a string name. Each value is a bare file name with its
 * extension, .png or .gif, and no directory part. Every field is a compile-time constant, so javac
 * copies the string into each class that reads it, and a changed value only reaches those callers
 * once they are recompiled.
 */
package com.belbelio.streamline.plugin;

/**
 * Silences the IDE inspections for hard-coded string literals and missing Javadoc, since every
 * member here is a literal file name with no doc comment.
 */
@SuppressWarnings({"HardCodedStringLiteral", "JavaDoc"})
public class StreamlineImages {
    // Each value must match its image file letter for letter, including case and extension. The
    // extension can't be inferred from a group: ANALYSIS_EXPORT and ANALYSIS_FILE name .gif files,
    // while ANALYSIS_POSTER beside them names a .png.
    public static final String ANALYSIS_EXPORT         = "AnalysisExport.gif";
    public static final String ANALYSIS_FILE           = "AnalysisFile.gif";
    public static final String ANALYSIS_POSTER         = "AnalysisPoster.png";
    public static final String ARM_LOGO                = "ARMLogo.png";
    public static final String ARM_WITH_MALI_LOGO      = "ARMwithMaliLogo.png";
    // BAD and MINI_BAD further down name two separate files, a full-size and a mini form.
    // ANALYSIS_POSTER with MINI_ANALYSIS_POSTER, and CAPTURE_POSTER with MINI_CAPTURE_POSTER, pair
    // the same way. The block is kept roughly in name order, so the two halves of a pair sit
    // apart.
    public static final String BAD                     = "Bad.png";
    public static final String BAR_CHARTS              = "BarCharts.png";
    public static final String BINOCULARS              = "Binoculars.gif";
    public static final String CALL_CHAIN              = "CallChain.gif";
    public static final String CALL_GRAPH              = "CallGraph.png";
    public static final String CAMERA                  = "Camera.png";
    public static final String CAPTURE_POSTER          = "CapturePoster.png";
    public static final String CHART_CONFIG            = "ChartConfig.png";
    // The CHART_CONFIG_* entries extend the CHART_CONFIG stem. TIMELINE_CHART_CONFIG_TIMELINE_ICON
    // shares part of that name but is listed with the TIMELINE group.
    public static final String CHART_CONFIG_ADD_REMOVE_BUTTONS  = "ChartConfigAddRemoveButtons.png";
    public static final String CHART_CONFIG_CHART_TYPE_ICONS  = "ChartConfigChartTypeIcons.png";
    public static final String CHART_CONFIG_CHECKBOX  = "ChartConfigCheckBox.png";
    public static final String CHART_CONFIG_ROW         = "ChartConfigRow.png";
    public static final String CHART_CONFIG_ROW_CONTAINER = "ChartConfigRowContainer.png";
    public static final String CHART_CONFIG_SNIPPET_ICONS = "ChartConfigSnippetIcons.png";
    public static final String CODE_VIEW               = "CodeView.gif";
    public static final String COLLAPSE_ALL            = "CollapseAll.gif";
    // COLLAPSE_IMAGE and EXPAND_IMAGE point at lower-case, underscore-separated file names, unlike
    // the CamelCase names around them. COLLAPSE_ALL and EXPAND_ALL are different files again, both
    // .gif. Renaming any of these files means editing the matching value here.
    public static final String COLLAPSE_IMAGE          = "collapse_image.png";
    // COMMIT_DIM, DELETE_DIM, NEW_SERIES_DIM and TARGET_DISABLED each name a file of their own,
    // beside a base image with the same stem.
    public static final String COMMIT                  = "Commit.png";
    public static final String COMMIT_DIM              = "CommitDim.png";
    public static final String COMPACT_VIEW            = "CompactView.gif";
    public static final String COUNTERS                = "Counters.png";
    public static final String CPU_ICON                = "CpuIcon.png";
    public static final String DELETE                  = "Delete.png";
    public static final String DELETE_DIM              = "DeleteDim.png";
    public static final String DISASSEMBLY             = "Disassembly.png";
    public static final String EXPAND_ALL              = "ExpandAll.gif";
    public static final String EXPAND_IMAGE            = "expand_image.png";
    public static final String EXPORT                  = "Export.gif";
    public static final String EYE                     = "Eye.png";
    public static final String FUNCTION                = "Function.png";
    public static final String FUNCTIONS               = "Functions.png";
    public static final String GEAR                    = "Gear.png";
    public static final String HEARTBEAT               = "Heartbeat.png";
    public static final String HELP                    = "Help.png";
    public static final String IMAGE_ERROR             = "ImageError.png";
    public static final String IMPORT                  = "Import.gif";
    public static final String INLINED_ELSEWHERE       = "InlinedElsewhere.png";
    public static final String INLINED_HERE            = "InlinedHere.png";
    // LIVE_ICON is a .gif, while the LIVE_TOOLBAR_ICON_* entries below it are all .png files.
    public static final String LIVE_ICON               = "LiveIcon.gif";
    public static final String LIVE_TOOLBAR_ICON_HALT  = "LiveToolbarIconHalt.png";
    public static final String LIVE_TOOLBAR_ICON_LEFT  = "LiveToolbarIconLeft.png";
    public static final String LIVE_TOOLBAR_ICON_RIGHT = "LiveToolbarIconRight.png";
    public static final String LIVE_TOOLBAR_ICON_STOP_CAPTURE = "LiveToolbarIconStopCapture.png";
    public static final String LOG                     = "Log.gif";
    // MINIMAP is not one of the mini pairs: it names its own .gif, spelled MiniMap in the file.
    public static final String MINI_ANALYSIS_POSTER    = "MiniAnalysisPoster.png";
    public static final String MINI_BAD                = "MiniBad.png";
    public static final String MINI_CAPTURE_POSTER     = "MiniCapturePoster.png";
    public static final String MINIMAP                 = "MiniMap.gif";
    public static final String NEW_CHART               = "NewChart.png";
    public static final String NEW_SERIES              = "NewSeries.png";
    public static final String NEW_SERIES_DIM          = "NewSeriesDim.png";
    public static final String PROGRAM_FILE            = "ProgramFile.png";
    public static final String PROGRAM_FILE_NEW        = "ProgramFileNew.png";
    public static final String PROGRAM_WORKSPACE_FILE_NEW = "ProgramWorkspaceFileNew.png";
    public static final String RESET_CALIPERS_ICON     = "ResetCalipersIcon.png";
    public static final String SOURCE_FILE             = "SourceFile.gif";
    public static final String STACK                   = "Stack.gif";
    public static final String START_CAPTURE           = "StartCapture.png";
    public static final String STREAMLINE_LOGO_16      = "StreamlineLogo16.png";
    public static final String SUMMARY                 = "Summary.png";
    public static final String SUMMARY_BLOCK_TITLES    = "SummaryBlockTitles.png";
    public static final String SUMMARY_CONTENT_BOX_BG  = "SummaryContentBoxBg.png";
    public static final String SUMMARY_CONTENT_BOX_BG_EDGE = "SummaryContentBoxBgEdge.png";
    public static final String SUMMARY_CONTENT_BOX_BG_FILL = "SummaryContentBoxBgFill.png";
    public static final String SUMMARY_CONTENT_BOX_TAG_BLUE = "SummaryContentBoxTagBlue.png";
    public static final String SUMMARY_CONTENT_BOX_TAG_GREEN = "SummaryContentBoxTagGreen.png";
    // The constant name and the file name are spelled differently here, so find the file by this
    // value, not by the constant's name.
    public static final String SUMMARY_CONTENT_BOX_TAG_ORGANE = "SummaryContentBoxTagOrange.png";
    public static final String SUMMARY_CONTENT_BOX_TAG_RED = "SummaryContentBoxTagRed.png";
    public static final String TARGET                  = "Target.png";
    public static final String TARGET_DISABLED         = "TargetDisabled.png";
    public static final String TIMELINE                = "Timeline.gif";
    public static final String TIMELINE_BOOKMARK       = "TimelineBookmark.png";
    // The file name uses the plural Bookmarks while the constant uses BOOKMARK, so the value is
    // what ties the two together.
    public static final String TIMELINE_BOOKMARK_POPUP = "TimelineBookmarksPopup.png";
    public static final String TIMELINE_CALIPER        = "TimelineCaliper.png";
    public static final String TIMELINE_CHART_CONFIG_TIMELINE_ICON = "TimelineChartConfigTimelineIcon.png";
    public static final String TIMELINE_CROSS_SECTION_HANDLE = "TimelineCrossSectionHandle.png";
    // The four TIMELINE_CSM_FRACTIONAL_FILL_* entries form two left/right pairs, one plain and one
    // for processes, and each half is a separate file.
    public static final String TIMELINE_CSM_FRACTIONAL_FILL_LEFT = "TimelineCSMFractionalFillLeft.png";
    public static final String TIMELINE_CSM_FRACTIONAL_FILL_RIGHT = "TimelineCSMFractionalFillRight.png";
    public static final String TIMELINE_CSM_FRACTIONAL_FILL_PROCESSES_LEFT = "TimelineCSMFractionalFillProcessesLeft.png";
    public static final String TIMELINE_CSM_FRACTIONAL_FILL_PROCESSES_RIGHT = "TimelineCSMFractionalFillProcessesRight.png";
    public static final String TIMELINE_DIVIDER_TEXTURE = "TimelineDividerTexture.png";
    public static final String TIMELINE_HANDLE_SOLO_LED = "TimelineHandleSoloLED.png";
    public static final String TIMELINE_HANDLE_THREAD_BUTTON = "TimelineHandleThreadButton.png";
    public static final String TIMELINE_LOUPE_HIGHLIGHT = "TimelineLoupeHighlight.png";
    public static final String TIMELINE_OFFSET_ADJUSTMENT_ICON = "TimelineOffsetAdjustmentIcon.png";
    public static final String TIMELINE_OFFSET_ADJUSTMENT_SPRITES = "TimelineOffsetAdjustmentSprites.png";
    public static final String TIMELINE_SNAP_HOOK      = "TimelineSnapHook.png";
    public static final String TIMELINE_SNIPPET_EXPORT_ICON = "TimelineSnippetExportIcon.png";
    public static final String TIMELINE_SNIPPET_IMPORT_ICON = "TimelineSnippetImportIcon.png";
    public static final String TIMELINE_SPRITES        = "TimelineSprites.png";
    // In the TIMELINE_TOOLBAR_* values the word order differs from the constant names, for example
    // TIMELINE_TOOLBAR_BOOKMARK_ICON maps to TimelineToolbarIconBookmark.png. Searches for a file
    // name should therefore use the value.
    public static final String TIMELINE_TOOLBAR_BOOKMARK_ICON = "TimelineToolbarIconBookmark.png";
    public static final String TIMELINE_TOOLBAR_CALIPERS_ICON = "TimelineToolbarIconCalipers.png";
    public static final String TIMELINE_TOOLBAR_DISPLAY_BACKGROUND = "TimelineToolbarDisplayBackground.png";
    public static final String TIMELINE_TOOLBAR_DISPLAY_LED_DIGITS = "TimelineToolbarDisplayLEDDigits.png";
    public static final String TIMELINE_TOOLBAR_DISPLAY_LED_IDS = "TimelineToolbarDisplayLEDIds.png";
    public static final String TIMELINE_TOOLBAR_ICON_PIN_MODE = "TimelineToolbarIconPinMode.png";
    public static final String TIMELINE_TOOLBAR_LOG_ICON = "TimelineToolbarLogIcon.png";
    public static final String TIMELINE_TOOLBAR_SAMPLES_ICON = "TimelineToolbarIconSamples.png";
    // The file name carries a trailing 2 that the constant does not, so only this value links the
    // key to its file.
    public static final String TIMELINE_TOOLBAR_XRAY_ICON = "TimelineToolbarIconXray2.png";
    public static final String TIMELINE_TOOLBAR_ZOOM_IN_ICON = "TimelineToolbarIconZoomIn.png";
    public static final String TIMELINE_TOOLBAR_ZOOM_OUT_ICON = "TimelineToolbarIconZoomOut.png";
    public static final String TIMELINE_VALUE_PIN      = "TimelineValuePin.png";
    public static final String TOGGLE_SYSTEM_FUNCTIONS = "ToggleSystemFunctions.png";
    public static final String TOGGLE_UNCALLED_FUNCTIONS = "ToggleUncalledFunctions.png";
    public static final String TOOLBAR_COMMUNITY_EDITION_BADGE = "ToolbarCommunityEditionBadge.png";
    public static final String TOOLBAR_DISPLAY_BACKGROUND = "ToolbarDisplayBackground.png";
    public static final String TOOLBAR_EBS_BADGE       = "ToolbarEBSBadge.png";
    public static final String TOOLBAR_ICON_COLLAPSE_ALL = "ToolbarIconCollapseAll.png";
    public static final String TOOLBAR_ICON_DISASSEMBLY = "ToolbarIconDisassembly.png";
    public static final String TOOLBAR_ICON_EDIT_SOURCE = "ToolbarIconEditSource.png";
    public static final String TOOLBAR_ICON_EXPAND_ALL = "ToolbarIconExpandAll.png";
    public static final String TOOLBAR_ICON_EXPORT     = "ToolbarIconExport.png";
    public static final String TOOLBAR_ICON_FIND       = "ToolbarIconFind.png";
    public static final String TOOLBAR_ICON_FUNCTIONS  = "ToolbarIconFunctions.png";
    public static final String TOOLBAR_ICON_HELP       = "ToolbarIconHelp.png";
    public static final String TOOLBAR_ICON_PERCENT    = "ToolbarIconPercent.png";
    public static final String TOOLBAR_ICON_SHOW_MINI_MAP = "ToolbarIconShowMiniMap.png";
    public static final String TOOLBAR_ICON_SHOW_SYSTEM_FUNCTIONS = "ToolbarIconShowSystemFunctions.png";
    public static final String TOOLBAR_ICON_SHOW_UNCALLED_FUNCTIONS = "ToolbarIconShowUncalledFunctions.png";
    public static final String TOOLBAR_ICON_TOTAL      = "ToolbarIconTotal.png";
    public static final String TOOLBAR_WARNINGS_BADGE  = "ToolbarWarningsBadge.png";
    public static final String VISUAL_ANNOTATION_BLANK = "VisualAnnotationBlank.png";
    // The value adds Pattern to the name, so the constant and the file name differ.
    public static final String VISUAL_ANNOTATION_LOADING = "VisualAnnotationLoadingPattern.png";
    public static final String VISUAL_ANNOTATION_MARKER_CUE  = "VisualAnnotationMarkerCue.png";
    public static final String VISUAL_ANNOTATION_TEXT_BUBBLE = "VisualAnnotationTextBubble.png";
    public static final String WARNING                = "Warning.png";
    public static final String WARNING_SEVERITY_ICONS = "WarningSeverityIcons.png";
    public static final String ZOOM                   = "Zoom.png";

    // PIE_CHART, PIE_CHART_MASK and PIE_CHART_SHADING name three separate files, kept after the
    // main block rather than in name order.
    public static final String PIE_CHART = "PieChart.png";
    public static final String PIE_CHART_MASK = "PieChartMask.png";
    public static final String PIE_CHART_SHADING = "PieChartShading.png";

}
