package com.belbelio.streamline.analysis.session;

import com.belbelio.streamline.analysis.model.threads.IExecutablePath;
import com.belbelio.streamline.analysis.model.threads.IUniqueThread;

import java.util.Map;
import java.util.Set;

import org.eclipse.jdt.annotation.NonNull;

/**
 * The processes a capture has seen, and the code each ran, for choosing images to fetch.
 */
public interface IImageTransferCaptureDataSource {
    /** Each process with the executable it runs */
    @NonNull
    Map<IUniqueThread, IExecutablePath> getAllProcessExecutables();

    /** Each process with the libraries and other images it mapped */
    @NonNull
    Map<IUniqueThread, Set<IExecutablePath>> getAllProcessImages();

    /** Blocks until every frame received so far has been read */
    void waitUntilAllDataIsProcessed() throws InterruptedException;
}
