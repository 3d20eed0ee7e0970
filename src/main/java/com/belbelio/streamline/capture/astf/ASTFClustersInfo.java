/*
 * Builds and validates the cluster-to-core layout of an ASTF trace and serves it through
 * IClustersInfo. A single constructor pass fills int-keyed maps: cluster id to name, cluster id to
 * a human name taken from its first core, cluster id to its core id list, and core id to cluster
 * id. It rejects an empty list, duplicate cluster ids, core ids repeated across clusters, and
 * clusters with no cores. The lookup methods read these maps; getClusterNames and getCpuClusterIds
 * return the maps themselves, and writeXML writes the names and the core map through
 * GatorClusters.
 */
package com.belbelio.streamline.capture.astf;

import com.belbelio.streamline.astf.ASTFClusterInfo;
import com.belbelio.streamline.astf.ASTFCoreInfo;
import com.belbelio.streamline.common.model.counters.CounterRecord;
import com.belbelio.streamline.report.model.topology.GatorClusters;
import com.belbelio.streamline.report.model.topology.IClustersInfo;

import gnu.trove.iterator.TIntObjectIterator;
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

public class ASTFClustersInfo implements IClustersInfo {

    /**
     * Cluster id to its core ids in trace order; its size is the cluster count.
     */
    private final @NonNull TIntObjectMap<@NonNull TIntList> clusterToCores ;
    /**
     * Cluster id to the name of that cluster's first core.
     */
    private final @NonNull TIntObjectMap<@NonNull String> clusterHumanNames;
    private final @NonNull TIntObjectMap<@NonNull String> clusterNames;
    private final @NonNull TIntObjectMap<@NonNull ASTFCoreInfo> clusterToCoreInfo = new TIntObjectHashMap<>(10, 0.5f, -1);
    /**
     * A map with key = core id, and value = cluster id.
     */
    private final @NonNull TIntIntMap coreClusterMap ;

    /**
     * Construct the cluster information for an ASTF capture
     * @param clusters list the clusters, with their core information
     * @throws InvalidASTFClustersInfoException if there were duplicate cluster ids, or no clusters
     */
    public ASTFClustersInfo(final @NonNull List<@NonNull ASTFClusterInfo> clusters) throws InvalidASTFClustersInfoException {
        // Trove maps with initial capacity 10 and load factor 0.5; the third argument, -1, is the
        // no-entry key.
        clusterHumanNames = new TIntObjectHashMap<>(10, 0.5f, -1);
        clusterNames = new TIntObjectHashMap<>(10, 0.5f, -1);
        clusterToCores = new TIntObjectHashMap<>(10, 0.5f, -1);
        coreClusterMap = new TIntIntHashMap(10, 0.5f);
        if (clusters.size() == 0) {
            throw new InvalidASTFClustersInfoException(Messages.Error_ASTF_Duplicate_ClusterId);
        }
        for (final ASTFClusterInfo cluster : clusters) {
            final int clusterId = cluster.getId();
            final String clusterName = cluster.getName();
            // Computed before the duplicate-id check, so a coreless cluster is rejected even when
            // its id is also a duplicate.
            final @NonNull String coreName = getCoreNameFromCluster(cluster);
            // The duplicate check comes before any put, so construction fails without the second
            // cluster overwriting the first.
            if (clusterNames.containsKey(clusterId)) {
                throw new InvalidASTFClustersInfoException(Messages.Error_ASTF_Duplicate_ClusterId);
            }
            clusterNames.put(clusterId, clusterName);
            clusterHumanNames.put(clusterId, coreName);
            final TIntArrayList coreIds = new TIntArrayList();
            for (final ASTFCoreInfo core : cluster.getCores()) {
                final int coreId = core.getId();
                coreIds.add(coreId);
                // Core ids must be unique across all clusters, not just within one; for example,
                // cluster 0 with cores {0,1} and cluster 1 with cores {1,2} fails on core 1.
                if (coreClusterMap.containsKey(coreId)) {
                    throw new InvalidASTFClustersInfoException(Messages.Error_ASTF_Duplicate_CoreId);
                }
                coreClusterMap.put(coreId, clusterId);
                clusterToCoreInfo.put(clusterId, core);
            }
            clusterToCores.put(clusterId, coreIds);
        }
    }

