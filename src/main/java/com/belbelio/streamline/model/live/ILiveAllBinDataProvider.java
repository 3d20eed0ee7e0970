/*
 * Extends the capture's bin-data access with what a live capture needs while it runs. It covers
 * listener registration for commits and dynamic sources, and adding core names, counter sources
 * and values by key. It also advances bins, tracks dummy and invalid sources, and gives bin, core
 * and source counts. The listener types are nested in LiveAllBinDataProvider, so implementations
 * and callers both depend on that class.
 */
package com.belbelio.streamline.model.live;

import com.belbelio.streamline.analysis.model.threads.IUniqueThread;
import com.belbelio.streamline.common.model.counters.CounterDisplay;
import com.belbelio.streamline.common.model.counters.CounterRecord;
import com.belbelio.streamline.common.model.topology.ProcessingElementReference;
import com.belbelio.streamline.model.bindata.IAllBinDataProvider;
import com.belbelio.streamline.model.bindata.IBinDataProvider;

import java.util.List;
import java.util.Set;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * The counter sources of a running capture, filled as data arrives from the target.
 */
public interface ILiveAllBinDataProvider extends IAllBinDataProvider
{
    void addCommitListener(LiveAllBinDataProvider.ICommitListener _listener);

    void removeCommitListener(LiveAllBinDataProvider.ICommitListener _listener);

    void addDynamicSourceListener(LiveAllBinDataProvider.IDynamicSourceListener _listener);

    void removeDynamicSourceListener(LiveAllBinDataProvider.IDynamicSourceListener _listener);

    void addCoreName(int _core, String _label);

    void addCounterSource(CounterRecord _record);

    LiveBinDataProvider addDummyCounterSource(CounterRecord _record);

    void addData(CounterDisplay _display, int _core, int _key, long _value);

    void addData(CounterDisplay _display, int _key, long _value);

    boolean addVisualChart(@NonNull IUniqueThread _uniqueThread);

    void commitOccurred();

    void gatorDataReceived();

    /**
     * Keeps the general IBinDataProvider element type, unlike the selected-provider and lookup
     * methods below, which narrow to LiveBinDataProvider.
     */
    @Override
    List<@NonNull IBinDataProvider> getAllProviders();

    /**
     * Narrows the inherited return type, so callers get live providers without casting.
     */
    @Override
    List<@NonNull LiveBinDataProvider> getAllSelectedProviders();

    /**
     * Covariant override of the inherited lookup: a source name maps to its LiveBinDataProvider,
     * or null when there is none.
     */
    @Override
    @Nullable LiveBinDataProvider getBinData(@NonNull String _source);

    boolean isDummySource(@NonNull String _source);

    int getBinCount();

    int getCPUCoreCount();

    String getCPUCoreName(int _core);

    String getCPUCoreName(ProcessingElementReference _peReference);

    int getNumSources();

    @Nullable LiveBinDataProvider getProvider(int _key);

    void incrementBin();

    void initializeData(int _key, int _numBins);

    boolean isDiscard();

    Set<@NonNull String> getInvalidSources();

    boolean hasBinDataSource(String _key);
}
