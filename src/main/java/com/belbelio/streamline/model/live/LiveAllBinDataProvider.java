/*
 * Collects live counter data into one LiveBinDataProvider per counter record and registers each
 * one twice: by name in a BinDataSourceMap and by integer key in a key-to-provider map. Records
 * enter through addSource, which rejects key 0 and keys already in use; addData and initializeData
 * then find the provider by key and append values to it. Visual charts are announced once per
 * process UID, and threads whose process is not yet known are parked and retried on every
 * commitOccurred before the commit listeners run. Listener lists are guarded by the instance lock
 * and copied before callbacks run, while the source map is guarded by its own monitor.
 */
package com.belbelio.streamline.model.live;

import com.belbelio.streamline.analysis.model.threads.IUniqueThread;
import com.belbelio.streamline.application.StreamlinePlugin;
import com.belbelio.streamline.common.model.ZoomLevel;
import com.belbelio.streamline.common.model.counters.CounterDisplay;
import com.belbelio.streamline.common.model.counters.CounterRecord;
import com.belbelio.streamline.common.model.topology.ProcessingElementReference;
import com.belbelio.streamline.common.model.topology.ProcessingElementReferenceSet;
import com.belbelio.eclipse.toolkit.utility.io.StdLog;
import com.belbelio.streamline.model.bindata.BinDataSourceMap;
import com.belbelio.streamline.model.bindata.IBinDataProvider;
import com.belbelio.streamline.report.model.VariableReplacer;
import com.belbelio.utils.NullChecking;
import com.belbelio.utils.StreamUtils;

import gnu.trove.map.TIntObjectMap;
import gnu.trove.map.hash.TIntObjectHashMap;
import gnu.trove.set.TIntSet;
import gnu.trove.set.hash.TIntHashSet;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.IntPredicate;
import java.util.function.IntSupplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;
import org.eclipse.jface.fieldassist.ContentProposal;

public class LiveAllBinDataProvider implements ILiveAllBinDataProvider {
    @NonNull
    private final BinDataSourceMap<LiveBinDataProvider> mSourceMap;
    @NonNull
    private final Set<@NonNull String> mInvalidSources = ConcurrentHashMap.newKeySet();
    @NonNull
    private final TIntObjectMap<@NonNull LiveBinDataProvider> mKeyToProviderMap = new TIntObjectHashMap<>();
    /**
     * When positive, getBinCount caps the reported count at ten times this value.
     */
    private final int mDuration;
    /**
     * Raw count of committed bins, raised only by incrementBin and never capped here.
     */
    private int mBinsCommitted;
    private final boolean mDiscard;
    private final TIntObjectHashMap<String> mCoreNames = new TIntObjectHashMap<>();
    @NonNull
    private final ILiveProcessDataProvider mProcessData;
    /**
     * Guarded by the instance lock; commitOccurred copies it before calling out.
     */
    private List<ICommitListener> mCommitListeners = new ArrayList<>();
    private List<@NonNull IDynamicSourceListener> mDynamicSourceListeners = new ArrayList<>();
    private final int mNumCPUCores;
    /**
     * Process UIDs that already had a visual source announced; a UID is never announced twice.
     */
    private TIntHashSet mVisualUids = new TIntHashSet();
    @NonNull
    private final Set<@NonNull IUniqueThread> mVisualUnknownThreads = new HashSet<>();
    @NonNull
    private final IntSupplier dummyKeySupplier;
    @NonNull
    private final VariableReplacer mVariableReplacer;
    @NonNull
    private final ProcessingElementReferenceSet processingElementsReferenceSet;
    /**
     * Shared with the caller and locked on directly, so a missing key is logged only once for
     * every holder of the same set.
     */
    @NonNull
    private final TIntSet warnedMissingchartKeys;

    public interface ICommitListener {
        void commitOccurred();
    }

    /**
     * handleBinDataProvider fires after initializeData fills a provider; handleVisualSource fires
     * the first time a thread's process UID is seen.
     */
    public interface IDynamicSourceListener {
        void handleBinDataProvider(@NonNull LiveBinDataProvider provider);

        void handleVisualSource(@NonNull IUniqueThread provider);
    }

    public LiveAllBinDataProvider(@NonNull IntSupplier dummyKeySupplier, int numCores, int duration, boolean discard, @NonNull VariableReplacer variableReplacer, @NonNull ILiveProcessDataProvider processDataProvider, @NonNull ProcessingElementReferenceSet processingElementsReferenceSet, @NonNull TIntSet warnedMissingchartKeys) {
        mSourceMap = new BinDataSourceMap<>(false);
        mDuration = duration;
        mDiscard = discard;
        mNumCPUCores = numCores;
        mVariableReplacer = variableReplacer;
        mProcessData = processDataProvider;
        this.dummyKeySupplier = dummyKeySupplier;
        this.processingElementsReferenceSet = processingElementsReferenceSet;
        this.warnedMissingchartKeys = warnedMissingchartKeys;
    }

