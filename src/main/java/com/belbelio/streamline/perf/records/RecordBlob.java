package com.belbelio.streamline.perf.records;

import com.belbelio.streamline.perf.InvalidPerfDataException;

import java.io.DataInput;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * One record of the data section, kept as its raw bytes. The sample id fields are decoded on
 * demand.
 */
public final class RecordBlob {

    /**
     * Finds the event attribute a sample id belongs to.
     */
    public interface IIdToAttributeMap {
        /**
         * The attribute for the id; a null id stands for the only attribute of the file. Throws
         * MISSING_ID when there is none.
         */
        @NonNull
        EventAttribute getEventAttributeById(@Nullable Long _id) throws InvalidPerfDataException;

        /**
         * As getEventAttributeById, but null when there is none.
         */
        @Nullable
        EventAttribute findEventAttributeById(@Nullable Long _id);
    }

    /**
     * The id fields of a record; each is null when the record does not carry it.
     */
    public static class SampleId {
        public @Nullable Integer pid;
        public @Nullable Integer tid;
        public @Nullable Long time;
        public @Nullable Integer cpu;
        public @Nullable EventAttribute attribute;
        protected @Nullable Long id;

        public @Nullable Long getAttributeId() {
            return id;
        }
    }

    /**
     * A PERF_RECORD_SAMPLE decoded up to its read values; buffer stands at them.
     */
    public static final class SampleRecord extends SampleId {
        public final @NonNull ByteBuffer buffer;
        private @Nullable ReadFormat readFormat;
        private boolean readFormatParsed;

        SampleRecord(@NonNull ByteBuffer _buffer) {
            buffer = _buffer;
        }

        public @NonNull EventAttribute getEventAttribute() {
            EventAttribute result = attribute;
            if (result == null) {
                throw new IllegalStateException();
            }
            return result;
        }

        /**
         * The read values when the event samples them, else null.
         */
        public @Nullable ReadFormat getReadFormat() throws InvalidPerfDataException {
            if (!readFormatParsed) {
                readFormatParsed = true;
                EventAttribute attr = getEventAttribute();
                if ((attr.getSampleType() & EventAttribute.SAMPLE_READ) != 0) {
                    ByteBuffer values = buffer.duplicate().order(buffer.order());
                    readFormat = new ReadFormat(id, attr.getReadFormat(), values::getLong);
                }
            }
            return readFormat;
        }
    }

    private static final int PERF_RECORD_SAMPLE = 9;
    private static final int PERF_RECORD_USER_TYPE_START = 64;

    private final @NonNull EventHeader header;
    private final byte @NonNull [] payload;

    public RecordBlob(@NonNull DataInput _in) throws IOException, InvalidPerfDataException {
        header = EventHeader.fromDataInput(_in);
        payload = new byte[header.getPayloadSizeAsInt()];
        _in.readFully(payload);
    }

    /**
     * The whole record, header included, little-endian as the file holds it.
     */
    public byte @NonNull [] getBytes() {
        ByteBuffer result = ByteBuffer.allocate(EventHeader.SIZE + payload.length).order(ByteOrder.LITTLE_ENDIAN);
        result.putInt(header.getType());
        result.putShort((short) header.getMisc());
        result.putShort((short) header.getTotalSize());
        result.put(payload);
        return result.array();
    }

    public @NonNull EventHeader getHeader() {
        return header;
    }

    public byte @NonNull [] getPayload() {
        return payload;
    }

