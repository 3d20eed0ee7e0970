/*
 * Holds the saved view state of a capture timeline (scale, scroll, divider, calipers,
 * cross-section markers, filters, heat-map row ids, chart and CAM configurations) and reads and
 * writes it as one XML element. The static load scans a file for that element, builds an instance
 * and fills it through the private load, which checks the version attribute before anything else.
 * save opens a generator and writes the same attributes and children through the private save. The
 * fallbacks the private load uses, such as -1 for markers, match the field initialisers and the
 * third arguments save passes to addAttributeNot. clone gives a copy that shares no list or set
 * with its source.
 */
package com.belbelio.streamline.model.capture;

import com.belbelio.streamline.common.model.InvalidVersionException;
import com.belbelio.streamline.common.utility.io.XMLGenerator;
import com.belbelio.streamline.common.utility.io.XMLParser;

import gnu.trove.iterator.TIntIterator;
import gnu.trove.set.hash.TIntHashSet;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

public class TimelineConfig implements Cloneable {

    /**
     * Files are accepted only with a version from MINIMUM_VERSION to CURRENT_VERSION inclusive, so
     * 9 or 10; save always writes CURRENT_VERSION.
     */
    private static final int CURRENT_VERSION = 10;
    private static final int MINIMUM_VERSION = 9;
    private static final String TAG = "capture_configuration";
    private static final String ATTR_VERSION = "version";
    private static final String ATTR_HANDLE_WIDTH = "handle_width";
    private static final String ATTR_SCALE = "scale";
    private static final String ATTR_SCROLL = "scroll";
    private static final String ATTR_DIVIDER = "divider";
    private static final String ATTR_CSM_LEFT = "csm_left";
    private static final String ATTR_CSM_RIGHT = "csm_right";
    private static final String ATTR_CALIPER_LEFT = "caliper_left";
    private static final String ATTR_CALIPER_RIGHT = "caliper_right";
    private static final String ATTR_DETAIL_AREA_MODE = "detail_area_mode";
    private static final String ATTR_IS_FROM_LIVE = "is_from_live";
    private static final String ATTR_SHOW_BOOKMARKS = "show_bookmarks";
    private static final String ATTR_SHOW_ALL_CAM_CONNECTIONS = "show_all_cam_connections";
    private static final String ATTR_TEMPLATE = "template";
    private static final String ATTR_HEATMAP_FILTER = "heatmap_filter";
    private static final String ATTR_ANNOTATION_FILTER = "annotation_filter";
    private static final String ATTR_HEATMAP_SHOW_AVERAGE_PER_CORE = "heatmap_average_per_core";
    private static final String ATTR_FOCUS_SOURCE = "focus_source";
    private static final String TAG_OPEN_HEATMAP_ROW = "open_heatmap_row";
    private static final String TAG_SELECTED_HEATMAP_ROW = "selected_heatmap_row";
    private static final String ATTR_ID = "id";
    /**
     * Used both as the initial scale and as the private load's fallback when the scale attribute
     * is absent.
     */
    private static final int DEFAULT_SCALE = 60;

    /**
     * Turns null into the empty string, so the template and filter fields set through setters stay
     * non-null for addAttributeNotEmpty in save and for callers of the getters.
     */
    private static final @NonNull String filter(final @Nullable String str) {
        return str == null ? "" : str;
    }

    /**
     * Reads tags in order and skips each one that is not TAG. The first TAG found fills a new
     * instance, and any later ones are never read. If the end comes without one, even for an empty
     * file, try-with-resources closes the parser and the too-old exception below is thrown.
     */
    public static final @NonNull TimelineConfig load(final @NonNull File config)
            throws IOException {
        try (XMLParser parser = XMLParser.create(config)) {
            while (true) {
                final String tag = parser.nextTag();
                if (tag == null) {
                    break;
                }
                else if (TAG.equals(tag)) {
                    final TimelineConfig result = new TimelineConfig();
                    result.load(parser);
                    return result;
                }
                else {
                    parser.skip();
                }
            }
        }
        throw InvalidVersionException.createReportDirectoryVersionTooOldException();
    }

