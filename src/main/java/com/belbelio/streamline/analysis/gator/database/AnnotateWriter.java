/*
 * Writes annotation records into one database per core, with columns time, type, id, text, color,
 * image and channel. write saves any image bytes as a file under an images subdirectory of the
 * base path and stores the file name. error stores a type-0 record with an empty image. Both pass
 * through marshal, which trims trailing NUL characters and writes the columns in the order
 * AnnotateReader reads them.
 */
package com.belbelio.streamline.analysis.gator.database;

import com.belbelio.eclipse.toolkit.utility.io.ImageUtils;
import com.belbelio.streamline.analysis.database.DatabaseOutput;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class AnnotateWriter implements Closeable {

    private String mPath;
    /**
     * Holds one output per core, indexed by the core argument of write and error.
     */
    private DatabaseOutput[] mAnnotate;
    /**
     * Becomes true after the first image, so mkdir on the images directory is attempted only once
     * per writer.
     */
    private boolean mImagePath;

    /**
     * If any core's output fails to open, the outputs already opened are closed and the exception
     * is rethrown.
     */
    protected AnnotateWriter(String path, int coreCount) throws IOException {
        mAnnotate = new DatabaseOutput[coreCount];
        try {
            for (int core = 0; core < coreCount; ++core) {
                mAnnotate[core] = DatabaseOutput.create(Gatorbase.getCorePath(path, core), "Annotations", "time", "type",
                    "id", "text", "color", "image", "channel");
            }

            // Save the Visual path information for when we have a visual
            mPath = path;
        } catch (IOException e) {
            forceClose();
            throw e;
        }
    }

    /**
     * Closes each non-null output, ignores its errors and clears the slot. Only the constructor's
     * failure path calls it.
     */
    private void forceClose() {
        for (int core = 0; core < mAnnotate.length; ++core) {
            if (mAnnotate[core] != null) {
                try {
                    mAnnotate[core].close();
                } catch (IOException e) {
                    // Ignore
                }
                mAnnotate[core] = null;
            }
        }
    }

    /**
     * Tries every output even after one fails, so a single bad stream does not leave the others
     * open.
     */
    public void close() throws IOException {
        // Close the streams, delaying the throwing of any exception, and only throw the first one
        IOException exception = null;
        for (DatabaseOutput column : mAnnotate) {
            try {
                column.close();
            } catch (IOException e) {
                if (exception == null) {
                    exception = e;
                }
            }
        }

        if (exception != null) {
            throw exception;
        }
    }

    private void marshal(int core, long timestamp, int type, int id, String text, int color, String image, int channel)
        throws IOException {
        // Strip off any null characters at the end of the string
        int offset = text.length();
        // Drops trailing NULs only, so "ab\0\0" becomes "ab", "a\0b" is unchanged, and a string of
        // only NULs becomes empty.
        while (offset > 0 && text.charAt(offset - 1) == '\0') {
            offset--;
        }

        if (offset != text.length()) {
            text = text.substring(0, offset);
        }

        mAnnotate[core].writeTimestamp(timestamp);
        mAnnotate[core].writeInteger(type);
        mAnnotate[core].writeInteger(id);
        mAnnotate[core].writeString(text);
        mAnnotate[core].writeInteger(color);
        mAnnotate[core].writeString(image);
        mAnnotate[core].writeInteger(channel);
    }

    public void write(long timestamp, int core, int id, String text, int color, boolean marker, byte[] visualData, int channel)
        throws IOException {
        String filename = null;
        if (visualData != null) {
            // The name is the id padded to five digits, an underscore, the timestamp padded to
            // eight digits, then an extension detected from the bytes. For example, id 7 at
            // timestamp 1234 gives 00007_00001234 plus the extension.
            filename = String.format("%05d_%08d%s", id, timestamp, ImageUtils.getImageDataExtension(visualData));

            if (!mImagePath) {
                mImagePath = true;
                File annotations = new File(mPath + "/images");
                // The mkdir result is not checked. If the directory is missing, the file open
                // below fails and the record is kept without an image name.
                annotations.mkdir();
            }

            String filePath = mPath + "/images/" + filename;
            OutputStream out = null;
            try {
                out = new BufferedOutputStream(new FileOutputStream(filePath));
                out.write(visualData);
            } catch (IOException e) {
                // Ignore this failure, filename = null will cause filename to be stripped.
                filename = null;
            } finally {
                // A failure on close also drops the name, since the file may not hold all the
                // bytes.
                try {
                    if (out != null) {
                        out.close();
                    }
                } catch (IOException e) {
                    // Ignore this failure, filename = null will cause filename to be stripped.
                    filename = null;
                }
            }
        }

        // A marker wins even when image data is present, giving 4. Otherwise the type is 3 with
        // image data and 2 without. A failed image save still gives 3, but with a null image.
        int type = marker ? 4 : (visualData == null ? 2 : 3);
        marshal(core, timestamp, type, id, text, color, filename, channel);
    }

    /**
     * The tid fills the id column, and color and channel are written as 0.
     */
    public void error(long timestamp, int core, int tid, String text) throws IOException {
        marshal(core, timestamp, 0, tid, text, 0, "", 0);
    }
}
