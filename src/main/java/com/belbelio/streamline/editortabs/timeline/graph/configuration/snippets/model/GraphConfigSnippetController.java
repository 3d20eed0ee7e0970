/*
 * Keeps the single in-memory snippet model: user categories, a report-specific category and the
 * sticky default categories. It is built on first getInstance call from the preference text, or
 * from the bundled DefaultSnippets.xml when that text is empty or fails to load. Loading walks the
 * XML through loadConfigurationDocument, loadSnippet and loadSeries, and converts an older
 * timeline_configuration block into an "Import" category. save serialises back to preference text,
 * rebuilds the cached default TimelineConfig from the first sticky category and refreshes the
 * snippet popups of open timeline scenes. Both save and the default-config builder need
 * mDefaultSnippets to hold at least one category, which a successful load guarantees.
 */
package com.belbelio.streamline.editortabs.timeline.graph.configuration.snippets.model;

import com.belbelio.eclipse.toolkit.utility.RGBUtils;
import com.belbelio.eclipse.toolkit.utility.io.FilePath;
import com.belbelio.eclipse.toolkit.utility.io.FileUtils;
import com.belbelio.eclipse.toolkit.utility.io.XMLGenerator;
import com.belbelio.eclipse.toolkit.utility.io.XMLParser;
import com.belbelio.eclipse.toolkit.utility.text.TextFilter;
import com.belbelio.streamline.editortabs.timeline.TimelineScene;
import com.belbelio.streamline.editortabs.timeline.graph.configuration.snippets.GraphConfigSnippetPopupView_LS;
import com.belbelio.streamline.model.timeline.ChartConfig;
import com.belbelio.streamline.model.timeline.ChartType;
import com.belbelio.streamline.model.timeline.TimelineConfig;
import com.belbelio.streamline.application.StreamlinePlugin;
import com.belbelio.streamline.application.preferences.StreamlinePreferences;
import com.belbelio.streamline.vision.ViColor;
import com.belbelio.streamline.vision.ViDirector;
import com.belbelio.streamline.vision.ViScene;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.graphics.RGB;

/**
 * The place to manage all snippet related information.<br>
 * <br>
 * It will load the snippets file and provide methods for interacting with this model data.
 */
public class GraphConfigSnippetController {


    /**
     * Created lazily by getInstance; once set it is never replaced.
     */
    private static GraphConfigSnippetController instance = null;
    /**
     * Classpath resource name, resolved in this class's package directory by
     * loadDefaultSnippetConfiguration.
     */
    private static final String DEFAULT_XML = "DefaultSnippets.xml";

    /**
     * Element and attribute names shared with the save methods of GraphConfigSnippet and
     * GraphConfigSnippetCategory, so what they write is what the loaders here read.
     */
    public static final String TAG_SNIPPETS = "snippets";
    public static final String TAG_CATEGORY = "category";
    public static final String TAG_SNIPPET = "snippet";
    public static final String TAG_SERIES = "series";

    public static final String ATTR_VERSION = "version";
    public static final String ATTR_NAME = "name";
    public static final String ATTR_CHART_NAME = "chart_name";
    public static final String ATTR_DESCRIPTION = "description";
    public static final String ATTR_EXPRESSION = "expression";
    public static final String ATTR_UNIT = "unit";
    public static final String ATTR_CHART_TYPE = "chart_type";
    public static final String ATTR_CHART_TYPE_DEFAULT = "stacked";
    public static final String ATTR_AVERAGE_CORES = "average_cores";
    public static final String ATTR_AVERAGE_SELECTION = "average_selection";
    public static final String ATTR_PERCENTAGE = "percentage";
    public static final String ATTR_COLOR = "color";

    /**
     * Fallback colour text passed to RGBUtils.decode when a series has no color attribute.
     */
    public static final String DEFAULT_COLOR = "0xff0000";

    /**
     * Both names are recognised as the sticky category on load; only the v5_14 name is written
     * back, through the category's XML name.
     */
    public static final String DEFAULT_CATEGORY_NAME_v5_13 = "Default Snippets";
    public static final String DEFAULT_CATEGORY_NAME_v5_14 = "Sticky Snippets";