    /**
     * Owned by this instance: clone replaces it and load clears it. getCharts hands out this same
     * list, so a caller's edits change this config.
     */
    private @NonNull List<@NonNull ChartAndSeriesConfig> mCharts =
            new ArrayList<>();
    private int mHandleWidth;
    private int mScale = DEFAULT_SCALE;
    private long mScrollPosition;
    /**
     * -1 here and for the four caliper and marker positions below is the unset value: load falls
     * back to -1 when the attribute is absent, and save passes -1 as its third argument to
     * addAttributeNot.
     */
    private int mDividerPosition = -1;
    private long mCalipersLeft = -1;
    private long mCalipersRight = -1;
    private long mCrossSectionMarkerLeft = -1;
    private long mCrossSectionMarkerRight = -1;
    private String mDetailAreaMode;
    /**
     * Set by save(File, boolean) and by load. While true, the detail area mode is neither written
     * nor read, and load leaves it null.
     */
    public boolean mIsFromLive;
    private String mTemplate = "";
    /**
     * Same literal as the fallback load uses when the focus source attribute is absent.
     */
    private String mFocusSource = "CPU Activity";
    private String mHeatMapFilterRegex = "";
    private String mAnnotationFilterRegex = "";

    /**
     * Each id is written as its own child element. Being a set, an id repeated in the file is
     * stored once.
     */
    private TIntHashSet mOpenHeatMapRowIds = new TIntHashSet();
    private TIntHashSet mSelectedHeatMapRowIds = new TIntHashSet();

    private boolean mShowAllCAMConnections;
    private boolean mShowBookmarks;
    private boolean mHeatmapAveragePerCore = true;

    private @NonNull List<@NonNull CAMConfig> mCamConfigs = new ArrayList<>();

    public final @NonNull ChartAndSeriesConfig addNewChartConfiguration() {
        final ChartAndSeriesConfig result = new ChartAndSeriesConfig();
        mCharts.add(result);
        return result;
    }

    public final void addNewChartConfiguration(final @NonNull ChartAndSeriesConfig config) {
        mCharts.add(config);
    }

    /**
     * Used by load so that each cam child element gets its own entry, kept in file order.
     */
    private CAMConfig addNewCamConfiguration() {
        final CAMConfig result = new CAMConfig();
        mCamConfigs.add(result);
        return result;
    }

    @Override
    public final TimelineConfig clone() {
        try {
            // super.clone copies every field, so the lists and sets still point at this
            // instance's. Each is replaced next so that edits to one copy never reach the other.
            // Strings and primitives can stay shared.
            final TimelineConfig configuration = (TimelineConfig) super.clone();
            configuration.mCharts = new ArrayList<>();
            configuration.mCamConfigs = new ArrayList<>();
            configuration.mOpenHeatMapRowIds = new TIntHashSet(mOpenHeatMapRowIds);
            configuration.mSelectedHeatMapRowIds = new TIntHashSet(mSelectedHeatMapRowIds);
            // Chart and CAM entries are cloned one by one, in order, so the copy also owns its
            // elements.
            for (final ChartAndSeriesConfig chartConfiguration : mCharts) {
                configuration.mCharts.add(chartConfiguration.clone());
            }
            mCamConfigs.forEach(
                    (config) -> configuration.mCamConfigs.add(config.clone()));
            return configuration;
        }
        catch (final CloneNotSupportedException ex) {
            // Not reached, because the class implements Cloneable and super.clone therefore does
            // not throw.
            throw new AssertionError();
        }
    }

    public final String getAnnotationFilter() {
        return mAnnotationFilterRegex;
    }

    public final long getCalipersLeft() {
        return mCalipersLeft;
    }

    public final long getCalipersRight() {
        return mCalipersRight;
    }

    public final @NonNull List<@NonNull ChartAndSeriesConfig> getCharts() {
        return mCharts;
    }

    public final long getCrossSectionMarkerLeft() {
        return mCrossSectionMarkerLeft;
    }

    public final long getCrossSectionMarkerRight() {
        return mCrossSectionMarkerRight;
    }

