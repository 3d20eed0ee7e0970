/*
 * Reads a JITDUMP stream into typed record objects. parseHeader checks the 40-byte file header and
 * fixes the byte order, then parseRecord reads each 16-byte record header and passes the payload
 * to a per-type method chosen by the record id. The callback form of parse drives this loop: it
 * hands the header to one callback and each record before the close record to the other, while
 * tracking each record's byte offset. The one-argument parse collects them into a JITDump. Reads
 * are strictly sequential on one stream, so each record's payload is read in full before the next
 * record header is read.
 */
package com.belbelio.streamline.analysis.processor.profile;

import com.belbelio.utils.NullChecking;
import com.belbelio.utils.function.IThrowingBiConsumer;
import com.belbelio.utils.function.IThrowingFunction;
import com.belbelio.utils.io.ByteBufferUtils;
import com.belbelio.utils.numbers.UnsignedLong;

import gnu.trove.list.TByteList;
import gnu.trove.list.array.TByteArrayList;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * A parser for JITDUMP files.
 */
public class JITDumpParser {

    /**
     * Describes a JITDUMP file.
     */
    public static class JITDump {
        /**
         * The file header the records were parsed under; its byte order was used for every record.
         */
        public final @NonNull JITDumpHeader header;

        /**
         * Holds the records in stream order until sort is called. When built by parse this is a
         * mutable ArrayList, which sort reorders in place.
         */
        @SuppressWarnings("null")
        private final @NonNull List<@NonNull JITDumpRecord> records;

        /**
         * Represents a JITDUMP record.
         */
        public abstract static class JITDumpRecord {
            /**
             * Byte position of the record's header counted from the first byte of the dump, so the
             * 40-byte file header is included. The first record has offset 40.
             */
            public final long offset;

            /**
             * Record type, one of the JIT_CODE_* constants; each subclass passes its own fixed
             * value to the constructor.
             */
            public final int id;

            /**
             * Record length in bytes including the 16-byte record header, so the next record
             * starts at offset + totalSize. For example, offset 40 with totalSize 56 puts the next
             * record at 96.
             */
            public final int totalSize;

            /**
             * Raw 64-bit value from the record header, kept without unit conversion.
             */
            public final long timestamp;

            /**
             * Hashes the offset only, which stays consistent with equals because equalsHeader
             * requires equal offsets.
             */
            @Override
            public final int hashCode() {
                return Long.hashCode(offset);
            }

            /**
             * Double dispatch: each subclass calls visitor.visit(this, data), so overload
             * resolution picks the visit method for its concrete type and callers need no
             * instanceof checks.
             */
            public abstract <T, R, E extends Throwable> R accept(@NonNull IJITDumpRecordVisitor<T, R, E> visitor, T data)
                throws E;

            @Override
            public abstract boolean equals(Object obj);

            protected JITDumpRecord(long offset, int id, int totalSize, long timestamp) {
                this.offset = offset;
                this.id = id;
                this.totalSize = totalSize;
                this.timestamp = timestamp;
            }

            /**
             * Compares the four common fields; each subclass equals first checks its own type,
             * then calls this and compares its own fields.
             */
            protected static final boolean equalsHeader(@NonNull JITDumpRecord left, @NonNull JITDumpRecord right) {
                return left.id == right.id && left.offset == right.offset && left.timestamp == right.timestamp
                        && left.totalSize == right.totalSize;
            }

            @Override
            public abstract @NonNull String toString();
        }

        /**
         * Marks the end of the dump: parse stops at this record and never passes it to
         * onRecordParsed, so a JITDump built by parse never contains one.
         */
        public static final class JITDumpRecordClose extends JITDumpRecord {

            public JITDumpRecordClose(long offset, int totalSize, long timestamp) {
                super(offset, JITDumpParser.JIT_CODE_CLOSE, totalSize, timestamp);
            }

            @Override
            public <T, R, E extends Throwable> R accept(@NonNull IJITDumpRecordVisitor<T, R, E> visitor, T data) throws E {
                return visitor.visit(this, data);
            }

            @Override
            public boolean equals(Object obj) {
                if (this == obj) {
                    return true;
                }
                if (obj instanceof JITDumpRecordClose) {
                    JITDumpRecordClose that = (JITDumpRecordClose) obj;
                    return JITDumpRecord.equalsHeader(this, that);
                }
                return false;
            }

            @Override
            public @NonNull String toString() {
                return String.format("JIT_CODE_CLOSE{offset=0x%08x, totalSize=%d, timestamp=%d}", this.offset,
                        this.totalSize, this.timestamp);
            }
        }

        /**
         * Holds source-line entries for the code placed at codeAddr, in the order they appear in
         * the payload.
         */
        public static final class JITDumpRecordDebugInfo extends JITDumpRecord {
            public static final class Entry {
                public final long codeAddr;
                public final int line;
                public final @NonNull String name;
                /**
                 * Read straight after line from the entry and kept as is.
                 */
                public final int descrim;

