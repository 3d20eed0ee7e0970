/*
 * Saves and loads a report's list of cores as XML. write works out, for each CPU index, a cluster
 * name and a position within that cluster, then writes one core element per index. read walks the
 * core elements in document order, resolves each one to a processing-element reference from a
 * shared set, and wraps them in a list-backed ICores whose index is the element's position. The
 * two methods share only the tag and attribute names, so changing a name affects both sides.
 */
package com.belbelio.streamline.analysis.database;

import com.belbelio.streamline.common.model.topology.ProcessingElementReference;
import com.belbelio.streamline.common.model.topology.ProcessingElementReferenceSet;
import com.belbelio.streamline.common.model.topology.DeviceType;
import com.belbelio.streamline.common.utility.io.XMLGenerator;
import com.belbelio.streamline.common.utility.io.XMLParser;
import com.belbelio.streamline.report.model.pe.ProcessingElementTopology;
import com.belbelio.streamline.report.model.topology.IClustersInfo;
import com.belbelio.streamline.report.model.topology.ICores;

import gnu.trove.list.TIntList;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * cores.xml of a report: the cores in display order, as
 * &lt;cores&gt;&lt;core device_type="CPU" vm_uid="0" device="2" os_id="2" cluster="A53" relative_id="2"/&gt;...&lt;/cores&gt;.
 */
public final class CoresReaderWriter {
    private static final @NonNull String TAG_CORES = "cores"; //$NON-NLS-1$
    private static final @NonNull String TAG_CORE = "core"; //$NON-NLS-1$
    private static final @NonNull String ATTR_DEVICE_TYPE = "device_type"; //$NON-NLS-1$
    private static final @NonNull String ATTR_VM_UID = "vm_uid"; //$NON-NLS-1$
    private static final @NonNull String ATTR_DEVICE = "device"; //$NON-NLS-1$
    private static final @NonNull String ATTR_OS_ID = "os_id"; //$NON-NLS-1$
    private static final @NonNull String ATTR_CLUSTER = "cluster"; //$NON-NLS-1$
    private static final @NonNull String ATTR_RELATIVE_ID = "relative_id"; //$NON-NLS-1$

    private CoresReaderWriter() {
    }

    /**
     * References come from _references, so they compare by identity with the rest of the report.
     */
    public static @NonNull ICores read(@NonNull File _file, @NonNull ProcessingElementReferenceSet _references)
            throws IOException {
        List<Core> cores = new ArrayList<>();
        try (XMLParser in = XMLParser.create(_file)) {
            String tag;
            while ((tag = in.nextTag()) != null) {
                if (TAG_CORE.equals(tag)) {
                    // A core with no device attribute takes its position in the file as its device
                    // number, and that number is also the default for os_id and relative_id. For
                    // example, a third core element with no attributes gets device 2, os_id 2 and
                    // relative id 2.
                    int device = in.getIntegerAttribute(ATTR_DEVICE, cores.size());
                    // The device type string is converted by
                    // ProcessingElementReferenceSetReaderWriter.toDeviceType, and vm_uid defaults
                    // to 0.
                    ProcessingElementReference reference = _references.get(
                            ProcessingElementReferenceSetReaderWriter.toDeviceType(in.getAttribute(ATTR_DEVICE_TYPE)),
                            in.getLongAttribute(ATTR_VM_UID, 0L), device);
                    cores.add(new Core(reference, new ProcessingElementTopology(in.getIntegerAttribute(ATTR_OS_ID, device)),
                            in.getAttribute(ATTR_CLUSTER), in.getIntegerAttribute(ATTR_RELATIVE_ID, device)));
                }
            }
        }
        // Core indexes in the returned ICores follow the order of the core elements in the file.
        return new Cores(cores);
    }

