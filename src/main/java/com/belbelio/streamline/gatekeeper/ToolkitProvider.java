package com.belbelio.streamline.gatekeeper;

/**
 * A utility class for getting the toolkit key.
 */
public class ToolkitProvider {

	/** The system property */
	public static final String SYSTEM_PROPERTY = "arm.ds.toolkit.key"; //$NON-NLS-1$

	/** The environment variable */
	public static final String ENVIRONMENT_VARIABLE = "ARM_DS_TOOLKIT_KEY"; //$NON-NLS-1$

	/**
	 * @return The toolkit key or <code>null</code> if one was not provided
	 */
	public static String getToolkitKey() {
		// The environment variable takes precedence over the system property.
		String key = System.getenv(ENVIRONMENT_VARIABLE);
		if (key == null) {
			key = System.getProperty(SYSTEM_PROPERTY);
		}
		return key;
	}

	/**
	 * @return The toolkit prefix
	 */
	static String getToolkitPrefix() {
		String key = getToolkitKey();
		String prefix;
		// A null or empty key gives no prefix; "armv8" gives "armv8_".
		if (key == null || key.isEmpty()) {
			prefix = ""; //$NON-NLS-1$
		} else {
			prefix = key + '_';
		}
		return prefix;
	}
}