                public Entry(long codeAddr, int line, int descrim, @NonNull String name) {
                    this.codeAddr = codeAddr;
                    this.line = line;
                    this.descrim = descrim;
                    this.name = name;
                }

                @Override
                public boolean equals(Object obj) {
                    if (this == obj) {
                        return true;
                    }
                    if (obj instanceof Entry) {
                        Entry that = (Entry) obj;
                        return this.codeAddr == that.codeAddr && this.line == that.line && this.descrim == that.descrim
                                && this.name.equals(that.name);
                    }
                    return false;
                }

                @Override
                public int hashCode() {
                    // Uses codeAddr and line only; equal entries always share both, so this agrees
                    // with equals, which also checks descrim and name.
                    return Long.hashCode(this.codeAddr) * 31 + Integer.hashCode(this.line);
                }

                @Override
                public @NonNull String toString() {
                    // The four-space indent lines entries up inside the enclosing record's
                    // toString list.
                    return String.format("    {codeAddr=0x%016x, line=%d, descrim=%d, name='%s'}", this.codeAddr, this.line,
                            this.descrim, this.name);
                }
            }

            /**
             * The list built by the parser, stored without copying; getEntries exposes it only as
             * a read-only view.
             */
            private final @NonNull List<@NonNull Entry> entries;

            public final long codeAddr;

            public JITDumpRecordDebugInfo(long offset, int totalSize, long timestamp, long codeAddr,
                    @NonNull List<@NonNull Entry> entries) {
                super(offset, JITDumpParser.JIT_CODE_DEBUG_INFO, totalSize, timestamp);
                this.codeAddr = codeAddr;
                this.entries = entries;
            }

            @Override
            public <T, R, E extends Throwable> R accept(@NonNull IJITDumpRecordVisitor<T, R, E> visitor, T data) throws E {
                return visitor.visit(this, data);
            }

            @Override
            public boolean equals(Object obj) {
                if (this == obj) {
                    return true;
                }
                if (obj instanceof JITDumpRecordDebugInfo) {
                    JITDumpRecordDebugInfo that = (JITDumpRecordDebugInfo) obj;
                    return JITDumpRecord.equalsHeader(this, that) //
                            && this.codeAddr == that.codeAddr //
                            && this.entries.equals(that.entries);
                }
                return false;
            }

            @SuppressWarnings("null")
            @Override
            public @NonNull String toString() {
                StringBuilder entriesStr = new StringBuilder();
                // An empty list prints as "[]"; otherwise each entry goes on its own line followed
                // by a comma.
                if (!this.entries.isEmpty()) {
                    entriesStr.append("[\n");
                    for (Entry entry : this.entries) {
                        entriesStr.append(entry);
                        entriesStr.append(",\n");
                    }
                    entriesStr.append("]");
                } else {
                    entriesStr.append("[]");
                }
                return String.format(
                        "JIT_CODE_DEBUG_INFO{offset=0x%08x, totalSize=%d, timestamp=%d, codeAddr=0x%016x, entries=%s}",
                        this.offset, this.totalSize, this.timestamp, this.codeAddr, entriesStr);
            }

            public @NonNull List<@NonNull Entry> getEntries() {
                return Collections.unmodifiableList(this.entries);
            }
        }

        public static final class JITDumpRecordLoad extends JITDumpRecord {
            public final int pid;

            public final int tid;

            public final long vma;

            public final long codeAddr;

            public final long codeIndex;

            public final int codeSize;

            public final int dataSize;

            /**
             * Position of the code bytes measured from the start of this record, record header
             * included, so their position in the dump is offset + codeRelativeOffset.
             */
            public final int codeRelativeOffset;

            /**
             * The garbage collector may clear a SoftReference under memory pressure, so get() can
             * return null and callers must handle that.
             */
            @SuppressWarnings("null")
            public final @NonNull SoftReference<byte @NonNull []> codeBytes;

            /**
             * get() returns null both when the record had no bytes after the code and when the
             * array was cleared.
             */
            @SuppressWarnings("null")
            public final @NonNull SoftReference<byte @Nullable []> dataBytes;

            public final @NonNull String name;

            public JITDumpRecordLoad(long offset, int totalSize, long timestamp, long codeIndex, int pid, int tid, long vma,
                    long codeAddr, int codeRelativeOffset, byte @NonNull [] codeBytes, byte @Nullable [] dataBytes,
                    @NonNull String name) {
                super(offset, JITDumpParser.JIT_CODE_LOAD, totalSize, timestamp);
                this.codeIndex = codeIndex;
                this.pid = pid;
                this.tid = tid;
                this.vma = vma;
                this.codeAddr = codeAddr;
                this.codeRelativeOffset = codeRelativeOffset;
                this.name = name;
                this.codeBytes = new SoftReference<>(codeBytes);
                this.dataBytes = new SoftReference<>(dataBytes);
                // Sizes are captured here so they stay valid after the soft references are
                // cleared; equals compares these sizes, not the byte contents.
                this.codeSize = codeBytes.length;
                this.dataSize = (dataBytes != null ? dataBytes.length : 0);
            }

