/*
 * Holds the error message texts of this package as static strings that NLS assigns when the class
 * first loads; each public field takes the value of the key with its name.
 */
package com.belbelio.streamline.astf.xml;

import org.eclipse.osgi.util.NLS;

/**
 * Texts of com.belbelio.streamline.astf.xml.
 */
public class Messages extends NLS {
	private static final String BUNDLE_NAME = "com.belbelio.streamline.astf.xml.Messages"; //$NON-NLS-1$

	public static String Error_ASTF_CreatedOn;
	public static String Error_ASTF_Name;
	public static String Error_ASTF_XML;
	public static String Error_CPU_Id;
	public static String Error_Cluster_Name;
	public static String Error_Core_Name;
	public static String Error_Field_Missing_From_StateXML;
	public static String Error_Illegal_Time_Unit;

	static {
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	private Messages() {
	}
}
