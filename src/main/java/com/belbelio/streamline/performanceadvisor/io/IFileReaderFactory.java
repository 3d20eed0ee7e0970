package com.belbelio.streamline.performanceadvisor.io;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Path;

/**
 * Opens files for reading, so readers can be given other sources in place of files.
 */
public interface IFileReaderFactory {

    Reader createReader(Path _path) throws IOException;
}
