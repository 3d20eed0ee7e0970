package com.belbelio.streamline.perf.data_file.header_flag_values;

import com.belbelio.streamline.perf.io.StringIO;
import com.belbelio.utils.NullChecking;

import java.io.DataInput;
import java.io.IOException;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Perf tracing data
 */
public final class TracingData {
    /**
     * Perf file record
     */
    public static final class FileRecord {
        /**
         * Read file records (NOTE: uses 64-bit size value!)
         * @param in
         * @return a list of the file records in the input
         * @throws IOException
         */
        public static @NonNull List<@NonNull FileRecord> create(final @NonNull DataInput in) throws IOException {
            final List<@NonNull FileRecord> result = new ArrayList<>();
            // The count is a signed 32-bit value read once, and each record uses a 64-bit size. A
            // count of zero or less yields an empty list without reading any records.
            for (int count = in.readInt(); result.size() < count;) {
                result.add(new FileRecord(in, true));
            }
            return result;
        }

        /**
         * Read possibly-missing file record
         * @param in
         * @param longSize
         * @return the <code>FileRecord</code> or <code>null</code> if empty
         * @throws IOException
         */
        public static @Nullable FileRecord optional(final @NonNull DataInput in, final boolean longSize)
                throws IOException {
            final FileRecord result = new FileRecord(in, longSize);
            // An empty record is reported as null, so callers cannot tell a zero-length record
            // from an absent one. The size field is still consumed either way.
            return result.contents.isEmpty() ? null : result;
        }

        /** The file contents */
        private final @NonNull String contents;

        /**
         * Constructor
         * @param in
         * @param longLength
         * @throws IOException
         */
        public FileRecord(final @NonNull DataInput in, final boolean longLength) throws IOException {
            final long length;
            if (longLength) {
                length = in.readLong();
            } else {
                // The 32-bit size is widened as unsigned, so 0xFFFFFFFF becomes 4294967295 rather
                // than -1, and the range check below then rejects it.
                length = in.readInt() & 0xFFFFffffL;
            }
            // The length is cast to int for the read below. The lower bound only matters for the
            // 64-bit form, where readLong can yield a negative value.
            if (length < 0 || length > Integer.MAX_VALUE) {
                throw new IOException("Invalid file record length in TRACING_DATA section");
            }
            this.contents = NullChecking.neverNull(String.valueOf(StringIO.readFixedString(in, (int) length)));
        }

        @Override
        public boolean equals(final Object obj) {
            if (obj instanceof FileRecord) {
                final FileRecord that = (FileRecord) obj;
                return this.contents.equals(that.contents);
            } else {
                return false;
            }
        }

        /**
         * Get the file contents
         * @return the contents
         */
        public @NonNull String getContents() {
            return this.contents;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            // This hashes only contents, which matches equals.
            result = prime * result + this.contents.hashCode();
            return result;
        }

        @Override
        public String toString() {
            return String.format("FileRecord [contents=%s]", this.contents);
        }
    }

    /**
     * Named perf file record
     */
    public static final class NamedFileRecord {
        /** The record name */
        private final @NonNull String name;
        /** The record data */
        private final @NonNull FileRecord file;

        /**
         * Constructor
         *
         * @param in
         * @throws IOException
         */
        public NamedFileRecord(final @NonNull DataInput in) throws IOException {
            // The name is NUL-terminated and is followed directly by a record with a 64-bit size.
            this.name = StringIO.readCString(in);
            this.file = new FileRecord(in, true);
        }

        @Override
        public boolean equals(final Object obj) {
            if (obj instanceof NamedFileRecord) {
                final NamedFileRecord that = (NamedFileRecord) obj;
                if (this.name.equals(that.name) && this.file.equals(that.file))
                    return true;
                else
                    return false;
            } else {
                return false;
            }
        }

        /**
         * Get the file data
         * @return the file data
         */
        public @NonNull FileRecord getFile() {
            return this.file;
        }

        /**
         * Get the file name
         *
         * @return the name
         */
        public @NonNull String getName() {
            return this.name;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            // This uses the same two fields as equals.
            result = prime * result + this.file.hashCode();
            result = prime * result + this.name.hashCode();
            return result;
        }

        @Override
        public String toString() {
            return String.format("NamedFileRecord [name=%s, file=%s]", this.name, this.file);
        }
    }

    /**
     * Named perf tracepoint information record
     */
    public static final class TracepointRecord {
        /**
         * Read tracepoint definitions
         * @param in
         * @return list of tracepoint definitions
         * @throws IOException
         */
        public static @NonNull List<@NonNull TracepointRecord> create(final @NonNull DataInput in) throws IOException {
            final List<@NonNull TracepointRecord> result = new ArrayList<>();
            for (int count = in.readInt(); result.size() < count;) {
                result.add(new TracepointRecord(in));
            }
            return result;
        }

