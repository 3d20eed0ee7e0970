/*
 * Holds one counter's configuration and moves it to and from XML attributes. Records are built in
 * layers: the no-arg constructor sets sentinels (event and key -1, modifier 1), and each richer
 * constructor chains to a smaller one before filling more fields. The parser constructor reads
 * every attribute from an XMLParser, then adjusts display, units and averaging for certain counter
 * ids. writeAttributes emits the full configuration and leaves out default values, while
 * writeAttributesCaptured emits only key, counter (as "type"), event and count. Sorting is
 * delegated to ChartUtility.compareSeries.
 */
package com.belbelio.streamline.analysis.model;

import com.belbelio.eclipse.toolkit.utility.io.XMLGenerator;
import com.belbelio.eclipse.toolkit.utility.io.XMLParser;
import com.belbelio.streamline.counters.model.StockCounter;
import com.belbelio.streamline.model.chart.ChartUtility;

import java.io.IOException;
import java.util.StringTokenizer;

public class CounterRecord implements Comparable<CounterRecord> {
        /**
         * These names are shared by the parser constructor and both writers, so renaming one
         * changes the XML format on both sides. "alias" is written but never read back; parsing
         * rebuilds the alias with createAlias. "operation" is only read, as a fallback for
         * "display".
         */
        private static final String ATTR_ALIAS = "alias";
        private static final String ATTR_ALIGNMENT = "alignment";
        private static final String ATTR_AVERAGE_CORES = "average_cores";
        private static final String ATTR_AVERAGE_SELECTION = "average_selection";
        private static final String ATTR_COLOR = "color";
        private static final String ATTR_COUNT = "count";
        private static final String ATTR_COUNTER = "counter";
        private static final String ATTR_DERIVED = "derived";
        private static final String ATTR_DESCRIPTION = "description";
        private static final String ATTR_DISPLAY = "display";
        private static final String ATTR_OPERATION = "operation";  
        private static final String ATTR_EXPRESSION = "expression";
        private static final String ATTR_HIGH_RESOLUTION = "high_resolution";
        private static final String ATTR_EVENT = "event";
        private static final String ATTR_KEY = "key";
        private static final String ATTR_NAME = "name";
        private static final String ATTR_PER_CPU = "per_cpu";
        private static final String ATTR_PERCENTAGE = "percentage";
        private static final String ATTR_RENDERING_TYPE = "rendering_type";
        private static final String ATTR_SERIES_COMPOSITION = "series_composition";
        private static final String ATTR_TITLE = "title";
        private static final String ATTR_TYPE = "type";        
        private static final String ATTR_UNITS = "units";
        private static final String ATTR_MODIFIER = "modifier";
        private String mAlias;
        private String mAlignment;
        private boolean mAverageCores;
        private boolean mAverageSelection;
        /**
         * Color 0 and -1 both mean "no color" to writeAttributes.
         */
        private int mColor;
        private String mCounter;
        private boolean mDerived;
        private String mDescription;
        /**
         * Left null by the no-arg and four-argument constructors; writeAttributes checks for null
         * before using it.
         */
        private CounterDisplay mDisplay;
        private int mEvent;
        private int mEventCount;
        private String mExpression;
        private boolean mHighResolution;
        private int mKey;
        private String mName;
        private boolean mPercentage;
        private boolean mPerCPU;
        /**
         * writeAttributes calls toString on this field and on mSeriesComposition without a null
         * check. Every constructor except the no-arg one sets both.
         */
        private RenderingType mRenderingType;
        private SeriesComposition mSeriesComposition;
        private String mTitle;
        private String mUnits;
        private int mModifier;
        /**
         * Channel and type are set only by the thirteen-argument constructor; otherwise they stay
         * 0 and null.
         */
        private int mChannel;
        private String mType;
        private boolean mIgnore;
        
        public CounterRecord() {
                // -1 marks key and event as unset, and both writers skip negative values. A
                // modifier of 1 is the neutral default and is not written.
                mEvent = -1;
                mKey = -1;
                mModifier = 1;
        }
        
