/*
 * Builds the name, cores-by-cluster and cluster-by-core maps a capture uses. It takes them from
 * the daemon's table when that table has any cluster; otherwise the constructor picks a fallback,
 * either the cores' cluster labels or one unnamed cluster of all cores.
 * m_clusterInformationMissing records which path was taken, and
 * updateCounterRecordsWithClusterInformation uses it to decide whether counter names may be
 * matched to clusters. The maps are filled only in the constructors and are then only read.
 */
package com.belbelio.streamline.report.model.topology;

import com.belbelio.streamline.common.model.counters.CounterRecord;
import com.belbelio.streamline.counterconfig.model.CounterNames;

import gnu.trove.list.TIntList;
import gnu.trove.list.array.TIntArrayList;
import gnu.trove.map.TIntIntMap;
import gnu.trove.map.TIntObjectMap;
import gnu.trove.map.hash.TIntIntHashMap;
import gnu.trove.map.hash.TIntObjectHashMap;

import java.io.File;
import java.util.List;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Cluster information from the daemon's cluster table. When the table is missing, the clusters
 * come from the cluster labels of the cores table, or else every core forms one cluster.
 */
public class XmlClustersInfo implements IClustersInfo
{
    /**
     * Three views of one table: names by cluster, cores by cluster and cluster by core. Each
     * constructor fills them in step.
     */
    private final @NonNull TIntObjectMap<String> m_clusterNames = new TIntObjectHashMap<>();
    private final @NonNull TIntObjectMap<@NonNull TIntList> m_clusterCores = new TIntObjectHashMap<>();
    private final @NonNull TIntIntMap m_cpuClusterIds = new TIntIntHashMap();
    private final boolean m_clusterInformationMissing;

    /**
     * For an analysed capture: the cluster table of the report, else the labels of its cores.
     */
    public XmlClustersInfo(@NonNull GatorClusters _gatorClusters, @NonNull ICores _cores)
    {
        // Decided by cluster names alone, so a table with cpus but no cluster element counts as
        // missing.
        m_clusterInformationMissing = !_gatorClusters.hasClusters();
        if (!m_clusterInformationMissing)
        {
            fill(_gatorClusters);
            return;
        }
        // Null labels become the empty string, so cores without a label still group together.
        final TIntObjectMap<@NonNull String> labels = new TIntObjectHashMap<>();
        for (int core = 0; core < _cores.getNumCores(); core++)
        {
            final String label = _cores.getCoreClusterLabel(core);
            labels.put(core, label == null ? "" : label); //$NON-NLS-1$
        }
        // Clusters are numbered by first appearance. Labels A, A, B, A give cluster 0 for cores 0,
        // 1 and 3, and cluster 1 for core 2.
        final java.util.List<String> names = new java.util.ArrayList<>();
        for (int core = 0; core < _cores.getNumCores(); core++)
        {
            final String label = labels.get(core);
            int cluster = names.indexOf(label);
            if (cluster < 0)
            {
                cluster = names.size();
                names.add(label);
                m_clusterNames.put(cluster, label);
                m_clusterCores.put(cluster, new TIntArrayList());
            }
            m_clusterCores.get(cluster).add(core);
            m_cpuClusterIds.put(core, cluster);
        }
    }

    /**
     * For a capture being taken or imported: the daemon's cluster table, else one cluster of all
     * cores.
     */
    public XmlClustersInfo(@NonNull GatorClusters _gatorClusters, @NonNull CounterNames _counterNames, int _numberOfCores)
    {
        m_clusterInformationMissing = !_gatorClusters.hasClusters();
        if (!m_clusterInformationMissing)
        {
            fill(_gatorClusters);
            return;
        }
        // Every core from 0 to _numberOfCores - 1 goes into cluster 0, which is named with the
        // empty string. With zero cores, cluster 0 still exists and is empty.
        final TIntArrayList cores = new TIntArrayList();
        for (int core = 0; core < _numberOfCores; core++)
        {
            cores.add(core);
            m_cpuClusterIds.put(core, 0);
        }
        m_clusterNames.put(0, ""); //$NON-NLS-1$
        m_clusterCores.put(0, cores);
    }

    public XmlClustersInfo(@NonNull GatorClusters _gatorClusters, @NonNull CounterNames _counterNames,
            @NonNull List<@NonNull CounterRecord> _counterRecordList, int _numberOfCores)
    {
        this(_gatorClusters, _counterNames, _numberOfCores);
    }