            @Override
            public <T, R, E extends Throwable> R accept(@NonNull IJITDumpRecordVisitor<T, R, E> visitor, T data) throws E {
                return visitor.visit(this, data);
            }

            @Override
            public boolean equals(Object obj) {
                if (this == obj) {
                    return true;
                }
                if (obj instanceof JITDumpRecordLoad) {
                    JITDumpRecordLoad that = (JITDumpRecordLoad) obj;
                    return JITDumpRecord.equalsHeader(this, that) //
                            && this.codeIndex == that.codeIndex //
                            && this.pid == that.pid //
                            && this.tid == that.tid //
                            && this.vma == that.vma //
                            && this.codeAddr == that.codeAddr //
                            && this.codeRelativeOffset == that.codeRelativeOffset //
                            && this.codeSize == that.codeSize //
                            && this.dataSize == that.dataSize //
                            && this.name.equals(that.name);
                }
                return false;
            }

            @Override
            public @NonNull String toString() {
                return String.format(
                        "JIT_CODE_LOAD{offset=0x%08x, totalSize=%d, timestamp=%d, codeIndex=%d, pid=%d, tid=%d, vma=0x%016x, codeAddr=0x%016x, codeSize=%d, dataSize=%d, name='%s'}",
                        this.offset, this.totalSize, this.timestamp, this.codeIndex, this.pid, this.tid, this.vma,
                        this.codeAddr, this.codeSize, this.dataSize, this.name);
            }
        }

        public static final class JITDumpRecordMove extends JITDumpRecord {
            public final long codeIndex;

            public final int pid;

            public final int tid;

            public final long vma;

            public final long oldCodeAddr;

            public final long newCodeAddr;

            public final long codeSize;

            public JITDumpRecordMove(long offset, int totalSize, long timestamp, long codeIndex, int pid, int tid, long vma,
                    long oldCodeAddr, long newCodeAddr, long codeSize) {
                super(offset, JITDumpParser.JIT_CODE_MOVE, totalSize, timestamp);
                this.codeIndex = codeIndex;
                this.pid = pid;
                this.tid = tid;
                this.vma = vma;
                this.oldCodeAddr = oldCodeAddr;
                this.newCodeAddr = newCodeAddr;
                this.codeSize = codeSize;
            }

            @Override
            public <T, R, E extends Throwable> R accept(@NonNull IJITDumpRecordVisitor<T, R, E> visitor, T data) throws E {
                return visitor.visit(this, data);
            }

            @Override
            public boolean equals(Object obj) {
                if (this == obj) {
                    return true;
                }
                if (obj instanceof JITDumpRecordMove) {
                    JITDumpRecordMove that = (JITDumpRecordMove) obj;
                    return JITDumpRecord.equalsHeader(this, that) //
                            && this.codeIndex == that.codeIndex //
                            && this.pid == that.pid //
                            && this.tid == that.tid //
                            && this.vma == that.vma //
                            && this.oldCodeAddr == that.oldCodeAddr //
                            && this.newCodeAddr == that.newCodeAddr //
                            && this.codeSize == that.codeSize;
                }
                return false;
            }

            @Override
            public @NonNull String toString() {
                return String.format(
                        "JIT_CODE_MOVE{offset=0x%08x, totalSize=%d, timestamp=%d, codeIndex=%d, pid=%d, tid=%d, vma=0x%016x, oldCodeAddr=0x%016x, newCodeAddr=0x%016x, codeSize=%d}",
                        this.offset, this.totalSize, this.timestamp, this.codeIndex, this.pid, this.tid, this.vma,
                        this.oldCodeAddr, this.newCodeAddr, this.codeSize);
            }
        }

        public static final class JITDumpRecordUnwindingInfo extends JITDumpRecord {
            public final long mappedSize;

            /**
             * The first ehFrameHdrSize bytes of the unwind data, copied out by
             * parseRecordUnwindingInfo.
             */
            public final byte @NonNull [] ehFrameHdrData;

            /**
             * The unwind data left after the header part: unwindDataSize minus ehFrameHdrSize
             * bytes.
             */
            public final byte @NonNull [] ehFrameData;

            public JITDumpRecordUnwindingInfo(long offset, int totalSize, long timestamp, long mappedSize,
                    byte @NonNull [] ehFrameHdrData,
                    byte @NonNull [] ehFrameData) {
                super(offset, JITDumpParser.JIT_CODE_UNWINDING_INFO, totalSize, timestamp);
                this.mappedSize = mappedSize;
                this.ehFrameHdrData = ehFrameHdrData;
                this.ehFrameData = ehFrameData;
            }

            @Override
            public <T, R, E extends Throwable> R accept(@NonNull IJITDumpRecordVisitor<T, R, E> visitor, T data) throws E {
                return visitor.visit(this, data);
            }

