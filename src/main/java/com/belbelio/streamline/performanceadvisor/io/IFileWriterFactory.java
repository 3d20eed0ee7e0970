package com.belbelio.streamline.performanceadvisor.io;

import java.io.IOException;
import java.io.Writer;
import java.nio.file.Path;

/**
 * Opens files for writing, so writers can be given other destinations in place of files.
 */
public interface IFileWriterFactory {

    Writer createWriter(Path _path) throws IOException;
}
