package com.belbelio.streamline.report.model.uids;

import java.util.stream.IntStream;

import org.eclipse.jdt.annotation.NonNull;

/**
 * Expands process uids into thread uids.
 */
public interface IUniqueIdMap
{
    /**
     * @return the uid itself for a thread, the uids of its threads for a process, nothing for an
     *         unknown uid
     */
    @NonNull
    IntStream toThreadUids(int _uid);
}