    /**
     * Writes the CPUs 0 to _numberOfCores - 1 of virtual machine 0, each labelled with its
     * cluster's name and numbered within its cluster.
     */
    public static void write(@NonNull File _file, int _numberOfCores, @NonNull IClustersInfo _clustersInfo)
            throws IOException {
        // A label stays null for a core that no cluster lists, and the cluster attribute is then
        // left out for that core.
        String[] labels = new String[_numberOfCores];
        int[] relativeIds = new int[_numberOfCores];
        // Each core starts with its own index as its relative id, which it keeps when no cluster
        // lists it.
        for (int core = 0; core < _numberOfCores; core++) {
            relativeIds[core] = core;
        }
        for (int cluster = 0; cluster < _clustersInfo.getNumberOfClusters(); cluster++) {
            TIntList cores = _clustersInfo.getCores(cluster);
            if (cores == null) {
                continue;
            }
            // A core's relative id is its position in its cluster's list, so cores 4, 5, 6 and 7
            // of one cluster get 0, 1, 2 and 3. Out-of-range indexes are skipped, and a core
            // listed by two clusters takes the later cluster's values.
            for (int i = 0; i < cores.size(); i++) {
                int core = cores.get(i);
                if (core >= 0 && core < _numberOfCores) {
                    labels[core] = _clustersInfo.getClusterName(cluster);
                    relativeIds[core] = i;
                }
            }
        }
        try (XMLGenerator xml = new XMLGenerator(new FileOutputStream(_file))) {
            xml.startDocument();
            xml.startTag(TAG_CORES);
            for (int core = 0; core < _numberOfCores; core++) {
                xml.startEmptyTag(TAG_CORE);
                xml.addAttribute(ATTR_DEVICE_TYPE, DeviceType.CPU.getName());
                xml.addAttribute(ATTR_VM_UID, 0L);
                xml.addAttribute(ATTR_DEVICE, core);
                // Because os_id equals the index, read gives each written core a topology numbered
                // by its index.
                xml.addAttribute(ATTR_OS_ID, core);
                if (labels[core] != null) {
                    xml.addAttribute(ATTR_CLUSTER, labels[core]);
                }
                xml.addAttribute(ATTR_RELATIVE_ID, relativeIds[core]);
            }
            xml.endTag();
            xml.endDocument();
        }
    }

    private static final class Core {
        final @NonNull ProcessingElementReference reference;
        final @NonNull ProcessingElementTopology topology;
        final @Nullable String clusterLabel;
        final int relativeId;

        Core(@NonNull ProcessingElementReference _reference, @NonNull ProcessingElementTopology _topology,
                @Nullable String _clusterLabel, int _relativeId) {
            reference = _reference;
            topology = _topology;
            clusterLabel = _clusterLabel;
            relativeId = _relativeId;
        }
    }

    private static final class Cores implements ICores {
        private final @NonNull List<Core> cores;

        Cores(@NonNull List<Core> _cores) {
            cores = _cores;
        }

        /**
         * A negative or too-large index gives null. The getters below turn that into null, or into
         * the index itself for getRelativeCoreId.
         */
        private @Nullable Core get(int _coreIndex) {
            return _coreIndex >= 0 && _coreIndex < cores.size() ? cores.get(_coreIndex) : null;
        }

        @Override
        public int getNumCores() {
            return cores.size();
        }

        @Override
        public int getCoreIndex(@NonNull ProcessingElementReference _peReference) {
            // Linear search by equals over the cores in order. The first match wins, and -1 means
            // the reference is not in the file.
            for (int i = 0; i < cores.size(); i++) {
                if (cores.get(i).reference.equals(_peReference)) {
                    return i;
                }
            }
            return -1;
        }

        @Override
        public @Nullable String getCoreClusterLabel(int _coreIndex) {
            Core core = get(_coreIndex);
            return core != null ? core.clusterLabel : null;
        }

        @Override
        public int getRelativeCoreId(int _coreIndex) {
            Core core = get(_coreIndex);
            // An out-of-range index falls back to the index itself, the same default write uses
            // for cores no cluster lists.
            return core != null ? core.relativeId : _coreIndex;
        }

        @Override
        public @Nullable ProcessingElementTopology getProcessingElementTopology(int _coreIndex) {
            Core core = get(_coreIndex);
            return core != null ? core.topology : null;
        }

        @Override
        public @Nullable ProcessingElementReference getProcessingElementReference(int _coreIndex) {
            Core core = get(_coreIndex);
            return core != null ? core.reference : null;
        }

        @Override
        public @NonNull ProcessingElementReference @NonNull [] getProcessingElementReferences() {
            // A new array is built on each call, in core order, so callers may change it freely.
            @NonNull ProcessingElementReference[] result = new @NonNull ProcessingElementReference[cores.size()];
            for (int i = 0; i < result.length; i++) {
                result[i] = cores.get(i).reference;
            }
            return result;
        }
    }
}