        /** The tracepoint system name */
        private final @NonNull String name;
        /** Tracepoint definitions */
        private final @NonNull List<@NonNull FileRecord> events;

        /**
         * Constructor
         *
         * @param in
         * @throws IOException
         */
        public TracepointRecord(final @NonNull DataInput in) throws IOException {
            this.name = StringIO.readCString(in);
            // The event definitions are a 32-bit count followed by that many records, each with a
            // 64-bit size.
            this.events = FileRecord.create(in);
        }

        @Override
        public boolean equals(final Object obj) {
            if (obj instanceof TracepointRecord) {
                final TracepointRecord that = (TracepointRecord) obj;
                if (this.name.equals(that.name) && this.events.equals(that.events))
                    return true;
                else
                    return false;
            } else {
                return false;
            }
        }

        /**
         * Get the trace events
         *
         * @return the events
         */
        public @NonNull List<@NonNull FileRecord> getEvents() {
            // This returns the ArrayList built during parsing, not a copy. Changing it alters this
            // record's equality and hash.
            return this.events;
        }

        /**
         * Get the tracepoint category name
         *
         * @return the name
         */
        public String getName() {
            return this.name;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            // This uses the same two fields as equals. The list hash depends on element order,
            // just as List.equals does.
            result = prime * result + this.events.hashCode();
            result = prime * result + this.name.hashCode();
            return result;
        }

        @Override
        public String toString() {
            return String.format("TracepointRecord [name=%s, events=%s]", this.name, this.events);
        }
    }

    /** Magic header bytes */
    private static final byte[] HEADER = { 0x17, 0x08, 0x44, 0x74, 0x72, 0x61, 0x63, 0x69, 0x6e, 0x67 };

    /** Endianness for the data who'se information is represented */
    private final @NonNull ByteOrder endianness;
    /** Size of unsigned long for the data who'se information is represented */
    private final byte sizeofLong;
    /** Page size for the data who's information is recorded */
    private final int pageSize;
    /** Header page structure definition (binary ABI) */
    private final @NonNull NamedFileRecord headerPage;
    /** Header event structure definition (binary ABI) */
    private final @NonNull NamedFileRecord headerEvent;
    /** Tracing meta-data from ftrace base tracing */
    private final @NonNull List<@NonNull FileRecord> ftraceRecords;
    /** Tracepoint event system definitions */
    private final @NonNull List<@NonNull TracepointRecord> eventRecords;
    /** Kernel symbols */
    private final @Nullable FileRecord kallsyms;
    /** Special output from <code>trace_printk()</code> calls */
    private final @Nullable FileRecord ftracePrintk;
    /** Command line that generated the recorded tracing data */
    private final @Nullable FileRecord cmdline;

