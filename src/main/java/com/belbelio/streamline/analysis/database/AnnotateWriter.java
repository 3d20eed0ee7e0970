/*
 * Writes annotation records into one database output per core, each with the columns time, type,
 * id, text, color, image and channel. free, write and error fill these columns through marshal,
 * and write chooses the record type from its arguments. AnnotateReader reads the fields back in
 * the same order.
 */
package com.belbelio.streamline.analysis.database;

import java.io.Closeable;
import java.io.IOException;

public class AnnotateWriter implements Closeable {

    public static final int ERROR_ANNOTATION = 0;

    public static final int FREE_ANNOTATION = 1;

    public static final int STRING_ANNOTATION = 2;

    public static final int VISUAL_ANNOTATION = 3;

    public static final int MARKER_ANNOTATION = 4;

    private DatabaseOutput[] mAnnotate;

    protected AnnotateWriter(String path, int cores) throws IOException {
        mAnnotate = new DatabaseOutput[cores];

        try {
            for (int i = 0; i < cores; i++) {
                mAnnotate[i] = DatabaseOutput.create(Database.getCorePath(path, i), "Annotations", "time", "type", "id",
                        "text", "color", "image", "channel");
            }
        } catch (IOException e) {
            // If opening any core's output fails, the outputs already opened are closed, their
            // close errors are ignored, and the original failure is rethrown.
            for (int i = 0; i < mAnnotate.length; i++) {
                if (mAnnotate[i] != null) {
                    try {
                        mAnnotate[i].close();
                    } catch (IOException e1) {
                        // ignore
                    }
                    mAnnotate[i] = null;
                }
            }
            throw e;
        }
    }

    /**
     * Each output gets a close attempt, and only the first IOException is rethrown after all have
     * been tried.
     */
    public void close() throws IOException {
        IOException e0 = null;
        for (DatabaseOutput element : mAnnotate) {
            try {
                element.close();
            } catch (IOException e) {
                if (e0 == null) {
                    e0 = e;
                }
            }
        }
        if (e0 != null) {
            throw e0;
        }
    }

    /**
     * cpu indexes the per-core array and must be below the core count given to the constructor.
     * Fields go out in column order.
     */
    private void marshal(int cpu, long timestamp, int type, int id, String text, int color, String image, int channel)
            throws IOException {
        mAnnotate[cpu].writeTimestamp(timestamp);
        mAnnotate[cpu].writeInteger(type);
        mAnnotate[cpu].writeInteger(id);
        mAnnotate[cpu].writeString(text);
        mAnnotate[cpu].writeInteger(color);
        mAnnotate[cpu].writeString(image);
        mAnnotate[cpu].writeInteger(channel);
    }

    public void free(long timestamp, int cpu, int id) throws IOException {
        marshal(cpu, timestamp, FREE_ANNOTATION, id, "", 0, "", 0);
    }

    public void write(long timestamp, int cpu, int id, String text, int color, boolean custom, String image, int channel)
            throws IOException {
        // custom takes precedence over image. With custom false, an image of null or "" gives
        // STRING_ANNOTATION and a non-empty image gives VISUAL_ANNOTATION.
        int type;
        if (custom)
            type = MARKER_ANNOTATION;
        else if (image == null || image.isEmpty())
            type = STRING_ANNOTATION;
        else
            type = VISUAL_ANNOTATION;
        marshal(cpu, timestamp, type, id, text, color, image, channel);
    }

    public void error(long timestamp, int cpu, int id, String error) throws IOException {
        marshal(cpu, timestamp, ERROR_ANNOTATION, id, error, 0, "", 0);
    }
}
