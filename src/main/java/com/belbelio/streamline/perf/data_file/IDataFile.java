package com.belbelio.streamline.perf.data_file;

import com.belbelio.streamline.perf.InvalidPerfDataException;
import com.belbelio.streamline.perf.records.EventAttribute;

import gnu.trove.set.TLongSet;

import java.io.Closeable;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Map;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * A perf.data file as the converter reads it.
 */
public interface IDataFile extends Closeable {

    /**
     * Each event attribute with the sample ids the file gives it.
     */
    @NonNull
    Map<@NonNull EventAttribute, @NonNull TLongSet> getAttributes();

    @NonNull
    ByteOrder getByteOrder();

    <T> @Nullable T getHeaderFlagValue(@NonNull HeaderFlags<T> _flag) throws IOException;

    long getNumberOfRecords() throws IOException, InvalidPerfDataException, InterruptedException;

    boolean isHeaderFlagSet(@NonNull HeaderFlags<?> _flag);

    void processRecords(@NonNull RecordVisitor _visitor) throws IOException, InvalidPerfDataException, InterruptedException;

    /**
     * Wraps record bytes for reading in the file's byte order.
     */
    default @NonNull ByteBuffer createByteBuffer(byte @NonNull [] _bytes) {
        ByteBuffer result = ByteBuffer.wrap(_bytes);
        result.order(getByteOrder());
        return result;
    }

    /**
     * The host name the file was recorded on, or "unknown".
     */
    default @NonNull String getTargetName() throws IOException {
        String hostname = getHeaderFlagValue(HeaderFlags.HEADER_HOSTNAME);
        return hostname != null ? hostname : "unknown"; //$NON-NLS-1$
    }
}
