/*
 * Serialises an object to JSON with Gson and writes it at the adjusted path through a writer
 * factory supplied by the caller. Any I/O failure becomes a FatalError that names the path as the
 * user typed it.
 */
package com.belbelio.streamline.performanceadvisor.io;

import com.belbelio.streamline.performanceadvisor.Application;
import com.belbelio.streamline.performanceadvisor.common.FatalError;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.Writer;
import java.nio.file.Path;

public class JsonFilesWriter {
    private JsonFilesWriter() {
        throw new IllegalStateException("JsonFilesWriter should not be instantiated");
    }

    /** Write JSON using <code>fileWriterFactory</code> to <code>userProvidedPath</code>. */
    public static <T> void write(Gson gson, UserProvidedPath userProvidedPath, T object, IFileWriterFactory fileWriterFactory) {
        Application.LOG.info(() -> "Saving json file to " + userProvidedPath);
        Path adjusted = userProvidedPath.getAdjustedPath();
        Path userPath = userProvidedPath.getUserProvidedPath();
        // The whole JSON text is built in memory and written in one call; try-with-resources
        // closes the writer, and a failure while closing also reaches the catch.
        try (Writer writer = fileWriterFactory.createWriter(adjusted)) {
            writer.write(gson.toJson(object));
        } catch (IOException exception) {
            // The message uses the user's own path rather than the adjusted one.
            throw new FatalError("Failed to write to " + userPath.toString(), exception);
        }
    }
}