    /**
     * Constructor
     *
     * @param in
     * @throws IOException
     */
    public TracingData(final @NonNull DataInput in) throws IOException {
        // Try to read the header
        final byte[] header = new byte[HEADER.length];
        // readFully throws EOFException if fewer than HEADER.length bytes remain, so a truncated
        // section never reaches the comparison.
        in.readFully(header);
        if (!Arrays.equals(header, HEADER)) {
            throw new IOException("Invalid header in TRACING_DATA section");
        }
        // Read a version from the file and ensure that it meets minimum version requirements
        // Versions properly parsed: 0.5, 0.6
        final String versionStr = StringIO.readCString(in);
        final float versionNo = Float.parseFloat(versionStr);
        // The float is widened to double for these comparisons. "0.5" parses to exactly 0.5, and
        // "0.6" parses to 0.6f, which is slightly above the double 0.6, so version 0.6 passes the
        // later check. A non-numeric string throws NumberFormatException, not IOException.
        if (versionNo < 0.5) {
            throw new IOException("Invalid version string in TRACING_DATA section");
        }
        // Read the endianness code
        this.endianness = NullChecking
                .neverNull(in.readByte() == 0 ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN);
        // Read the size of a long
        this.sizeofLong = in.readByte();
        // This check runs only when assertions are enabled. Otherwise any byte is stored
        // unchanged.
        assert this.sizeofLong == 4 || this.sizeofLong == 8;
        // Read the target page size
        this.pageSize = in.readInt();
        // Read the binary ABI definitions
        this.headerPage = new NamedFileRecord(in);
        // The order of the reads below must match the section layout, because each read consumes
        // bytes from the same stream.
        assert this.headerPage.getName().equals("header_page");
        this.headerEvent = new NamedFileRecord(in);
        assert this.headerEvent.getName().equals("header_event");
        // Read the base tracing metadata
        this.ftraceRecords = FileRecord.create(in);
        // Read tracepoint system definitions
        this.eventRecords = TracepointRecord.create(in);
        // Read kernel symbol table -- may be empty
        this.kallsyms = FileRecord.optional(in, false);
        // Read trace_printk() output -- may be empty
        this.ftracePrintk = FileRecord.optional(in, false);
        // Read command-line -- may be empty
        if (versionNo >= 0.6) {
            // The command line is present only from version 0.6. For older versions nothing is
            // read, so the stream is left just after the trace_printk record.
            this.cmdline = FileRecord.optional(in, true);
        } else {
            this.cmdline = null;
        }
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj instanceof TracingData) {
            final TracingData that = (TracingData) obj;
            // cmdline does not take part in equality, and hashCode also leaves it out, so the two
            // stay consistent. The null-or-equal pattern makes two absent optional records compare
            // equal.
            if (this.pageSize == that.pageSize && this.sizeofLong == that.sizeofLong
                    && this.endianness.equals(that.endianness) && this.eventRecords.equals(that.eventRecords)
                    && this.ftraceRecords.equals(that.ftraceRecords) && this.headerEvent.equals(that.headerEvent)
                    && this.headerPage.equals(that.headerPage)
                    && (this.ftracePrintk == null && that.ftracePrintk == null
                            || (this.ftracePrintk != null) && (that.ftracePrintk != null)
                                    && this.ftracePrintk.equals(that.ftracePrintk))
                    && (this.kallsyms == null && that.kallsyms == null
                            || (this.kallsyms != null) && (that.kallsyms != null) && this.kallsyms.equals(that.kallsyms))) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Get the endianness of the format in which the tracing information is recorded
     *
     * @return the endianness
     */
    public @NonNull ByteOrder getEndianness() {
        return this.endianness;
    }

    /**
     * Get the tracepoint definitions
     *
     * @return the recorded tracepoints
     */
    public @NonNull List<@NonNull TracepointRecord> getEventRecords() {
        // This returns the parsed list itself, so changes made by a caller affect equals and
        // hashCode.
        return this.eventRecords;
    }

    /**
     * Get the special output from <code>trace_printk()</code> calls (may be empty)
     *
     * @return the file data
     */
    public @Nullable FileRecord getFtracePrintk() {
        return this.ftracePrintk;
    }

    /**
     * Get the tracing meta-data from ftrace base tracing
     *
     * @return the file data
     */
    public @NonNull List<@NonNull FileRecord> getFtraceRecords() {
        // This returns the parsed list itself, so changes made by a caller affect equals and
        // hashCode.
        return this.ftraceRecords;
    }

    /**
     * Get the header event structure definition (binary ABI)
     *
     * @return the structure
     */
    public @NonNull NamedFileRecord getHeaderEvent() {
        return this.headerEvent;
    }

    /**
     * Get the header page structure definition (binary ABI)
     *
     * @return the structure
     */
    public @NonNull NamedFileRecord getHeaderPage() {
        return this.headerPage;
    }

    /**
     * Get the kernel symbols (may be empty)
     *
     * @return the symbols or <code>null</code> if none
     */
    public @Nullable FileRecord getKallsyms() {
        return this.kallsyms;
    }

    /**
     * Get the page size of the target environment
     *
     * @return the <code>pageSize</code>
     */
    public int getPageSize() {
        return this.pageSize;
    }

    /**
     * Get the size of an unsigned <i>long</i> on the emitting system
     *
     * @return the <code>sizeofLong</code>
     */
    public byte getSizeofLong() {
        return this.sizeofLong;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + this.endianness.hashCode();
        result = prime * result + this.eventRecords.hashCode();
        // Absent optional records hash as 0, which matches equals treating two nulls as equal.
        result = prime * result + ((this.ftracePrintk != null) ? this.ftracePrintk.hashCode() : 0);
        result = prime * result + this.ftraceRecords.hashCode();
        result = prime * result + this.headerEvent.hashCode();
        result = prime * result + this.headerPage.hashCode();
        result = prime * result + ((this.kallsyms != null) ? this.kallsyms.hashCode() : 0);
        result = prime * result + this.pageSize;
        result = prime * result + this.sizeofLong;
        return result;
    }

    @Override
    public String toString() {
        // The command line is not included in this output.
        return String.format("TracingData [endianness=%s, sizeofLong=%s, pageSize=%s, headerPage=%s, headerEvent=%s, ftraceRecords=%s, eventRecords=%s, kallsyms=%s, ftracePrintk=%s]", //$NON-NLS-1$
                this.endianness, this.sizeofLong, this.pageSize, this.headerPage, this.headerEvent, this.ftraceRecords,
                this.eventRecords, this.kallsyms, this.ftracePrintk);
    }
}
