package com.belbelio.streamline.analysis.gator;

import com.belbelio.streamline.common.model.CaptureSubType;
import com.belbelio.streamline.common.model.ProtocolType;
import com.belbelio.streamline.common.model.TimeUnit;
import com.belbelio.streamline.common.model.counters.CounterRecord;
import com.belbelio.streamline.common.model.counters.SpeCaptureRecord;
import com.belbelio.streamline.counters.model.StockCounter;
import com.belbelio.streamline.common.xml.spe.SpeTargetDescription;
import com.belbelio.streamline.databrowser.TargetAddressString;
import com.belbelio.streamline.model.EventBasedSampleInfo;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * A capture's captured.xml, read through GatorCapturedRawXML, checked against the supported
 * versions and with its counters completed from the events description.
 */
public class GatorCapturedXML implements ICaptureDetails, ILiveAgentCapabilities {

    /** Product versions that brought each agent feature */
    private static final int LIVE_VERSION = 700;
    private static final int CAPTURE_COMMAND_VERSION = 760;
    private static final int EFFICIENT_FTRACE_VERSION = 780;
    private static final int SELECTABLE_CPU_ACTIVITY_VERSION = 790;
    private static final int CPU_ACTIVITY_PER_CLUSTER_VERSION = 800;
    private static final int RETRIEVE_IMAGE_VERSION = 810;

    /**
     * Throws when two counters share a name, since a name then no longer says which counter an
     * expression means.
     */
    public static void checkCounterAliasesDuplicates(@NonNull List<@NonNull CounterRecord> _counters) throws IOException {
        Set<String> names = new HashSet<>();
        for (CounterRecord counter : _counters) {
            String name = counter.getCounter();
            if (name != null && !names.add(name)) {
                throw new IOException(Messages.DUPLICATE_KEY_ERROR + " (" + name + ")"); //$NON-NLS-1$ //$NON-NLS-2$
            }
        }
    }

    private final @NonNull String m_path;
    private final @NonNull CaptureSubType m_captureSubType;
    private final @NonNull GatorCapturedRawXML m_raw;
    private final @NonNull List<@NonNull CounterRecord> m_counters = new ArrayList<>();
    private final @NonNull Set<@NonNull SpeCaptureRecord> m_spes = new HashSet<>();

    /**
     * Reads _capturePath/captured.xml. A version the program cannot read is thrown as the factory
     * builds it. ArmNN counters need nothing beyond the events description, so _hasArmNNCounters
     * only says they may be present.
     */
    public GatorCapturedXML(@NonNull String _capturePath, @NonNull CaptureSubType _captureSubType,
            GatorProtocolVerifier.@NonNull IGatorProtocolVerificationExceptionFactory<? extends IOException> _exceptionFactory,
            @NonNull Map<String, StockCounter> _stockCounterMap,
            @NonNull Collection<@NonNull SpeTargetDescription> _speTargetDescriptions, boolean _hasArmNNCounters)
            throws IOException {
        m_path = _capturePath;
        m_captureSubType = _captureSubType;
        m_raw = GatorCapturedRawXML.readFromDir(new File(_capturePath));
        if (m_raw.getProtocolInfo().getType() == ProtocolType.PERF) {
            GatorProtocolVerifier.verifyCaptureProtocol(m_raw.getProtocolInfo(), _exceptionFactory);
        }
        GatorCapturedRawXML.createCountersFromCapturedAndEventsXml(false, m_counters, m_spes, m_raw.getCoreCount(),
                _stockCounterMap, _speTargetDescriptions, m_raw);
    }

    @Override
    public @NonNull String getPath() {
        return m_path;
    }

    @Override
    public @NonNull ProtocolInfo getProtocolInfo() {
        return m_raw.getProtocolInfo();
    }

    public @NonNull ProtocolType getProtocolType() {
        return m_raw.getProtocolInfo().getType();
    }

    /** The raw protocol number captured.xml gives */
    public int getProtocol() {
        return m_raw.getProtocolInfo().getRawProtocolVersion();
    }

    /** The protocol number that picks the frame decoder */
    public int getFileProtocol() {
        return getProtocol();
    }

    @Override
    public @NonNull CaptureSubType getCaptureSubType() {
        return m_captureSubType;
    }

    public @Nullable String getName() {
        return m_raw.getName();
    }

    public int getCoreCount() {
        return m_raw.getCoreCount();
    }

    @Override
    public int getNumberOfCores() {
        return m_raw.getCoreCount();
    }

    @Override
    public @Nullable Integer getGpuCoresCount() {
        return m_raw.getGpuCoresCount();
    }

    @Override
    public @NonNull List<@NonNull CounterRecord> getCounterList() {
        return m_counters;
    }

    public @NonNull Set<@NonNull SpeCaptureRecord> getSpeRecords() {
        return Collections.unmodifiableSet(m_spes);
    }

    @Override
    public @Nullable CounterRecord getCounter(int _key) {
        for (CounterRecord counter : m_counters) {
            if (counter.getKey() == _key) {
                return counter;
            }
        }
        return null;
    }

    /** The name of the counter with that key, or null */
    public @Nullable String getKeySource(int _key) {
        CounterRecord counter = getCounter(_key);
        return counter != null ? counter.getCounter() : null;
    }

    /** The counter that drives event-based sampling, or null */
    public @Nullable String getEBSCounter() {
        EventBasedSampleInfo info = getEBSInfo();
        return info != null ? info.getCounter() : null;
    }

    /**
     * The first counter given a sampling threshold, with that threshold.
     */
    @Override
    public @Nullable EventBasedSampleInfo getEBSInfo() {
        for (CounterRecord counter : m_counters) {
            String name = counter.getCounter();
            long threshold = counter.getEventCount();
            if (name != null && threshold > 0) {
                return new EventBasedSampleInfo(name, threshold);
            }
        }
        return null;
    }

    @Override
    public @NonNull TimeUnit getTimeUnit() {
        return TimeUnit.NANO_SECONDS;
    }

    private boolean productAtLeast(int _version) {
        GatorProtocolVersion product = m_raw.getProtocolInfo().getGatorProductVersion();
        return product.isDevBuild() || product.getVersionNumber() >= _version;
    }

    @Override
    public boolean supportsLive() {
        return productAtLeast(LIVE_VERSION);
    }

    @Override
    public boolean supportsCaptureCommand() {
        return productAtLeast(CAPTURE_COMMAND_VERSION);
    }

    @Override
    public boolean supportsEfficientFtrace() {
        return productAtLeast(EFFICIENT_FTRACE_VERSION);
    }

    @Override
    public boolean supportsSelectableCPUActivity() {
        return productAtLeast(SELECTABLE_CPU_ACTIVITY_VERSION);
    }

    @Override
    public boolean supportsSelectableCPUActivityPerCluster() {
        return productAtLeast(CPU_ACTIVITY_PER_CLUSTER_VERSION);
    }

    /**
     * The agent sends images from the version that brought it, over whatever address reached it;
     * a capture made on the host itself has no agent to ask.
     */
    @Override
    public boolean supportsRetrieveImage(@NonNull TargetAddressString _targetAddress) {
        return !m_raw.isLocalCapture() && productAtLeast(RETRIEVE_IMAGE_VERSION);
    }

    @Override
    public String toString() {
        return "GatorCapturedXML [path=" + m_path + ", protocol=" + m_raw.getProtocolInfo() + "]"; //$NON-NLS-1$ //$NON-NLS-2$
    }
}
