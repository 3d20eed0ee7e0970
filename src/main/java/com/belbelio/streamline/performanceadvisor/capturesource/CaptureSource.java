package com.belbelio.streamline.performanceadvisor.capturesource;

import com.belbelio.streamline.performanceadvisor.Application;
import com.belbelio.streamline.performanceadvisor.common.FatalError;
import com.belbelio.streamline.performanceadvisor.common.Profiler;
import com.belbelio.streamline.performanceadvisor.io.UserProvidedPath;

import java.io.File;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

/**
 * Source of capture data.
 * <p>
 * Abstracts dealing with a capture directory. This could be a simple
 * directory, a read-only copy, or a zip file. From the user's point of view,
 * given a user path this class provides the root directory of the capture to
 * process. The CaptureSource object takes care of cleaning up any transient
 * resources required on close.
 */
public class CaptureSource implements AutoCloseable {
    /** User provided path to the capture */
    private UserProvidedPath userPath;
    /** Working directory made available by the handler */
    private File directory;
    /** List of possible capture handlers */
    private List<CaptureHandler> handlerList = new ArrayList<>();
    /** Handler selected for use with this capture */
    private CaptureHandler handler = null;

    /**
     * Constructor.
     * <p>
     * Create the handler list and select the handler to use.
     */
    public CaptureSource(final UserProvidedPath userPath) {
        // Timing covers handler selection and any copy or extraction, so read-only and zip
        // captures can take much longer.
        Instant startTime = Instant.now();

        this.userPath = userPath;

        // Populate the handler list
        handlerList.add(new HandlerReadOnly());
        // Order matters: readable but unwritable directories must reach HandlerReadOnly before
        // HandlerStandard, which rejects them. The zip handler ignores directories, so it can go
        // last.
        handlerList.add(new HandlerStandard());
        handlerList.add(new HandlerZipFile());

        // Find the first handler that accepts this capture
        for (CaptureHandler candidate : handlerList) {
            // The first match wins. A rejecting handler may still print a message to stderr.
            if (candidate.canProcessCapture(userPath.getAdjustedPath())) {
                handler = candidate;
                break;
            }
        }

        // No handler accepted the path, so nothing was created and there is nothing to close.
        if (handler == null) {
            throw new FatalError("Invalid capture at \"" + userPath.getUserProvidedPath() + "\"");
        }

        // Do whatever is needed to process the capture
        try {
            directory = handler.workingDirectory(userPath);
        } catch (RuntimeException | Error e) {
            // Release anything the handler created before the failure, as no object exists to close.
            try {
                handler.close();
            } catch (RuntimeException closeError) {
                e.addSuppressed(closeError);
            }
            throw e;
        }

        Application.PROFILER.record(CaptureSource.class.getSimpleName(), Profiler.Phase.INIT, "Setup",
                Duration.between(startTime, Instant.now()));
    }

    public File toFile() {
        return directory;
    }

    public Path toPath() {
        return directory.toPath();
    }

    public String getName() {
        return userPath.getUserProvidedPath().toString();
    }

    @Override
    public void close() {
        // A second close does nothing. After close, toFile returns null and toPath throws
        // NullPointerException.
        if (handler != null) {
            handler.close();
            directory = null;
            handler = null;
        }
    }
}