    /**
     * Static cache shared by every caller of getDefaultTimelineConfig; it is rebuilt only when
     * generateDefaultTimelineConfig gets overwrite = true.
     */
    private static TimelineConfig DEFAULT = null;

    /**
     * Read from the root's version attribute on load, with the current value as the fallback, and
     * written back unchanged on save.
     */
    private String mVersion = "1.0";
    private List<GraphConfigSnippetCategory> mCategories = new ArrayList<GraphConfigSnippetCategory>();
    /**
     * Sticky categories; only the first entry is saved and used to build the default
     * TimelineConfig.
     */
    private List<GraphConfigSnippetCategory> mDefaultSnippets = new ArrayList<GraphConfigSnippetCategory>();

    /**
     * Names from the older chart-configuration format, read only by importChartConfiguration.
     */
    private static final String TAG_CC_TIMELINE_CONFIG = "timeline_configuration";
    private static final String TAG_CC_CHART = "chart";
    private static final String TAG_CC_SERIES = "series";
    private static final String ATTR_CC_CHART_TYPE = "type";


    /**
     * Runs once, from getInstance.
     */
    private GraphConfigSnippetController() {
        String userConfig = StreamlinePreferences.getSnippetConfiguration();
        /* If a user configuration is available, use it. Otherwise use the default configuration */
        if (userConfig.length() > 0) {
            loadUserSnippetConfiguration(userConfig);
        } else {
            loadDefaultSnippetConfiguration();
        }
    }

    public static GraphConfigSnippetController getInstance() {
        if (instance == null) {
            instance = new GraphConfigSnippetController();
        }
        return instance;
    }

    /**
     * Reads the same UTF-8 text that save writes to preferences. Errors are logged and not thrown,
     * and the default snippets are loaded instead when the text cannot be loaded.
     */
    private void loadUserSnippetConfiguration(String config) {
        // Text that TextFilter counts as empty leaves the model untouched, with no default
        // fallback.
        if (!TextFilter.isEmpty(config)) {
            XMLParser in = null;
            boolean loaded = false;
            try {
                in = new XMLParser(new ByteArrayInputStream(config.getBytes("UTF-8")));
                loaded = loadConfigurationDocument(in);
            } catch (Exception ex) {
                StreamlinePlugin.error(ex);
            } finally {
                FileUtils.ignoredClose(in);
            }
            // loaded stays false both when parsing throws and when the text has no snippets root,
            // so either case switches to the bundled defaults.
            if (!loaded) {
                loadDefaultSnippetConfiguration();
            }
        }
    }


    /**
     * The result of loadConfigurationDocument is ignored here, and any failure is only logged, so
     * a missing resource leaves the model as it was.
     */
    public void loadDefaultSnippetConfiguration() {

        XMLParser in = null;
        InputStream stream = null;

        ClassLoader classLoader = GraphConfigSnippetController.class.getClassLoader();
        String path = FilePath.getParent(GraphConfigSnippetController.class.getName().replace('.', '/'))
                + DEFAULT_XML;
        // A null class loader means the bootstrap loader; the system loader is used instead.
        if (classLoader != null) {
            stream = classLoader.getResourceAsStream(path);
        } else {
            stream = ClassLoader.getSystemResourceAsStream(path);
        }

        try {
            in = XMLParser.create(stream);
            loadConfigurationDocument(in);
        } catch (Exception ex) {
            StreamlinePlugin.error(ex);
        } finally {
            FileUtils.ignoredClose(in);
        }
    }

    /**
     * Unlike the preference loader, parse errors propagate to the caller. Returns false when the
     * file has no snippets root, in which case the current model is left as it was.
     */
    public boolean loadConfiguration(File file) throws IOException {
        XMLParser in = null;
        boolean loaded = false;
        try {
            in = XMLParser.create(file);
            loaded = loadConfigurationDocument(in);
        } finally {
            FileUtils.ignoredClose(in);
        }
        return loaded;
    }

