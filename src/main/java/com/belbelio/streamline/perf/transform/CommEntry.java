/*
 * Collects the threads named at time zero from a perf record stream and pairs each with its
 * process's executable. CommEntryBuilder.process is called once per record. Comm records whose
 * sample time is exactly 0 add a pid, tid and name to two parallel lists. Mmap and mmap2 records
 * remember, per pid, the first executable mapping whose file name does not start with "[". finish
 * then joins the two by pid, so it must run after every record has been processed; a mapping seen
 * after its comm record still counts.
 */
package com.belbelio.streamline.perf.transform;

import com.belbelio.streamline.perf.InvalidPerfDataException;
import com.belbelio.streamline.perf.data_file.IDataFile;
import com.belbelio.streamline.perf.io.StringIO;
import com.belbelio.streamline.perf.misc.IParallelEventRecordProcessor;
import com.belbelio.streamline.perf.records.RecordBlob;

import gnu.trove.map.TIntObjectMap;
import gnu.trove.map.hash.TIntObjectHashMap;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jdt.annotation.NonNull;

/**
 * A thread perf named before recording began: the comm records perf synthesizes carry time 0 and
 * are written as one frame of names instead of records.
 */
public final class CommEntry {

    /**
     * Collects the synthesized comm records, and for each process the file of its first
     * executable mapping.
     */
    public static final class CommEntryBuilder implements IParallelEventRecordProcessor<List<CommEntry>> {
        /**
         * Record type numbers and flag bits from the Linux perf_event and mmap interfaces.
         */
        private static final int PERF_RECORD_MMAP = 1;
        private static final int PERF_RECORD_COMM = 3;
        private static final int PERF_RECORD_MMAP2 = 10;
        private static final int PERF_RECORD_MISC_MMAP_DATA = 0x2000;
        private static final int PROT_EXEC = 0x4;

        private final @NonNull IDataFile dataFile;
        private final long idBits;
        private final RecordBlob.@NonNull IIdToAttributeMap attributesById;
        /**
         * comms and commNames are parallel: index i of each describes the same comm record.
         */
        private final @NonNull List<int[]> comms = new ArrayList<>();
        private final @NonNull List<@NonNull String> commNames = new ArrayList<>();
        /**
         * First executable image per pid; later mappings of the same pid are ignored.
         */
        private final @NonNull TIntObjectMap<@NonNull String> images = new TIntObjectHashMap<>();

        public CommEntryBuilder(@NonNull IDataFile _dataFile, long _idBits,
                RecordBlob.@NonNull IIdToAttributeMap _attributesById) {
            dataFile = _dataFile;
            idBits = _idBits;
            attributesById = _attributesById;
        }

        @Override
        public void process(@NonNull RecordBlob _record) throws InvalidPerfDataException, IOException {
            int type = _record.getHeader().getType();
            if (type == PERF_RECORD_COMM) {
                RecordBlob.SampleId sampleId = _record.parseSampleId(dataFile.getByteOrder(), idBits, attributesById);
                // A sample id without a time is skipped, as is any comm record with a nonzero
                // time.
                if (sampleId.time != null && sampleId.time.longValue() == 0) {
                    ByteBuffer buffer = dataFile.createByteBuffer(_record.getPayload());
                    // The comm payload is pid then tid, four bytes each, so the name starts at
                    // offset 8.
                    int pid = buffer.getInt();
                    int tid = buffer.getInt();
                    comms.add(new int[] { pid, tid });
                    commNames.add(readCString(_record.getPayload(), 8));
                }
            } else if (type == PERF_RECORD_MMAP || type == PERF_RECORD_MMAP2) {
                // Both mmap layouts start with pid, tid, addr, len and pgoff, 32 bytes in all.
                ByteBuffer buffer = dataFile.createByteBuffer(_record.getPayload());
                int pid = buffer.getInt();
                buffer.getInt(); // tid
                buffer.getLong(); // addr
                buffer.getLong(); // len
                buffer.getLong(); // pgoff
                boolean executable;
                if (type == PERF_RECORD_MMAP2) {
                    // 24 bytes of device, inode or build id fields, which leaves prot at offset
                    // 56, flags at 60 and the file name at 64; a plain mmap record's name starts
                    // at 32.
                    buffer.position(buffer.position() + 24); // maj, min, ino, ino_generation or build id
                    executable = (buffer.getInt() & PROT_EXEC) != 0;
                    buffer.getInt(); // flags
                } else {
                    // Plain mmap records carry no protection bits, so a mapping counts as
                    // executable unless its misc field marks it as data.
                    executable = (_record.getHeader().getMisc() & PERF_RECORD_MISC_MMAP_DATA) == 0;
                }
                String filename = readCString(_record.getPayload(), buffer.position());
                if (executable && !filename.startsWith("[") && !images.containsKey(pid)) { //$NON-NLS-1$
                    images.put(pid, filename);
                }
            }
        }

        @Override
        public @NonNull List<CommEntry> finish() {
            List<CommEntry> result = new ArrayList<>(comms.size());
            for (int i = 0; i < comms.size(); i++) {
                int[] ids = comms.get(i);
                // A pid with no recorded mapping gets an empty image.
                String image = images.get(ids[0]);
                result.add(new CommEntry(ids[0], ids[1], image != null ? image : "", commNames.get(i))); //$NON-NLS-1$
            }
            return result;
        }

        /**
         * Reads from the offset up to the first zero byte or the end of the array, e.g. a payload
         * of "bash" followed by zero padding yields "bash" without the padding.
         */
        private static @NonNull String readCString(byte @NonNull [] _bytes, int _offset) throws IOException {
            int end = _offset;
            while (end < _bytes.length && _bytes[end] != 0) {
                end++;
            }
            return StringIO.readFixedString(new DataInputStream(new ByteArrayInputStream(_bytes, _offset, end - _offset)),
                    end - _offset);
        }
    }

    private final int pid;
    private final int tid;
    private final @NonNull String image;
    private final @NonNull String comm;

    public CommEntry(int _pid, int _tid, @NonNull String _image, @NonNull String _comm) {
        pid = _pid;
        tid = _tid;
        image = _image;
        comm = _comm;
    }

    public @NonNull String getComm() {
        return comm;
    }

    public @NonNull String getImage() {
        return image;
    }

    public int getPid() {
        return pid;
    }

    public int getTid() {
        return tid;
    }

    @Override
    public String toString() {
        return String.format("CommEntry [pid=%d, tid=%d, image=%s, comm=%s]", pid, tid, image, comm); //$NON-NLS-1$
    }
}
