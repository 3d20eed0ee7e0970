/*
 * Declares the settings a capture is made with, as get and set pairs: the target and its
 * credentials, sampling and buffering, a duration limit, the command run on the target, kernel and
 * GPU layer options, and flags for what to collect and retrieve. Implementations decide where the
 * values are kept.
 */
package com.belbelio.streamline.model.session;

import com.belbelio.streamline.databrowser.TargetAddressString;
import com.belbelio.streamline.utility.target.ICredentials;

import org.eclipse.jdt.annotation.NonNull;

/**
 * The settings a capture is made with: the target, how to start and stop the capture on
 * it, and what to collect.
 */
public interface ICaptureInputSettings
{
    @NonNull TargetAddressString getTargetAddress();

    void setTargetAddress(@NonNull TargetAddressString _targetAddress);

    ICredentials getCommandlineCredentials();

    void setCommandlineCredentials(ICredentials _credentials);

    @NonNull SampleRate getSampleRate();

    void setSampleRate(@NonNull SampleRate _sampleRate);

    @NonNull BufferMode getBufferMode();

    void setBufferMode(BufferMode _bufferMode);

    /**
     * The getter and the setter's parameter both use seconds, though the setter's name leaves the
     * unit out.
     */
    int getDurationLimitInSecs();

    void setDurationLimit(int _durationInSecs);

    String getCaptureCommand();

    void setCaptureCommand(String _captureCommand);

    String getCaptureUser();

    void setCaptureUser(String _captureUser);

    String getCaptureWorkingDir();

    void setCaptureWorkingDir(String _captureWorkingDir);

    /**
     * A three-way ExcludeKernel rather than a boolean, so a value that defers to the target can be
     * kept.
     */
    @NonNull ExcludeKernel getExcludeKernelEvents();

    void setExcludeKernelEvents(@NonNull ExcludeKernel _exclude);

    @NonNull GpuTimelineLayerDriver getGpuTimelineLayerDriver();

    void setGpuTimelineLayerDriver(GpuTimelineLayerDriver _layerDriver);

    String getRetrieveImageRegex();

    void setRetrieveImageRegex(String _retrieveImageRegex);

    boolean isCallStackUnwindingEnabled();

    void setCallStackUnwindingEnabled(boolean _callStackUnwinding);

    boolean isDiscardEnabled();

    void setDiscard(boolean _discard);

    boolean isEfficientFtraceEnabled();

    void setEfficientFtrace(boolean _efficientFtrace);

    /**
     * Only a getter is declared for this flag, so it cannot be changed through this interface.
     */
    boolean isGenerateSpeSampleLogEnabled();

    boolean isRetrieveLibraries();

    void setRetrieveLibraries(boolean _retrieveLibraries);

    boolean isStopGator();

    void setStopGator(boolean _stopGator);
}