            @Override
            public boolean equals(Object obj) {
                if (this == obj) {
                    return true;
                }
                if (obj instanceof JITDumpRecordUnwindingInfo) {
                    JITDumpRecordUnwindingInfo that = (JITDumpRecordUnwindingInfo) obj;
                    // Arrays.equals compares the byte contents, not the array identities.
                    return JITDumpRecord.equalsHeader(this, that) //
                            && this.mappedSize == that.mappedSize //
                            && Arrays.equals(this.ehFrameData, that.ehFrameData) //
                            && Arrays.equals(this.ehFrameHdrData, that.ehFrameHdrData);
                }
                return false;
            }

            @Override
            public @NonNull String toString() {
                // Prints only the array lengths, which keeps the output short for large unwind
                // tables.
                return String.format(
                        "JIT_CODE_UNWINDING_INFO{offset=0x%08x, totalSize=%d, timestamp=%d, mappedSize=%d, ehFrameData.length=%d, ehFrameHdrData.length=%d}",
                        this.offset, this.totalSize, this.timestamp, this.mappedSize, this.ehFrameData.length,
                        this.ehFrameHdrData.length);
            }
        }

        /**
         * Visits JITDUMP records.
         *
         * @param <T> the type of a parameter passed to a visit method.
         * @param <R> the type of a return value of a visit method.
         */
        public interface IJITDumpRecordVisitor<T, R, E extends Throwable> {
            /**
             * E lets a visitor throw a checked exception that passes unchanged through accept to
             * the caller.
             */
            R visit(@NonNull JITDumpRecordClose record, T data) throws E;

            R visit(@NonNull JITDumpRecordDebugInfo record, T data) throws E;

            R visit(@NonNull JITDumpRecordLoad record, T data) throws E;

            R visit(@NonNull JITDumpRecordMove record, T data) throws E;

            R visit(@NonNull JITDumpRecordUnwindingInfo record, T data) throws E;
        }

        /**
         * Describes a JITDUMP file header.
         */
        public static class JITDumpHeader {
            /**
             * True when the magic matched the little-endian constant; it selects the byte order of
             * every record header and payload buffer.
             */
            public final boolean littleEndian;

            public final int version;

            /**
             * Always 40 after parseHeader validation; parse also uses it as the offset of the
             * first record.
             */
            public final int totalSize;

            public final int elfMachine;

            public final int pid;

            public final long timestamp;

            public final long flags;

            public JITDumpHeader(boolean littleEndian, int version, int totalSize, int elfMachine, int pid, long timestamp,
                    long flags) {
                this.littleEndian = littleEndian;
                this.version = version;
                this.totalSize = totalSize;
                this.elfMachine = elfMachine;
                this.pid = pid;
                this.timestamp = timestamp;
                this.flags = flags;
            }

            @Override
            public boolean equals(Object obj) {
                if (this == obj) {
                    return true;
                }
                if (obj instanceof JITDumpHeader) {
                    JITDumpHeader that = (JITDumpHeader) obj;
                    return this.littleEndian == that.littleEndian && this.version == that.version
                            && this.totalSize == that.totalSize && this.elfMachine == that.elfMachine && this.pid == that.pid
                            && this.timestamp == that.timestamp && this.flags == that.flags;
                }
                return false;
            }

            @Override
            public int hashCode() {
                // Hashes timestamp and pid only; equal headers always share both, so this agrees
                // with equals.
                return Long.hashCode(this.timestamp) * 31 + Integer.hashCode(this.pid);
            }
        }

        /**
         * Stores the list without copying, so sort reorders the caller's list as well.
         */
        JITDump(@NonNull JITDumpHeader header, @NonNull List<@NonNull JITDumpRecord> records) {
            this.header = header;
            this.records = records;
        }

        @SuppressWarnings("null")
        @Override
        public @NonNull String toString() {
            StringBuilder recordsStr = new StringBuilder();
            if (!this.records.isEmpty()) {
                recordsStr.append("[\n");
                for (JITDumpRecord record : this.records) {
                    recordsStr.append(record);
                    recordsStr.append(",\n");
                }
                recordsStr.append("]");
            } else {
                recordsStr.append("[]");
            }
            return String.format("%s = %s", this.header, recordsStr);
        }

        /**
         * Sorts the list of records in the timestamp's ascending order.
         */
        public void sort() {
            // List.sort is stable, so records with equal timestamps keep their stream order. The
            // view from getRecords reflects the new order.
            this.records.sort((left, right) -> UnsignedLong.compare(left.timestamp, right.timestamp));
        }

        /**
         * Returns a read-only view over the live list, not a snapshot, so a later sort shows
         * through it.
         */
        public @NonNull List<@NonNull JITDumpRecord> getRecords() {
            return Collections.unmodifiableList(this.records);
        }
    }

    /**
     * Fixed part of a debug-info payload: an 8-byte code address and an 8-byte entry count.
     */
    private static final int RECORD_DEBUG_INFO_PAYLOAD_MIN_LENGTH = 16;