        /**
         * Constructor with standard parameters
         * 
         * @param counter
         * @param title
         * @param name
         * @param description
         */
        public CounterRecord(String counter, String title, String name,
                        String description) {
                // Runs the sentinel defaults first, so key and event are -1 unless a later
                // constructor overwrites them.
                this();
                mCounter = counter;
                mDescription = description;
                mName = name;
                mTitle = title;
                
                // this() leaves both fields null, so these checks always apply and give fill and
                // stacked as the defaults.
                if (mRenderingType == null)
                        mRenderingType = RenderingType.fill;
                if (mSeriesComposition == null)
                        mSeriesComposition = SeriesComposition.stacked;
        }
        
        /**
         * Constructor with standard parameters
         * 
         * @param counter
         * @param title
         * @param name
         * @param description
         * @param units
         * @param expression
         * @param color
         * @param key
         * @param operation
         * @param averageSelection
         */
        public CounterRecord(String counter, String title, String name,
                        String description, String units, String expression,
                        int color, int key, CounterDisplay operation,
                        boolean averageSelection) {
                this(counter, title, name, description);
                // An alias is built only when a title or a name exists; otherwise it stays null.
                if (mTitle != null || mName != null)
                        mAlias = createAlias(title, name);
                mUnits = units;
                mExpression = expression;
                mColor = color;
                mDisplay = operation;
                // The caller's key replaces the -1 sentinel; passing a negative key keeps it out
                // of the XML.
                mKey = key;
                mAverageSelection = averageSelection;
        }

        /**
         * Constructor with all parameters
         * 
         * @param counter
         * @param title
         * @param name
         * @param description
         * @param units
         * @param expression
         * @param color
         * @param key
         * @param operation
         * @param averageSelection
         * @param channel
         * @param type
         * @param modifier
         */
        public CounterRecord(String counter, String title, String name,
                        String description, String units, String expression,
                        int color, int key, CounterDisplay operation,
                        boolean averageSelection, int channel, String type, int modifier) {
                this(counter, title, name, description, units, expression, color,
                                key, operation, averageSelection);

                mChannel = channel;
                mType = type;
                // The supplied modifier replaces the default 1.
                mModifier = modifier;
        }

        /**
         * Constructor that inherits parameters from a logged counter
         * 
         * @param loggedCounter
         * @param stockCounter
         * @param counter
         */
        public CounterRecord(CounterRecord loggedCounter, StockCounter stockCounter, String counter) {
                // The logged counter supplies the counter id, key, event and count. The stock
                // counter supplies title, description, display text and averaging flags, and the
                // counter argument becomes the name. Color 0 means "no color". Units and
                // expression start as null, and units is set again below.
                this(loggedCounter.getCounter(), stockCounter.getTitle(), counter,
                                stockCounter.getDescription(), null, null, 0, loggedCounter.getKey(),
                                CounterDisplay.getDisplay(stockCounter.getDisplay()),
                                stockCounter.isAverageSelection());
                
                mAverageCores = stockCounter.isAverageCores();
                mDerived = stockCounter.isDerived();
                mEvent = loggedCounter.getEvent();
                mEventCount = loggedCounter.getEventCount();
                mPercentage = stockCounter.isPercentage();
                mPerCPU = stockCounter.isPerCPU();
                // These replace the fill and stacked defaults from the four-argument constructor
                // with the stock counter's own values.
                mRenderingType = RenderingType.getRenderingType(stockCounter.getRenderingType());
                mSeriesComposition = SeriesComposition.getSeriesComposition(stockCounter.getSeriesComposition());
                mUnits = stockCounter.getUnits();
                // The stock counter's units must be non-null because length is called. An empty
                // string becomes null, so writeAttributes leaves units out.
                if (mUnits.length() == 0)
                        mUnits = null;
                mModifier = stockCounter.getModifier();
        }

