/*
 * Works out which CPU cores form which cluster, and which PMU counts events on each cluster, from
 * perf sample records. The builder is fed records one at a time: each sample that carries a CPU
 * number adds that core to the core set of its event, and to the core set of every event in its
 * group read. finish() then ties PMUs to clusters. With a header topology, a PMU is kept when all
 * its cores sit in one cluster; without one, each PMU that shares no core with another PMU becomes
 * its own cluster. The built object answers cluster, core and naming queries, naming a cluster
 * after its PMU's category in the events description.
 */
package com.belbelio.streamline.perf.transform;

import com.belbelio.streamline.counters.model.Category;
import com.belbelio.streamline.perf.InvalidPerfDataException;
import com.belbelio.streamline.perf.InvalidPerfDataException.Reason;
import com.belbelio.streamline.perf.apc.EventsXml;
import com.belbelio.streamline.perf.data_file.HeaderFlags;
import com.belbelio.streamline.perf.data_file.IDataFile;
import com.belbelio.streamline.perf.data_file.header_flag_values.CpuTopology;
import com.belbelio.streamline.perf.misc.IParallelEventRecordProcessor;
import com.belbelio.streamline.perf.records.EventAttribute;
import com.belbelio.streamline.perf.records.ReadFormat;
import com.belbelio.streamline.perf.records.RecordBlob;
import com.belbelio.streamline.perf.records.RecordBlob.IIdToAttributeMap;
import com.belbelio.streamline.perf.records.RecordBlob.SampleRecord;
import com.belbelio.utils.NullChecking;
import com.belbelio.utils.StreamUtils;

import gnu.trove.TCollections;
import gnu.trove.map.TIntIntMap;
import gnu.trove.map.TObjectIntMap;
import gnu.trove.map.hash.TIntIntHashMap;
import gnu.trove.map.hash.TObjectIntHashMap;
import gnu.trove.set.TIntSet;
import gnu.trove.set.hash.TIntHashSet;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.function.IntFunction;
import java.util.stream.IntStream;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Holds what the builder found: per-event and per-PMU core sets, the cluster list and the
 * core-to-cluster map, with getters that hand out unmodifiable views of them.
 */
public class ClusterCoreMapping {
    /**
     * Collects event-to-core sets through process() and turns them into a mapping in finish().
     * finish() belongs after the last record, because it reads the collected sets and, when the
     * header has no topology, fills the cluster list and core map itself.
     */
    public static class ClusterCoreMappingBuilder implements IParallelEventRecordProcessor<ClusterCoreMapping> {
        /**
         * Sentinel for no cluster. It is also the no-entry value of the Trove maps, so get() on an
         * unknown key returns it, and put() returns it when the key was new.
         */
        private static final int NO_CLUSTER = -1;
        /**
         * Record type and sample_type bits as defined by the Linux perf_event ABI: the sample
         * record, samples carrying a group read, and samples carrying the CPU number.
         */
        private static final int PERF_RECORD_SAMPLE = 9;
        private static final long SAMPLE_READ = 0x10L;
        private static final long SAMPLE_CPU = 0x80L;

        /**
         * Creates the event's set on first use; a core seen again for the same event collapses
         * into the set.
         */
        private static void addEventIdMapping(@NonNull Map<@NonNull EventAttribute, @NonNull TIntSet> eventToCoreIds,
                int cpu, final @NonNull EventAttribute attr) {
            eventToCoreIds.computeIfAbsent(attr, (k) -> new TIntHashSet()).add(cpu);
        }

        /**
         * One core set per cluster string of the CPU topology header, in header order, so a list
         * index is a cluster id; the list is empty when the header has no topology. The list stays
         * mutable because createPmuToClusterCoresMap may append inferred clusters to it.
         */
        private static @NonNull List<@NonNull TIntSet> getCoreSets(@NonNull IDataFile dataFile) throws IOException {
            List<@NonNull TIntSet> result = new ArrayList<>();
            CpuTopology cpuTopology = dataFile.getHeaderFlagValue(HeaderFlags.HEADER_CPU_TOPOLOGY);
            if (cpuTopology != null) {
                for (String cluster : cpuTopology.getCores()) {
                    result.add(CpuTopology.parseCores(cluster));
                }
                return result;
            }

            return result;
        }