    /**
     * Only a root snippets element counts. Each one clears the model and marks the load as done,
     * so a later snippets element replaces what an earlier one built. Inside it, category elements
     * become sticky or user categories and timeline_configuration elements are imported; any other
     * tag is skipped. An IOException inside one category is logged and the next element is read.
     */
    private boolean loadConfigurationDocument(XMLParser in) throws IOException {
        String tag;
        GraphConfigSnippetCategory category = null;
        boolean loaded = false;
        boolean imported = false;
        while ((tag = in.nextTag()) != null) {
            if (TAG_SNIPPETS.equals(tag)) {
                reset();
                loaded = true;
                mVersion = in.getAttribute(ATTR_VERSION, mVersion);
                String marker = in.getMarker();
                while ((tag = in.nextTag(marker)) != null) {
                    if (TAG_CC_TIMELINE_CONFIG.equals(tag)) {
                        int count = mCategories.size();
                        importChartConfiguration(in);
                        // importChartConfiguration adds a category only when it kept at least one
                        // chart, so growth in the list is what marks a real import.
                        imported |= mCategories.size() > count;
                    } else if (TAG_CATEGORY.equals(tag)) {
                        String categoryName = in.getAttribute(ATTR_NAME, "");
                        if (GraphConfigSnippetController.DEFAULT_CATEGORY_NAME_v5_13.equals(categoryName)
                                || GraphConfigSnippetController.DEFAULT_CATEGORY_NAME_v5_14.equals(categoryName)) { // default snippets category
                        	// The category keeps the localised sticky name for display, while its
                        	// XML name makes save write the v5_14 name. A file using the v5_13
                        	// name is therefore rewritten with the newer one.
                        	category = addDefaultCategory(GraphConfigSnippetPopupView_LS.STICKY_SNIPPETS);
                        	category.setXMLName(GraphConfigSnippetController.DEFAULT_CATEGORY_NAME_v5_14);
                        } else { // user categories
                            category = addCategory(categoryName);
                        }
                        try {
                            loadSnippet(in, category);
                        } catch (IOException ex) {
                            StreamlinePlugin.error(ex);
                        }
                    } else {
                        in.skip();
                    }
                }
            } else {
                in.skip();
            }
        }
        if (loaded) {
        	mCategories.add(0, new GraphConfigSnippetCategory(GraphConfigSnippetController_LS.AUTO_GENERATED_CATEGORY));
        	mCategories.get(0).setReportSpecific(true);
        	mCategories.get(0).setTooltip(GraphConfigSnippetController_LS.AUTO_GENERATED_CATEGORY_TOOLTIP);
        	if (mDefaultSnippets.size() == 0) {
        		addDefaultCategory(GraphConfigSnippetPopupView_LS.STICKY_SNIPPETS);
        	}
        	if (imported) {
        		// Persists imported charts at once: with no excluded scene every timeline scene is
        		// refreshed, and the popups are not reset.
        		save(null, false, false);
        	}
        }
        return loaded;
    }

    private void loadSnippet(XMLParser in, GraphConfigSnippetCategory category) throws IOException {
        String tag;
        String marker = in.getMarker();
        while ((tag = in.nextTag(marker)) != null) {
            if (TAG_SNIPPET.equals(tag)) {
                if (category != null) {
                    // A missing chart_type defaults to "stacked"; flags missing from the element
                    // read as false.
                    ChartType chartType = parseChartType(in.getAttribute(ATTR_CHART_TYPE, ATTR_CHART_TYPE_DEFAULT));

                    GraphConfigSnippet snippet = new GraphConfigSnippet(in.getAttribute(ATTR_NAME,
                            ""), in.getAttribute(ATTR_CHART_NAME, ""), chartType, in.isAttributeSet(
                            ATTR_AVERAGE_CORES, false), in.isAttributeSet(ATTR_AVERAGE_SELECTION, false),
                            in.isAttributeSet(ATTR_PERCENTAGE, false), category);
                    loadSeries(in, snippet);
                    category.addSnippet(snippet);
                }
            } else {
                in.skip();
            }
        }
    }