        /**
         * Parser constructor
         * @param captureParser
         * @throws IOException
         */
        public CounterRecord(XMLParser captureParser) throws IOException {
                this();
                mAlignment = captureParser.getAttribute(ATTR_ALIGNMENT);
                mAverageCores = captureParser.isAttributeSet(ATTR_AVERAGE_CORES, false);
                mAverageSelection = captureParser.isAttributeSet(ATTR_AVERAGE_SELECTION, false);
                // The long is narrowed to int, keeping its low 32 bits: 4278190335 becomes
                // -16776961. writeAttributes prints that as 0xFF0000FF.
                mColor = (int)captureParser.getLongAttribute(ATTR_COLOR, 0);
                mCounter = captureParser.getAttribute(ATTR_COUNTER);
                // writeAttributesCaptured stores the counter id under "type", so reading it back
                // needs this fallback.
                if(mCounter == null || mCounter.isEmpty()) {
                	// see if there is a type tag
                	mCounter = captureParser.getAttribute(ATTR_TYPE);
                }
                
                mDerived = captureParser.isAttributeSet(ATTR_DERIVED, false);
                mDescription = captureParser.getAttribute(ATTR_DESCRIPTION);
                mUnits = captureParser.getAttribute(ATTR_UNITS);
                mModifier = captureParser.getIntegerAttribute(ATTR_MODIFIER, 1);
                mEvent  = captureParser.getIntegerAttribute(ATTR_EVENT, -1);                
                mEventCount = captureParser.getIntegerAttribute(ATTR_COUNT, 0);
                mExpression = captureParser.getAttribute(ATTR_EXPRESSION);
                mHighResolution = captureParser.isAttributeSet(ATTR_HIGH_RESOLUTION, false);
                // Missing key or event attributes keep the -1 sentinel, which the writers treat as
                // unset.
                mKey  = captureParser.getIntegerAttribute(ATTR_KEY, -1);
                mName = captureParser.getAttribute(ATTR_NAME);
                mPercentage = captureParser.isAttributeSet(ATTR_PERCENTAGE, false);
                mPerCPU = captureParser.isAttributeSet(ATTR_PER_CPU, false);
                mRenderingType = RenderingType.getRenderingType(captureParser.getAttribute(ATTR_RENDERING_TYPE));
                mSeriesComposition = SeriesComposition.getSeriesComposition(captureParser.getAttribute(ATTR_SERIES_COMPOSITION));
                mTitle = captureParser.getAttribute(ATTR_TITLE);
                // The alias comes from the parsed title and name, not from any alias attribute.
                if (mTitle != null || mName != null)
                        mAlias = createAlias(mTitle, mName);
                // A present display attribute always wins. Otherwise the operation attribute is
                // used. When neither exists, getDisplay(null) yields accumulate.
                String display = captureParser.getAttribute(ATTR_DISPLAY);
                
                // without a display attribute, fall back to the operation attribute
                if (display == null && captureParser.getAttribute(ATTR_OPERATION) != null) {
                	// getDisplay also maps "frequency" to maximum. So operation="frequency" on
                	// counter "Linux_power_cpu_freq" ends with maximum, average selection on, and
                	// units "Hz".
                	mDisplay = CounterDisplay.getDisplay(captureParser.getAttribute(ATTR_OPERATION));
                	if (mDisplay == CounterDisplay.maximum) {	// inject average selection onto the maximum type counters
                		mAverageSelection = true;
                		if (mCounter != null) {
                			if ("Linux_power_cpu_freq".equals(mCounter))
                				mUnits = "Hz";
                			else if (mCounter.startsWith("Linux_meminfo")) 
                				mUnits = "B";
                		}
                	}
                } else
    				mDisplay = CounterDisplay.getDisplay(display);

                // Applied after both branches, so it overrides any display or operation. For
                // example, a counter "X_ccnt" with display="average" ends up as hertz with units
                // "Hz".
                if (mCounter != null && mCounter.endsWith("_ccnt")) {
                	mUnits = "Hz";
                	mAverageSelection = true;
                	mDisplay = CounterDisplay.hertz;
                }
                // All attribute reads finish before skip, since they belong to the element being
                // parsed.
                captureParser.skip();
        }
        
