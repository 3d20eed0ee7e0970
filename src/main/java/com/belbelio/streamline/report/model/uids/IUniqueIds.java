package com.belbelio.streamline.report.model.uids;

import java.util.Optional;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * The processes and threads of a capture by uid.
 */
public interface IUniqueIds extends IUniqueIdMap
{
    @NonNull
    Optional<UniqueThread> findThread(int _utid);

    @NonNull
    Optional<UniqueProcess> findProcess(int _upid);

    /**
     * @return the per-VM id of a process or thread
     */
    @NonNull
    Optional<AbstractPerVmId.PerVmNonUniquePidOrTid> getId(int _uid);

    @NonNull
    Optional<NonUniqueId<?>> findNonUid(int _uid);

    @NonNull
    Stream<@NonNull UniqueThread> getThreads();

    @NonNull
    Stream<@NonNull UniqueThread> getThreadsOf(@NonNull UniqueProcess _process);

    /**
     * @return the thread uids of a process, empty when the process is unknown
     */
    @NonNull
    Optional<IntStream> getThreadUidsOf(int _upid);

    @NonNull
    Stream<@NonNull UniqueThread> getIdleThreads();

    @NonNull
    Optional<UniqueProcess> getKernelProcess(long _vmUID);

    @NonNull
    Stream<@NonNull AbstractUniqueIdentifier<?>> getAllUniqueIdentifiers();

    boolean isIdleUID(int _uid);

    boolean isKernelUID(int _uid);

    /**
     * @return some thread of the capture, null when it has none
     */
    @Nullable
    UniqueThread getAnyThread();

    /**
     * @return the uid of some thread of the capture, -1 when it has none
     */
    int getAnyThreadUtid();
}
