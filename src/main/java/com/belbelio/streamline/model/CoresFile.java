package com.belbelio.streamline.model;

import com.belbelio.eclipse.toolkit.utility.io.EditorInputUtils;
import com.belbelio.eclipse.toolkit.utility.io.FileUtils;
import com.belbelio.eclipse.toolkit.utility.io.XMLParser;

import gnu.trove.TIntArrayList;
import gnu.trove.TIntObjectHashMap;
import gnu.trove.TIntObjectIterator;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;

import org.eclipse.ui.IEditorInput;

/**
 * Model class access cores.xml data from Streamline.
 * 
 */
public class CoresFile {

	public static final String UNKNOWN = "Unknown"; //$NON-NLS-1$
	
	// XML Tags
	private static final String TAG_CLUSTERS = "clusters"; //$NON-NLS-1$
	private static final String TAG_CLUSTER = "cluster"; //$NON-NLS-1$ 
	private static final String TAG_CORE = "core"; //$NON-NLS-1$

	// XML Attributes
	private static final String ATTR_ID = "id"; //$NON-NLS-1$
	private static final String ATTR_NAME = "name"; //$NON-NLS-1$

	// Map of core ID to cluster name
	private TIntObjectHashMap<String> mCoreNames;

	// Array of cluster names
	private ArrayList<String> mUniqueClusterNames;

	/**
	 * Resets internal data and loads StreamLine data structures from
	 * cores.xml.
	 * 
	 * @param baseInput
	 *            the input location for the Streamline data
	 * @throws IOException
	 */
	public CoresFile(IEditorInput baseInput) throws IOException {
	
		mCoreNames = new TIntObjectHashMap<String>();
	
		XMLParser in = null;
		try {
			// Parse the cores.xml file
			File baseDir = new File(EditorInputUtils.getURI(baseInput));
			File fullPath = new File(baseDir, "cores.xml"); //$NON-NLS-1$
	
			File coresFile = FileUtils.getFile(fullPath);
			
			// Without cores.xml the map stays empty and isValid() returns false.
			if (coresFile.isFile()) {
				in = XMLParser.create(coresFile);
				String tag;
				while ((tag = in.nextTag()) != null) {
					if (TAG_CLUSTERS.equals(tag)) {
						// Traverse the clusters branch
						String marker = in.getMarker();
						while ((tag = in.nextTag(marker)) != null) {
							if (TAG_CLUSTER.equals(tag)) {
								String clusterName = in.getAttribute(ATTR_NAME);
	
								// Traverse the cores branch
								String marker2 = in.getMarker();
								while ((tag = in.nextTag(marker2)) != null) {
									if (TAG_CORE.equals(tag)) {
										// A core without an id attribute is stored under -1, and a
										// repeated ID keeps the cluster name read last.
										mCoreNames.put(in.getIntegerAttribute(ATTR_ID, -1), clusterName);
									}
									in.skip();
								}
							} else {
								in.skip();
							}
						}
					} else {
						in.skip();
					}
				}
			}
		} finally {
			FileUtils.ignoredClose(in);
		}

		// built a set of unique cluster names
		HashSet<String> set = new HashSet<String>();
		// The set removes duplicate names; sorting makes a cluster ID the index of its name in
		// alphabetical order.
		for (Object one : mCoreNames.getValues()) {
			set.add((String) one);
		}

		mUniqueClusterNames = new ArrayList<String>(set);
		Collections.sort(mUniqueClusterNames);
	}

	/**
	 * Is this a valid cores.xml file?
	 * 
	 * @return valid cores.xml
	 */
	public boolean isValid() {
		if (mCoreNames.size() == 0) {
			return false;
		}

		return true;
	}

	/**
	 * Get user friendly list of unique cluster names detected from core names
	 * 
	 * @return the sorted unique cluster names
	 */
	public ArrayList<String> getClusterNames() {
		return mUniqueClusterNames;
	}

	/**
	 * Returns the number of clusters for the platform.
	 * 
	 * @return the number of clusters
	 */
	public int getNumClusters() {
		return mUniqueClusterNames.size();
	}

	/**
	 * Returns the total number of cores for the platform.
	 * 
	 * @return the total number of cores for the platform
	 */
	public int getNumCores() {
		return mCoreNames.size();
	}

	/**
	 * Returns the number of cores per cluster.
	 * 
	 * @param clusterName
	 *            the name of a cpu cluster
	 * 
	 * @return the number of cores in the cluster
	 */
	public int getNumCores(String clusterName) {
		return getCores(clusterName).size();
	}

	/**
	 * Get the core offset within its cluster: the core ID minus the number of
	 * cores in all preceding clusters.
	 * 
	 * @param coreID
	 *            the absolute core ID
	 * @return the core ID relative to the start of its cluster
	 */
	public int getClusterBaselinedCoreID(int coreID) {
		// Assumes cores are numbered contiguously in sorted cluster order; with "A" on cores 0-3
		// and "B" on 4-5, core 5 gives 5 - 4 = 1. An unknown core gives cluster -1, so the ID
		// comes back unchanged.
		int cluster = getClusterID(coreID);

		for (int c = 0; c < cluster; ++c) {
			coreID -= getNumCores(mUniqueClusterNames.get(c));
		}
		return coreID;
	}

	/**
	 * Returns the cluster name for a core ID.
	 * 
	 * @param coreID
	 *            the absolute core ID
	 * 
	 * @return the cluster name
	 */
	public String getClusterNameFromCoreID(int coreID) {
		return mCoreNames.get(coreID);
	}

	/**
	 * Returns the cluster name of from a clusterID.
	 * 
	 * @param clusterID
	 *            the cluster ID
	 * 
	 * @return the cluster name
	 */
	public String getClusterNameFromClusterID(int clusterID) {

		if ((clusterID >= getNumClusters()) || mUniqueClusterNames.size() == 0) {
			return null;
		}

		return mUniqueClusterNames.get(clusterID);
	}

	/**
	 * Get a list of unique core IDs for a cluster name.
	 * 
	 * @param clusterName
	 *            the cluster name
	 * @return an array of unique core IDs
	 */
	public TIntArrayList getCores(String clusterName) {

		TIntArrayList cores = new TIntArrayList();

		TIntObjectIterator<String> i = mCoreNames.iterator();
		for (int n = mCoreNames.size(); n-- > 0;) {
			i.advance();
			if (i.value().contentEquals(clusterName)) {
				cores.add(i.key());
			}
		}
		cores.sort();

		return cores;
	}

	/**
	 * Returns the cluster id for a coreid.
	 * 
	 * @param coreID
	 *            the core id
	 * 
	 * @return the cluster id
	 */
	public int getClusterID(int coreID) {
		// With one cluster or none, every core ID maps to 0 without a lookup; otherwise an unknown
		// core gives -1.
		if (getNumClusters() <= 1) {
			return 0;
		}
		return mUniqueClusterNames.indexOf(getClusterNameFromCoreID(coreID));
	}
}
