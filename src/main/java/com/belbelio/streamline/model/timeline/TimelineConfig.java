/*
 * Stores the layout of a timeline view: an ordered list of chart configurations, plus handle
 * width, zoom scale, scroll position and two optional range selections. It saves and restores this
 * layout as a versioned XML element. load(File) resets, opens a parser and hands each matching
 * top-level element to load(XMLParser), which checks the version, reads the attributes and loads
 * each chart child into a new ChartConfig. save(File) wraps save(XMLGenerator) between document
 * start and end, and version 3 is the only version written or accepted.
 */
package com.belbelio.streamline.model.timeline;

import com.belbelio.eclipse.toolkit.utility.io.FileUtils;
import com.belbelio.eclipse.toolkit.utility.io.XMLGenerator;
import com.belbelio.eclipse.toolkit.utility.io.XMLParser;
import com.belbelio.streamline.editortabs.timeline.CSMSelection;
import com.belbelio.streamline.editortabs.timeline.calipers.CaliperSelection;
import com.belbelio.streamline.common.model.InvalidVersionException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TimelineConfig implements Cloneable {
    public static final String TAG = "timeline_configuration";

    /**
     * On load, versions above the current one or below the minimum are rejected; with both set to
     * 3, only version 3 passes.
     */
    private static final int CURRENT_VERSION = 3;
    private static final int MINIMUM_VERSION = 3;

    private static final String ATTR_VERSION = "version";
    private static final String ATTR_HANDLE_WIDTH = "handle_width";
    private static final String ATTR_SCALE = "scale";
    private static final String ATTR_SCROLL = "scroll";
    private static final String ATTR_CSM_START = "csm_start";
    private static final String ATTR_CSM_END = "csm_end";
    private static final String ATTR_CSM_SCALE = "csm_scale";
    private static final String ATTR_CALIPER_START = "caliper_start";
    private static final String ATTR_CALIPER_END = "caliper_end";

    /**
     * This class owns the list. Callers get a read-only view and change the list only through the
     * add, insert and remove methods.
     */
    private ArrayList<ChartConfig> mCharts;
    private int mHandleWidth = 0;
    private int                    mScale = 0;
    private int                    mScrollIndex = 0;
    private CSMSelection           mCSMSelection = null;
    private CaliperSelection       mCaliperSelection = null;

    /**
     * Set when a load completes and cleared by reset.
     */
    private boolean mLoadedFromFile;

    public TimelineConfig() {
        reset();
    }

    @Override
    public TimelineConfig clone() {
        // The copy starts from reset, and then only the charts and handle width are copied, so its
        // scale, scroll index and both selections keep their field defaults of 0, 0 and null.
        TimelineConfig copy = new TimelineConfig();
        // Each chart is cloned, so later edits to the charts of either configuration stay
        // separate.
        for (ChartConfig config : mCharts) {
            copy.mCharts.add(config.clone());
        }
        copy.setHandleWidth(this.getHandleWidth());
        return copy;
    }

    /**
     * @return
     *         <code>true</code> if the timeline matches the same configuration
     */
    public boolean matches(TimelineConfig cfg) {
        // Only the chart lists are compared, pair by pair in order; handle width, scale, scroll
        // and selections do not affect the result, and two empty lists match.
        final int count = mCharts.size();
        if (count == cfg.mCharts.size()) {
            for (int i = 0; i < count; i++) {
                if (!mCharts.get(i).matches(cfg.mCharts.get(i))) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    public void reset() {
        // A new list is created instead of clearing the old one, so a view returned by getCharts
        // before this call keeps showing the old charts. Scale, scroll index and selections are
        // not changed here.
        mCharts = new ArrayList<ChartConfig>();
        mLoadedFromFile = false;
        mHandleWidth = 0;
    }

    public boolean isLoadedFromFile() {
        return mLoadedFromFile;
    }

    public int getIndexOf(ChartConfig chart) {
        // Returns -1 when the chart is not in the list.
        return mCharts.indexOf(chart);
    }

    public List<ChartConfig> getCharts() {
        // The view shows later changes to this list until reset replaces the list.
        return Collections.unmodifiableList(mCharts);
    }

    public ChartConfig addNewChartConfiguration() {
        ChartConfig chart = new ChartConfig();
        mCharts.add(chart);
        return chart;
    }
    
    public int getHandleWidth() {
        return mHandleWidth;
    }
    
    public void setHandleWidth(int handleWidth) {
        mHandleWidth = handleWidth;
    }

    public int getScale() {
        return mScale;
    }

    public void setScale(int scale) {
        mScale = scale;
    }

    public int getScrollIndex() {
        return mScrollIndex;
    }

    public void setScrollIndex(int scrollIndex) {
        mScrollIndex = scrollIndex;
    }

    public CSMSelection getCSMSelection() {
        return mCSMSelection;
    }

    public void setCSMSelection(CSMSelection csmSelection) {
        mCSMSelection = csmSelection;
    }

    public CaliperSelection getCaliperSelection() {
        return mCaliperSelection;
    }

    public void setCaliperSelection(CaliperSelection caliperSelection) {
        mCaliperSelection = caliperSelection;
    }

    public void insert(ChartConfig chart, int index) {
        // As with List.add, the index must be between 0 and the size, or an
        // IndexOutOfBoundsException is thrown.
        mCharts.add(index, chart);
    }

    public void remove(ChartConfig chart) {
        mCharts.remove(chart);
    }

    /**
     * Loads the timeline configuration from the supplied XML file.
     *
     * @param file
     *            the non-<code>null</code> XML file.
     * @throws IOException
     *             when the file cannot be read.
     * @throws InvalidVersionException
     *             when the file version is incompatible.
     */
    public void load(File file) throws IOException {
        // Charts are cleared first, so loading a file replaces the chart list instead of adding to
        // it.
        reset();

        XMLParser in = null;
        try {
            in = XMLParser.create(file);

            String element;
            while ((element = in.nextTag()) != null) {
                // Other top-level elements are skipped. Because load(XMLParser) does not reset, a
                // file with several timeline elements adds all their charts to the same list.
                if (TimelineConfig.TAG.equals(element)) {
                    load(in);
                } else {
                    in.skip();
                }
            }
        } finally {
            // This runs even when parsing throws, and in that case this method does not set the
            // loaded flag below.
            FileUtils.ignoredClose(in);
        }

        mLoadedFromFile = true;
    }

    /**
     * Loads the timeline configuration from the supplied input stream. It is
     * assumed that a start element of name {@link #TAG} has already been
     * consumed.
     *
     * @param in
     *            a non-<code>null</code> input stream.
     * @throws IOException
     *             when the input stream cannot be read.
     * @throws InvalidVersionException
     *             when the file version is incompatible.
     */
    public void load(XMLParser in) throws IOException {
        // The marker limits the child loop below to elements inside this one.
        final String marker = in.getMarker();

        // A missing version reads as 0, which is below the minimum, so such a file is rejected as
        // too old.
        int version = in.getIntegerAttribute(ATTR_VERSION, 0);
        if (version > CURRENT_VERSION) {
            throw InvalidVersionException.createVersionTooNewException(TimelineConfig_LS.FILE_TYPE);
        } else if (version < MINIMUM_VERSION) {
            throw InvalidVersionException.createVersionTooOldException(TimelineConfig_LS.FILE_TYPE);
        }

        setHandleWidth(in.getIntegerAttribute(ATTR_HANDLE_WIDTH, 0));
        setScale(in.getIntegerAttribute(ATTR_SCALE, 0));
        // A value of -1 stands for no saved scroll position.
        setScrollIndex(in.getIntegerAttribute(ATTR_SCROLL, -1));

        // A selection is restored only when both of its ends are present; if either is missing,
        // the current selection stays as it was.
        if (in.hasAttribute(ATTR_CALIPER_START) && in.hasAttribute(ATTR_CALIPER_END)) {
            setCaliperSelection(new CaliperSelection(in.getIntegerAttribute(ATTR_CALIPER_START),
                    in.getIntegerAttribute(ATTR_CALIPER_END)));
        }

        if (in.hasAttribute(ATTR_CSM_START) && in.hasAttribute(ATTR_CSM_END)) {
            // The third argument is always 1. The scale defaults to 1 when its attribute is
            // missing, and otherwise reads back what save wrote from getSetScale.
            setCSMSelection(new CSMSelection(in.getIntegerAttribute(ATTR_CSM_START),
                    in.getIntegerAttribute(ATTR_CSM_END),
                    1, in.getIntegerAttribute(ATTR_CSM_SCALE, 1)));
        }

        String element;
        while ((element = in.nextTag(marker)) != null) {
            if ("chart".equals(element)) {
                // Each chart child is appended before it loads, so the chart order follows the
                // file.
                addNewChartConfiguration().load(in);
            } else {
                // Not interested in other information
                in.skip();
            }
        }

        // The flag is also set here, so a caller that loads straight from a parser sees it too.
        mLoadedFromFile = true;
    }

    /**
     * Saves a timeline configuration to the supplied XML file.
     *
     * @param file
     *            the non-<code>null</code> XML file.
     * @throws IOException
     *             when there is a problem writing to the file.
     */
    public void save(File file) throws IOException {
        XMLGenerator out = null;
        try {
            // If create throws, out stays null and the finally block has nothing to close.
            out = XMLGenerator.create(file);
            out.startDocument();

            save(out);

            out.endDocument();
        } finally {
            if (out != null) {
                out.close();
            }
        }
    }

    /**
     * Saves a timeline configuration to the supplied output stream.
     *
     * @param out
     *            a non-<code>null</code> output stream.
     * @throws IOException
     *             when there is a problem writing to the output stream.
     */
    public void save(XMLGenerator out) throws IOException {
        // A full start tag is used, not an empty one, because the chart elements are written
        // inside it before endTag closes it.
        out.startTag(TAG);
        out.addAttribute(ATTR_VERSION, CURRENT_VERSION);
        out.addAttribute(ATTR_HANDLE_WIDTH, getHandleWidth());
        out.addAttribute(ATTR_SCALE, getScale());
        out.addAttribute(ATTR_SCROLL, getScrollIndex());
        // Each selection is written only when it is set, and load restores it only when both its
        // start and end attributes exist.
        if (getCSMSelection() != null) {
            out.addAttribute(ATTR_CSM_START, getCSMSelection().start());
            out.addAttribute(ATTR_CSM_END, getCSMSelection().end());
            out.addAttribute(ATTR_CSM_SCALE, getCSMSelection().getSetScale());
        }
        if (getCaliperSelection() != null) {
            out.addAttribute(ATTR_CALIPER_START, getCaliperSelection().left());
            out.addAttribute(ATTR_CALIPER_END, getCaliperSelection().right());
        }

        for (ChartConfig config : mCharts) {
            config.save(out);
        }

        out.endTag();
    }
}