    @Override
    public synchronized void addCommitListener(ICommitListener listener) {
        mCommitListeners.add(listener);
    }

    @Override
    public synchronized void addDynamicSourceListener(IDynamicSourceListener listener) {
        mDynamicSourceListeners.add(listener);
    }

    @Override
    public void addCoreName(int core, String label) {
        mCoreNames.put(core, label);
    }

    @Override
    public void addCounterSource(CounterRecord record) {
        addSource(record, false);
    }

    @Override
    public LiveBinDataProvider addDummyCounterSource(CounterRecord record) {
        // The record's own key is replaced by a supplied one, and per-CPU records get one core per
        // CPU, others exactly one.
        record.setKey(dummyKeySupplier.getAsInt());
        record.setCores(record.isPerCPU() ? mNumCPUCores : 1);
        // addSource returns null for key 0, a key already in use, or a name the map rejects; here
        // the result must be non-null. Dummy sources go to the map with false as the second
        // argument.
        return NullChecking.neverNull(addSource(record, true));
    }

    @Override
    public void addData(CounterDisplay display, int core, int key, long value) {
        LiveBinDataProvider source = getProvider(key);
        // Values for an unknown key, or for a core at or past the record's core count, are
        // dropped; with 1 core, a value for core 2 is ignored.
        if (source == null || core >= source.getCounterRecord().getCores()) {
            return;
        }
        source.addValue(display, core, value);
    }

    @Override
    public void addData(CounterDisplay display, int key, long value) {
        // Single-channel counters always write to core 0.
        addData(display, 0, key, value);
    }

    @Override
    public boolean addVisualChart(@NonNull IUniqueThread uniqueThread) {
        int uid = mProcessData.getProcessUIDFor(uniqueThread);
        int process = uid;
        // -1 means the process is not known yet, so the thread is parked for commitOccurred to
        // retry.
        if (process == -1) {
            mVisualUnknownThreads.add(uniqueThread);
            return false;
        } else {
            // add returns false when the UID is already present, so a second thread of the same
            // process does not fire listeners again.
            if (!mVisualUids.add(process)) {
                return false;
            }
            getDynamicSourceListeners().forEach(l -> l.handleVisualSource(uniqueThread));
            return true;
        }
    }

    @Override
    public void commitOccurred() {
        // Parked threads leave the set once their process is known, whether or not
        // addVisualChart returns true for them.
        Iterator<IUniqueThread> it = mVisualUnknownThreads.iterator();
        while (it.hasNext()) {
            IUniqueThread uniqueThread = it.next();
            boolean processKnown = mProcessData.getProcessUIDFor(uniqueThread) != -1;
            // If the process is still unknown, addVisualChart adds the thread again to the set
            // being iterated; it is already present, so the set is unchanged and the iterator
            // stays valid.
            if (addVisualChart(uniqueThread) || processKnown) {
                it.remove();
            }
        }
        ICommitListener[] listeners;
        // Copied under the lock and called outside it, so a listener may add or remove listeners
        // during the callback.
        synchronized (this) {
            listeners = mCommitListeners.toArray(new ICommitListener[mCommitListeners.size()]);
        }
        for (ICommitListener listener : listeners) {
            listener.commitOccurred();
        }
    }

    @NonNull
    private synchronized Stream<@NonNull IDynamicSourceListener> getDynamicSourceListeners() {
        // The stream runs over an array snapshot, so listeners are called without holding the
        // instance lock.
        return Stream.of(mDynamicSourceListeners.toArray(new IDynamicSourceListener[mDynamicSourceListeners.size()]));
    }

    @Override
    public void gatorDataReceived() {
    }

    @Override
    public List<@NonNull IBinDataProvider> getAllProviders() {
        synchronized (mSourceMap) {
            // A copy is returned so callers can iterate after the source map's monitor is
            // released.
            return new ArrayList<>(mSourceMap.getAllProviders());
        }
    }

    @Override
    public List<@NonNull LiveBinDataProvider> getAllSelectedProviders() {
        synchronized (mSourceMap) {
            return new ArrayList<>(mSourceMap.getAllSelectedProviders());
        }
    }

    @Override
    public boolean isDummySource(@NonNull String source) {
        synchronized (mSourceMap) {
            return mSourceMap.isInactiveSource(source);
        }
    }

    @Override
    public int getBinCount() {
        // With mDuration 5, 73 committed bins report 50 and 30 report 30; a duration of 0 or less
        // leaves the count uncapped.
        return mDuration > 0 && mBinsCommitted > 10 * mDuration ? 10 * mDuration : mBinsCommitted;
    }