    private static @NonNull String getCoreNameFromCluster(final @NonNull ASTFClusterInfo cluster) throws InvalidASTFClustersInfoException {
        if (cluster.getCores().size() == 0) {
            throw new InvalidASTFClustersInfoException("Cluster " + cluster.getName() + " contains no cores");
        }
        // The human name is the first core's name; the check above ensures there is one.
        return cluster.getCores().getFirst().getName();
    }

    /**
     * Linear scan over the clusters, returning the first id whose core list contains the core, or
     * null; the constructor ensures at most one cluster can match.
     */
    public @Nullable Integer findClusterIndex(final int core) {

        for (TIntObjectIterator<TIntList> iterator = clusterToCores.iterator(); iterator.hasNext(); ) {
            iterator.advance();
            TIntList coreList  = iterator.value();
            if (coreList.contains(core)) {
                return iterator.key();
            }
        }
        return null;
    }

    /**
     * The containsValue pre-check makes unknown names return null without iterating; equals is
     * called on the stored names, so a null argument never matches.
     */
    public @Nullable Integer findClusterIndex(final @Nullable String clusterName) {
        if (clusterNames.containsValue(clusterName)) {
            for (TIntObjectIterator<@NonNull String> iterator = clusterNames.iterator(); iterator.hasNext(); ) {
                iterator.advance();
                if (iterator.value().equals(clusterName)){
                    return iterator.key();
                }
            }
        }
        return null;
    }

    /**
     * Returns the first core's name for the cluster, or null for an unknown id.
     */
    public  @Nullable String getClusterHumanName(final int clusterId) {
        if (clusterHumanNames.containsKey(clusterId)) {
            for (TIntObjectIterator<@NonNull String> iterator = clusterHumanNames.iterator(); iterator.hasNext(); ) {
                iterator.advance();
                if (iterator.key() == clusterId) {
                    return iterator.value();
                }
            }
        }
        return null;
    }

    @Override
    public @Nullable Integer getClusterIndex(final CounterRecord record) {
        return record.getCluster();
    }

    @Override
    public @Nullable String getClusterName(final int clusterId) {
        if (clusterNames.containsKey(clusterId)) {
            for (TIntObjectIterator<@NonNull String> iterator = clusterNames.iterator(); iterator.hasNext(); ) {
                iterator.advance();
                if (iterator.key() == clusterId) {
                    return iterator.value();
                }
            }
        }
        return null;
    }

    @Override
    public @NonNull TIntObjectMap<String> getClusterNames() {
        return clusterNames;
    }

    @Override
    public @Nullable TIntList getCores(final int clusterIndex) {
        // Trove returns null for a missing key, so unknown cluster ids give null.
        return clusterToCores.get(clusterIndex);
    }

    public @NonNull TIntIntMap getCpuClusterIds() {
        return coreClusterMap;
    }

    @Override
    public int getNumberOfClusters() {
        // The constructor guarantees at least one cluster, so this is at least 1 and hasClusters
        // is true for any constructed instance.
        return clusterToCores.size();
    }

    public boolean hasClusters() {
        if (getNumberOfClusters() > 0) {
            return true;
        }
        return false;
    }

    public boolean isGatorClusterInformationMissing() {
        return false;
    }

    /**
     * No-op, because getClusterIndex reads the cluster directly from each counter record.
     */
    public void updateCounterRecordsWithClusterInformation(final boolean forceClusters, final @NonNull List<@NonNull CounterRecord> counterRecordList) {
        // Nothing to do, the cluster information is taken from the counter records
    }

    @Override
    public void writeXML(final @NonNull File outputPath) {
        // Writes the cluster names and the core-to-cluster map to the given file.
        GatorClusters.writeXml(outputPath, getClusterNames(), getCpuClusterIds());
    }

}