    /**
     * Decodes the id fields: at the start of a sample, or in the trailer sample_id_all adds to
     * other kernel records. Records perf itself adds carry none.
     */
    public @NonNull SampleId parseSampleId(@NonNull ByteOrder _order, long _idBits,
            @NonNull IIdToAttributeMap _attributesById) throws InvalidPerfDataException {
        if (header.getType() == PERF_RECORD_SAMPLE) {
            return parseSampleRecord(_order, _idBits, _attributesById, false);
        }
        SampleId result = new SampleId();
        if (header.getType() >= PERF_RECORD_USER_TYPE_START) {
            return result;
        }
        int fields = Long.bitCount(_idBits & (EventAttribute.SAMPLE_TID | EventAttribute.SAMPLE_TIME
                | EventAttribute.SAMPLE_ID | EventAttribute.SAMPLE_STREAM_ID | EventAttribute.SAMPLE_CPU
                | EventAttribute.SAMPLE_IDENTIFIER));
        int start = payload.length - 8 * fields;
        if (start < 0) {
            return result;
        }
        ByteBuffer buffer = ByteBuffer.wrap(payload).order(_order);
        buffer.position(start);
        if ((_idBits & EventAttribute.SAMPLE_TID) != 0) {
            result.pid = buffer.getInt();
            result.tid = buffer.getInt();
        }
        if ((_idBits & EventAttribute.SAMPLE_TIME) != 0) {
            result.time = buffer.getLong();
        }
        if ((_idBits & EventAttribute.SAMPLE_ID) != 0) {
            result.id = buffer.getLong();
        }
        if ((_idBits & EventAttribute.SAMPLE_STREAM_ID) != 0) {
            buffer.getLong();
        }
        if ((_idBits & EventAttribute.SAMPLE_CPU) != 0) {
            result.cpu = buffer.getInt();
            buffer.getInt();
        }
        if ((_idBits & EventAttribute.SAMPLE_IDENTIFIER) != 0) {
            result.id = buffer.getLong();
        }
        result.attribute = _attributesById.findEventAttributeById(result.id);
        return result;
    }

    /**
     * Decodes a PERF_RECORD_SAMPLE up to its read values. The attribute must be known.
     */
    public @NonNull SampleRecord parseSampleRecord(@NonNull ByteOrder _order, long _idBits,
            @NonNull IIdToAttributeMap _attributesById) throws InvalidPerfDataException {
        return parseSampleRecord(_order, _idBits, _attributesById, true);
    }

    private @NonNull SampleRecord parseSampleRecord(@NonNull ByteOrder _order, long _idBits,
            @NonNull IIdToAttributeMap _attributesById, boolean _attributeRequired) throws InvalidPerfDataException {
        ByteBuffer buffer = ByteBuffer.wrap(payload).order(_order);
        SampleRecord result = new SampleRecord(buffer);
        // Find the id from the shared bits first; it says which attribute's layout to follow
        Long id = null;
        if ((_idBits & EventAttribute.SAMPLE_IDENTIFIER) != 0) {
            id = buffer.getLong(0);
        } else if ((_idBits & EventAttribute.SAMPLE_ID) != 0) {
            int offset = 8 * Long.bitCount(_idBits & (EventAttribute.SAMPLE_IP | EventAttribute.SAMPLE_TID
                    | EventAttribute.SAMPLE_TIME | EventAttribute.SAMPLE_ADDR));
            id = buffer.getLong(offset);
        }
        result.id = id;
        EventAttribute attribute = _attributeRequired ? _attributesById.getEventAttributeById(id)
                : _attributesById.findEventAttributeById(id);
        result.attribute = attribute;
        long sampleType = attribute != null ? attribute.getSampleType() : _idBits;
        if ((sampleType & EventAttribute.SAMPLE_IDENTIFIER) != 0) {
            buffer.getLong();
        }
        if ((sampleType & EventAttribute.SAMPLE_IP) != 0) {
            buffer.getLong();
        }
        if ((sampleType & EventAttribute.SAMPLE_TID) != 0) {
            result.pid = buffer.getInt();
            result.tid = buffer.getInt();
        }
        if ((sampleType & EventAttribute.SAMPLE_TIME) != 0) {
            result.time = buffer.getLong();
        }
        if ((sampleType & EventAttribute.SAMPLE_ADDR) != 0) {
            buffer.getLong();
        }
        if ((sampleType & EventAttribute.SAMPLE_ID) != 0) {
            buffer.getLong();
        }
        if ((sampleType & EventAttribute.SAMPLE_STREAM_ID) != 0) {
            buffer.getLong();
        }
        if ((sampleType & EventAttribute.SAMPLE_CPU) != 0) {
            result.cpu = buffer.getInt();
            buffer.getInt();
        }
        if ((sampleType & EventAttribute.SAMPLE_PERIOD) != 0) {
            buffer.getLong();
        }
        return result;
    }

    @Override
    public String toString() {
        return String.format("RecordBlob [header=%s]", header); //$NON-NLS-1$
    }
}
