/*
 * Loads the call graph menu's localized labels once, in the class's static initializer, from
 * properties files named after this class. It tries the base file first, then one file for each
 * level of the default locale, from least to most specific. Each file it finds is layered over the
 * ones before it, and a key found in none of them gets a warning text instead.
 */
package com.belbelio.streamline.editortabs.callgraph;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Properties;

class CallGraphContributor_LS {
	static final String CALLEES ;
	static final String CALLERS ;
	static final String SELECT_CALLEES ;
	static final String SELECT_CALLEE_TREE ;
	static final String SELECT_CALLERS ;
	static final String SELECT_CALLERS_AND_CALLEES ;
	static final String SELECT_CALLER_AND_CALLEE_TREES ;
	static final String SELECT_CALLER_TREE ;
	/**
	 * Class name as a resource path, e.g.
	 * com/belbelio/streamline/editortabs/callgraph/CallGraphContributor_LS.
	 */
	private static final String BUNDLE_NAME = CallGraphContributor_LS.class.getName().replace('.', '/');
	/**
	 * @param key ID of the message in the properties file.
	 */
	private static final String getLocalizedMessage(String key, Properties properties) {
		// The fallback includes the key, so a missing entry shows up in the menu and two missing
		// keys still give distinct command IDs.
		return properties.getProperty(key, "Warning: Missing message for " + key + " in: " + CallGraphContributor_LS.class.getName());
	}
	
	static {
		String nl = Locale.getDefault().toString();
		ArrayList<String> localeFileSuffixes = new ArrayList<String>(4);

		while (true) {
			localeFileSuffixes.add(0, "_" + nl + ".properties");
			int index = nl.lastIndexOf('_');
			if (index == -1)
				break;
			nl = nl.substring(0, index);
		}
		localeFileSuffixes.add(0, ".properties");

		Properties properties = null;
		ClassLoader loader = CallGraphContributor_LS.class.getClassLoader();
		for (String localeFileSuffix: localeFileSuffixes) {
			String path = BUNDLE_NAME + localeFileSuffix;
			InputStream input;
			// A null class loader means the bootstrap loader, so resources are looked up through
			// the system loader instead.
			if (loader != null)
				input = loader.getResourceAsStream(path);
			else
				input = ClassLoader.getSystemResourceAsStream(path);
			if (input != null) {
				try {
					// The previously loaded set becomes the defaults, so keys from more specific
					// files override those loaded earlier.
					properties = new Properties(properties);
					properties.load(input);
				} catch (IOException e) {
					System.err.println("Error: Unable to load resource bundle: " + path);
				} finally {
					try {input.close();} catch(IOException e) {}
				}
			}
		}
		// With no file found, an empty set makes every label take the warning fallback.
		if (properties == null)
			properties = new Properties();

			
		CALLEES = getLocalizedMessage("CALLEES", properties);
		CALLERS = getLocalizedMessage("CALLERS", properties);
		SELECT_CALLEES = getLocalizedMessage("SELECT_CALLEES", properties);
		SELECT_CALLEE_TREE = getLocalizedMessage("SELECT_CALLEE_TREE", properties);
		SELECT_CALLERS = getLocalizedMessage("SELECT_CALLERS", properties);
		SELECT_CALLERS_AND_CALLEES = getLocalizedMessage("SELECT_CALLERS_AND_CALLEES", properties);
		SELECT_CALLER_AND_CALLEE_TREES = getLocalizedMessage("SELECT_CALLER_AND_CALLEE_TREES", properties);
		SELECT_CALLER_TREE = getLocalizedMessage("SELECT_CALLER_TREE", properties);
	}
}
