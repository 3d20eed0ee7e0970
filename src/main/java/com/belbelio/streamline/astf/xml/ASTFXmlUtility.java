/*
 * Writes and reads astf-trace.xml, which describes a capture: a root astf-trace with created-on
 * and name, nested clusters, cluster, core, data-files and data-file elements, and optional
 * pid-tid-mapping-file and collect-linux-syscalls elements. save streams this tree through
 * XMLGenerator in matched startTag and endTag pairs. load walks the same tree with XMLParser,
 * taking a marker at each level so that each nested loop covers the children of the current
 * element. From these it builds ASTFClusterInfo and ASTFCoreInfo objects, then an ASTFXml. On
 * missing mandatory data or an IOException it logs an error and returns null.
 */
package com.belbelio.streamline.astf.xml;

import static com.belbelio.utils.NullChecking.neverNull;

import com.belbelio.streamline.astf.ASTFClusterInfo;
import com.belbelio.streamline.astf.ASTFCoreInfo;
import com.belbelio.streamline.common.CommonPlugin;
import com.belbelio.streamline.common.utility.io.XMLGenerator;
import com.belbelio.streamline.common.utility.io.XMLParser;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

public class ASTFXmlUtility {

	/* Tags */
	private static final @NonNull String TAG_ASTF = "astf-trace"; //$NON-NLS-1$
	private static final @NonNull String ATTR_CREATED_ON = "created-on"; //$NON-NLS-1$
	private static final @NonNull String ATTR_NAME = "name"; //$NON-NLS-1$

	private static final @NonNull String ATTR_ID = "id"; //$NON-NLS-1$
	private static final @NonNull String TAG_CLUSTERS = "clusters"; //$NON-NLS-1$
	private static final @NonNull String TAG_CLUSTER = "cluster"; //$NON-NLS-1$

	private static final @NonNull String TAG_CORE = "core"; //$NON-NLS-1$
	private static final @NonNull String ATTR_CPU_ID = "cpuid"; //$NON-NLS-1$
	private static final @NonNull String ATTR_RELATIVE_ID = "relativeid"; //$NON-NLS-1$
	private static final @NonNull String TAG_DATA_FILES = "data-files"; //$NON-NLS-1$
	private static final @NonNull String TAG_DATA_FILE = "data-file"; //$NON-NLS-1$
	private static final @NonNull String TAG_PID_TID_FILE = "pid-tid-mapping-file"; //$NON-NLS-1$
	private static final @NonNull String TAG_COLLECT_LINUX_SYSCALLS = "collect-linux-syscalls"; //$NON-NLS-1$
	private static final @NonNull String TRUE = "true"; //$NON-NLS-1$
	private static final @NonNull String FALSE = "false"; //$NON-NLS-1$

	public static final @NonNull String ASTF_TRACE_XML = "astf-trace.xml"; //$NON-NLS-1$