    /**
     * Fixed part of each debug-info entry: an 8-byte address and two 4-byte ints, before the
     * zero-terminated name.
     */
    private static final int RECORD_DEBUG_INFO_ENTRY_MIN_LENGTH = 16;

    /**
     * Record header: 4-byte id, 4-byte total size and 8-byte timestamp.
     */
    private static final int RECORD_HEADER_LENGTH = 16;

    /**
     * Fixed part of a load payload: two 4-byte ints and four 8-byte longs, which come before the
     * name and code bytes.
     */
    private static final int RECORD_LOAD_PAYLOAD_MIN_LENGTH = 40;

    /**
     * A move payload has no variable part: two 4-byte ints and five 8-byte longs.
     */
    private static final int RECORD_MOVE_PAYLOAD_LENGTH = 48;

    /**
     * Three 8-byte longs (unwind data size, header size and mapped size) that come before the
     * unwind data.
     */
    private static final int RECORD_UNWINDING_INFO_MIN_PAYLOAD_LENGTH = 24;

    /**
     * Magic, version, size, machine, padding and pid as 4-byte ints, then an 8-byte timestamp and
     * 8-byte flags.
     */
    private static final int FILE_HEADER_LENGTH = 40;

    /**
     * Record ids matched against the id field of each record header in parseRecord.
     */
    private static final int JIT_CODE_CLOSE = 3;

    private static final int JIT_CODE_DEBUG_INFO = 2;

    private static final int JIT_CODE_LOAD = 0;

    private static final int JIT_CODE_MOVE = 1;

    private static final int JIT_CODE_UNWINDING_INFO = 4;

    /**
     * Numeric constant used for determining endianness of the file.
     */
    private static final int MAGIC_BIG_ENDIAN = 0x4454694A;

    /**
     * The same four bytes as MAGIC_BIG_ENDIAN in reverse order. parseHeader reads the magic in
     * little-endian order, so a big-endian file shows up as the other constant.
     */
    private static final int MAGIC_LITTLE_ENDIAN = 0x4A695444;

    /**
     * Parses a JITDUMP. The {@code input} stream must be rewound to the first byte of the JITDUMP
     * before the call.
     *
     * @param input a non-{@code null} stream that contains a JITDUMP.
     * @throws IOException
     */
    public static @NonNull JITDump parse(final @NonNull InputStream input)
            throws JITDumpParserException, IOException {
        // One-element array used as a holder, since the lambda can only capture effectively final
        // locals.
        JITDump.@NonNull JITDumpHeader[] header = new JITDump.JITDumpHeader[1];
        @NonNull
        List<JITDump.@NonNull JITDumpRecord> records = new ArrayList<>();
        // The header callback returns the header itself as the shared result; the record callback
        // ignores it and appends to records.
        JITDumpParser.parse(input, (final JITDump.JITDumpHeader headerIn) -> {
            header[0] = headerIn;
            return headerIn;
        }, (JITDump.JITDumpHeader headerIn, JITDump.JITDumpRecord recordIn) -> {
            records.add(recordIn);
        });
        // header[0] is set whenever the callback parse returns, because parseHeader either
        // succeeds and the callback runs or it throws before this line.
        return new JITDump(NullChecking.neverNull(header[0]), records);
    }

    /**
     * Generic driver: the value returned by onHeaderParsed becomes the result, which is passed to
     * every onRecordParsed call and returned at the end. Exceptions thrown by either callback
     * propagate unchanged and end the parse.
     */
    public static <T, E1 extends Throwable, E2 extends Throwable> T parse(final @NonNull InputStream input,
            final @NonNull IThrowingFunction<JITDump.@NonNull JITDumpHeader, T, E1> onHeaderParsed,
            final @NonNull IThrowingBiConsumer<T, JITDump.@NonNull JITDumpRecord, E2> onRecordParsed)
            throws JITDumpParserException, IOException, E1, E2 {
        JITDump.JITDumpHeader header = JITDumpParser.parseHeader(input);
        T result = onHeaderParsed.apply(header);
        // Records start right after the file header, so the first offset is header.totalSize,
        // which is 40.
        long offset = header.totalSize;
        JITDump.JITDumpRecord record;
        // A null record means the stream ended cleanly at a record boundary; any partial or
        // malformed record throws instead.
        while ((record = JITDumpParser.parseRecord(input, header, offset)) != null) {
            // The offset advances before the close check, so it always points at the next record
            // header.
            offset += record.totalSize;
            // Anything after a close record is left unread in the stream.
            if (record.id == JITDumpParser.JIT_CODE_CLOSE) {
                break;
            }
            onRecordParsed.accept(result, record);
        }
        return result;
    }

