/*
 * Renders report sections into a single UTF-8 JSON document with Gson. Each section becomes a
 * top-level object keyed by its name, built by merging the maps of its non-excluded elements.
 * Elements whose plain asMap throws UnsupportedOperationException are handled by element type
 * instead. The assembled object then passes through filterJsonForRegions, which moves a region's
 * sections under a "regions" array, and removeEmptyJson, which drops empty top-level values,
 * before it is written to the destination file.
 */
package com.belbelio.streamline.performanceadvisor.renderer;

import com.belbelio.streamline.performanceadvisor.Application;
import com.belbelio.streamline.performanceadvisor.common.FatalError;
import com.belbelio.streamline.performanceadvisor.json.JsonDoubleSerialiser;
import com.belbelio.streamline.performanceadvisor.section.BarChart;
import com.belbelio.streamline.performanceadvisor.section.DualAxisLineChart;
import com.belbelio.streamline.performanceadvisor.section.Element;
import com.belbelio.streamline.performanceadvisor.section.ElementGroup;
import com.belbelio.streamline.performanceadvisor.section.GaugeChart;
import com.belbelio.streamline.performanceadvisor.section.LineChart;
import com.belbelio.streamline.performanceadvisor.section.Section;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class JsonRenderer implements Renderer {

    RendererOptions rendererOptions;
    /**
     * Built once in the constructor and reused for every element, so its settings apply to all
     * output.
     */
    Gson gson;

    public JsonRenderer(RendererOptions rendererOptions) {
        this.rendererOptions = rendererOptions;

        GsonBuilder builder = new GsonBuilder();

        // Null values are written as JSON null instead of being omitted. removeEmptyJson keeps
        // them because it tests only for "{}" and "[]".
        builder.serializeNulls();
        if (rendererOptions.prettyPrintJson()) {
            builder.setPrettyPrinting();
        }

        // Boxed Double values go through JsonDoubleSerialiser instead of Gson's default number
        // output.
        builder.registerTypeAdapter(Double.class, new JsonDoubleSerialiser());

        builder.addSerializationExclusionStrategy(new GsonExclusionStrategy());

        gson = builder.create();
    }

    /**
     * Renders and writes a report to a file
     * 
     * @param sections
     *            The sections that will be rendered
     * @param destination
     *            The path that we will render to.
     */
    @Override
    public void render(List<Section> sections, Path destination) throws IOException {
        JsonObject reportJson = new JsonObject();

        for (Section section : sections) {
            // Section names become keys, so a later section with the same name replaces an earlier
            // one. The "_summary" suffix and name prefixes of these keys drive the region grouping
            // below.
            reportJson.add(section.getName(), generateJsonObjectFromElements(section.getElements()));
        }

        JsonObject filteredJson = filterJsonForRegions(reportJson);
        JsonObject removedEmptyJson = removeEmptyJson(filteredJson);

        try (Writer writer = new BufferedWriter(
                new OutputStreamWriter(new FileOutputStream(destination.toFile()), StandardCharsets.UTF_8))) {
            writer.write(gson.toJson(removedEmptyJson));
        }
        catch (UnsupportedEncodingException e) {
            Application.LOG.severe(e.getMessage());
            throw new FatalError("Error when encoding report to JSON.");
        }
    }

    private JsonObject generateJsonObjectFromElements(List<Element> sectionElements) {
        JsonObject sectionJson = new JsonObject();

        for (Element sectionElement : sectionElements) {
            if (sectionElement.getExcludeFromJson()) {
                // Exclude from JSON if requested
                continue;
            }

            try {
                // If asMap() throws UnsupportedOperationException, the element falls through to
                // the type switch below. There, line and dual-axis charts are rendered with the
                // configured centiles, and groups are rendered member by member.
                appendJson(sectionJson, gson.toJsonTree(sectionElement.asMap()).getAsJsonObject());
            }
            catch (UnsupportedOperationException ex) {
                switch (sectionElement.getElementType()) {
                    case LINE:
                        LineChart lineSectionElement = (LineChart) sectionElement;
                        appendJson(sectionJson, gson.toJsonTree(lineSectionElement.asMap(rendererOptions.getCentiles()))
                                .getAsJsonObject());
                        break;
                    case DUAL_AXIS:
                        DualAxisLineChart dualLineSectionElement = (DualAxisLineChart) sectionElement;
                        appendJson(sectionJson,
                                gson.toJsonTree(dualLineSectionElement.asMap(rendererOptions.getCentiles()))
                                        .getAsJsonObject());
                        break;
                    case INTERACTIVE:
                        appendJson(sectionJson, gson.toJsonTree(sectionElement.asJsonReportElement()).getAsJsonObject());
                        break;
                    case GROUP:
                        ElementGroup groupSectionElement = (ElementGroup) sectionElement;
                        JsonObject groupJson = renderGroup(groupSectionElement);
                        appendJson(sectionJson, groupJson);
                        break;
                    // Any other type that reaches this point is only logged and adds nothing to
                    // the section.
                    default:
                        Application.LOG.info("Not processing json for element " + sectionElement.getElementType());
                }
            }
        }

        return sectionJson;
    }

    /**
     * Only gauge and bar charts inside a group are rendered, and their maps are merged flat into
     * one object. Any other member type is logged and skipped.
     */
    private JsonObject renderGroup(ElementGroup groupElement) {
        JsonObject groupJsonObject = new JsonObject();

        for (Element elementInGroup : groupElement.getElements()) {
            switch (elementInGroup.getElementType()) {
                case GAUGE:
                    GaugeChart gaugeChartElement = (GaugeChart) elementInGroup;
                    appendJson(groupJsonObject, gson.toJsonTree(gaugeChartElement.asMap()).getAsJsonObject());
                    break;
                case BAR:
                    BarChart barChartElement = (BarChart) elementInGroup;
                    appendJson(groupJsonObject, gson.toJsonTree(barChartElement.asMap()).getAsJsonObject());
                    break;
                default:
                    Application.LOG
                            .info("Not processing json for element in group " + elementInGroup.getElementType());
            }
        }

        return groupJsonObject;
    }

    /**
     * Copies the top-level entries of src into dest. A key already in dest is overwritten, so when
     * elements' maps share keys, only the last value is kept.
     */
    private void appendJson(JsonObject dest, JsonObject src) {
        for (Map.Entry<String, JsonElement> entry : src.entrySet()) {
            dest.add(entry.getKey(), entry.getValue());
        }
    }

    /**
     * This method filters the report Json for regions and outputs the json object into a region array tag
     * <p>
     *
     * A section named 'xxxxx_summary' marks the summary data of region 'xxxxx'.
     * <p>
     *
     * We will then loop through each section, looking for which ones have a section name starting with 'xxxxx_'. We
     * will add the data into a JSON object named 'xxxxx' (the region name), keyed by the part of the section name
     * after its last '_'.
     * 
     * @param reportJson
     *            The original report to filter
     * @return The filtered JSON
     */
    JsonObject filterJsonForRegions(JsonObject reportJson) {
        List<JsonObject> regionListJson = new ArrayList<>();
        List<String> sectionsToRemove = new ArrayList<>();

        for (Map.Entry<String, JsonElement> reportJsonEntry : reportJson.entrySet()) {
            if (reportJsonEntry.getKey().endsWith("_summary")) { //$NON-NLS-1$
                // 8 is the length of "_summary", so "gpu_summary" yields the region name "gpu".
                String regionName = reportJsonEntry.getKey().substring(0, reportJsonEntry.getKey().length() - 8);
                JsonObject regionJson = new JsonObject();

                regionJson.addProperty("name", regionName); //$NON-NLS-1$
                for (Map.Entry<String, JsonElement> otherEntry : reportJson.entrySet()) {
                    // Every key with the prefix, including the summary itself, moves under the
                    // region and is keyed by the text after its last underscore. For example,
                    // "gpu_summary" becomes "summary" and "gpu_frame_stats" becomes "stats". When
                    // both "a_summary" and "a_b_summary" exist, region "a" also collects every
                    // "a_b_" section.
                    if (otherEntry.getKey().startsWith(regionName + "_")) { //$NON-NLS-1$
                        // A key can be listed more than once here; the contains check below only
                        // needs it to be present.
                        sectionsToRemove.add(otherEntry.getKey());
                        String filteredSectionName = otherEntry.getKey()
                                .substring(otherEntry.getKey().lastIndexOf('_') + 1);
                        regionJson.add(filteredSectionName, otherEntry.getValue());
                    }
                }

                regionListJson.add(regionJson);
            }
        }

        JsonObject removedJson = new JsonObject();

        for (Map.Entry<String, JsonElement> entry : reportJson.entrySet()) {
            if (!sectionsToRemove.contains(entry.getKey())) {
                removedJson.add(entry.getKey(), entry.getValue());
            }
        }

        // The "regions" key is always added and replaces any section of that name. When no summary
        // sections exist, it is an empty array, which removeEmptyJson later drops.
        removedJson.add("regions", gson.toJsonTree(regionListJson)); //$NON-NLS-1$

        return removedJson;
    }

    /**
     * Removes any empty JSON objects or arrays so that we do not include these into the output report
     * 
     * @param reportJson
     *            The input JSON
     * @return The output JSON without any empty values
     */
    JsonObject removeEmptyJson(JsonObject reportJson) {
        JsonObject removedJson = new JsonObject();

        for (Map.Entry<String, JsonElement> entry : reportJson.entrySet()) {
            // Only top-level values are tested, by their serialised text. A section whose elements
            // were all excluded serialises as "{}" and is dropped, while empty objects nested
            // inside a section are kept.
            if (!entry.getValue().toString().equals("{}") && !entry.getValue().toString().equals("[]")) { //$NON-NLS-1$
                removedJson.add(entry.getKey(), entry.getValue());
            }
        }

        return removedJson;
    }
}
