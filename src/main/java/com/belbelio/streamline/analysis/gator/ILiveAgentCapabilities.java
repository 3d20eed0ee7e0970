package com.belbelio.streamline.analysis.gator;

import com.belbelio.streamline.databrowser.TargetAddressString;

import org.eclipse.jdt.annotation.NonNull;

/**
 * What the capture agent on the target can do during a live capture.
 */
public interface ILiveAgentCapabilities {
    boolean supportsLive();

    boolean supportsCaptureCommand();

    boolean supportsEfficientFtrace();

    boolean supportsSelectableCPUActivity();

    boolean supportsSelectableCPUActivityPerCluster();

    /**
     * Whether images can be fetched from the agent reached at that address.
     */
    boolean supportsRetrieveImage(@NonNull TargetAddressString _targetAddress);
}
