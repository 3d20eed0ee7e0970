package com.belbelio.streamline.perf.data_file;

import com.belbelio.streamline.perf.InvalidPerfDataException;
import com.belbelio.streamline.perf.records.RecordBlob;

import java.io.IOException;

import org.eclipse.jdt.annotation.NonNull;

/**
 * Receives each record of the data section in file order.
 */
@FunctionalInterface
public interface RecordVisitor {
    void process(@NonNull RecordBlob _record) throws IOException, InvalidPerfDataException, InterruptedException;
}
