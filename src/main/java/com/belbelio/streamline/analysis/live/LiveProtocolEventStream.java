package com.belbelio.streamline.analysis.live;

import com.belbelio.streamline.analysis.model.threads.IExecutablePath;
import com.belbelio.streamline.analysis.model.threads.IUniqueThread;
import com.belbelio.streamline.analysis.session.IImageTransferCaptureDataSource;
import com.belbelio.streamline.common.model.counters.CounterRecord;
import com.belbelio.streamline.common.model.topology.DeviceType;
import com.belbelio.streamline.common.model.topology.ProcessingElementReferenceSet;
import com.belbelio.streamline.databrowser.ICaptureProxy;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.IntSupplier;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * What the first pass of a live capture learns, passed on to the live view (when there is one)
 * and kept for choosing images to fetch: the counters' values from the capture's start, and each
 * process with the code it runs.
 */
public class LiveProtocolEventStream implements IImageTransferCaptureDataSource {

    /**
     * A process or thread of virtual machine 0 as the capture names it.
     */
    private static final class LiveThread implements IUniqueThread {
        private final int m_id;
        private final @Nullable String m_name;

        LiveThread(int _id, @Nullable String _name) {
            m_id = _id;
            m_name = _name;
        }

        @Override
        public int getOriginalID() {
            return m_id;
        }

        @Override
        public long getVmUID() {
            return 0L;
        }

        @Override
        public @Nullable String getName() {
            return m_name;
        }

        @Override
        public @NonNull String getNameOrUnknown() {
            String name = m_name;
            return name != null && !name.isEmpty() ? name : "[" + m_id + "]"; //$NON-NLS-1$ //$NON-NLS-2$
        }

        @Override
        public boolean equals(Object _obj) {
            return _obj instanceof LiveThread && ((LiveThread) _obj).m_id == m_id;
        }

        @Override
        public int hashCode() {
            return m_id;
        }

        @Override
        public String toString() {
            return getNameOrUnknown();
        }
    }

    private final @Nullable ILiveGator m_live;
    private final @NonNull Map<Integer, LiveThread> m_processes = new HashMap<>();
    private final @NonNull Map<IUniqueThread, IExecutablePath> m_executables = new HashMap<>();
    private final @NonNull Map<IUniqueThread, Set<IExecutablePath>> m_images = new HashMap<>();
    private boolean m_allDataProcessed;
    private final @NonNull ProcessingElementReferenceSet m_cores = new ProcessingElementReferenceSet(0L, 0);
    private long m_startTime = Long.MAX_VALUE;

    /**
     * The counters, the supplier of keys for counters met during the capture and the proxy
     * belong to the capture; the stream itself needs only the live view.
     */
    public LiveProtocolEventStream(@NonNull List<@NonNull CounterRecord> _counters,
            @NonNull IntSupplier _dynamicKeySupplier, @NonNull ICaptureProxy _proxy, @Nullable ILiveGator _live) {
        m_live = _live;
    }

    /**
     * A counter's value on a core; the earliest time seen is the live view's start.
     */
    public void counter(int _core, long _timestamp, int _key, long _value) {
        ILiveGator live = m_live;
        if (live != null) {
            if (_timestamp < m_startTime) {
                m_startTime = _timestamp;
                live.setStartTime(_timestamp);
            }
            live.addCounterSample(_timestamp, m_cores.get(DeviceType.CPU, 0L, _core), _key, _value);
        }
    }

    /**
     * A thread named before or during the capture, and the image its process runs; a thread
     * whose id is its process id stands for the process.
     */
    public synchronized void comm(int _pid, int _tid, @NonNull String _image, @NonNull String _comm) {
        if (_pid != _tid) {
            return;
        }
        LiveThread process = new LiveThread(_pid, _comm);
        m_processes.put(_pid, process);
        if (!_image.isEmpty()) {
            IExecutablePath executable = IExecutablePath.createFromPath(_image);
            m_executables.put(process, executable);
            m_images.computeIfAbsent(process, k -> new HashSet<>()).add(executable);
        }
    }

    /**
     * A file the process mapped for code.
     */
    public synchronized void image(int _pid, @NonNull String _path) {
        LiveThread process = m_processes.computeIfAbsent(_pid, pid -> new LiveThread(pid, null));
        m_images.computeIfAbsent(process, k -> new HashSet<>()).add(IExecutablePath.createFromPath(_path));
    }

    /**
     * Marks the end of the capture's frames, releasing waitUntilAllDataIsProcessed.
     */
    public synchronized void allDataProcessed() {
        m_allDataProcessed = true;
        notifyAll();
    }

    @Override
    public synchronized @NonNull Map<IUniqueThread, IExecutablePath> getAllProcessExecutables() {
        return new HashMap<>(m_executables);
    }

    @Override
    public synchronized @NonNull Map<IUniqueThread, Set<IExecutablePath>> getAllProcessImages() {
        Map<IUniqueThread, Set<IExecutablePath>> result = new HashMap<>();
        for (Map.Entry<IUniqueThread, Set<IExecutablePath>> entry : m_images.entrySet()) {
            result.put(entry.getKey(), new HashSet<>(entry.getValue()));
        }
        return result;
    }

    @Override
    public synchronized void waitUntilAllDataIsProcessed() throws InterruptedException {
        while (!m_allDataProcessed) {
            wait();
        }
    }
}
