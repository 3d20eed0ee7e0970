/*
 * Parses the file into one JsonObject and sorts its top-level entries: an array under "regions"
 * becomes the region list, any other object value becomes a section in the order read, and other
 * values are dropped. The "header" object is thus kept as a section and also handed to
 * CaptureInfo.fromJson.
 */
package com.belbelio.streamline.performanceadvisor.json;

import com.belbelio.streamline.performanceadvisor.common.FatalError;
import com.belbelio.streamline.performanceadvisor.io.JsonFilesReader;
import com.belbelio.streamline.performanceadvisor.io.UserProvidedPath;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Reads a JSON report as the JSON renderer writes it: one object per section, the user regions
 * under "regions", and the capture facts in the "header" section.
 */
public class JsonReportFileReader {

    static final String REGIONS = "regions"; //$NON-NLS-1$
    static final String HEADER = "header"; //$NON-NLS-1$

    public JsonReport read(UserProvidedPath _path) {
        JsonObject json = JsonFilesReader.read(new Gson(), _path, JsonObject.class,
                p -> Files.newBufferedReader(p, StandardCharsets.UTF_8));
        // A null result from JsonFilesReader is treated as fatal, not as a report with no
        // sections.
        if (json == null) {
            throw new FatalError("Empty JSON report: " + _path.getUserProvidedPath());
        }
        List<JsonSection> sections = new ArrayList<>();
        // Stays null unless a "regions" array is present, so an empty array gives an empty list
        // while a missing key gives null.
        List<JsonRegionSection> regions = null;
        for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
            // A "regions" value that is an object, not an array, falls through to the next branch
            // and is kept as a section.
            if (entry.getKey().equals(REGIONS) && entry.getValue().isJsonArray()) {
                regions = new ArrayList<>();
                for (JsonElement region : entry.getValue().getAsJsonArray()) {
                    if (region.isJsonObject()) {
                        regions.add(new JsonRegionSection(region.getAsJsonObject()));
                    }
                }
            } else if (entry.getValue().isJsonObject()) {
                sections.add(new JsonSection(entry.getKey(), entry.getValue().getAsJsonObject()));
            }
        }
        // A missing or non-object header is passed on as null.
        JsonObject header = json.has(HEADER) && json.get(HEADER).isJsonObject() ? json.getAsJsonObject(HEADER) : null;
        return new JsonReport(sections, regions, CaptureInfo.fromJson(header));
    }
}
