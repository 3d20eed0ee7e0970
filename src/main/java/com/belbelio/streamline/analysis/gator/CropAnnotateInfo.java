/*
 * An immutable annotation event with a timestamp. It round-trips through a compact stream form,
 * where write(OutputStream) and read(InputStream) must keep the same field order: core, tid, time,
 * code, channel, color, then text and visual data, each as a length plus bytes. read is called on
 * an existing instance and returns a new object. The write(GatorDataWriter) overload replays the
 * event as a framed annotation record instead.
 */
package com.belbelio.streamline.analysis.gator;

import com.belbelio.eclipse.toolkit.utility.io.Compression;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CropAnnotateInfo
    implements KeepEvent<CropAnnotateInfo> {
    private final long mTime;
    private final int mCore;
    private final int mTid;
    private final int mCode;
    private final int mChannel;
    private final int mColor;
    private final String mText;
    private final byte[] mVisualData;

    public CropAnnotateInfo(long time, int core, int tid, int code, int channel, int color, String text, byte[] visualData) {
        super();
        mTime = time;
        mCore = core;
        mTid = tid;
        mCode = code;
        mChannel = channel;
        mColor = color;
        mText = text;
        mVisualData = visualData;
    }

    @Override
    public long getTimestamp() {
        return mTime;
    }

    public int getTid() {
        return mTid;
    }

    public int getCode() {
        return mCode;
    }

    public int getChannel() {
        return mChannel;
    }

    public String getText() {
        return mText;
    }

    @Override
    public void write(OutputStream stream) throws IOException {
        // Every numeric field goes through Compression.packInt, and read decodes them in this
        // exact order.
        Compression.packInt(mCore, stream);
        Compression.packInt(mTid, stream);
        Compression.packInt(mTime, stream);
        Compression.packInt(mCode, stream);
        Compression.packInt(mChannel, stream);
        Compression.packInt(mColor, stream);

        // A null text is stored as length 0, which read turns into "" rather than null.
        if (mText == null) {
            Compression.packInt(0L, stream);
        } else {
            byte[] byteArray = mText.getBytes("UTF-8"); //$NON-NLS-1$
            Compression.packInt(byteArray.length, stream);
            stream.write(byteArray);
        }

        // A null visual array is also stored as length 0, and read turns it back into null.
        if (mVisualData == null) {
            Compression.packInt(0L, stream);
        } else {
            Compression.packInt(mVisualData.length, stream);
            stream.write(mVisualData);
        }
    }

    @Override
    public CropAnnotateInfo read(InputStream stream) throws IOException {
        int core = (int) Compression.unpackInt(stream);
        int tid = (int) Compression.unpackInt(stream);
        long time = Compression.unpackInt(stream);
        int code = (int) Compression.unpackInt(stream);
        int channel = (int) Compression.unpackInt(stream);
        int color = (int) Compression.unpackInt(stream);

        int byteArraySize = (int) Compression.unpackInt(stream);
        String text = ""; //$NON-NLS-1$
        if (byteArraySize > 0) {
            byte[] byteArray = new byte[byteArraySize];
            stream.read(byteArray);
            text = new String(byteArray, "UTF-8"); //$NON-NLS-1$
        }

        int visualDataSize = (int) Compression.unpackInt(stream);
        byte[] visualData = null;
        if (visualDataSize > 0) {
            visualData = new byte[visualDataSize];
            stream.read(visualData);
        }

        return new CropAnnotateInfo(time, core, tid, code, channel, color, text, visualData);
    }

    @Override
    public void write(GatorDataWriter writer) throws IOException {
        // Frame layout: core, tid and time through bufferWrite, then the raw bytes 0x1c and the
        // code.
        writer.bufferWrite(mCore);
        writer.bufferWrite(mTid);
        writer.bufferWrite(mTime);
        writer.unpackedWrite8(0x1c);
        writer.unpackedWrite8(mCode);

        // Only code 0x06 carries the 32-bit channel field.
        if (mCode == 0x06) {
            writer.unpackedWrite32(mChannel);
        }

        // For a code other than 0x04 with a nonzero color, the text is prefixed with 0x1b and the
        // color shifted right by 16, 8 and 0. The 16-bit length counts those 4 bytes, so the text
        // "ab" gives 6. This branch needs a non-null mText.
        if (mCode != 0x04 && mColor != 0) {
            byte[] byteArray = mText.getBytes("UTF-8"); //$NON-NLS-1$
            writer.unpackedWrite16(4 + byteArray.length);
            writer.unpackedWrite8(0x1b);
            writer.unpackedWrite8(mColor >> 16);
            writer.unpackedWrite8(mColor >> 8);
            writer.unpackedWrite8(mColor);
            writer.unpackedWrite(byteArray);

        } else {
            writer.unpackedWriteAnnotateStr(mText);
        }

        // Code 0x04 appends the visual data as a 32-bit length and its bytes, so mVisualData must
        // be non-null for that code.
        if (mCode == 0x04) {
            writer.unpackedWrite32(mVisualData.length);
            writer.unpackedWrite(mVisualData);
        }

        // The flush closes this frame after every variable part has been written.
        writer.unpackedFlush();

    }

}