    private static JITDump.@NonNull JITDumpHeader parseHeader(final @NonNull InputStream input)
            throws JITDumpParserException, IOException {
        // Sized to the full header, so a single fill decides whether the stream holds a complete
        // header.
        ByteBuffer buffer = ByteBuffer.allocate(JITDumpParser.FILE_HEADER_LENGTH);
        int count = ByteBufferUtils.readFully(input, buffer);
        // Fewer than 40 bytes cannot be a valid header and are rejected before the magic is looked
        // at.
        if (count != buffer.limit()) {
            throw new JITDumpParserException(Messages.JITDumpParserException_NOT_A_JITDUMP_FILE);
        }
        buffer.rewind();
        // Reads the magic in little-endian order first; if it matches the big-endian constant, the
        // order is switched before any further field is read.
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        int magic = buffer.getInt();
        if (magic == JITDumpParser.MAGIC_BIG_ENDIAN) {
            buffer.order(ByteOrder.BIG_ENDIAN);
        } else if (magic != JITDumpParser.MAGIC_LITTLE_ENDIAN) {
            throw new JITDumpParserException(Messages.JITDumpParserException_NOT_A_JITDUMP_FILE);
        }
        int version = buffer.getInt();
        int totalSize = buffer.getInt();
        // Only versions 1 and 2 are accepted, and the header must declare exactly 40 bytes, which
        // matches the fixed read above.
        if (version < 1 || version > 2 || totalSize != JITDumpParser.FILE_HEADER_LENGTH) {
            throw new JITDumpParserException(Messages.JITDumpParserException_NOT_A_RECOGNIZED_HEADER);
        }
        int elfMachine = buffer.getInt();
        // Skips the 4-byte padding so pid, timestamp and flags are read from their own positions.
        buffer.getInt(); // pad1
        int pid = buffer.getInt();
        long timestamp = buffer.getLong();
        long flags = buffer.getLong();
        // The chosen buffer order is saved in the header, and every later record buffer uses it.
        return new JITDump.JITDumpHeader(buffer.order() == ByteOrder.LITTLE_ENDIAN, version, totalSize, elfMachine, pid,
                timestamp, flags);
    }

    private static JITDump.@Nullable JITDumpRecord parseRecord(final @NonNull InputStream input,
            final JITDump.@NonNull JITDumpHeader header, final long offset)
            throws JITDumpParserException, IOException {
        // A fresh 16-byte buffer per record, ordered like the file header.
        ByteBuffer header2Buffer = ByteBuffer.allocate(JITDumpParser.RECORD_HEADER_LENGTH);
        header2Buffer.order(header.littleEndian ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN);
        int count = ByteBufferUtils.readFully(input, header2Buffer);
        // A negative count is taken as the end of the stream and yields null, which ends the parse
        // loop; a header cut short after some bytes is an error.
        if (count < 0) {
            return null;
        } else if (count < JITDumpParser.RECORD_HEADER_LENGTH) {
            throw new JITDumpParserException(Messages.JITDumpParserException_FAILED_TO_READ_RECORD);
        }
        header2Buffer.rewind();
        int id = header2Buffer.getInt();
        int totalSize = header2Buffer.getInt();
        long timestamp = header2Buffer.getLong();
        // The payload size each per-type parser works from; a totalSize below 16 would leave no
        // room for the record header, so it is rejected.
        int totalPayloadSize = totalSize - JITDumpParser.RECORD_HEADER_LENGTH;
        if (totalSize < JITDumpParser.RECORD_HEADER_LENGTH || totalPayloadSize < 0) {
            throw new JITDumpParserException(Messages.JITDumpParserException_INVALID_RECORD_HEADER);
        }
        // Each branch reads exactly totalPayloadSize bytes, or none for close, so the stream is
        // left at the next record header.
        return switch (id) {
        case JITDumpParser.JIT_CODE_LOAD ->
            JITDumpParser.parseRecordLoad(input, header, offset, totalSize, totalPayloadSize, timestamp);
        case JITDumpParser.JIT_CODE_MOVE ->
            JITDumpParser.parseRecordMove(input, header, offset, totalSize, totalPayloadSize, timestamp);
        case JITDumpParser.JIT_CODE_DEBUG_INFO ->
            JITDumpParser.parseRecordDebugInfo(input, header, offset, totalSize, totalPayloadSize, timestamp);
        case JITDumpParser.JIT_CODE_CLOSE ->
            JITDumpParser.parseRecordClose(input, header, offset, totalSize, totalPayloadSize, timestamp);
        case JITDumpParser.JIT_CODE_UNWINDING_INFO ->
            JITDumpParser.parseRecordUnwindingInfo(input, header, offset, totalSize, totalPayloadSize, timestamp);
        // An unrecognised id ends the parse with an exception rather than skipping the record.
        default -> throw new JITDumpParserException(Messages.JITDumpParserException_INVALID_RECORD_HEADER);
        };
    }

    private static JITDump.@NonNull JITDumpRecordClose parseRecordClose(final @NonNull InputStream input,
            final JITDump.@NonNull JITDumpHeader header, final long offset, final int totalSize,
            final int totalPayloadSize, final long timestamp)
            throws JITDumpParserException {
        // A close record carries no payload, so totalSize must be exactly 16.
        if (totalPayloadSize != 0) {
            throw new JITDumpParserException(Messages.JITDumpParserException_INVALID_RECORD_HEADER);
        }
        return new JITDump.JITDumpRecordClose(offset, totalSize, timestamp);
    }

