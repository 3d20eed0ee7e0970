/*
 * Loads and saves the per-chart metadata file chart.xml in a directory: a title, a core count and
 * parallel arrays with one slot per legend source holding its name, description, packed ARGB
 * colour, exclude flag and process/thread IDs. read walks the top level and hands the chart
 * element to chartTag, which hands each source element to chartSourceTag. The collected lists
 * become arrays only after every source is read. write emits the same layout, so a file written by
 * write reads back through read. When the file is missing, the file-reading constructor falls back
 * to a single default source.
 */
package com.belbelio.streamline.analysis.database;

import com.belbelio.eclipse.toolkit.utility.io.FileUtils;
import com.belbelio.eclipse.toolkit.utility.io.XMLGenerator;
import com.belbelio.eclipse.toolkit.utility.io.XMLParser;
import com.belbelio.streamline.common.model.topology.DeviceType;
import com.belbelio.streamline.common.model.topology.ProcessingElementReference;
import com.belbelio.streamline.common.model.topology.ProcessingElementReferenceSet;

import gnu.trove.list.array.TIntArrayList;
import gnu.trove.set.hash.TIntHashSet;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 
 * Parses events chart meta data - specifically legend names and includes/excludes
 * 
 */
public class EventsChart
{
    /**
     * File name looked up inside the directory given to read or write.
     */
    private static final String CHARTFILE       = "chart.xml";

    private static final String TAG_CHART       = "chart";

    private static final String TAG_ID          = "id";

    private static final String TAG_SOURCE      = "source";

    private static final String ATTR_ALPHA      = "alpha";
    private static final String ATTR_BLUE       = "blue";
    private static final String ATTR_CORES      = "cores";
    private static final String ATTR_DESCRIPTION = "description";
    private static final String ATTR_GREEN      = "green";
    private static final String ATTR_ID         = "id";
    private static final String ATTR_NAME       = "name";
    private static final String ATTR_RED        = "red";
    private static final String ATTR_TITLE      = "title";
    private static final String ATTR_VERSION    = "version";
    private static final String ATTR_EXCLUDE    = "exclude";

    /**
     * Set by both constructors and replaced by write(String); write() saves into it.
     */
    private String              mPath;                                  // directory containing chart.xml
    /**
     * After the file-reading constructor this always equals its cores argument.
     */
    private int                 mCores;

    private String              mTitle;                                 // chart title
    /**
     * Index i of mNames, mDescriptions, mColors, mExcludes and mIDs describes the same source;
     * write saves nothing when their lengths differ.
     */
    private String[]            mNames;                                 // chart legend
    private String[]            mDescriptions;
    /**
     * Packed as 0xAARRGGBB: alpha in the top byte, then red, green and blue.
     */
    private int[]               mColors;
    private boolean[]           mExcludes;
    /**
     * An entry may be null, meaning that source lists no IDs.
     */
    private int[][]             mIDs;                                   // included/excluded process/threads

    /**
     * Takes the arrays as given; their lengths are only checked when write runs.
     */
    public EventsChart(String path, int cores, String title, String[] names, String[] descriptions, int[] colors,
            boolean[] excludes, int[][] ids)
    {
        mPath = path;
        mCores = cores;
        mTitle = title;
        mNames = names;
        mDescriptions = descriptions;
        mColors = colors;
        mExcludes = excludes;
        mIDs = ids;
    }

    /**
     * apcPath is used only when chart.xml is missing, to find the idle thread ID. Any IOException
     * other than FileNotFoundException propagates to the caller, including the core-count
     * mismatch.
     */
    public EventsChart(String apcPath, String path, int cores) throws IOException
    {
        mPath = path;

        try
        {
            read(path);

            // Double-check core count matches expectations
            if (mCores != cores) throw new IOException("EventsChart: core count does not match XML");
        }
        catch (FileNotFoundException e)
        {
            // No chart file - default to a single Activity source
            mTitle = new File(path).getName().replace('_', ' ');
            // The fallback is one source, titled from the directory name with underscores turned
            // into spaces, so a directory my_run gives "my run".
            mNames = new String[] { "Activity" };
            mDescriptions = new String[] { "Processing unit activity" };
            // 0x8000FF00 splits as alpha 128, red 0, green 255 and blue 0.
            mColors = new int[] { 0x8000FF00 };

            // Exclude the idle thread
            int[] userExcludeIDs = new int[] { 0 };
            // The placeholder 0 is replaced by the idle thread ID that the applications reader
            // reports for apcPath. exclude=true on the same index makes this ID list an exclusion.
            userExcludeIDs[0] = Database.createApplicationsReader(apcPath).getIdleThreadID();
            mExcludes = new boolean[] { true };
            mIDs = new int[][] { userExcludeIDs };
        }

        // Assigned on both paths: after a successful read it already equals cores, and on the
        // fallback path this is where it gets its value.
        mCores = cores;
    }