    @Override
    public @Nullable LiveBinDataProvider getBinData(@NonNull String source) {
        synchronized (mSourceMap) {
            return mSourceMap.getProvider(source);
        }
    }

    @Override
    public @NonNull List<@NonNull ContentProposal> getContentProposals() {
        synchronized (mSourceMap) {
            return mSourceMap.getContentProposals(mVariableReplacer::replace);
        }
    }

    @Override
    public int getCPUCoreCount() {
        return mNumCPUCores;
    }

    @Override
    public String getCPUCoreName(int core) {
        // Returns null for a core with no registered name.
        return mCoreNames.get(core);
    }

    @Override
    public int getNumSources() {
        synchronized (mSourceMap) {
            return mSourceMap.getNumSources();
        }
    }

    @Override
    public @Nullable LiveBinDataProvider getProvider(int key) {
        return mKeyToProviderMap.get(key);
    }

    @Override
    public void incrementBin() {
        mBinsCommitted++;
    }

    /**
     * Appends numBins zero bins to every core of the provider, for every stored display, and then
     * tells the dynamic source listeners about it.
     */
    @Override
    public void initializeData(int key, int numBins) {
        LiveBinDataProvider source = getProvider(key);
        if (source != null) {
            int cores = source.getCounterRecord().getCores();
            long[] values = new long[numBins];
            for (int core = 0; core < cores; ++core) {
                source.addValues(core, values);
            }
            getDynamicSourceListeners().forEach(l -> l.handleBinDataProvider(source));
        } else
            synchronized (warnedMissingchartKeys) {
                // add is true only the first time a key is seen, so each missing key is warned
                // about once.
                if (warnedMissingchartKeys.add(key)) {
                    StdLog.warning(StreamlinePlugin.getInstance(), "Missing chart for key " + key, null);
                }
            }
    }

    @Override
    public boolean isDiscard() {
        return mDiscard;
    }

    @Override
    public void prepareRange(ZoomLevel zoomLevel, long start, long end) {
    }

    @Override
    public void prepareRange(ZoomLevel zoomLevel, long start, long end, Set<String> sources) {
    }

    @Override
    public synchronized void removeCommitListener(ICommitListener listener) {
        mCommitListeners.remove(listener);
    }

    @Override
    public synchronized void removeDynamicSourceListener(IDynamicSourceListener listener) {
        mDynamicSourceListeners.remove(listener);
    }

    /**
     * Key 0 and a key already in use are both rejected with a warning; a key already in use keeps
     * its first provider. The provider is built before the lock is taken, and the key map is
     * written only when the source map accepts it.
     */
    private @Nullable LiveBinDataProvider addSource(@NonNull CounterRecord record, boolean isDummy) {
        int key = record.getKey();
        if (key == 0) {
            StreamlinePlugin.warning("Invalid Live counter key. Not all charts will be displayed in the Live view.");
            return null;
        }
        if (getProvider(key) != null) {
            StreamlinePlugin.warning("Conflicting Live counter keys. Not all charts will be displayed in the Live view.");
            return null;
        }
        LiveBinDataProvider source = new LiveBinDataProvider(record, processingElementsReferenceSet);
        synchronized (mSourceMap) {
            if (mSourceMap.addSource(source, !isDummy)) {
                mKeyToProviderMap.put(key, source);
                return source;
            } else {
                StreamlinePlugin.warning(String.format("Failed to add source %s, it has no valid names.", record.getAlias()));
                return null;
            }
        }
    }

    @Override
    public String getCPUCoreName(ProcessingElementReference peReference) {
        // Only vmUID 0 is supported, and its deviceNumber is taken directly as the core index.
        assert peReference.vmUID == 0;
        return getCPUCoreName(peReference.deviceNumber);
    }

    @Override
    public Set<@NonNull String> getInvalidSources() {
        return mInvalidSources;
    }

    @Override
    public boolean hasBinDataSource(String key) {
        synchronized (mSourceMap) {
            return mSourceMap.getProvider(key) != null;
        }
    }

    @Override
    public boolean isValidSource(@NonNull String source, @NonNull IntPredicate clusterFilter) {
        synchronized (mSourceMap) {
            return mSourceMap.isActiveSource(source, clusterFilter);
        }
    }

    @Override
    public @NonNull Set<@NonNull String> filterAndNormalizeSourceNames(@NonNull Set<@NonNull String> variableSetFromExpression) {
        synchronized (mSourceMap) {
            return StreamUtils.filterOutNull(variableSetFromExpression.stream().map(s -> mSourceMap.getProviderAndProperName(s, true)))
                    .map(p -> p.first)
                    .collect(Collectors.toSet());
        }
    }
}