    private static JITDump.@NonNull JITDumpRecordDebugInfo parseRecordDebugInfo(final @NonNull InputStream input,
            final JITDump.@NonNull JITDumpHeader header, final long offset, final int totalSize,
            final int totalPayloadSize,
            final long timestamp) throws JITDumpParserException, IOException {
        // Rejects payloads too short for the code address and entry count before any bytes are
        // read.
        if (totalPayloadSize < JITDumpParser.RECORD_DEBUG_INFO_PAYLOAD_MIN_LENGTH) {
            throw new JITDumpParserException(Messages.JITDumpParserException_INVALID_RECORD_HEADER);
        }
        ByteBuffer payload = JITDumpParser.readRecordPayload(input, header, totalPayloadSize);
        long codeAddr = payload.getLong();
        long nrEntries = payload.getLong();
        // The count is read as a signed long; a value with the top bit set reads as negative.
        // Negative counts and counts above Integer.MAX_VALUE are rejected, so the int cast in the
        // loop keeps the value.
        if (nrEntries < 0 || nrEntries > Integer.MAX_VALUE) {
            throw new JITDumpParserException(Messages.JITDumpParserException_INT_TOO_BIG);
        }
        @NonNull
        List<JITDump.JITDumpRecordDebugInfo.@NonNull Entry> entries = new ArrayList<>();
        // Entries are read back to back from the payload; a count larger than the payload can hold
        // fails inside parseRecordDebugInfoEntry.
        for (int i = 0; i < (int) nrEntries; ++i) {
            entries.add(JITDumpParser.parseRecordDebugInfoEntry(payload));
        }
        return new JITDump.JITDumpRecordDebugInfo(offset, totalSize, timestamp, codeAddr, entries);
    }

    private static JITDump.JITDumpRecordDebugInfo.@NonNull Entry parseRecordDebugInfoEntry(
            final @NonNull ByteBuffer buffer) throws JITDumpParserException {
        // Only the 16 fixed bytes are checked here; the name then needs at least its terminating
        // zero byte before the buffer ends, or readString throws.
        if (buffer.remaining() < JITDumpParser.RECORD_DEBUG_INFO_ENTRY_MIN_LENGTH) {
            throw new JITDumpParserException(Messages.JITDumpParserException_FAILED_TO_READ_RECORD);
        }
        long codeAddr = buffer.getLong();
        int line = buffer.getInt();
        int descrim = buffer.getInt();
        @NonNull String name = JITDumpParser.readString(buffer);
        return new JITDump.JITDumpRecordDebugInfo.Entry(codeAddr, line, descrim, name);
    }

    private static JITDump.@NonNull JITDumpRecordLoad parseRecordLoad(final @NonNull InputStream input,
            final JITDump.@NonNull JITDumpHeader header, final long offset, final int totalSize,
            final int totalPayloadSize,
            final long timestamp) throws JITDumpParserException, IOException {
        // Always 16, because parseRecord derived totalPayloadSize as totalSize minus the record
        // header length.
        int totalHeaderSize = totalSize - totalPayloadSize;
        if (totalPayloadSize < JITDumpParser.RECORD_LOAD_PAYLOAD_MIN_LENGTH) {
            throw new JITDumpParserException(Messages.JITDumpParserException_INVALID_RECORD_HEADER);
        }
        ByteBuffer payload = JITDumpParser.readRecordPayload(input, header, totalPayloadSize);
        int pid = payload.getInt();
        int tid = payload.getInt();
        long vma = payload.getLong();
        long codeAddr = payload.getLong();
        long codeSize = payload.getLong();
        long codeIndex = payload.getLong();
        @NonNull String name = JITDumpParser.readString(payload);
        // codeSize is checked after the name is read, so it is compared against the bytes left
        // after the name. Since remaining fits in an int and negatives are rejected, the cast
        // below keeps the value.
        if (payload.remaining() < codeSize || codeSize < 0) {
            throw new JITDumpParserException(Messages.JITDumpParserException_INVALID_RECORD_HEADER);
        }
        // Position after the name plus the 16 header bytes. For example, a three-character name
        // with its zero byte ends at payload position 44, giving codeRelativeOffset 60.
        int codeRelativeOffset = payload.position() + totalHeaderSize;
        byte @NonNull [] codeBytes = new byte[(int) codeSize];
        payload.get(codeBytes);
        byte @Nullable [] dataBytes;
        // Any bytes after the code are kept as data; with none left, dataBytes stays null and
        // dataSize becomes 0.
        if (payload.remaining() > 0) {
            dataBytes = new byte[payload.remaining()];
            payload.get(dataBytes);
        } else {
            dataBytes = null;
        }
        return new JITDump.JITDumpRecordLoad(offset, totalSize, timestamp, codeIndex, pid, tid, vma, codeAddr,
                codeRelativeOffset, codeBytes, dataBytes, name);
    }

