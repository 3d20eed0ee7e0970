package com.belbelio.streamline.model.live;

import com.belbelio.streamline.analysis.model.threads.IUniqueThread;
import com.belbelio.streamline.model.capture.IProcessDataProvider;
import com.belbelio.streamline.protocol.capture.apc.pass_two.IUniqueThreadTracker;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * The threads and processes of a running capture, kept up to date from the scheduler
 * events the target sends, with their CPU activity and memory bin by bin.
 */
public interface ILiveProcessDataProvider extends IProcessDataProvider
{
    @NonNull IUniqueThreadTracker getUniqueThreadTracker();

    /**
     * The thread that stands for an idle core.
     */
    @Nullable IUniqueThread getIdleThread();

    /**
     * The unique id of _thread's process row, or -1 while it is not known.
     */
    int getProcessUIDFor(@NonNull IUniqueThread _thread);

    void threadFork(@NonNull IUniqueThread _thread);

    void threadUpdate(@NonNull IUniqueThread _thread);

    void threadExit(@NonNull IUniqueThread _thread);

    void schedSwitch(long _timestamp, @NonNull IUniqueThread _thread);

    /**
     * Starts the CPU activity of a new bin.
     */
    void clearCPUActivity();

    /**
     * _thread's activity in the current bin (10000 = one core busy).
     */
    void setCPUActivityValue(@NonNull IUniqueThread _thread, int _value);

    void setMemoryUsedValue(@NonNull IUniqueThread _process, long _value);

    void setProcessMemoryDataAvailable();

    /**
     * Ends the current bin.
     */
    void nextBin();

    void notifyChartsChanged();

    /**
     * Whether any process (other than idle) has been seen.
     */
    boolean hasProcesses();
}
