/*
 * Groups cores by label into clusters and writes cores.xml from the constructor. Each cluster
 * takes its name and cpuid from its lowest-numbered core and lists every core id with that label.
 * For example, cores 0 and 1 labelled A and core 2 labelled B give two clusters. Clusters follow
 * HashMap iteration order, which is not sorted.
 */
package com.belbelio.streamline.analysis.database;

import com.belbelio.eclipse.toolkit.utility.io.XMLGenerator;
import com.belbelio.streamline.analysis.model.CoreRecord;

import gnu.trove.TIntObjectHashMap;
import gnu.trove.TIntObjectProcedure;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CoresWriter {

    protected static final String TAG_CLUSTERS = "clusters";
    protected static final String TAG_CLUSTER = "cluster";
    protected static final String TAG_CORE = "core";

    protected static final String ATTR_ID = "id";
    protected static final String ATTR_VERSION = "version";
    protected static final String ATTR_NAME = "name";
    protected static final String ATTR_CPUID = "cpuid";

    public CoresWriter(String path, TIntObjectHashMap<CoreRecord> cores) throws IOException {
        final Map<String, List<Integer>> uniqueClusterNames = new HashMap<>();
        
        cores.forEachEntry(new TIntObjectProcedure<CoreRecord>() {
    
            @Override
            public boolean execute(int key, CoreRecord core) {
                // Labels are compared with equals, so cores with equal labels share a cluster
                // regardless of cpuid.
                List<Integer> ids = uniqueClusterNames.get(core.getLabel());
                if (ids == null) {
                    ids = new ArrayList<>();
                    uniqueClusterNames.put(core.getLabel(), ids);
                }
                ids.add(key);
                return true;
            }
        });

        XMLGenerator xml = null;
        try {
            xml = XMLGenerator.create(new File(path, "cores.xml")); //$NON-NLS-1$
            xml.startDocument();
            xml.startTag(TAG_CLUSTERS);
            xml.addAttribute(ATTR_VERSION, 1);

            for (List<Integer> types : uniqueClusterNames.values()) {
                Collections.sort(types);
                xml.startTag(TAG_CLUSTER);
                for (int i = 0; i < types.size(); ++i) {
                    CoreRecord core = cores.get(types.get(i));
                    // A cluster's attributes must be set before its first child tag, so they are
                    // added on the first pass only, taken from the smallest id after sorting.
                    if (i == 0) {
                        xml.addAttribute(ATTR_NAME, core.getLabel());
                        // Integer.toHexString gives lowercase, unpadded digits, e.g. 255 becomes
                        // 0xff.
                        xml.addAttribute(ATTR_CPUID, "0x" + Integer.toHexString(core.getCpuid())); //$NON-NLS-1$
                    }
                    xml.startEmptyTag(TAG_CORE);
                    xml.addAttribute(ATTR_ID, types.get(i));
                }
                xml.endTag(); // cluster
            }

            xml.endTag(); // clusters
            xml.endDocument();
        } finally {
            if (xml != null) {
                xml.close();
            }
        }
    }
}
