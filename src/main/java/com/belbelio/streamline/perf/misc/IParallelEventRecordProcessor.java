package com.belbelio.streamline.perf.misc;

import com.belbelio.streamline.perf.InvalidPerfDataException;
import com.belbelio.streamline.perf.records.RecordBlob;

import java.io.IOException;

import org.eclipse.jdt.annotation.NonNull;

/**
 * One of several processors fed the same pass over the records; finish gives its result.
 *
 * @param <T> the result type
 */
public interface IParallelEventRecordProcessor<T> {
    void process(@NonNull RecordBlob _record) throws InvalidPerfDataException, IOException, InterruptedException;

    @NonNull
    T finish() throws InvalidPerfDataException;
}
