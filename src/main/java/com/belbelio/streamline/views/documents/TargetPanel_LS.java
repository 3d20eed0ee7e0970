package com.belbelio.streamline.views.documents;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

/*
 * Class to contain all of the localized text for TargetPanel.
 *
 * All fields in this class are initialized in a static block below that
 * pull the text from the associated bundle file. Fields in
 * this file should map exactly to the text in the bundle file. If you
 * add/remove a field in here, modify the bundle file to match.
 *
 */
class TargetPanel_LS {

	static {
		// initialize resource bundle
		String bundleName = TargetPanel_LS.class.getName(); //$NON-NLS-1$
		// Locale.toString gives a form like "en_US". The list is built so that ".properties" comes
		// first and "_en_US.properties" last.
		Locale locale = Locale.getDefault();
		String language = locale.toString();
		List<String> files = new ArrayList<String>(4);
		
		for(;;) {
			files.add(0, "_" + language + ".properties"); //$NON-NLS-1$ //$NON-NLS-2$
			int i = language.lastIndexOf('_');
			if (i == -1) {
				files.add(0, ".properties"); //$NON-NLS-1$
				break;
			}
			language = language.substring(0, i);
		}
		bundleName = bundleName.replace('.', '/');
		ClassLoader loader = TargetPanel_LS.class.getClassLoader();
		Properties properties = null;
		for (String file : files) {
			String name = bundleName + file;
			InputStream stream = (loader != null) ?
				loader.getResourceAsStream(name) :
				ClassLoader.getSystemResourceAsStream(name);
			if (stream != null) {
				try {
					// Each loaded file takes the earlier ones as defaults. More specific files
					// override keys, and keys they lack fall back to general ones.
					properties =  new Properties(properties);
					properties.load(stream);
				} catch (IOException e) {
					// A failed load still stacks an empty layer, and loading continues with the
					// next file.
					System.err.println("Error: Unable to load resource bundle: " + name); //$NON-NLS-1$
				} finally {
					try {
						stream.close();
					} catch (IOException ignore) {
					}
				}
			}
		}
		// If no file was found, every field receives its warning text.
		if (properties == null) {
			properties = new Properties();
		}
		TARGET_HOST = getLocalizedMessage("TARGET_HOST", properties); //$NON-NLS-1$
		TARGET_HOST_TOOLTIP = getLocalizedMessage("TARGET_HOST_TOOLTIP", properties); //$NON-NLS-1$
		TARGET_SETTINGS = getLocalizedMessage("TARGET_SETTINGS", properties); //$NON-NLS-1$
	}

	static final String TARGET_HOST;
	static final String TARGET_HOST_TOOLTIP;
	static final String TARGET_SETTINGS;

	/**
	 * A missing key returns a visible warning string instead of null, so labels and tooltips are
	 * never null.
	 */
	private static final String getLocalizedMessage(String tag, Properties properties) {
		return properties.getProperty(tag,
			"Warning: Missing message for " + tag + //$NON-NLS-1$
			" in: " + TargetPanel_LS.class.getName()); //$NON-NLS-1$
	}
}
