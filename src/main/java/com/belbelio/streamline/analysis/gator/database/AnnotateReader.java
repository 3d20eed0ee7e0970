/*
 * Reads annotation records back from per-core data through DatabaseInputMerge, one record for each
 * isEof call that returns false. That call loads time, type, id, text, colour, image and channel
 * into fields, and the getters return them until the next call, so isEof must come before any
 * getter. The type predicates match the codes AnnotateWriter writes.
 */
package com.belbelio.streamline.analysis.gator.database;

import com.belbelio.streamline.analysis.database.DatabaseInputMerge;

import java.io.Closeable;
import java.io.IOException;

public class AnnotateReader implements Closeable {

    private DatabaseInputMerge mDB;

    private long mTimestamp;
    private long mType;
    private int mID;
    private String mText;
    private int mColor;
    private String mImage;
    private int mChannel;

    /**
     * If opening fails, mDB is still null, so close does nothing before the original exception is
     * rethrown.
     */
    protected AnnotateReader(String path) throws IOException {
        try {
            mDB = new DatabaseInputMerge(path);
        } catch (IOException e) {
            close();
            throw e;
        }
    }

    public void close() throws IOException {
        if (mDB != null) {
            mDB.close();
            mDB = null;
        }
    }

    /**
     * Reads the fields in the column order AnnotateWriter.marshal writes them. At the end it
     * returns true and leaves the previous record's fields in place.
     */
    public boolean isEof() throws IOException {
        if (mDB.isEof()) {
            return true;
        }

        mTimestamp = mDB.readTimestamp();
        mType = mDB.readInteger();
        mID = (int) mDB.readInteger();
        mText = mDB.readString();
        mColor = (int) mDB.readInteger();
        mImage = mDB.readString();
        mChannel = (int) mDB.readInteger();

        return false;
    }

    /**
     * Reports the merge input's source index for the current record, not a stored field.
     */
    public int getCore() {
        return mDB.getSource();
    }

    public long getTimestamp() {
        return mTimestamp;
    }

    public boolean isFree() {
        return mType == 1;
    }

    public boolean isStringAnnotation() {
        return mType == 2;
    }

    public boolean isVisualAnnotation() {
        return mType == 3;
    }

    public boolean isMarkerAnnotation() {
        return mType == 4;
    }

    public boolean isErrorAnnotation() {
        // Type 0 is what AnnotateWriter.error writes.
        return mType == 0;
    }

    public int getID() {
        return mID;
    }

    public String getText() {
        return mText;
    }

    public int getColor() {
        return mColor;
    }

    public String getImage() {
        return mImage;
    }

    public int getChannel() {
        return mChannel;
    }
}