    public final String getDetailAreaMode() {
        return mDetailAreaMode;
    }

    public final int getDividerPosition() {
        return mDividerPosition;
    }

    public final String getFocusSource() {
        return mFocusSource;
    }

    public final int getHandleWidth() {
        return mHandleWidth;
    }

    public final String getHeatMapFilter() {
        return mHeatMapFilterRegex;
    }

    /**
     * Returns the live set, so adding or removing ids changes what save writes.
     */
    public final TIntHashSet getOpenHeatMapRowIds() {
        return mOpenHeatMapRowIds;
    }

    public final int getScale() {
        return mScale;
    }

    public final long getScrollPosition() {
        return mScrollPosition;
    }

    public final TIntHashSet getSelectedHeatMapRowIds() {
        return mSelectedHeatMapRowIds;
    }

    public final boolean isHeatmapAveragePerCore() {
        return mHeatmapAveragePerCore;
    }

    public final void setHeatmapAveragePerCore(final boolean heatmapAveragePerCore) {
        this.mHeatmapAveragePerCore = heatmapAveragePerCore;
    }

    public final String getTemplate() {
        return mTemplate;
    }

    public final void save(final @NonNull File file, final boolean fromLive) throws IOException {
        // Stored on the instance rather than used only for this write. It stays set after the call
        // and decides whether the private save writes the detail area mode.
        mIsFromLive = fromLive;
        try (XMLGenerator generator = XMLGenerator.create(file)) {
            generator.startDocument();
            save(generator);
            generator.endDocument();
        }
    }

    public final void setAnnotationFilter(final String annotationFilterRegex) {
        mAnnotationFilterRegex = filter(annotationFilterRegex);
    }

    public final void setCalipersLeft(final long calipersLeft) {
        mCalipersLeft = calipersLeft;
    }

    public final void setCalipersRight(final long calipersRight) {
        mCalipersRight = calipersRight;
    }

    public final void setCrossSectionMarkerLeft(final long crossSectionMarkerLeft) {
        mCrossSectionMarkerLeft = crossSectionMarkerLeft;
    }

    public final void setCrossSectionMarkerRight(final long crossSectionMarkerRight) {
        mCrossSectionMarkerRight = crossSectionMarkerRight;
    }

    public final void setDetailAreaMode(final String detailAreaMode) {
        mDetailAreaMode = detailAreaMode;
    }

    public final void setDividerPosition(final int dividerPosition) {
        mDividerPosition = dividerPosition;
    }

    public final void setFocusSource(final String focusSource) {
        mFocusSource = focusSource;
    }

    public final void setHandleWidth(final int handleWidth) {
        mHandleWidth = handleWidth;
    }

    public final void setHeatMapFilter(final String heatMapFilter) {
        mHeatMapFilterRegex = filter(heatMapFilter);
    }

    public final void setScale(final int scale) {
        mScale = scale;
    }

    public final void setScrollPosition(final long scrollPosition) {
        mScrollPosition = scrollPosition;
    }

    public final void setShowBookmarks(final boolean showBookmarks) {
        mShowBookmarks = showBookmarks;
    }

    public final void setTemplate(final String template) {
        mTemplate = filter(template);
    }

    public final boolean showBookmarks() {
        return mShowBookmarks;
    }