        /**
         * Splits title and then name on whitespace and the listed punctuation, uppercases the
         * first letter of each token, and joins the tokens. Title "CPU cycles" and name "Core 0"
         * give "CPUCyclesCore0", and "L2-cache" gives "L2Cache". StringTokenizer returns no empty
         * tokens, so charAt(0) is always valid. Null fields are skipped, and two nulls give "".
         */
        private String createAlias(String title, String name) {
        		StringTokenizer tokenizer;
        		String aliasTokens;
        		String alias = "";
        		String[] fields = new String[] { title, name };

        		for (String field : fields) {
        		        if (field == null)
        		                continue;
        		        aliasTokens = field;

        		        // get space separated tokens (no numeric prefixes!) and camel case them
        		        tokenizer = new StringTokenizer(aliasTokens, " \t\n\r\f!@#$%^&*()-+/:,=<>.");
        		        while (tokenizer.hasMoreTokens()) {
        		            String token = tokenizer.nextToken();
        		            char firstChar = Character.toUpperCase(token.charAt(0));
        		            alias += firstChar + token.substring(1);
        		        }
        		}
        		return alias;
        }

        /**
         * Write counter attributes
         * @param captureXML
         * @throws IOException
         */
        public void writeAttributes(XMLGenerator captureXML) throws IOException {
        	// Most attributes are written only when non-empty or different from their default, so
        	// output from default records stays short.
        	captureXML.addAttributeNotEmpty(ATTR_COUNTER, mCounter);
                captureXML.addAttributeNotEmpty(ATTR_ALIAS, mAlias);
                // A negative key is the unset sentinel and is not written.
                if (mKey >= 0)
                        captureXML.addAttribute(ATTR_KEY, mKey);
                // Event is written only when nonnegative, through addAttributeNot with 0 as the
                // value it is compared against.
                if (mEvent >= 0) 
                	captureXML.addAttributeNot(ATTR_EVENT, mEvent, 0);
                captureXML.addAttributeNotEmpty(ATTR_TITLE, mTitle);
                captureXML.addAttributeNotEmpty(ATTR_NAME, mName);
                captureXML.addAttributeNotEmpty(ATTR_DESCRIPTION, mDescription);
                // Written as 0x plus eight uppercase hex digits: 255 becomes 0x000000FF, and
                // -16776961 becomes 0xFF0000FF.
                if (mColor != 0 && mColor != -1)
                	captureXML.addAttribute(ATTR_COLOR, String.format("0x%08X", mColor));
                captureXML.addAttributeNotEmpty(ATTR_ALIGNMENT, mAlignment);
                captureXML.addAttributeNotEmpty(ATTR_DISPLAY, (mDisplay != null) ? mDisplay.toString() : null);
                captureXML.addAttributeNotEmpty(ATTR_UNITS, mUnits);
                // Only a modifier other than the default 1 is written.
                if (mModifier != 1)
                	captureXML.addAttribute(ATTR_MODIFIER, mModifier);
                captureXML.addAttributeNotEmpty(ATTR_EXPRESSION, mExpression);
                captureXML.addAttributeNot(ATTR_AVERAGE_CORES, mAverageCores, false);
                captureXML.addAttributeNot(ATTR_AVERAGE_SELECTION, mAverageSelection, false);
                captureXML.addAttributeNot(ATTR_PERCENTAGE, mPercentage, false);
                captureXML.addAttributeNot(ATTR_DERIVED, mDerived, false);
                captureXML.addAttributeNotEmpty(ATTR_RENDERING_TYPE, mRenderingType.toString());
                captureXML.addAttributeNotEmpty(ATTR_SERIES_COMPOSITION, mSeriesComposition.toString());
                captureXML.addAttributeNot(ATTR_HIGH_RESOLUTION, mHighResolution, false);
                captureXML.addAttributeNot(ATTR_PER_CPU, mPerCPU, false);
        }

        /**
         * Write attributes of a captured counter
         * @param captureXML
         * @throws IOException
         */
        public void writeAttributesCaptured(XMLGenerator captureXML) throws IOException {
                // Key and event are written as lowercase hex with a 0x prefix: key 26 becomes
                // "0x1a". The counter goes under "type", which the parser constructor reads back
                // when "counter" is missing.
                if (mKey >= 0)
                        captureXML.addAttribute(ATTR_KEY, "0x" + Integer.toHexString(mKey));
                captureXML.addAttributeNotEmpty(ATTR_TYPE, mCounter);
                if (mEvent >= 0)
                        captureXML.addAttribute(ATTR_EVENT, "0x" + Integer.toHexString(mEvent));
                captureXML.addAttributeNot(ATTR_COUNT, mEventCount, 0);
        }