        private final @NonNull IDataFile dataFile;
        /**
         * Passed with the attribute map to parseSampleRecord so samples can be decoded.
         */
        private final long idBits;
        private final IIdToAttributeMap attributesById;
        private final @NonNull List<@NonNull TIntSet> coreClusterTopology;
        private final @NonNull Map<@NonNull EventAttribute, @NonNull TIntSet> eventToCoreIds = new HashMap<>();
        /**
         * Turns a perf event type into the PMU name used as key in the PMU maps.
         */
        private final @NonNull IntFunction<@NonNull String> pmuMappings;
        /**
         * Core id to index in coreClusterTopology; a core not in any cluster reads as NO_CLUSTER.
         */
        private final @NonNull TIntIntMap coreToClusterMap;

        public ClusterCoreMappingBuilder(@NonNull IDataFile dataFile, long idBits,
                IIdToAttributeMap attributesById, @NonNull IntFunction<@NonNull String> pmuMappings)
                throws IOException, InvalidPerfDataException {
            this.dataFile = dataFile;
            this.idBits = idBits;
            this.attributesById = attributesById;
            // The topology has to be loaded before createCoreToClusterMap, which walks it.
            this.coreClusterTopology = getCoreSets(dataFile);
            this.coreToClusterMap = createCoreToClusterMap();
            this.pmuMappings = pmuMappings;
        }

        @Override
        public @NonNull ClusterCoreMapping finish() throws InvalidPerfDataException {
            // Has to run before the core keys are read below: with no header topology it fills
            // coreToClusterMap itself.
            @NonNull
            TObjectIntMap<String> pmuToClusters = createPmuToClusterCoresMap();
            IntStream coresFromTopology = StreamUtils.of(coreToClusterMap.keySet());
            // Also count cores seen in events but not in the topology
            IntStream coresSeen = eventToCoreIds.values().stream().flatMapToInt(StreamUtils::of);
            // Highest core id plus one, seeded with NO_CLUSTER so that no cores at all gives 0;
            // e.g. topology cores 0 to 3 plus a sample on core 5 give 6.
            int coreCount = 1 + IntStream.concat(coresFromTopology, coresSeen).reduce(NO_CLUSTER, Math::max);
            Map<@NonNull String, @NonNull TIntSet> pmuToCoreIds = new HashMap<>();
            // Merges the core sets of all events whose types map to the same PMU name, over every
            // event type, not only hardware or raw ones.
            for (Entry<@NonNull EventAttribute, @NonNull TIntSet> entry : eventToCoreIds.entrySet()) {
                pmuToCoreIds.computeIfAbsent(pmuMappings.apply(entry.getKey().getType()), (k) -> new TIntHashSet())
                        .addAll(entry.getValue());
            }
            return new ClusterCoreMapping(pmuToCoreIds, eventToCoreIds, coreClusterTopology, pmuToClusters, coreToClusterMap, coreCount);
        }

        @Override
        public void process(@NonNull RecordBlob record)
                throws InvalidPerfDataException, IOException, InterruptedException {
            // Only samples can carry a CPU number; all other record types are ignored.
            if (record.getHeader().getType() == PERF_RECORD_SAMPLE) {
                SampleRecord sampleRecord = record.parseSampleRecord(dataFile.getByteOrder(), idBits,
                        attributesById);
                mapIdsForCoresFromSample(attributesById, sampleRecord);
            }
        }

        /**
         * Attributes every event id in a group read to the core of the sample that carried the
         * read.
         */
        private void addReadFormatToMaps(IIdToAttributeMap attributesById, int cpu,
                final @NonNull ReadFormat readFormat) throws InvalidPerfDataException {
            for (long readId : readFormat.getIds()) {
                EventAttribute readEvent = attributesById.getEventAttributeById(readId);
                addEventIdMapping(eventToCoreIds, cpu, readEvent);
            }
        }