    /**
     * Changes the stored directory before saving, so later write() calls also go there.
     */
    public void write(String path) throws IOException
    {
        mPath = path;
        write();
    }

    public void write() throws IOException
    {
        // A null or empty array, or any length differing from mNames, makes write return without
        // creating the file and without raising an error.
        if (mNames == null || mNames.length == 0) return;
        if (mDescriptions == null || mDescriptions.length == 0) return;
        if (mColors == null || mColors.length == 0) return;
        if (mExcludes == null || mExcludes.length == 0) return;
        if (mIDs == null || mIDs.length == 0) return;

        if (mNames.length != mDescriptions.length) return;
        if (mNames.length != mColors.length) return;
        if (mNames.length != mExcludes.length) return;
        if (mNames.length != mIDs.length) return;

        XMLGenerator xml = null;
        try
        {
            xml = XMLGenerator.create(new File(mPath, CHARTFILE));
            xml.startDocument();
            xml.startTag(TAG_CHART);
            // 1 is the only version chartTag accepts.
            xml.addAttribute(ATTR_VERSION, 1);
            xml.addAttribute(ATTR_TITLE, mTitle);
            xml.addAttribute(ATTR_CORES, mCores);

            for (int i = 0; i < mNames.length; ++i)
            {
                xml.startTag(TAG_SOURCE);
                xml.addAttribute(ATTR_NAME, mNames[i]);
                xml.addAttribute(ATTR_DESCRIPTION, mDescriptions[i]);
                // Masking after the shift drops sign bits: alpha 0x80 shifted right by 24 is
                // 0xFFFFFF80 and becomes 128 only after & 0xff.
                xml.addAttribute(ATTR_ALPHA, (mColors[i] >> 24) & 0xff);
                xml.addAttribute(ATTR_RED, (mColors[i] >> 16) & 0xff);
                xml.addAttribute(ATTR_GREEN, (mColors[i] >> 8) & 0xff);
                xml.addAttribute(ATTR_BLUE, mColors[i] & 0xff);
                // Written only when true; chartSourceTag reads a missing exclude as false.
                if (mExcludes[i])
                    xml.addAttribute(ATTR_EXCLUDE, mExcludes[i]);

                // A null entry writes no id children, and chartTag turns a source with no id
                // children back into null.
                if (mIDs != null && mIDs[i] != null)
                {
                    for (int id : mIDs[i])
                    {
                        // Each ID gets its own empty id element with no endTag; the endTag below
                        // closes the source element.
                        xml.startEmptyTag(TAG_ID);
                        xml.addAttribute(ATTR_ID, id);
                    }
                }

                xml.endTag();
            }

            xml.endTag();
            xml.endDocument();
        }
        finally
        {
            // The generator is closed even if writing fails part way.
            if (xml != null) xml.close();
        }
    }

    /**
     * Replaces the title, the core count and every source array with the file contents. A file
     * without a chart element leaves the fields unchanged.
     */
    public void read(String path) throws IOException
    {
        XMLParser in = null;
        try
        {
            in = XMLParser.create(new File(path, CHARTFILE));
            String tag;
            while ((tag = in.nextTag()) != null)
            {
                if (TAG_CHART.equals(tag))
                    chartTag(in);
                else
                    in.skip();
            }

        }
        finally
        {
            // in is still null if create threw.
            FileUtils.ignoredClose(in);
        }
    }

