package com.belbelio.streamline.counterconfig.model;

import com.belbelio.streamline.common.model.warnings.IWarnings;
import com.belbelio.streamline.common.model.warnings.Warnings;
import com.belbelio.streamline.common.utility.io.XMLParser;

import gnu.trove.map.TIntIntMap;
import gnu.trove.map.TIntObjectMap;
import gnu.trove.map.hash.TIntIntHashMap;
import gnu.trove.map.hash.TIntObjectHashMap;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.eclipse.jdt.annotation.NonNull;

/**
 * The counters.xml of the target: the names of the counters it has, its clusters and the cluster
 * of each cpu.
 */
public class CounterNames extends ArrayList<String> {
	private static final long serialVersionUID = 1L;

	private static final String TAG_COUNTERS = "counters"; //$NON-NLS-1$
	private static final String TAG_COUNTER = "counter"; //$NON-NLS-1$
	private static final String TAG_CLUSTER = "cluster"; //$NON-NLS-1$
	private static final String TAG_CPU = "cpu"; //$NON-NLS-1$
	private static final String ATTR_NAME = "name"; //$NON-NLS-1$
	private static final String ATTR_ID = "id"; //$NON-NLS-1$
	private static final String ATTR_CLUSTER = "cluster"; //$NON-NLS-1$
	private static final String ARMNN_PREFIX = "ArmNN_"; //$NON-NLS-1$

	private final @NonNull TIntObjectMap<String> mClusterNames = new TIntObjectHashMap<>();
	private final @NonNull TIntIntMap mCpuClusterIds = new TIntIntHashMap();
	private final @NonNull IWarnings mOtherWarnings = new Warnings();

	/**
	 * Reads counters.xml, replacing what was read before.
	 */
	public void load(InputStream input) throws IOException {
		clear();
		mClusterNames.clear();
		mCpuClusterIds.clear();
		try (XMLParser in = new XMLParser(input)) {
			String tag;
			while ((tag = in.nextTag()) != null) {
				if (!TAG_COUNTERS.equals(tag)) {
					in.skip();
					continue;
				}
				final String marker = in.getMarker();
				while ((tag = in.nextTag(marker)) != null) {
					if (TAG_COUNTER.equals(tag)) {
						final String name = in.getAttribute(ATTR_NAME);
						if (name != null && !name.isEmpty()) {
							add(name);
						}
					} else if (TAG_CLUSTER.equals(tag) && in.hasAttribute(ATTR_ID)) {
						mClusterNames.put(in.getIntegerAttribute(ATTR_ID, 0), in.getAttribute(ATTR_NAME, "")); //$NON-NLS-1$
					} else if (TAG_CPU.equals(tag) && in.hasAttribute(ATTR_ID) && in.hasAttribute(ATTR_CLUSTER)) {
						mCpuClusterIds.put(in.getIntegerAttribute(ATTR_ID, 0), in.getIntegerAttribute(ATTR_CLUSTER, 0));
					}
					in.skip();
				}
			}
		}
	}

	/**
	 * Cluster ids and their names; empty when the target reported no clusters.
	 */
	public @NonNull TIntObjectMap<String> getClusterNames() {
		return mClusterNames;
	}

	/**
	 * The cluster id of each cpu; empty when the target reported no clusters.
	 */
	public @NonNull TIntIntMap getCpuClusterIds() {
		return mCpuClusterIds;
	}

	/**
	 * The warnings that go with these counters other than their names; the analysis of a capture
	 * taken with them adds its own.
	 */
	public @NonNull IWarnings getOtherWarnings() {
		return mOtherWarnings;
	}

	/**
	 * Whether the target has counters of the Arm NN runtime.
	 */
	public boolean hasArmNNCounters() {
		for (String name : this) {
			if (name.startsWith(ARMNN_PREFIX)) {
				return true;
			}
		}
		return false;
	}
}
