/*
 * Reads annotation records back one per isEof() call, in the field order AnnotateWriter writes
 * them. It converts their raw timestamps to times through the given StateReader. The getters
 * return the fields of the record read most recently.
 */
package com.belbelio.streamline.analysis.database;

import java.io.Closeable;
import java.io.IOException;

public class AnnotateReader implements Closeable {
    private DatabaseInputMerge mDB;

    private StateReader mTime;

    private long mTimestamp;

    private int mType;

    private int mID;

    private String mText;

    private int mColor;

    private String mImage;

    private int mChannel;

    protected AnnotateReader(String path, StateReader time) throws IOException {
        mTime = time;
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
     * This is also the advance step: while records remain, it consumes the next one and returns
     * false. Callers must therefore call it before each round of getter calls, and the fields keep
     * the previous record's values once it returns true.
     */
    public boolean isEof() throws IOException {
        if (mDB.isEof()) {
            return true;
        }
        mTimestamp = mDB.readTimestamp();
        mType = (int) mDB.readInteger();
        mID = (int) mDB.readInteger();
        mText = mDB.readString();
        mColor = (int) mDB.readInteger();
        mImage = mDB.readString();
        mChannel = (int) mDB.readInteger();

        return false;
    }

    public int getCore() {
        return mDB.getSource();
    }

    public long getTimestamp() {
        return mTimestamp;
    }

    public long getTime() {
        return mTime.getTime(getTimestamp());
    }

    public long getMillisecond() {
        return mTime.getMillisecond(getTimestamp());
    }

    public long getMicrosecond() {
        return mTime.getMicrosecond(getTimestamp());
    }

    public long getStartTime() {
        return -mTime.getTime(0);
    }

    public boolean isFree() {
        // These type checks compare the code read from the record against the AnnotateWriter
        // constants, so reader and writer must keep the same numbering.
        return (mType == AnnotateWriter.FREE_ANNOTATION);
    }

    public boolean isStringAnnotation() {
        return (mType == AnnotateWriter.STRING_ANNOTATION);
    }

    public boolean isVisualAnnotation() {
        return (mType == AnnotateWriter.VISUAL_ANNOTATION);
    }

    public boolean isMarkerAnnotation() {
        return (mType == AnnotateWriter.MARKER_ANNOTATION);
    }

    public boolean isErrorAnnotation() {
        return (mType == AnnotateWriter.ERROR_ANNOTATION);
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
