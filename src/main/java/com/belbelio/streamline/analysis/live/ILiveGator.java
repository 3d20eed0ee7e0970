/*
 * Callback interface that feeds a capture's events into the live view as they arrive. It carries
 * counter records and samples, activity and scheduler switches per processing element, and thread
 * fork, update and exit. Implementations also supply the IUniqueThreadTracker for a given _vmUID
 * and app-tracing flag.
 */
package com.belbelio.streamline.analysis.live;

import com.belbelio.streamline.analysis.model.threads.IUniqueThread;
import com.belbelio.streamline.common.model.counters.CounterRecord;
import com.belbelio.streamline.common.model.topology.ProcessingElementReference;
import com.belbelio.streamline.protocol.capture.apc.pass_two.IUniqueThreadTracker;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Receives the events of a capture as they arrive, for the live view.
 */
public interface ILiveGator {
    void setStartTime(long _timestamp);

    void addCounterDuringCapture(CounterRecord _record);

    /**
     * Two overloads exist: this one attributes the sample to a thread, the other to a processing
     * element, and either target may be null.
     */
    void addCounterSample(long _timestamp, int _key, long _value, @Nullable IUniqueThread _process);

    void addCounterSample(long _timestamp, @Nullable ProcessingElementReference _processingElementReference, int _key,
            long _value);

    void activitySwitch(@NonNull ProcessingElementReference _processingElementReference, long _timestamp, int _key,
            int _activity);

    void schedSwitch(@NonNull ProcessingElementReference _processingElementReference, long _timestamp,
            @NonNull IUniqueThread _uniqueThread, int _state);

    void addVisualChart(@NonNull IUniqueThread _uniqueThread);

    void threadFork(long _timestamp, @NonNull IUniqueThread _uniqueThread);

    void threadUpdate(long _timestamp, @NonNull IUniqueThread _uniqueThread);

    void threadExit(long _timestamp, @NonNull IUniqueThread _uniqueThread);

    @NonNull
    IUniqueThreadTracker createUniqueThreadTracker(long _vmUID, boolean _appTracingMode);
}
