/*
 * Saves a ReportDefinition as JSON through JsonFilesWriter, using a pretty-printing Gson and a
 * UTF-8 writer opened on the user-given path.
 */
package com.belbelio.streamline.performanceadvisor.report;

import com.belbelio.streamline.performanceadvisor.io.JsonFilesWriter;
import com.belbelio.streamline.performanceadvisor.io.UserProvidedPath;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Writes a report definition file, indented so it can be edited by hand.
 */
public class ReportDefinitionFileWriter
{
    public void write(UserProvidedPath _path, ReportDefinition _definition)
    {
        // Gson leaves out null fields by default, so optional fields that are absent from the
        // definition are not written.
        Gson gson = new GsonBuilder().setPrettyPrinting().create();
        JsonFilesWriter.write(gson, _path, _definition, p -> Files.newBufferedWriter(p, StandardCharsets.UTF_8));
    }
}
