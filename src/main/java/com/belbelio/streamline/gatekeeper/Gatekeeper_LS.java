package com.belbelio.streamline.gatekeeper;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Properties;

/**
 * Loads the message strings once at class init from Gatekeeper_LS*.properties beside this class,
 * the most specific locale winning.
 */
@SuppressWarnings({ "nls", "javadoc" })
class Gatekeeper_LS {

	static final String ARMV8_REQUIRED;

	static final String INVALID_SERVER;
	static final String INVALID_SERVER_MORE;
	static final String PLUGIN_INTEGRITY_COMPROMISED;
	static final String SUPPLIED_BY;

	static final String UNLICENSED;
	static {

		final String bundleName = Gatekeeper_LS.class.getName();
		String resourceName = bundleName.replace('.', '/');
		String nlExtension = Locale.getDefault().toString();
		ClassLoader classLoader = Gatekeeper_LS.class.getClassLoader();
		Properties ourProperties = null;
		ArrayList<String> extensions = new ArrayList<String>(4);

		/*
		 * This loop implements the search path for resources bundles described
		 * in java.util.ResourceBundle.
		 */
		while (true) {
			// For locale "en_GB" the list ends as ".properties", "_en.properties",
			// "_en_GB.properties", most general first.
			extensions.add(0, "_" + nlExtension + ".properties");
			int i = nlExtension.lastIndexOf('_');
			if (i == -1)
				break;
			nlExtension = nlExtension.substring(0, i);
		}
		extensions.add(0, ".properties");

		/*
		 * The following loop does the work of finding the most specific
		 * resource bundle. It loads the properties files in reverse order and
		 * it creates a new properties object for each call to "load".
		 */
		for (String extension : extensions) {
			String name = resourceName + extension;
			InputStream inputStream = null;
			if (classLoader != null) {
				inputStream = classLoader.getResourceAsStream(name);
			} else {
				inputStream = ClassLoader.getSystemResourceAsStream(name);
			}
			if (inputStream != null) {
				try {
					// Each loaded file wraps the previous one as its defaults, so more specific
					// files override and missing keys fall back.
					ourProperties = new Properties(ourProperties);
					ourProperties.load(inputStream);
				} catch (IOException e) {
					System.err.println("Error: Unable to load resource bundle: " + name);
				} finally {
					try {
						inputStream.close();
					} catch (IOException e) {
					} // ignore exception
				}
			}
		}

		// With no file found every message becomes the warning text from getLocalizedMessage.
		if (ourProperties == null)
			ourProperties = new Properties();

		/* pull messages out of the properties */

		ARMV8_REQUIRED = getLocalizedMessage("ARMV8_REQUIRED", ourProperties);
		INVALID_SERVER = getLocalizedMessage("INVALID_SERVER", ourProperties);
		INVALID_SERVER_MORE = getLocalizedMessage("INVALID_SERVER_MORE", ourProperties);
		PLUGIN_INTEGRITY_COMPROMISED = getLocalizedMessage("PLUGIN_INTEGRITY_COMPROMISED", ourProperties);
		SUPPLIED_BY = getLocalizedMessage("SUPPLIED_BY", ourProperties);

		UNLICENSED = getLocalizedMessage("UNLICENSED", ourProperties);

	}

	/**
	 * Retrieves the message with the given key from the given properties. If
	 * the key is not found in the properties, an error message is returned.
	 * 
	 * @param key
	 *            The message key.
	 * @param properties
	 *            The properties to retrieve the translation from.
	 * @return The message for the given key, or an error message.
	 */
	private static final String getLocalizedMessage(final String key, final Properties properties) {
		return properties.getProperty(key, "Warning: Missing message for " + key + " in: " + Gatekeeper_LS.class.getName());
	}

}
