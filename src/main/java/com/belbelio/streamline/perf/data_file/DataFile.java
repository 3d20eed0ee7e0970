/*
 * Reads a perf data file through a seekable input that follows the file's byte order. Construction
 * checks the magic bytes to choose the endianness, parses the header and eagerly loads every event
 * attribute with its set of sample IDs. The record data section is read only later, by
 * getNumberOfRecords and processRecords. Both seek the one shared dataInput to the start of the
 * data section and walk it record by record using each record's total size, so calls must not be
 * interleaved on one instance. close releases the underlying stream.
 */
package com.belbelio.streamline.perf.data_file;

import com.belbelio.streamline.perf.InvalidPerfDataException;
import com.belbelio.streamline.perf.records.EventAttribute;
import com.belbelio.streamline.perf.records.EventHeader;
import com.belbelio.streamline.perf.records.RecordBlob;
import com.belbelio.utils.NullChecking;
import com.belbelio.utils.datainput.SeekableDataInput;
import com.belbelio.utils.datainput.SeekableInputStream;

import gnu.trove.set.TLongSet;
import gnu.trove.set.hash.TLongHashSet;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteOrder;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

public final class DataFile implements IDataFile {

    /**
     * Maps each distinct attribute to the union of the IDs listed for it; it is filled once in the
     * constructor.
     */
    private final @NonNull Map<@NonNull EventAttribute, @NonNull TLongSet> attributes;
    /**
     * Stays null until the first getNumberOfRecords call, then holds the count for later calls.
     */
    private @Nullable Long cachedNumberOfRecords;
    private final @NonNull SeekableDataInput dataInput;
    private final @NonNull Header header;
    private final @NonNull SeekableInputStream inputStream;

    public DataFile(@NonNull File file) throws IOException, InvalidPerfDataException {
        this(new SeekableInputStream(new FileInputStream(file)));
    }

    public DataFile(@NonNull SeekableInputStream is) throws IOException, InvalidPerfDataException {
        inputStream = is;
        // If any step fails with an I/O or runtime exception, the stream is closed here because
        // the caller never receives an instance to close. A failure while closing is attached to
        // the original exception as suppressed.
        try {
            HeaderType headerType = Header.validateMagicBytes(inputStream);
            if (headerType == null) {
                throw new InvalidPerfDataException(InvalidPerfDataException.Reason.FILE_NOT_RECOGNIZED);
            }
            dataInput = headerType.getEndianAppropriateDataInput(inputStream);
            header = new Header(headerType, dataInput);
            attributes = readAttributes();
        } catch (IOException | RuntimeException e) {
            try {
                is.close();
            } catch (IOException closeException) {
                e.addSuppressed(closeException);
            }
            throw e;
        }
    }

    @Override
    public void close() throws IOException {
        inputStream.close();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof DataFile) {
            DataFile that = (DataFile) obj;
            // hashCode uses only header and attributes, and both are compared here, so equal
            // instances hash equally.
            if (this.inputStream.equals(that.inputStream) &&
                    this.dataInput.equals(that.dataInput) &&
                    this.header.equals(that.header) &&
                    this.attributes.equals(that.attributes)) {
                return true;
            }
            return false;
        }
        return false;
    }

    @Override
    public @NonNull Map<@NonNull EventAttribute, @NonNull TLongSet> getAttributes() {
        return Collections.unmodifiableMap(attributes);
    }

    @Override
    public @NonNull ByteOrder getByteOrder() {
        return getHeader().getType().isBigEndian() ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN;
    }

    public @NonNull SeekableDataInput getDataInput() {
        return dataInput;
    }

    public @NonNull Header getHeader() {
        return header;
    }

    @Override
    public <T> @Nullable T getHeaderFlagValue(@NonNull HeaderFlags<T> flag) throws IOException {
        return header.getFlagValue(flag, dataInput);
    }

    public @NonNull InputStream getInputStream() {
        return this.inputStream;
    }

    @Override
    public long getNumberOfRecords() throws IOException, InvalidPerfDataException, InterruptedException {
        if (cachedNumberOfRecords == null) {
            FileSection dataSection = this.header.getData();
            dataInput.seek(dataSection.getOffset());
            long offset = 0;
            long count = 0;
            // Counts records by reading only each event header and skipping its payload, without
            // building a RecordBlob. The total sizes must add up to exactly the section size.
            while (offset < dataSection.getSize()) {
                EventHeader header = EventHeader.fromDataInput(dataInput);
                dataInput.skipBytes(header.getPayloadSizeAsInt());
                offset += header.getTotalSize();
                assert dataInput.offset() == dataSection.getOffset() + offset;
                assert offset <= dataSection.getSize();
                count += 1;
            }
            cachedNumberOfRecords = count;
        }
        return NullChecking.neverNull(cachedNumberOfRecords);
    }

    @Override
    public int hashCode() {
        return header.hashCode() ^ attributes.hashCode();
    }

    @Override
    public boolean isHeaderFlagSet(@NonNull HeaderFlags<?> flag) {
        return header.isFlagSet(flag);
    }

    @Override
    public void processRecords(@NonNull RecordVisitor visitor) throws IOException, InvalidPerfDataException, InterruptedException {
        FileSection dataSection = header.getData();
        dataInput.seek(dataSection.getOffset());
        long offset = 0;
        while (offset < dataSection.getSize()) {
            // Constructing RecordBlob consumes the whole record from dataInput. The assertion
            // below also expects the visitor to leave the read position at the end of the record.
            RecordBlob record = new RecordBlob(dataInput);
            visitor.process(record);
            offset += record.getHeader().getTotalSize();
            assert dataInput.offset() == dataSection.getOffset() + offset;
            assert offset <= dataSection.getSize();
        }
    }

    @Override
    public String toString() {
        return String.format("DataFile [header=%s]", header);
    }

    private @NonNull Map<@NonNull EventAttribute, @NonNull TLongSet> readAttributes() throws IOException {
        int attrSize = (int) this.header.getAttrSize();
        FileSection attrSection = header.getAttrs();
        Map<@NonNull EventAttribute, @NonNull TLongSet> result = new HashMap<>();

        // Each attribute entry is attrSize bytes, and its last 16 bytes describe where its IDs are
        // stored. For example, attrSize 136 gives a 120-byte attribute body. Values below 48 are
        // rejected.
        if (attrSize < 48) {
            throw new IOException("Unexpectedly small attrSize: " + attrSize);
        }

        boolean first = true;
        for (long offset = attrSection.getOffset(); offset < attrSection.getEnd(); /* empty */) {
            // Seeking on each pass is needed because reading the previous entry's IDs moved the
            // position elsewhere in the file.
            this.dataInput.seek(offset);
            EventAttribute attr = new EventAttribute(this.dataInput, attrSize - 16);
            FileSection idsFileSection = new FileSection(this.dataInput);
            offset += attrSize;
            assert dataInput.offset() == offset;

            this.dataInput.seek(idsFileSection.getOffset());
            // The IDs section holds 8-byte longs, so a 64-byte section gives 8 IDs. toIntExact
            // throws if the count exceeds the int range.
            int numIds = Math.toIntExact(idsFileSection.getSize() / 8);

            // Entries that compare equal share one set, so their IDs are merged.
            TLongSet ids = result.computeIfAbsent(attr, k -> new TLongHashSet());

            for (int i = 0; i < numIds; i++) {
                ids.add(this.dataInput.readLong());
            }

            // The first attribute also gets ID 0
            if (first) {
                ids.add(0);
                first = false;
            }
        }
        return result;
    }
}
