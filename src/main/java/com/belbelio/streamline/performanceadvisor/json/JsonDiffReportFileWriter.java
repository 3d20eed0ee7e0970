/*
 * Builds one JSON object from a diff report and hands it, with a Gson configured here, to
 * JsonFilesWriter for the given path. Sections go in first under their own names in list order,
 * then the regions array when there is one, then "capture_info" holding the previous and current
 * capture values.
 */
package com.belbelio.streamline.performanceadvisor.json;

import com.belbelio.streamline.performanceadvisor.io.JsonFilesWriter;
import com.belbelio.streamline.performanceadvisor.io.UserProvidedPath;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Writes a diff report in the layout of a JSON report: each section under its name, the regions
 * under "regions", and the facts of both captures under "capture_info".
 */
public class JsonDiffReportFileWriter {

    /**
     * Read on each call to write, so setPrettyPrint must be called before write to take effect;
     * output is compact by default.
     */
    private boolean prettyPrint = false;

    public void setPrettyPrint(boolean _prettyPrint) {
        this.prettyPrint = _prettyPrint;
    }

    public void write(UserProvidedPath _path, JsonDiffReport _report) {
        // serializeNulls keeps null capture values as explicit nulls instead of dropping their
        // keys.
        GsonBuilder builder = new GsonBuilder().serializeNulls();
        if (prettyPrint) {
            builder.setPrettyPrinting();
        }
        Gson gson = builder.create();

        JsonObject json = new JsonObject();
        for (JsonSection section : _report.getSections()) {
            json.add(section.getName(), section.getContent());
        }
        // A null region list leaves the key out entirely instead of writing an empty array, and
        // the reader then gives null regions too.
        if (_report.getRegions() != null) {
            JsonArray regions = new JsonArray();
            for (JsonRegionSection region : _report.getRegions()) {
                regions.add(region.getContent());
            }
            // Shares the reader's key constant so both sides agree on the name.
            json.add(JsonReportFileReader.REGIONS, regions);
        }
        JsonObject captureInfo = new JsonObject();
        captureInfo.add("previous", gson.toJsonTree(_report.getCaptureInfo().getPrevious().getValues())); //$NON-NLS-1$
        captureInfo.add("current", gson.toJsonTree(_report.getCaptureInfo().getCurrent().getValues())); //$NON-NLS-1$
        // Added last, and JsonObject.add replaces an existing key, so this entry wins over a
        // section of the same name.
        json.add("capture_info", captureInfo); //$NON-NLS-1$

        JsonFilesWriter.write(gson, _path, json, p -> Files.newBufferedWriter(p, StandardCharsets.UTF_8));
    }
}