    private void load(final XMLParser parser) throws IOException {
        // The marker is taken before the child loop and passed to every nextTag call; the loop
        // ends when nextTag returns null.
        final String end = parser.getMarker();
        // check the version
        final int version = parser.getIntegerAttribute(ATTR_VERSION, 0);
        if (version > CURRENT_VERSION) {
            throw InvalidVersionException.createReportDirectoryVersionTooNewException();
        }
        else if (version < MINIMUM_VERSION) {
            throw InvalidVersionException.createReportDirectoryVersionTooOldException();
        }
        mHandleWidth = parser.getIntegerAttribute(ATTR_HANDLE_WIDTH);
        mScale = parser.getIntegerAttribute(ATTR_SCALE, DEFAULT_SCALE);
        mScrollPosition = parser.getLongAttribute(ATTR_SCROLL);
        mDividerPosition = parser.getIntegerAttribute(ATTR_DIVIDER, -1);
        mIsFromLive = parser.isAttributeSet(ATTR_IS_FROM_LIVE, false);
        mCalipersLeft = parser.getLongAttribute(ATTR_CALIPER_LEFT, -1);
        mCalipersRight = parser.getLongAttribute(ATTR_CALIPER_RIGHT, -1);
        mCrossSectionMarkerLeft = parser.getLongAttribute(ATTR_CSM_LEFT, -1);
        mCrossSectionMarkerRight = parser.getLongAttribute(ATTR_CSM_RIGHT, -1);
        // Live captures keep no detail area mode: it is nulled here and skipped in save.
        mDetailAreaMode = mIsFromLive ? null : parser.getAttribute(ATTR_DETAIL_AREA_MODE);
        mShowBookmarks = parser.isAttributeSet(ATTR_SHOW_BOOKMARKS);
        mShowAllCAMConnections = parser.isAttributeSet(ATTR_SHOW_ALL_CAM_CONNECTIONS);
        mFocusSource = parser.getAttribute(ATTR_FOCUS_SOURCE, "CPU Activity");
        mTemplate = parser.getAttribute(ATTR_TEMPLATE, "");
        mHeatMapFilterRegex = parser.getAttribute(ATTR_HEATMAP_FILTER, "");
        mAnnotationFilterRegex = parser.getAttribute(ATTR_ANNOTATION_FILTER, "");
        mHeatmapAveragePerCore = parser.isAttributeSet(ATTR_HEATMAP_SHOW_AVERAGE_PER_CORE, true);
        // Charts and CAMs are cleared so that an instance loaded twice does not keep entries from
        // the earlier read.
        mCharts.clear();
        mCamConfigs.clear();
        while (true) {
            final String tag = parser.nextTag(end);
            if (tag == null) {
                break;
            }
            if (TAG_OPEN_HEATMAP_ROW.equals(tag)) {
                // The id is read from the current tag's attributes before skip moves past the rest
                // of the element.
                mOpenHeatMapRowIds.add(parser.getIntegerAttribute(ATTR_ID));
                parser.skip();
            }
            else if (TAG_SELECTED_HEATMAP_ROW.equals(tag)) {
                mSelectedHeatMapRowIds.add(parser.getIntegerAttribute(ATTR_ID));
                parser.skip();
            }
            else if ("chart".equals(tag)) {
                // One chart element can yield several configs from the chart parser; all of them
                // are appended in order.
                mCharts.addAll(ChartAndSeriesXMLParser.load(parser,
                        false, Collections.emptyMap()));
            }
            else if ("cam".equals(tag)) {
                addNewCamConfiguration().load(parser);
            }
            else {
                // Unrecognised children are skipped, so a file with extra elements still loads.
                parser.skip();
            }
        }
    }

