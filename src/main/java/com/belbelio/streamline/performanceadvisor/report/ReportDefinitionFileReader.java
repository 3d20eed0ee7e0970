/*
 * Loads a ReportDefinition from a user-given path by handing JsonFilesReader a new Gson, the
 * target class and a function that opens the file as UTF-8 text.
 */
package com.belbelio.streamline.performanceadvisor.report;

import com.belbelio.streamline.performanceadvisor.io.JsonFilesReader;
import com.belbelio.streamline.performanceadvisor.io.UserProvidedPath;
import com.google.gson.Gson;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Reads a report definition file; an empty file gives null.
 */
public class ReportDefinitionFileReader
{
    public ReportDefinition read(UserProvidedPath _path)
    {
        return JsonFilesReader.read(new Gson(), _path, ReportDefinition.class,
                p -> Files.newBufferedReader(p, StandardCharsets.UTF_8));
    }
}
