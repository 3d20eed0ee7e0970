/*
 * Holds the name, folder and ASTF protocol info of a capture, and turns them into full capture
 * details on demand. withTimeUnit wraps the same fields in an ICaptureDetails view whose hardware
 * parts are fixed and empty, while the time unit is read through the given supplier at each call.
 */
package com.belbelio.streamline.capture.astf;

import com.belbelio.streamline.analysis.gator.ICaptureDetails;
import com.belbelio.streamline.analysis.gator.ProtocolInfo;
import com.belbelio.streamline.common.model.CaptureSubType;
import com.belbelio.streamline.common.model.ProtocolType;
import com.belbelio.streamline.common.model.TimeUnit;
import com.belbelio.streamline.common.model.counters.CounterRecord;
import com.belbelio.streamline.model.EventBasedSampleInfo;

import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * What is known of an ASTF capture before its database exists: its name, folder and protocol
 * version. The counters and cores come from the trace data, and the time unit from the database
 * state, which {@link #withTimeUnit} supplies.
 */
public class ASTFPartialCaptureDetails {
    private final @NonNull String mName;
    private final @NonNull String mPath;
    private final @NonNull ProtocolInfo mProtocolInfo;

    public ASTFPartialCaptureDetails(final @NonNull String name, final @NonNull String path, final int protocolVersion) {
        mName = name;
        mPath = path;
        // The one protocol version fills both version arguments, and the last argument is an empty
        // string.
        mProtocolInfo = new ProtocolInfo(ProtocolType.ASTF, protocolVersion, protocolVersion, ""); //$NON-NLS-1$
    }

    public @NonNull String getName() {
        return mName;
    }

    public @NonNull String getPath() {
        return mPath;
    }

    public @NonNull ProtocolInfo getProtocolInfo() {
        return mProtocolInfo;
    }

    /**
     * The full capture details, with the time unit asked of timeUnit each time it is needed.
     */
    public @NonNull ICaptureDetails withTimeUnit(final @NonNull Supplier<@NonNull TimeUnit> timeUnit) {
        // The view reads this object's fields directly, so every view shares the same path and
        // ProtocolInfo instance.
        return new ICaptureDetails() {
            @Override
            public @NonNull String getPath() {
                return mPath;
            }

            @Override
            public @NonNull ProtocolInfo getProtocolInfo() {
                return mProtocolInfo;
            }

            @Override
            public @NonNull CaptureSubType getCaptureSubType() {
                return CaptureSubType.DEFAULT;
            }

            @Override
            public int getNumberOfCores() {
                // Zero cores are reported, and the GPU core count below is null rather than zero.
                return 0;
            }

            @Override
            public @Nullable Integer getGpuCoresCount() {
                return null;
            }

            @Override
            public @NonNull List<@NonNull CounterRecord> getCounterList() {
                // The counter list is always empty, so getCounter below returns null for every
                // key.
                return Collections.emptyList();
            }

            @Override
            public @Nullable CounterRecord getCounter(final int key) {
                return null;
            }

            @Override
            public @Nullable EventBasedSampleInfo getEBSInfo() {
                return null;
            }

            @Override
            public @NonNull TimeUnit getTimeUnit() {
                // The supplier is called on every call and nothing is cached, so a later call sees
                // whatever the supplier returns then.
                return timeUnit.get();
            }

            @Override
            public boolean supportsSelectableCPUActivityPerCluster() {
                // Selecting CPU activity per cluster is never offered for these details.
                return false;
            }
        };
    }
}