    /**
     * skip runs after every child, series or not, once its attributes are taken, so anything
     * nested inside a series is passed over and the loop moves to the next sibling.
     */
    private void loadSeries(XMLParser in, GraphConfigSnippet snippet) throws IOException {
        String tag;
        String marker = in.getMarker();
        while ((tag = in.nextTag(marker)) != null) {
            if (TAG_SERIES.equals(tag)) {
                if (snippet != null) {
                    RGB rgb = new RGB(255, 0, 0);
                    RGBUtils.decode(in.getAttribute(ATTR_COLOR, DEFAULT_COLOR), rgb);
                    ViColor color = new ViColor(rgb);
                    snippet.addSeries(color, in.getAttribute(ATTR_NAME, ""), in.getAttribute(ATTR_DESCRIPTION, ""),
                            in.getAttribute(ATTR_EXPRESSION, ""), in.getAttribute(ATTR_UNIT,
                                    ""));
                }
            }
            in.skip();
        }
    }


    /**
     * Maps type text to ChartType. Unknown or empty text gives STACKED. "percentage" gives BAR;
     * for example an imported chart with type="percentage" becomes a BAR snippet whose percent
     * flag importChartConfiguration sets separately.
     */
    private ChartType parseChartType(String value) {
        if (value.equals("stacked")) {
            return ChartType.STACKED;

        } else if (value.equals("overlay")) {
            return ChartType.OVERLAY;

        } else if (value.equals("bar") || value.equals("percentage")) { // "percentage" is also read as a bar chart
            return ChartType.BAR;

        } else {
            return ChartType.STACKED;
        }
    }

    public void reset() {
        mCategories.clear();
        mDefaultSnippets.clear();
    }

    /**
     * The category is matched by identity among user categories only, so sticky categories and
     * unknown ones are left unchanged. The list is refilled in place, so references to it stay
     * valid; the snippets' own category fields are not touched.
     */
    public void updateSnippetOrder(GraphConfigSnippetCategory category, List<GraphConfigSnippet> snippetsInOrder) {
        for (GraphConfigSnippetCategory c : mCategories) {
            if (c == category) {
                c.getSnippets().clear();
                for (GraphConfigSnippet s : snippetsInOrder) {
                    c.getSnippets().add(s);
                }
                break;
            }
        }
    }

    /**
     * Writes UTF-8 text to the preferences, matching the UTF-8 decoding in
     * loadUserSnippetConfiguration, then rebuilds the default TimelineConfig. Only scenes whose
     * class is exactly TimelineScene are refreshed, and the excluded scene is skipped unless
     * skipNone is true. Any failure is logged, not thrown.
     */
    public void save(TimelineScene excludeScene, boolean skipNone, boolean reset) {
        try {
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            save(byteStream);
            StreamlinePreferences.setSnippetConfiguration(byteStream.toString("UTF-8"));

            // update default chart configuration
            generateDefaultTimelineConfig(true);

            // refresh popups in profiler editors
            ViDirector director = ViDirector.getInstance();
            for (final ViScene scene : director.getScenes()) {
                if (scene != excludeScene || skipNone) {
                    if (scene.getClass() == TimelineScene.class) {
                        ((TimelineScene) scene).updateSnippetsPopup(reset);
                    }
                }
            }

        } catch (Exception exception) {
            StreamlinePlugin.error(exception);
        }
    }


    public void save(OutputStream stream) throws IOException {
        XMLGenerator xml = new XMLGenerator(stream);
        xml.startDocument();
        save(xml);
        xml.endDocument();
        xml.close();
    }

    /**
     * User categories come first and report-specific ones are left out; then only the first sticky
     * category is written, which fails if none exists.
     */
    private void save(XMLGenerator xml) throws IOException {
        xml.startTag(TAG_SNIPPETS);
        xml.addAttribute(ATTR_VERSION, mVersion);
        for (GraphConfigSnippetCategory category : mCategories) {
        	if (!category.isReportSpecific()) { // do not write report specific categories
        		category.save(xml);
        	}
        }
        mDefaultSnippets.get(0).save(xml);
        xml.endTag();
    }

    public TimelineConfig getDefaultTimelineConfig() {
        return generateDefaultTimelineConfig(false);
    }

