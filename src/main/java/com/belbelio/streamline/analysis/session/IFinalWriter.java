package com.belbelio.streamline.analysis.session;

import java.io.IOException;

import org.eclipse.jdt.annotation.NonNull;

/**
 * The last step of producing a report: whatever the capture kind still has to write once the
 * report folder is complete.
 */
@FunctionalInterface
public interface IFinalWriter {
    void writeXML(@NonNull String _outputPath) throws IOException;
}
