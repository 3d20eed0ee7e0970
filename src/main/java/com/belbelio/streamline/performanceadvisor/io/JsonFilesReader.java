/*
 * Loads a JSON file into an object of a requested class with Gson, reading from the adjusted path
 * through a reader factory supplied by the caller. I/O, syntax and parse failures are turned into
 * a FatalError whose message names the path as the user gave it. The private overloads build one
 * message per failure kind, and each wraps the original exception as the cause.
 */
package com.belbelio.streamline.performanceadvisor.io;

import com.belbelio.streamline.performanceadvisor.Application;
import com.belbelio.streamline.performanceadvisor.common.FatalError;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Path;

public class JsonFilesReader {

    /**
     * Only static helpers are offered, so construction is rejected.
     */
    private JsonFilesReader() {
        throw new IllegalStateException("JsonFilesReader should not be instantiated");
    }

    /** Read JSON from the specified <code>userProvidedPath</code> using <code>fileReaderFactory</code> */
    public static <T> T read(Gson gson,
            UserProvidedPath userProvidedPath,
            Class<T> classOfT,
            IFileReaderFactory fileReaderFactory) {
        Application.LOG.info(() -> "Reading json file from " + userProvidedPath);
        Path userPath = userProvidedPath.getUserProvidedPath();
        // try-with-resources closes the reader even when parsing throws.
        try (Reader reader = fileReaderFactory.createReader(userProvidedPath.getAdjustedPath())) {
            // Gson returns null for a document with no content, so callers may receive null.
            return gson.fromJson(reader, classOfT);
        } catch (IOException ioException) {
            throw fatalError(ioException, userPath);
        } catch (JsonSyntaxException jsonSyntaxException) {
            throw fatalError(jsonSyntaxException, userPath);
        } catch (JsonParseException parseException) {
            throw fatalError(parseException, userPath);
        }
    }

    private static FatalError fatalError(JsonParseException e, Path userPath) {
        // %n inserts the platform line separator, which puts the parser's message on its own line
        // under the path.
        String errorMessage = String.format("Error parsing %s%n%s", userPath, e.getMessage());
        return fatalError(errorMessage, e);
    }

    private static FatalError fatalError(JsonSyntaxException e, Path userPath) {
        // The message is taken from the cause, when present, which carries the parser's detail.
        String errorMessage = String.format("Syntax error in %s%n%s", userPath,
                (e.getCause() != null ? e.getCause() : e).getMessage());
        return fatalError(errorMessage, e);
    }

    private static FatalError fatalError(IOException e, Path userPath) {
        String errorMessage = String.format("Failed to load %s%n%s", userPath, e.getMessage());
        return fatalError(errorMessage, e);
    }

    private static FatalError fatalError(String errorMessage, Throwable e) {
        // Keeping the exception as the cause preserves the underlying stack trace.
        return new FatalError(errorMessage, e);
    }
}
