/*
 * Holds one chart series: a name, tooltip, colour, alpha and the set of thread ids it counts. The
 * XML constructor reads the ids from id children, or in exclude mode starts from the supplied id
 * set and removes them; the second constructor builds the inverse series. isValid combines the
 * loaded set with optional filter and selection sets. ThreadChart sets and clears those sets, and
 * process ids are expanded into their thread ids through Charts.
 */
package com.belbelio.streamline.model.chart;

import com.belbelio.eclipse.toolkit.utility.io.XMLParser;

import gnu.trove.TIntHashSet;

import java.io.IOException;

import org.eclipse.swt.graphics.RGB;

public class ThreadChartSource implements ChartSource {
    public static final String TAG_SOURCE = "source"; //$NON-NLS-1$
    private static final String TAG_ID = "id"; //$NON-NLS-1$
    private static final String ATTR_NAME = "name"; //$NON-NLS-1$
    private static final String ATTR_DESCRIPTION = "description"; //$NON-NLS-1$
    private static final String ATTR_RED = "red"; //$NON-NLS-1$
    private static final String ATTR_GREEN = "green"; //$NON-NLS-1$
    private static final String ATTR_BLUE = "blue"; //$NON-NLS-1$
    private static final String ATTR_ALPHA = "alpha"; //$NON-NLS-1$
    private static final String ATTR_ID = "id"; //$NON-NLS-1$
    private static final String ATTR_EXCLUDE = "exclude"; //$NON-NLS-1$
    private static final String EMPTY = ""; //$NON-NLS-1$
    private String mName;
    private String mDescription;
    private RGB mRGB;
    private int mAlpha;
    private TIntHashSet mSelectionLoaded;
    private TIntHashSet mSelectionFiltered;
    private TIntHashSet mSelectionCurrent;
    private boolean mIsInverse;
    private Charts mCharts;

    /**
     * Missing colour components default to 0, and a missing alpha to 128.
     */
    public ThreadChartSource(XMLParser in, TIntHashSet applications, Charts charts) throws IOException {

        mName = in.getAttribute(ThreadChartSource.ATTR_NAME, ThreadChartSource.EMPTY);
        mDescription = in.getAttribute(ThreadChartSource.ATTR_DESCRIPTION, ThreadChartSource.EMPTY);
        mRGB = new RGB(in.getIntegerAttribute(ThreadChartSource.ATTR_RED, 0), in.getIntegerAttribute(
                ThreadChartSource.ATTR_GREEN, 0), in.getIntegerAttribute(ThreadChartSource.ATTR_BLUE, 0));
        mAlpha = in.getIntegerAttribute(ThreadChartSource.ATTR_ALPHA, 128);
        boolean exclude = in.isAttributeSet(ThreadChartSource.ATTR_EXCLUDE, false);
        mCharts = charts;

        TIntHashSet ids = new TIntHashSet();

        // Reads children up to the source element's end. Only id tags with a non-negative id
        // attribute are kept, and skip consumes each child's content.
        for (String marker = in.getMarker(), tag; null != (tag = in.nextTag(marker));) {
            int id = in.getIntegerAttribute(ThreadChartSource.ATTR_ID, -1);

            if (id >= 0 && ThreadChartSource.TAG_ID.equals(tag)) {
                ids.add(id);
            }

            in.skip();
        }

        // In exclude mode the passed set itself becomes the loaded set, so the removal is made on
        // the caller's set.
        if (exclude) {
            mSelectionLoaded = applications;
            mSelectionLoaded.removeAll(ids.toArray());
        } else {
            mSelectionLoaded = ids;
        }
    }

    /**
     * The colour is packed alpha, red, green, blue from the high byte down; for example,
     * 0x80FF0000 gives alpha 128 and red 255.
     */
    public ThreadChartSource(String name, String description, int color, TIntHashSet loaded, Charts charts) {

        mName = name;
        mDescription = description;
        mRGB = new RGB((color >> 16) & 0xff, (color >> 8) & 0xff, color & 0xff);
        mAlpha = (color >>> 24);
        mSelectionLoaded = loaded;
        mIsInverse = true;
        mCharts = charts;
    }

    /**
     * Ids outside the loaded set always give false. A loaded id that passes both the filter and
     * the selection (null means no restriction) counts for an ordinary source, and one that fails
     * either counts only for the inverse source. So with no filter or selection, the inverse
     * counts nothing.
     */
    public boolean isValid(int id) {
        if (mSelectionLoaded.contains(id)) {
            if ((mSelectionFiltered == null || mSelectionFiltered.contains(id))
                    && (mSelectionCurrent == null || mSelectionCurrent.contains(id))) {
                return mIsInverse ? false : true;
            } else {
                return mIsInverse ? true : false;
            }
        } else {
            return false;
        }
    }

    protected boolean isInverse() {
        return mIsInverse;
    }

    protected TIntHashSet getLoaded() {
        return mSelectionLoaded;
    }

    /**
     * Replaces the current selection; a process id contributes its thread ids, and any other id is
     * added as is.
     */
    protected void setSelection(int[] ids) {
        mSelectionCurrent = new TIntHashSet();

        for (int id : ids) {
            if (mCharts.isProcessUID(id)) {
                mSelectionCurrent.addAll(mCharts.getThreadUIDs(id));
            } else {
                mSelectionCurrent.add(id);
            }
        }
    }

    /**
     * Null means no selection restriction in isValid.
     */
    protected void clearSelection() {
        mSelectionCurrent = null;
    }

    protected void setFiltered(int[] ids) {
        mSelectionFiltered = new TIntHashSet();

        for (int id : ids) {
            if (mCharts.isProcessUID(id)) {
                mSelectionFiltered.addAll(mCharts.getThreadUIDs(id));
            } else {
                mSelectionFiltered.add(id);
            }
        }

        // Every raw id is added as well, so a process id stays in the set beside its threads.
        mSelectionFiltered.addAll(ids);
    }

    /**
     * Null means no filter restriction in isValid.
     */
    protected void clearFiltered() {
        mSelectionFiltered = null;
    }

    @Override
    public String getName() {
        return mName;
    }

    @Override
    public String getTooltip() {
        return mDescription;
    }

    @Override
    public RGB getRGB() {
        return mRGB;
    }

    @Override
    public int getAlpha() {
        return mAlpha;
    }
}
