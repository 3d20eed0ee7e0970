package com.belbelio.streamline.performanceadvisor.capturesource;

import com.belbelio.streamline.performanceadvisor.common.FatalError;
import com.belbelio.streamline.performanceadvisor.io.UserProvidedPath;

import java.io.File;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Turns one kind of capture source into a directory that can be analysed.
 */
public abstract class CaptureHandler {

    /** The file every capture directory holds. */
    protected static final String CAPTURED_XML = "captured.xml"; //$NON-NLS-1$

    /** Whether this handler can provide the capture at the given path. */
    public abstract boolean canProcessCapture(Path _path);

    /** The capture directory to analyse, made ready for analysis. */
    public abstract File workingDirectory(UserProvidedPath _path);

    /** Releases whatever was made for the working directory. */
    public void close() {
        // nothing to release by default
    }

    /** The names of the entries in the capture's root directory. */
    protected List<String> getRootFileList(final File _capture) {
        String[] names = _capture.list();
        return names == null ? Collections.emptyList() : Arrays.asList(names);
    }

    /** Whether the root entries look like a capture. */
    protected boolean hasExpectedContent(List<String> _rootFiles) {
        return _rootFiles.contains(CAPTURED_XML);
    }

    /** Fails unless the directory looks like a capture. */
    protected void checkExpectedContent(final File _capture) {
        if (!hasExpectedContent(getRootFileList(_capture))) {
            throw new FatalError("\"" + _capture + "\" is not a valid capture: " + CAPTURED_XML + " is missing.");
        }
    }
}
