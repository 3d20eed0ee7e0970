package com.belbelio.streamline.dataimport;

import com.belbelio.streamline.databrowser.DocumentScanner;

import java.io.File;

import org.eclipse.jdt.annotation.NonNull;

/**
 * The .apc folder an import writes into. The data view leaves the folder alone until the import
 * closes it.
 */
public class ImportingApcFile implements AutoCloseable {
    private final @NonNull File file;

    public ImportingApcFile(@NonNull File file) {
        this.file = file;
        DocumentScanner.INSTANCE.addExcludedCapturePath(file);
    }

    public @NonNull File getFile() {
        return file;
    }

    @Override
    public void close() {
        DocumentScanner.INSTANCE.removeExcludedCapturePath(file);
    }
}