	/**
	 * Writes the ASTF trace description as XML to the stream.
	 * 
	 * @param stream
	 * @param createdOn
	 * @param astfCapturepath
	 * @param clusters
	 * @param pidTidFilePath
	 * @param collectLinuxSyscalls 
	 * @throws IOException
	 */
	public static void save(final @NonNull OutputStream stream, long createdOn, final @NonNull String astfCapturepath,
			final @NonNull List<@NonNull ASTFClusterInfo> clusters, final @Nullable String pidTidFilePath,
			final @Nullable Boolean collectLinuxSyscalls) throws IOException {
		// Try-with-resources closes the generator even when a write throws.
		try (final XMLGenerator xml = new XMLGenerator(stream)) {
			xml.startDocument();
			{// <astf-trace>
				xml.startTag(TAG_ASTF);
				// Written as a plain long; load treats a missing value as -1 and rejects the file.
				xml.addAttribute(ATTR_CREATED_ON, createdOn);
				// Only the last element of the capture path is stored, e.g. "/data/captures/run1"
				// gives "run1".
				xml.addAttribute(ATTR_NAME, Paths.get(astfCapturepath).getFileName().toString());
				{// <clusters>
					xml.startTag(TAG_CLUSTERS);
					for (ASTFClusterInfo cluster : clusters) {
						{// <cluster>
							xml.startTag(TAG_CLUSTER);
							xml.addAttribute(ATTR_ID, cluster.getId());
							xml.addAttribute(ATTR_NAME, cluster.getName());

							for (final ASTFCoreInfo core : cluster.getCores()) {
								{// <core>
									xml.startTag(TAG_CORE);
									xml.addAttribute(ATTR_ID, core.getId());
									// The CPU id is written in hex, e.g. 31 becomes "0x1f".
									String cpuId = String.format("0x%x", core.getCpuId()); //$NON-NLS-1$
									xml.addAttribute(ATTR_CPU_ID, cpuId);
									xml.addAttribute(ATTR_RELATIVE_ID, core.getRelativeId());
									xml.addAttribute(ATTR_NAME, core.getName());
									{// <data-files>
										xml.startTag(TAG_DATA_FILES);
										// Each data file path gets its own element, in the order
										// the core returns them.
										for (final String filePath : core.getASTFDataFilePaths()) {
											xml.startTag(TAG_DATA_FILE);
											xml.addText(filePath);
											xml.endTag();
										}
										xml.endTag(); // data-files
									}
									xml.endTag();
								} // </core>
							}
							xml.endTag();
						} // </cluster>
					}
					xml.endTag();
				} // </clusters>

				// A null or empty mapping path omits the element entirely.
				if ((pidTidFilePath != null) && !pidTidFilePath.isEmpty()) {
					xml.startTag(TAG_PID_TID_FILE);
					xml.addText(pidTidFilePath);
					xml.endTag();
				}

				// A null flag omits the element; load then falls back to false.
				if (collectLinuxSyscalls != null) {
					xml.startTag(TAG_COLLECT_LINUX_SYSCALLS);
					xml.addText(collectLinuxSyscalls.booleanValue() ? TRUE : FALSE);
					xml.endTag();
				}
				xml.endTag(); // TAG_ASTF
			} // </astf-trace> 
			xml.endDocument();
		}
	}
	