        private @NonNull TIntIntMap createCoreToClusterMap() throws InvalidPerfDataException {
            // The no-entry value NO_CLUSTER makes put() return NO_CLUSTER only for a core not yet
            // mapped.
            TIntIntMap result = new TIntIntHashMap(0, 0.5f, 0, NO_CLUSTER);
            for (int i = 0; i < coreClusterTopology.size(); i++) {
                // copy of the loop index so the lambda can capture it
                final int clusterId = i;
                // forEach stops and returns false once put finds the core already in an earlier
                // cluster, so a core listed in two clusters is rejected as invalid cluster data.
                if (!coreClusterTopology.get(i).forEach((int coreId) -> result.put(coreId, clusterId) == NO_CLUSTER)) {
                    throw new InvalidPerfDataException(Reason.INVALID_CLUSTER_DATA);
                }
            }

            return result;
        }

        private @NonNull TObjectIntMap<String> createPmuToClusterCoresMap() throws InvalidPerfDataException {
            Map<@NonNull String, @NonNull TIntSet> pmuToCore = new HashMap<>();
            // With a topology from the headers, keep only PMUs whose events
            // all come from cores of a single cluster.
            if (!coreToClusterMap.isEmpty()) {
                // A PMU with no entry yet reads as NO_CLUSTER here.
                TObjectIntMap<String> pmuToCluster = new TObjectIntHashMap<>(eventToCoreIds.size(), 0.5f, NO_CLUSTER);
                Set<@NonNull String> pmusNotFromClusters = new HashSet<>();
                for (Entry<@NonNull EventAttribute, @NonNull TIntSet> entry : eventToCoreIds.entrySet()) {
                    int type = entry.getKey().getType();
                    if (isHardwareOrRawPMU(type)) {
                        String pmu = pmuMappings.apply(type);
                        // This is read once per core, so each core is compared with the cluster
                        // this PMU had before this core. Once a core falls in a different
                        // cluster, the PMU is marked for removal.
                        entry.getValue().forEach((int coreId) -> {
                            int currentCluster = pmuToCluster.get(pmu);
                            // A core outside the header topology reads as NO_CLUSTER, which
                            // differs from any cluster the PMU already holds and so marks the PMU.
                            int clusterForCore = coreToClusterMap.get(coreId);
                            // Example: a PMU sampled on core 0 in cluster 0 and core 4 in cluster
                            // 1 is marked at whichever of the two cores comes second.
                            if (currentCluster != NO_CLUSTER && currentCluster != clusterForCore) {
                                pmusNotFromClusters.add(pmu);
                            } else {
                                pmuToCluster.put(pmu, clusterForCore);
                            }
                            return true;
                        });
                    }
                }
                // Removal waits until after the loop, since later cores or events of a marked PMU
                // may put it back into the map.
                pmuToCluster.keySet().removeAll(pmusNotFromClusters);
                return pmuToCluster;
            }
            // Without a header topology, clusters are inferred from the hardware or raw PMUs seen
            // in samples.
            for (Entry<@NonNull EventAttribute, @NonNull TIntSet> entry : eventToCoreIds.entrySet()) {
                int type = entry.getKey().getType();
                if (isHardwareOrRawPMU(type)) {
                    String pmu = pmuMappings.apply(type);
                    pmuToCore.put(pmu, entry.getValue());
                }
            }

            // Drop any PMU that shares a core with another PMU
            if (pmuToCore.size() > 1) {
                Set<@NonNull String> pmusNotFromClusters = new HashSet<>();
                TIntSet coreIds = new TIntHashSet();
                for (TIntSet pmuCores : pmuToCore.values()) {
                    coreIds.addAll(pmuCores);
                }

                // For each core, gathers every PMU that sampled on it; e.g. PMU A on cores {0,1}
                // and PMU B on {1,2} are both dropped, because core 1 has two PMUs.
                coreIds.forEach((final int coreId) -> {
                    Set<@NonNull String> pmusWithEventsFromCore = new HashSet<>();
                    for (Entry<@NonNull String, @NonNull TIntSet> entry : pmuToCore.entrySet()) {
                        if (entry.getValue().contains(coreId)) {
                            pmusWithEventsFromCore.add(entry.getKey());
                        }
                    }
                    if (pmusWithEventsFromCore.size() > 1) {
                        pmusNotFromClusters.addAll(pmusWithEventsFromCore);
                    }
                    return true;
                });
                pmuToCore.keySet().removeAll(pmusNotFromClusters);
            }

            // Only the no-topology path gets here, so both structures are still empty and cluster
            // ids start at 0.
            assert coreToClusterMap.isEmpty();
            assert coreClusterTopology.isEmpty();

            // Build the topology from the remaining PMUs, one cluster each
            TObjectIntMap<String> pmuToCluster = new TObjectIntHashMap<>();
            for (Entry<String, TIntSet> entry : pmuToCore.entrySet()) {
                // The id is the list size before adding, so ids run 0, 1, 2 in map iteration
                // order.
                int clusterId = coreClusterTopology.size();
                coreClusterTopology.add(new TIntHashSet(entry.getValue()));
                // The PMUs left share no cores, so each put has to find its core new; a repeat is
                // an internal error rather than bad input.
                if (!entry.getValue().forEach((int coreId) -> coreToClusterMap.put(coreId, clusterId) == NO_CLUSTER)) {
                    throw new AssertionError();
                }
                pmuToCluster.put(entry.getKey(), clusterId);
            }
            return pmuToCluster;
        }