    private static JITDump.@NonNull JITDumpRecordMove parseRecordMove(final @NonNull InputStream input,
            final JITDump.@NonNull JITDumpHeader header, final long offset, final int totalSize,
            final int totalPayloadSize, final long timestamp) throws JITDumpParserException, IOException {
        // A move payload has a fixed layout, so any other size is rejected before reading.
        if (totalPayloadSize != JITDumpParser.RECORD_MOVE_PAYLOAD_LENGTH) {
            throw new JITDumpParserException(Messages.JITDumpParserException_INVALID_RECORD_HEADER);
        }
        ByteBuffer payload = JITDumpParser.readRecordPayload(input, header, totalPayloadSize);
        int pid = payload.getInt();
        int tid = payload.getInt();
        long vma = payload.getLong();
        long oldCodeAddr = payload.getLong();
        long newCodeAddr = payload.getLong();
        long codeSize = payload.getLong();
        long codeIndex = payload.getLong();
        return new JITDump.JITDumpRecordMove(offset, totalSize, timestamp, codeIndex, pid, tid, vma, oldCodeAddr,
                newCodeAddr, codeSize);
    }

    private static JITDump.@NonNull JITDumpRecordUnwindingInfo parseRecordUnwindingInfo(
            final @NonNull InputStream input,
            final JITDump.@NonNull JITDumpHeader header, final long offset, final int totalSize,
            final int totalPayloadSize, final long timestamp) throws IOException, JITDumpParserException {
        // Rejects payloads too short for the three size fields before reading.
        if (totalPayloadSize < JITDumpParser.RECORD_UNWINDING_INFO_MIN_PAYLOAD_LENGTH) {
            throw new JITDumpParserException(Messages.JITDumpParserException_INVALID_RECORD_HEADER);
        }
        ByteBuffer payload = JITDumpParser.readRecordPayload(input, header, totalPayloadSize);
        long unwindDataSize = payload.getLong();
        long ehFrameHdrSize = payload.getLong();
        long mappedSize = payload.getLong();
        // Requires 0 <= ehFrameHdrSize <= unwindDataSize <= remaining, so both arrays fit in the
        // payload and their int casts keep their values. For example, unwindDataSize 100 with
        // ehFrameHdrSize 20 yields a 20-byte header array and an 80-byte frame array. Payload
        // bytes beyond unwindDataSize stay in the buffer and are not copied.
        if (unwindDataSize > payload.remaining() || unwindDataSize < 0 || ehFrameHdrSize < 0
                || ehFrameHdrSize > unwindDataSize) {
            throw new JITDumpParserException(Messages.JITDumpParserException_INVALID_RECORD_HEADER);
        }
        byte @NonNull [] ehFrameHdrData = new byte[(int) ehFrameHdrSize];
        byte @NonNull [] ehFrameData = new byte[(int) (unwindDataSize - ehFrameHdrSize)];
        payload.get(ehFrameHdrData);
        payload.get(ehFrameData);
        return new JITDump.JITDumpRecordUnwindingInfo(offset, totalSize, timestamp, mappedSize, ehFrameHdrData,
                ehFrameData);

    }

    private static @NonNull ByteBuffer readRecordPayload(final @NonNull InputStream input,
            final JITDump.@NonNull JITDumpHeader header, final int payloadSize)
            throws IOException, JITDumpParserException {
        // Allocates exactly the payload size and applies the file's byte order so the callers'
        // multi-byte getters decode correctly.
        ByteBuffer payload = ByteBuffer.allocate(payloadSize);
        payload.order(header.littleEndian ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN);
        int payloadReadSize = ByteBufferUtils.readFully(input, payload);
        // A short read means the record runs past the end of the stream, so the record is rejected
        // as truncated.
        if (payloadReadSize < payloadSize) {
            throw new JITDumpParserException(Messages.JITDumpParserException_FAILED_TO_READ_RECORD);
        }
        // Rewinds so callers start reading at the first payload byte.
        payload.rewind();
        return payload;
    }

    /**
     * Reads a zero-terminated string from the buffer's current position and leaves the position
     * just past the terminator, ready for the next field.
     */
    private static @NonNull String readString(final @NonNull ByteBuffer buffer) throws JITDumpParserException {
        boolean terminated = false;
        TByteArrayList stringBuilder = new TByteArrayList();
        // Stops at the first zero byte, which is consumed but not kept; reaching the end of the
        // buffer first leaves terminated false.
        while (buffer.hasRemaining() && !terminated) {
            byte value = buffer.get();
            if (value == 0) {
                terminated = true;
            } else {
                ((TByteList) stringBuilder).add(value);
            }
        }
        if (!terminated) {
            throw new JITDumpParserException(Messages.JITDumpParserException_FAILED_TO_READ_RECORD);
        }
        // Decodes the bytes as US-ASCII, so any byte outside that range becomes the replacement
        // character. intern makes repeated names share one String instance.
        return new String(((TByteList) stringBuilder).toArray(), StandardCharsets.US_ASCII).intern();
    }
}