    private final void save(final XMLGenerator gen) throws IOException {
        /* store the general UI stuff */
        gen.startTag(TAG);
        // All attributes of TAG are added before the first child tag starts.
        gen.addAttribute(ATTR_VERSION, CURRENT_VERSION);
        gen.addAttribute(ATTR_HANDLE_WIDTH, mHandleWidth);
        gen.addAttribute(ATTR_SCALE, mScale);
        // Each addAttributeNot's third argument is the value the field starts with: 0 for scroll,
        // -1 for the divider and markers, false for is_from_live, and true for per-core averaging.
        gen.addAttributeNot(ATTR_SCROLL, mScrollPosition, 0L);
        gen.addAttributeNot(ATTR_DIVIDER, mDividerPosition, -1);
        gen.addAttributeNot(ATTR_IS_FROM_LIVE, mIsFromLive, false);
        gen.addAttributeNot(ATTR_CALIPER_LEFT, mCalipersLeft, -1L);
        gen.addAttributeNot(ATTR_CALIPER_RIGHT, mCalipersRight, -1L);
        gen.addAttributeNot(ATTR_CSM_LEFT, mCrossSectionMarkerLeft, -1L);
        gen.addAttributeNot(ATTR_CSM_RIGHT, mCrossSectionMarkerRight, -1L);
        if (!mIsFromLive) {
            gen.addAttribute(ATTR_DETAIL_AREA_MODE, mDetailAreaMode);
        }
        gen.addAttribute(ATTR_SHOW_BOOKMARKS, mShowBookmarks);
        gen.addAttribute(ATTR_SHOW_ALL_CAM_CONNECTIONS, mShowAllCAMConnections);
        gen.addAttribute(ATTR_FOCUS_SOURCE, mFocusSource);
        gen.addAttributeNotEmpty(ATTR_TEMPLATE, mTemplate);
        gen.addAttributeNotEmpty(ATTR_HEATMAP_FILTER, mHeatMapFilterRegex);
        gen.addAttributeNotEmpty(ATTR_ANNOTATION_FILTER, mAnnotationFilterRegex);
        gen.addAttributeNot(ATTR_HEATMAP_SHOW_AVERAGE_PER_CORE, mHeatmapAveragePerCore, true);

        TIntIterator it = mOpenHeatMapRowIds.iterator();
        while (it.hasNext()) {
            // Each id becomes its own empty child, and the addAttribute right after startEmptyTag
            // puts the id on that child. Hash-set iteration order is not fixed, so row order in
            // the file can differ between saves.
            gen.startEmptyTag(TAG_OPEN_HEATMAP_ROW);
            gen.addAttribute(ATTR_ID, it.next());
        }
        it = mSelectedHeatMapRowIds.iterator();
        while (it.hasNext()) {
            gen.startEmptyTag(TAG_SELECTED_HEATMAP_ROW);
            gen.addAttribute(ATTR_ID, it.next());
        }
        // Charts are written before CAMs. load accepts them in any order because it dispatches on
        // the tag name.
        ChartAndSeriesXMLParser.save(gen, mCharts);
        for (final CAMConfig camConfig : mCamConfigs) {
            camConfig.save(gen);
        }
        // Closes TAG only after every attribute and child has been written.
        gen.endTag();
    }

    /**
     * Returns the first CAM entry whose view id equals viewId. Without a match it returns a fresh
     * CAMConfig seeded with mShowAllCAMConnections. That fallback is not added to mCamConfigs, so
     * changes to it are not saved unless passed back through setCamConfigs. orElse builds the
     * fallback on every call, matched or not.
     */
    public @NonNull CAMConfig findCamConfig(final String viewId) {
        return mCamConfigs.stream()
                .filter((config) -> config.getViewId().equals(viewId))
                .findFirst()
                .orElse(new CAMConfig(mShowAllCAMConnections));
    }

    public void setCamConfigs(final @NonNull List<@NonNull CAMConfig> config) {
        // Copies the given elements into the owned list rather than keeping the caller's list; the
        // elements themselves are shared.
        mCamConfigs.clear();
        mCamConfigs.addAll(config);
    }

    public void removeAllChartAndSeriesConfigs() {
        mCharts.clear();
    }

    public void addChartAndSeriesConfigs(final @NonNull List<@NonNull ChartAndSeriesConfig> chartAndSeriesConfigs) {
        mCharts.addAll(chartAndSeriesConfigs);
    }

    /**
     * Keeps the first of each group of charts that match and drops the later ones, preserving
     * order. For example, take [A, B, A2, A3] where A2 and A3 match A. At i=0, B is kept so j
     * moves to 2, A2 is removed, then A3 shifts to index 2 and is removed, leaving [A, B]. The
     * work grows with the square of the chart count.
     */
    public void removeDuplicates() {
        for(int i = 0; i < mCharts.size(); i++) {
            final ChartAndSeriesConfig chartAndSeriesConfig = mCharts.get(i);
            int j = i + 1;
            while (j < mCharts.size()) {
                if (chartAndSeriesConfig.matches(mCharts.get(j), true)) {
                    // the next element shifts into index j, so j stays
                    mCharts.remove(j);
                } else {
                    ++j;
                }
            }
        }
    }
}