    /**
     * Every snippet of the first sticky category becomes a new chart configuration with the same
     * settings and series, in list order. Without overwrite, the first built config is returned on
     * every later call, even after the model changes.
     */
    public TimelineConfig generateDefaultTimelineConfig(boolean overwrite) {
        if (DEFAULT == null || overwrite) {
            DEFAULT = new TimelineConfig();
            GraphConfigSnippetCategory defaultCategory = mDefaultSnippets.get(0);
            for (GraphConfigSnippet snippet : defaultCategory.getSnippets()) {
                ChartConfig chartConfig = DEFAULT.addNewChartConfiguration();
                chartConfig.setName(snippet.getChartName());
                chartConfig.setType(snippet.getChartType());
                chartConfig.setAverageCores(snippet.averageCores());
                chartConfig.setAverageSelection(snippet.averageSelection());
                chartConfig.setPercentage(snippet.percent());
                for (GraphConfigSnippetSeries series : snippet.getSeries()) {
                    chartConfig.addSeriesConfiguration(series.getName(), series.getDescription(), 
                            series.getExpression(), series.getUnit(), series.getColor().toSWTRGB());
                }
            }
        }
        return DEFAULT;
    }

    public List<GraphConfigSnippetCategory> getCategories() {
        return mCategories;
    }

    public List<GraphConfigSnippetCategory> getDefaultSnippets() {
        return mDefaultSnippets;
    }

    // Adds a new user category.
    public GraphConfigSnippetCategory addCategory(String name) {
        GraphConfigSnippetCategory category = new GraphConfigSnippetCategory(name);
        mCategories.add(category);
        return category;
    }

    // Removes an user category.
    public boolean removeCategory(GraphConfigSnippetCategory category) {
        if ((category.getSnippets().size() == 0) && (mCategories.contains(category))) {
            mCategories.remove(category);
            return true;
        }
        return false;
    }

    // Adds a new default category.
    public GraphConfigSnippetCategory addDefaultCategory(String name) {
        GraphConfigSnippetCategory category = new GraphConfigSnippetCategory(name);
        mDefaultSnippets.add(category);
        return category;
    }

    /**
     * Converts an older timeline_configuration block into an "Import" category. Charts without
     * series are dropped. A non-empty result is saved to preferences once loading completes.
     */
    private void importChartConfiguration(XMLParser in) throws IOException {
        String tag;
        GraphConfigSnippetCategory category = new GraphConfigSnippetCategory("Import");
        String marker = in.getMarker();
        while ((tag = in.nextTag(marker)) != null) {
            if (TAG_CC_CHART.equals(tag)) {
                boolean percent = false;
                if (in.getAttribute(ATTR_CC_CHART_TYPE, "").equals("percentage")) {
                    percent = true;
                }

                // The old format has a single name, so it is used as both the snippet name and the
                // chart name.
                GraphConfigSnippet snippet = new GraphConfigSnippet(in.getAttribute(ATTR_NAME, ""), in.getAttribute(
                        ATTR_NAME, ""), parseChartType(in.getAttribute(ATTR_CC_CHART_TYPE, "")),
                        in.isAttributeSet(ATTR_AVERAGE_CORES, false), in.isAttributeSet(ATTR_AVERAGE_SELECTION,
                                false), percent, category);
                importChartConfigurationSeries(in, snippet);
                // Charts without series are dropped here; the category itself is added only if it
                // kept at least one snippet, which the caller's size check relies on.
                if (snippet.getSeries().size() > 0) {
                    category.addSnippet(snippet);
                }
            } else {
                in.skip();
            }
        }

        if (category.getSnippets().size() > 0) {
            mCategories.add(category);
        }
    }

    /**
     * Same handling as loadSeries: each child is skipped after use, and a missing color falls back
     * to DEFAULT_COLOR.
     */
    private void importChartConfigurationSeries(XMLParser in, GraphConfigSnippet snippet) throws IOException {
        String tag;
        String marker = in.getMarker();
        while ((tag = in.nextTag(marker)) != null) {
            if (TAG_CC_SERIES.equals(tag)) {
                if (snippet != null) {
                    RGB rgb = new RGB(255, 0, 0);
                    RGBUtils.decode(in.getAttribute(ATTR_COLOR, DEFAULT_COLOR), rgb);
                    snippet.addSeries(new ViColor(rgb), in.getAttribute(ATTR_NAME, ""), in.getAttribute(ATTR_DESCRIPTION, ""), in.getAttribute(ATTR_EXPRESSION, ""),
                            in.getAttribute(ATTR_UNIT, ""));
                }
            }
            in.skip();
        }
    }


}