    private void chartTag(XMLParser in) throws IOException
    {
        // A missing version reads as 0 and is rejected like any value other than 1. A missing
        // cores attribute reads as 1.
        if (in.getIntegerAttribute(ATTR_VERSION, 0) != 1) throw new IOException("chart.xml version is not v1");
        mTitle = in.getAttribute(ATTR_TITLE);
        mCores = in.getIntegerAttribute(ATTR_CORES, 1);

        List<String> names = new ArrayList<String>();
        List<String> descriptions = new ArrayList<String>();
        TIntArrayList colors = new TIntArrayList();
        List<Boolean> excludes = new ArrayList<Boolean>();
        // chartSourceTag appends one entry to each list per source, so all five lists share length
        // and index.
        List<TIntHashSet> ids = new ArrayList<TIntHashSet>();

        String tag;
        String marker = in.getMarker();
        // The loop ends when nextTag with this element's marker returns null. Only source children
        // are parsed; others are skipped.
        while ((tag = in.nextTag(marker)) != null)
        {
            if (TAG_SOURCE.equals(tag))
                chartSourceTag(in, names, descriptions, colors, excludes, ids);
            else
                in.skip();
        }

        mNames = names.toArray(new String[0]);
        mDescriptions = descriptions.toArray(new String[0]);
        mColors = colors.toArray();
        final int size = ids.size();
        mExcludes = new boolean[size];
        mIDs = new int[size][];
        for (int i = 0; i < size; ++i)
        {
            Boolean exclude = excludes.get(i);
            TIntHashSet id = ids.get(i);
            if (exclude != null)
                mExcludes[i] = exclude;
            // A source without id children keeps a null entry rather than an empty array. The hash
            // set drops duplicates, so two id elements with 5 yield a single 5.
            if (id != null && id.size() > 0)
                mIDs[i] = id.toArray();
        }
    }

    private void chartSourceTag(XMLParser in, List<String> names, List<String> descriptions, TIntArrayList colors,
            List<Boolean> excludes, List<TIntHashSet> ids) throws IOException
    {
        String name = in.getAttribute(ATTR_NAME);
        String description = in.getAttribute(ATTR_DESCRIPTION);
        // Each channel is masked to 0..255 before packing, so red 300 keeps only its low byte, 44.
        int a = in.getIntegerAttribute(ATTR_ALPHA, 0) & 0xff;
        int r = in.getIntegerAttribute(ATTR_RED, 0) & 0xff;
        int g = in.getIntegerAttribute(ATTR_GREEN, 0) & 0xff;
        int b = in.getIntegerAttribute(ATTR_BLUE, 0) & 0xff;
        // Example: alpha 128, red 0, green 255 and blue 0 pack to 0x8000FF00.
        int color = (a << 24) | (r << 16) | (g << 8) | b;
        boolean exclude = in.isAttributeSet(ATTR_EXCLUDE, false);

        names.add(name);
        descriptions.add(description);
        colors.add(color);
        excludes.add(Boolean.valueOf(exclude));

        // The set is added to the list first and then filled in place by the loop below.
        TIntHashSet id = new TIntHashSet();
        ids.add(id);

        String tag;
        String marker = in.getMarker();
        while ((tag = in.nextTag(marker)) != null)
        {
            if (TAG_ID.equals(tag))
            {
                // An id element without an id attribute contributes 0.
                id.add(in.getIntegerAttribute(ATTR_ID, 0));
            }
            // skip runs after every child, id or not, moving the parser past that child before the
            // next nextTag.
            in.skip();
        }
    }

    /**
     * The device whose events the chart shows, named by the chart's title.
     */
    public DeviceType getDeviceType()
    {
        return new DeviceType(mTitle);
    }

    /**
     * @return true if the chart has a channel per core
     */
    public boolean getPerCore()
    {
        return mCores > 1;
    }

    /**
     * One channel per core of the chart's device, numbered from 0.
     */
    public ProcessingElementReference[] getChannelDescriptors()
    {
        // Each reference comes from this set for the chart's device type, index 0 and the core
        // number; an mCores of 0 gives an empty array.
        final ProcessingElementReferenceSet references = new ProcessingElementReferenceSet(0, 0);
        final ProcessingElementReference[] channels = new ProcessingElementReference[mCores];
        for (int core = 0; core < mCores; core++)
        {
            channels[core] = references.get(getDeviceType(), 0, core);
        }
        return channels;
    }
}