        /**
         * Return counter alias name
         * @return alias name
         */
        public String getAlias() {
                // Null for the no-arg and four-argument constructors, and when neither a title nor
                // a name was given.
                return mAlias;
        }
        
        /**
         * Set counter alignment
         * @param alignment to set
         */
        public void setAlignment(String alignment) {
                mAlignment = alignment;
        }
        
        /**
         * Return counter alignment
         * @return alignment name
         */
        public String getAlignment() {
        		return mAlignment;
        }
        
        /**
         * Determine if the counter averages cores
         * @return true if the counter averages cores
         */
        public boolean hasAverageCores() {
                return mAverageCores;
        }
        
        /**
         * Determine if been selected for averaging
         * @return true if the counter has been selected for averaging
         */
        public boolean hasAverageSelection() {
                // Besides the stored attribute, the parser constructor forces this on for maximum
                // counters that came from "operation" and for counters ending in "_ccnt".
                return mAverageSelection;
        }

        /**
         * Return assigned color
         * @return color
         */
        public int getColor() {
                return mColor;
        }
        
		/**
         * Return counter name
         * @return counter name
         */
        public String getCounter() {
                return mCounter;
        }
        
        /**
         * Determine if the counter is derived
         * @return true if the counter is derived
         */
        public boolean isDerived() {
                return mDerived;
        }
        
        /**
         * Return counter description
         * @return description
         */
        public String getDescription() {
                return mDescription;
        }
        
        /**
         * Get display
         * @return display
         */
        public CounterDisplay getDisplay() {
                // May be null for records built by the no-arg or four-argument constructors.
                return mDisplay;
        }
        
        /**
         * Get the event ID for counter
         * @return event ID
         */
        public int getEvent() {
                return mEvent;
        }
        
        /**
         * Return the event count
         * @return event count
         */
        public int getEventCount() {
            return mEventCount;
        }

        /**
         * Get the expression of this counter
         * @return expression
         */
        public String getExpression() {
            return mExpression;
        }

        /**
         * Set the expression
         * @param expression
         */
        public void setExpression(String expression) {
        	mExpression = expression;
        }
        
        /**
         * Return counter key
         * @return key
         */
        public int getKey() {
                // -1 means no key was set.
                return mKey;
        }
        
        /**
         * Return counter name
         * @return counter name
         */
        public String getName() {
                return mName;
        }
        
        /**
         * Return counter percentage calculation
         * @return counter percentage calculation
         */
        public boolean getPercentage() {
                return mPercentage;
        }
        
        /**
         * Return whether the counter is per CPU
         * @return true if the counter is per CPU
         */
        public boolean getPerCPU() {
                return mPerCPU;
        }
        
        /**
         * Return rendering type
         * @return rendering type
         */        
        public RenderingType getRenderingType() {
        	return mRenderingType;
        }
        
		/**
		 * Return series composition
		 * @return series composition
		 */
        public SeriesComposition getSeriesComposition() {
        	return mSeriesComposition;
        }
        
        /**
         * Return counter title
         * @return title
         */
        public String getTitle() {
                return mTitle;
        }
        
        /**
         * Return counter units
         * @return units
         */
        public String getUnits() {
                // May be null: the parser forces "Hz" or "B" for some counters, and the
                // stock-counter constructor turns empty units into null.
                return mUnits;
        }
        
        /**
         * Return counter modifier
         * @return modifier
         */
        public int getModifier() {
                return mModifier;
        }
        
        /**
         * Return counter channel
         * @return channel
         */
        public int getChannel() {
                return mChannel;
        }
        
        /**
         * Return counter type
         * @return type
         */
        public String getType() {
                return mType;
        }
        
        /**
         * Set ignore flag
         */
        public void setIgnore() {
        		// One-way flag: no method shown clears it once set.
        		mIgnore = true;
        }
        
        /**
         * Return ignore flag
         * @return ignore flag
		 */
        public boolean ignore() {
        	return mIgnore;
        }
        
        @Override
        public int compareTo(CounterRecord record) {
                // Ordering comes entirely from ChartUtility.compareSeries; this class adds no
                // tie-breaking of its own.
                return ChartUtility.compareSeries(this, record);
        }
}
