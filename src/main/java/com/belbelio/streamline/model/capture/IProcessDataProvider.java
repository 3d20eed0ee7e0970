package com.belbelio.streamline.model.capture;

import com.belbelio.streamline.model.timeline.ProcessData;

import java.util.List;
import java.util.regex.PatternSyntaxException;

import org.eclipse.jdt.annotation.NonNull;

/**
 * The processes (and threads) of a capture.
 */
public interface IProcessDataProvider
{
    /**
     * Whether threads are listed under their processes or processes alone.
     */
    enum ThreadMode
    {
        PROCESS_ONLY,
        PROCESS_AND_THREADS
    }

    @NonNull List<@NonNull ProcessData> getProcessData(@NonNull ThreadMode _mode);

    /**
     * The processes _specifier matches (see ProcessIdentifierRegex).
     *
     * @throws PatternSyntaxException when _specifier is no valid pattern
     */
    @NonNull List<@NonNull ProcessData> getSpecificProcessData(@NonNull String _specifier, @NonNull ThreadMode _mode)
            throws PatternSyntaxException;

    @NonNull ThreadMode getThreadMode();
}