        private void mapIdsForCoresFromSample(IIdToAttributeMap attributesById, SampleRecord sampleRecord)
                throws InvalidPerfDataException {
            // Id of the attribute that produced the sample, needed to decode the group read.
            Long attributeId = sampleRecord.getAttributeId();
            EventAttribute event = sampleRecord.getEventAttribute();
            long sampleType = event.getSampleType();

            // Without the CPU bit the sample names no core and adds nothing.
            if ((sampleType & SAMPLE_CPU) == 0) {
                return;
            }

            // With the CPU bit set, the parsed cpu field is expected to be present.
            int cpu = NullChecking.neverNull(sampleRecord.cpu);
            addEventIdMapping(eventToCoreIds, cpu, event);

            if ((sampleType & SAMPLE_READ) != 0) {
                // The read layout follows the event's read_format, and its values are read as
                // longs from the sample buffer.
                ReadFormat readFormat = new ReadFormat(attributeId, event.getReadFormat(),
                        sampleRecord.buffer::getLong);
                addReadFormatToMaps(attributesById, cpu, readFormat);
            }
        }
    }

    // Raw events (type 4) or dynamically registered PMUs (types above 5)
    protected static boolean isHardwareOrRawPMU(int type) {
        return type > 5 || type == 4;
    }

    /**
     * Uses the counter set of the PMU's category without a trailing _cnt (e.g. X_cnt becomes X),
     * else the PMU name itself, or null when the cluster has no PMU.
     */
    private static @Nullable String getClusterName(@NonNull EventsXml eventsXml, int clusterId,
            @Nullable String pmu) {
        if (pmu != null) {
            Category category = eventsXml.findCategoryForPmu(pmu);
            if (category != null) {
                return NullChecking.neverNull(category.getCounterSetAttribute()).replaceAll("_cnt$", "");
            }
            return pmu;
        }

        return null;
    }

    /**
     * Matches lower-cased names against fixed CPU core PMU prefixes, or against the exact name
     * cpu.
     */
    private static boolean isCpuCore(final String name) {
        return name.startsWith("arm_arm11") || name.startsWith("armv7_") || name.startsWith("armv8_")
                || name.startsWith("krait") || name.startsWith("scorpion") || name.startsWith("x86")
                || name.equals("cpu");
    }

    /**
     * Reducer that keeps one PMU per cluster. Equal names come back unchanged; otherwise the one
     * whose lower-cased name looks like a CPU core wins. If both or neither look like cores, it
     * throws.
     */
    private static @NonNull String selectBestPmu(final String a, final String b) {
        if (a.equals(b)) {
            return a;
        }
        final String nameA = a.toLowerCase();
        final String nameB = b.toLowerCase();
        final boolean isCpuCoreA = isCpuCore(nameA);
        final boolean isCpuCoreB = isCpuCore(nameB);
        if (isCpuCoreA && !isCpuCoreB) {
            return a;
        }
        if (isCpuCoreB && !isCpuCoreA) {
            return b;
        }
        throw new AssertionError(
                "Somehow had event mapped to multiple PMUs on same cluster that are both known core PMUs : " + nameA
                        + " vs " + nameB);
    }

    /**
     * PMU name to the union of the cores of its events, across all event types.
     */
    private final @NonNull Map<@NonNull String, @NonNull TIntSet> pmuToCoreIds;