    private void fill(@NonNull GatorClusters _gatorClusters)
    {
        // Each named cluster gets a list even when no cpu maps to it, so getNumberOfClusters
        // counts it.
        m_clusterNames.putAll(_gatorClusters.getClusterNames());
        for (int cluster : m_clusterNames.keys())
        {
            m_clusterCores.put(cluster, new TIntArrayList());
        }
        final int[] cpus = _gatorClusters.getCpuClusterIds().keys();
        // Sorting makes each cluster's core list ascending; for example, cpus 3 and 1 in cluster 0
        // give [1, 3].
        java.util.Arrays.sort(cpus);
        for (int cpu : cpus)
        {
            final int cluster = _gatorClusters.getCpuClusterIds().get(cpu);
            m_cpuClusterIds.put(cpu, cluster);
            TIntList cores = m_clusterCores.get(cluster);
            // A cpu that names a cluster id with no cluster element creates that cluster, named by
            // its id in decimal; for example, id 5 is named "5".
            if (cores == null)
            {
                cores = new TIntArrayList();
                m_clusterCores.put(cluster, cores);
                m_clusterNames.put(cluster, Integer.toString(cluster));
            }
            cores.add(cpu);
        }
    }

    /**
     * @return true when the daemon gave no cluster table
     */
    public boolean isGatorClusterInformationMissing()
    {
        return m_clusterInformationMissing;
    }

    @Override
    public int getNumberOfClusters()
    {
        // Counts core lists, which match the named clusters one for one after every constructor.
        return m_clusterCores.size();
    }

    @Override
    public @Nullable String getClusterName(int _clusterIndex)
    {
        return m_clusterNames.get(_clusterIndex);
    }

    @Override
    public @NonNull TIntObjectMap<String> getClusterNames()
    {
        return m_clusterNames;
    }

    @Override
    public @Nullable TIntList getCores(int _clusterIndex)
    {
        return m_clusterCores.get(_clusterIndex);
    }

    @Override
    public int getClusterIndex(int _coreIndex)
    {
        // A direct map lookup instead of the interface's scan over all clusters. A core in no
        // cluster gives -1.
        return m_cpuClusterIds.containsKey(_coreIndex) ? m_cpuClusterIds.get(_coreIndex) : -1;
    }

    @Override
    public @Nullable Integer getClusterIndex(@NonNull CounterRecord _record)
    {
        // Reads the cluster stored on the record, as set by
        // updateCounterRecordsWithClusterInformation.
        return _record.getCluster();
    }

    /**
     * A counter named after a cluster (the cluster name, an underscore, then the counter) belongs
     * to that cluster. Without a cluster table nothing is set, unless forced, in which case every
     * such counter gets the single cluster.
     */
    @Override
    public void updateCounterRecordsWithClusterInformation(boolean _forceClusters,
            @NonNull List<@NonNull CounterRecord> _counterRecordList)
    {
        // Without a daemon table, clusters taken from labels or made for all cores are matched
        // only when forced.
        if (m_clusterInformationMissing && !_forceClusters)
        {
            return;
        }
        for (CounterRecord record : _counterRecordList)
        {
            final String counter = record.getCounter();
            if (counter == null)
            {
                continue;
            }
            // Keys come in hash order and the first match wins. A counter such as A_B_cycles
            // starts with both "A_" and "A_B_", so either cluster may be set.
            for (int cluster : m_clusterNames.keys())
            {
                final String name = m_clusterNames.get(cluster);
                // An empty name matches every counter only in the fallback with exactly one
                // cluster: all cores in one cluster, or a cores table where no core has a label.
                // An empty name from the daemon's table matches nothing.
                if (name != null && (name.isEmpty() ? m_clusterInformationMissing && m_clusterNames.size() == 1
                        : counter.startsWith(name + "_"))) //$NON-NLS-1$
                {
                    record.setCluster(Integer.valueOf(cluster));
                    break;
                }
            }
        }
    }

    @Override
    public void writeXML(@NonNull File _outputPath)
    {
        // Writes the current maps, so a fallback cluster set is saved like a daemon table. On the
        // next read, a file written from it counts as one.
        GatorClusters.writeXml(_outputPath, m_clusterNames, m_cpuClusterIds);
    }
}