	/**
	 * Loads the {@link ASTFXml} by parsing astf-trace.xml
	 * 
	 * @param astfXmlParser XML Parser
	 * @return {@link ASTFXml} - in-memory representation of input astf xml file
	 */
	public static @Nullable ASTFXml load(final @NonNull XMLParser astfXmlParser) {
		// -1 marks a missing created-on and is passed as the default to getLongAttribute.
		long creationDate = -1;
		String astfFolderName = null;
		String pidTidMappingFileName = null;
		// Stays false unless a collect-linux-syscalls element says otherwise.
		@NonNull Boolean collectLinuxSyscalls = Boolean.FALSE;
		@NonNull final List<@NonNull ASTFClusterInfo> clusters = new ArrayList<>();
		String tag;
		try {
			while ((tag = astfXmlParser.nextTag()) != null) {
				if (TAG_ASTF.equals(tag)) {
					creationDate = astfXmlParser.getLongAttribute(ATTR_CREATED_ON, creationDate);
					if (creationDate == -1) {
						/* Creation date of ASTF data is mandatory. */
						CommonPlugin.error(Messages.Error_ASTF_CreatedOn);
						return null;
					}
					if (astfXmlParser.hasAttribute(ATTR_NAME)) {
						astfFolderName = astfXmlParser.getAttribute(ATTR_NAME);
					}
					if (null == astfFolderName) {
						/* ASTF Folder name is mandatory. */
						CommonPlugin.error(Messages.Error_ASTF_Name);
						return null;
					}
					// This loop covers the root's children, so clusters, pid-tid-mapping-file and
					// collect-linux-syscalls are all matched here as siblings.
					String clustesrMarker = astfXmlParser.getMarker();
					while ((tag = astfXmlParser.nextTag(clustesrMarker)) != null) {
						ASTFClusterInfo astfClusterInfo = null;

						if (TAG_CLUSTERS.equals(tag)) {
							String clusterMarker = astfXmlParser.getMarker();
							while ((tag = astfXmlParser.nextTag(clusterMarker)) != null) {
								if (TAG_CLUSTER.equals(tag)) {
									String clusterName = astfXmlParser.getAttribute(ATTR_NAME);
									if (null == clusterName) {
										/*
										 * Cluster name is mandatory for creating cluster in DS.
										 */
										CommonPlugin.error(Messages.Error_Cluster_Name);
										return null;
									}
									// The cluster id is read without an explicit default.
									int id = astfXmlParser.getIntegerAttribute(ATTR_ID);
									astfClusterInfo = new ASTFClusterInfo(clusterName, id);
									clusters.add(astfClusterInfo);

									String coreMarkers = astfXmlParser.getMarker();
									while ((tag = astfXmlParser.nextTag(coreMarkers)) != null) {
										ASTFCoreInfo coreinfo = null;
										if (TAG_CORE.equals(tag)) {
											String coreName = astfXmlParser.getAttribute(ATTR_NAME);
											if (null == coreName) {
												/* Core name is mandatory for creating core in DS.*/
												CommonPlugin.error(Messages.Error_Core_Name);
												return null;
											}
											int cpuId = astfXmlParser.getIntegerAttribute(ATTR_CPU_ID);
											// Zero or negative CPU ids abort the whole load, so a
											// core written with cpuid 0x0 is rejected.
											if (cpuId <= 0) {
												/* CpuId is mandatory for creating core in DS.*/
												CommonPlugin.error(Messages.Error_CPU_Id);
												return null;
											}
											int coreId = astfXmlParser.getIntegerAttribute(ATTR_ID);
											// A core without relativeid gets Integer.MAX_VALUE.
											int relativeId = astfXmlParser.getIntegerAttribute(ATTR_RELATIVE_ID, Integer.MAX_VALUE);
											coreinfo = new ASTFCoreInfo(coreName, coreId, cpuId, relativeId);
											String dataFilesMarker = astfXmlParser.getMarker();
											while ((tag = astfXmlParser.nextTag(dataFilesMarker)) != null) {
												if (TAG_DATA_FILES.equals(tag)) {
													String dataFileMarker = astfXmlParser.getMarker();
													while ((tag = astfXmlParser.nextTag(dataFileMarker)) != null) {
														if (TAG_DATA_FILE.equals(tag)) {
															final String text = astfXmlParser.getText();
															// A data-file element with no text is skipped rather
															// than added.
															if (text != null) {
																coreinfo.addAstfDataFile(neverNull(text));
															}
														}
													}
												}
											}

											// The core is attached to its cluster only after all
											// of its data files are collected.
											astfClusterInfo.addCore(coreinfo);
										}
									}
								}
							}
						}
						if (TAG_PID_TID_FILE.equals(tag)) {
							pidTidMappingFileName = astfXmlParser.getText();
						}
						if (TAG_COLLECT_LINUX_SYSCALLS.equals(tag)) {
							// Boolean.valueOf gives true only for "true" in any letter case; any
							// other text, or null, gives false.
							collectLinuxSyscalls = neverNull(Boolean.valueOf(astfXmlParser.getText()));
						}
					}
				}
			}
		} catch (final IOException e) {
			// I/O failures are logged by message only, and nothing is returned.
			CommonPlugin.error(e.getMessage());
			return null;
		}
		// Reached with a null name when no astf-trace root was found at all; a root without a name
		// is already rejected inside the loop.
		if (null == astfFolderName) {
			/* ASTF Folder name is mandatory. */
			CommonPlugin.error(Messages.Error_ASTF_Name);
			return null;
		}
		return new ASTFXml(creationDate, astfFolderName, clusters, pidTidMappingFileName, collectLinuxSyscalls);
	}
}
