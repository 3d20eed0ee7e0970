package com.belbelio.streamline.report.model.topology;

import com.belbelio.streamline.common.model.counters.CounterRecord;

import gnu.trove.list.TIntList;
import gnu.trove.map.TIntObjectMap;

import java.io.File;
import java.util.List;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * The CPU clusters of a capture: their names and the cores in each.
 */
public interface IClustersInfo
{
    int getNumberOfClusters();

    @Nullable
    String getClusterName(int _clusterIndex);

    @NonNull
    TIntObjectMap<String> getClusterNames();

    /**
     * @return the core indexes of the cluster, null for an unknown cluster
     */
    @Nullable
    TIntList getCores(int _clusterIndex);

    /**
     * @return the cluster a counter belongs to, null when it covers every core
     */
    @Nullable
    Integer getClusterIndex(@NonNull CounterRecord _record);

    /**
     * @return the cluster that holds the core, -1 when no cluster does
     */
    default int getClusterIndex(int _coreIndex)
    {
        final TIntObjectMap<String> names = getClusterNames();
        for (int cluster : names.keys())
        {
            final TIntList cores = getCores(cluster);
            if (cores != null && cores.contains(_coreIndex))
            {
                return cluster;
            }
        }
        return -1;
    }

    /**
     * Tells each per-cluster counter which cluster it belongs to.
     */
    void updateCounterRecordsWithClusterInformation(boolean _forceClusters,
            @NonNull List<@NonNull CounterRecord> _counterRecordList);

    default void updateCounterRecordsWithClusterInformation(@NonNull List<@NonNull CounterRecord> _counterRecordList)
    {
        updateCounterRecordsWithClusterInformation(false, _counterRecordList);
    }

    /**
     * Writes the cluster table into the report directory.
     */
    void writeXML(@NonNull File _outputPath);
}