    protected ClusterCoreMapping(@NonNull Map<@NonNull String, @NonNull TIntSet> pmuToCoreIds,
            @NonNull Map<@NonNull EventAttribute, @NonNull TIntSet> eventToCoreIds,
            @NonNull List<@NonNull TIntSet> coreClusterTopology, @NonNull TObjectIntMap<String> pmuToClusters,
            @NonNull TIntIntMap coreToClusterMap, int coreCount) {
        this.pmuToCoreIds = pmuToCoreIds;
        this.eventToCoreIds = eventToCoreIds;
        this.coreClusterTopology = coreClusterTopology;
        this.pmuToClusters = pmuToClusters;
        this.coreToClusterMap = coreToClusterMap;
        this.coreCount = coreCount;
    }

    private final @NonNull List<@NonNull TIntSet> coreClusterTopology;
    /**
     * One above the highest core id found in the topology or in the samples.
     */
    private final int coreCount;
    private final @NonNull TIntIntMap coreToClusterMap;
    private final @NonNull Map<@NonNull EventAttribute, @NonNull TIntSet> eventToCoreIds;

    /**
     * PMU name to cluster index, holding only PMUs whose cores all fell in one cluster.
     */
    private final @NonNull TObjectIntMap<String> pmuToClusters;

    /**
     * Counts the header clusters, or the clusters inferred from PMUs when the header had none.
     */
    public int getClusterCount() {
        return coreClusterTopology.size();
    }

    /**
     * Null when the event's cores span more than one cluster.
     */
    public @Nullable String getClusterName(@NonNull EventsXml eventsXml, @NonNull EventAttribute eventAttribute) {
        Integer clusterId = getEventClusterId(eventAttribute);
        if (clusterId == null) {
            return null;
        }
        return getClusterName(eventsXml, clusterId, getPmuForClusterId(clusterId));
    }

    public @Nullable String getClusterName(@NonNull EventsXml eventsXml, int clusterId) {
        String pmu = getPmuForClusterId(clusterId);
        return getClusterName(eventsXml, clusterId, pmu);
    }

    /**
     * Returns a read-only view; the builder's list is shared, not copied.
     */
    public @NonNull List<@NonNull TIntSet> getCoreClusterTopology() {
        return Collections.unmodifiableList(coreClusterTopology);
    }

    public int getCoreCount() {
        return coreCount;
    }

    public @NonNull TIntIntMap getCoreToClusterMap() {
        return TCollections.unmodifiableMap(coreToClusterMap);
    }

    /**
     * The event is expected to have a core set. The result is the one cluster shared by all its
     * cores, and null if the cores differ or the set is empty. E.g. cores {0,1}, both in cluster
     * 0, give 0; cores {0,4} split across clusters 0 and 1 give null. Cores outside every cluster
     * give NO_CLUSTER.
     */
    public @Nullable Integer getEventClusterId(@NonNull EventAttribute eventAttribute) {
        TIntSet coreIds = NullChecking.neverNull(eventToCoreIds.get(eventAttribute));
        Integer clusterId = null;
        for (int coreId : coreIds.toArray()) {
            int clusterForCore = coreToClusterMap.get(coreId);
            if (clusterId != null && clusterId != clusterForCore) {
                return null;
            }
            clusterId = clusterForCore;
        }

        return clusterId;
    }

    public @NonNull Map<@NonNull EventAttribute, @NonNull TIntSet> getEventToCoreIds() {
        return Collections.unmodifiableMap(eventToCoreIds);
    }

    public @NonNull TObjectIntMap<String> getPmuToClusterCores() {
        return TCollections.unmodifiableMap(pmuToClusters);
    }

    public @NonNull Map<@NonNull String, @NonNull TIntSet> getPmuToCoreIds() {
        return Collections.unmodifiableMap(pmuToCoreIds);
    }

    /**
     * Filters the PMUs mapped to this cluster and reduces them with selectBestPmu. A single match
     * comes back unchanged, and no match gives null.
     */
    private @Nullable String getPmuForClusterId(int clusterId) {
        return pmuToClusters.keySet().stream().filter((p) -> pmuToClusters.get(p) == clusterId)
                .reduce(ClusterCoreMapping::selectBestPmu).orElse(null);
    }
}
