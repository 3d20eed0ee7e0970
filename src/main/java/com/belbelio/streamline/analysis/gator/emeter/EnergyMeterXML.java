/*
 * Reads an energy-meter capture description, either from energy/captured.xml under a capture
 * directory or from raw bytes, and turns it into a list of CounterRecord objects plus the target's
 * version, sample rate, source count and data size. Both constructors hand the parser to parse,
 * which descends into captured elements and from there into target and counters children, skipping
 * every other element. Each counter's source index is checked against the source count that target
 * sets, so counters read before target see a count of 0 and are all dropped. A bad sample rate is
 * reported to the AnalysisHandler and then raised as an IOException, ending construction.
 */
package com.belbelio.streamline.analysis.gator.emeter;

import com.belbelio.eclipse.toolkit.utility.io.FileUtils;
import com.belbelio.eclipse.toolkit.utility.io.XMLParser;
import com.belbelio.streamline.analysis.AnalysisHandler;
import com.belbelio.streamline.analysis.model.CounterDisplay;
import com.belbelio.streamline.analysis.model.CounterRecord;
import com.belbelio.streamline.model.warnings.WarningItem;
import com.belbelio.streamline.model.warnings.Warnings;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class EnergyMeterXML {
    private static final String TAG_CAPTURED = "captured";
    private static final String TAG_TARGET = "target";
    private static final String TAG_COUNTERS = "counters";
    private static final String TAG_COUNTER = "counter";

    private static final String ATTR_VERSION = "version";
    private static final String ATTR_AVERAGE_SELECTION = "average_selection";
    private static final String ATTR_COLOR = "color";
    private static final String ATTR_DESCRIPTION = "description";
    private static final String ATTR_EXPRESSION = "expression";
    private static final String ATTR_NAME = "name";
    private static final String ATTR_OPERATION = "operation";
    private static final String ATTR_SAMPLE_RATE = "sample_rate";
    private static final String ATTR_SIZE = "size";
    private static final String ATTR_SOURCE = "source";
    private static final String ATTR_SOURCES = "sources";
    private static final String ATTR_TITLE = "title";
    private static final String ATTR_UNITS = "units";

    private static final String ATTR_TYPE = "type";
    private static final String ATTR_CHANNEL = "channel";

    private AnalysisHandler mHandler;

    private List<CounterRecord> mCounters = new ArrayList<CounterRecord>();

    private int mVersion;
    private int mSampleRate;
    private int mDataSources;
    private int mDataSize;
    /**
     * Running index used to build each counter key (Energy0, Energy1, ...); it advances for every
     * counter element, including ones later dropped for a bad source, so keys can have gaps.
     */
    private int mEnergyProbeCount;

    /**
     * Reads path/energy/captured.xml; the parser is closed in finally whether parsing succeeds or
     * throws.
     */
    public EnergyMeterXML(String path, AnalysisHandler handler) throws IOException {
        mHandler = handler;
        XMLParser in = null;
        try {
            in = XMLParser.create(new File(path + "/energy/" + TAG_CAPTURED + ".xml"));
            parse(in);
        } finally {
            FileUtils.ignoredClose(in);
        }
    }

    public EnergyMeterXML(byte[] contents, AnalysisHandler handler) throws IOException {
        mHandler = handler;
        XMLParser in = null;
        try {
            in = XMLParser.create(new ByteArrayInputStream(contents));
            parse(in);
        } finally {
            FileUtils.ignoredClose(in);
        }
    }

    /**
     * Only top-level captured elements are processed; if there are several, later ones overwrite
     * the version and target values and append more counters.
     */
    private void parse(XMLParser in) throws IOException {
        String tag = null;
        while ((tag = in.nextTag()) != null) {
            if (TAG_CAPTURED.equals(tag)) {
                capturedTag(in);
            } else {
                in.skip();
            }
        }
    }

    public int getDataSources() {
        return mDataSources;
    }

    public int getDataSize() {
        return mDataSize;
    }

    public int getVersion() {
        return mVersion;
    }

    public int getSampleRate() {
        return mSampleRate;
    }

    public List<CounterRecord> getArrayList() {
        return mCounters;
    }

    /**
     * Returns a separate array, whereas getArrayList hands out the same list this object appends
     * to.
     */
    public CounterRecord[] getCounters() {
        return mCounters.toArray(new CounterRecord[0]);
    }

    private void capturedTag(XMLParser in) throws IOException {
        String marker = in.getMarker();

        // A missing version attribute counts as 1, which routes counters to the version 12 layout.
        mVersion = in.getIntegerAttribute(ATTR_VERSION, 1);
        String tag = null;
        while ((tag = in.nextTag(marker)) != null) {
            if (TAG_TARGET.equals(tag)) {
                capturedTargetTag(in);
            } else if (EnergyMeterXML.TAG_COUNTERS.equals(tag)) {
                capturedCountersTag(in);
            } else {
                in.skip();
            }
        }
    }

    private void capturedTargetTag(XMLParser in) throws IOException {
        // A missing sample rate is 0, and missing sources or size are -1, which turns the
        // validation below off and, for sources, makes every later counter fail its range check.
        mSampleRate = in.getIntegerAttribute(ATTR_SAMPLE_RATE, 0);
        mDataSources = in.getIntegerAttribute(ATTR_SOURCES, -1);
        mDataSize = in.getIntegerAttribute(ATTR_SIZE, -1);

        // Validation runs only when sources and a positive size are declared; sample_rate 10000
        // passes, 0 or an absent value fails the first check, and 1500 fails the second because
        // 1500 % 1000 is 500.
        if (mDataSources >= 0 && mDataSize > 0) {
            if (mSampleRate <= 0) {
                // The handler gets the warning before the exception is thrown, so it is reported
                // even though construction fails.
                WarningItem item = new WarningItem(Warnings.WarningType.ENERGY_METER, Warnings.WarningSeverity.HIGH,
                        EnergyMeterXML_LS.EMETER_SAMPLE_RATE_UNDEFINED_TITLE,
                        EnergyMeterXML_LS.EMETER_SAMPLE_RATE_UNDEFINED_DESCRIPTION);
                mHandler.warning(item);
                throw new IOException(EnergyMeterXML_LS.EMETER_SAMPLE_RATE_UNDEFINED_TITLE + "\n\n"
                        + EnergyMeterXML_LS.EMETER_SAMPLE_RATE_UNDEFINED_DESCRIPTION);
            }
            if ((mSampleRate % 1000) != 0) {
                WarningItem item = new WarningItem(Warnings.WarningType.ENERGY_METER, Warnings.WarningSeverity.HIGH,
                        EnergyMeterXML_LS.EMETER_SAMPLE_RATE_INVALID_TITLE,
                        EnergyMeterXML_LS.EMETER_SAMPLE_RATE_INVALID_DESCRIPTION);
                mHandler.warning(item);
                throw new IOException(EnergyMeterXML_LS.EMETER_SAMPLE_RATE_INVALID_TITLE + "\n\n"
                        + EnergyMeterXML_LS.EMETER_SAMPLE_RATE_INVALID_DESCRIPTION);
            }
        }

        in.skip();
    }

    private void capturedCountersTag(XMLParser in) throws IOException {
        final String marker = in.getMarker();
        String tag = null;
        while ((tag = in.nextTag(marker)) != null) {
            if (TAG_COUNTER.equals(tag)) {
                capturedCountersCountTag(in);
            } else {
                in.skip();
            }
        }
    }

    private void capturedCountersCountTag(XMLParser in) throws IOException {
        // Version 12 and older carry explicit counter attributes; newer versions describe a
        // counter only by source, channel and type.
        if (mVersion <= 12) {
            capturedCountersCountTagV12(in);
        } else {
            capturedCountersCountTagV13(in);
        }
    }

    private void capturedCountersCountTagV12(XMLParser in) throws IOException {
        String key = "Energy" + Integer.toString(mEnergyProbeCount++);
        String title = in.getAttribute(ATTR_TITLE);
        String name = in.getAttribute(ATTR_NAME);
        String description = in.getAttribute(ATTR_DESCRIPTION);
        String units = in.getAttribute(ATTR_UNITS);
        boolean useAverage = in.isAttributeSet(ATTR_AVERAGE_SELECTION, true);
        String expression = in.getAttribute(ATTR_EXPRESSION);
        // Absent or empty units are guessed from title or name, case-insensitively, checking
        // power, then voltage, then current; a title containing both power and voltage therefore
        // gets W.
        if (units == null || units.isEmpty()) {
            if ((title != null && title.toLowerCase().contains("power")) || (name != null && name.toLowerCase().contains("power"))) {
                units = "W";
            } else if ((title != null && title.toLowerCase().contains("voltage")) || (name != null && name.toLowerCase().contains("voltage"))) {
                units = "V";
            } else if ((title != null && title.toLowerCase().contains("current")) || (name != null && name.toLowerCase().contains("current"))) {
                units = "A";
            }
        }
        // A counter is kept only if it has both color and source and the source lies in 0 to
        // mDataSources-1; otherwise it is skipped, though its key number is already used.
        if (in.hasAttribute(ATTR_COLOR) && in.hasAttribute(ATTR_SOURCE)) {
            int color = in.getIntegerAttribute(ATTR_COLOR, -1);
            int coreNumber = in.getIntegerAttribute(ATTR_SOURCE, -1);
            if (coreNumber >= 0 && coreNumber < mDataSources) {
                CounterDisplay display = CounterDisplay.getDisplay(in.getAttribute(ATTR_OPERATION));
                CounterRecord cr = new CounterRecord(key, title, name, description, units, expression, color,
                        coreNumber, display, useAverage);
                cr.setIgnore();
                cr.setAlignment("EnergyProbe");
                mCounters.add(cr);

                // The default expression is built from the alias read from the record just
                // created; an alias of X yields $X.avg / 1000.
                if (expression == null || expression.isEmpty()) {
                    expression = "$" + cr.getAlias() + ".avg / 1000";
                    cr.setExpression(expression);
                }
            }
        }
        in.skip();
    }

    private void capturedCountersCountTagV13(XMLParser in) throws IOException {
        String key = "Energy" + Integer.toString(mEnergyProbeCount++);
        // A missing source or channel becomes -1; a -1 source is then rejected by the range check
        // below.
        int source = in.getIntegerAttribute(ATTR_SOURCE, -1);
        int channel = in.getIntegerAttribute(ATTR_CHANNEL, -1);
        String type = in.getAttribute(ATTR_TYPE);

        // For channel 2 and type Power the title is Channel 2 Power; name, description, color,
        // averaging and the scale of 1000 are the same for every version 13 counter.
        String title = "Channel " + channel + " " + type;
        String name = "Average";
        String description = "Average";
        String units = "";
        boolean useAverage = true;
        int color = 0x80FF7E00;
        int i_scale = 1000;
        CounterDisplay display = CounterDisplay.getDisplay("average");
        String expression = "";

        // Type matching ignores case and at most one branch can match; any other type leaves units
        // empty.
        if ("Power".equalsIgnoreCase(type)) {
            units = "W";
        }
        if ("Voltage".equalsIgnoreCase(type)) {
            units = "V";
        }
        if ("Current".equalsIgnoreCase(type)) {
            units = "A";
        }

        if (source >= 0 && source < mDataSources) {
            CounterRecord cr = new CounterRecord(key, title, name, description, units, expression, color, source,
                    display, useAverage, channel, type, i_scale);
            cr.setIgnore();
            cr.setAlignment("EnergyProbe");
            mCounters.add(cr);

            // Unlike the version 12 path, no division by 1000 is written into the expression; the
            // scale of 1000 is passed to the record instead.
            expression = "$" + cr.getAlias() + ".avg";
            cr.setExpression(expression);
        }
        in.skip();
    }
}
