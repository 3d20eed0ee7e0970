/*
 * Loads the localized titles for warning types and severities once, when the class is first
 * initialized, by stacking the properties files for the default locale from general to specific.
 * Each constant is read from the resulting chain, and a key that no file defines gets a readable
 * placeholder message instead of null.
 */
package com.belbelio.streamline.model.warnings;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

/**
 * Localized strings for the warnings model, loaded from the Warnings_LS properties bundle.
 *
 */
class Warnings_LS {

	/**
	 * These are not compile-time constants, so the first read of any of them, for instance through
	 * a title() call, runs the static block below.
	 */
	static final String WARNING_TYPE_COMMUNITY_EDITIION;
	static final String WARNING_TYPE_ANNOTATE;
	static final String WARNING_TYPE_ELF_DWARF;
	static final String WARNING_TYPE_COUNTER_CONFIGURATION;
	static final String WARNING_TYPE_GATOR_PROTOCOL;
	static final String WARNING_TYPE_ENERGY_METER;
	static final String WARNING_TYPE_DATABASE;
	static final String WARNING_TYPE_SESSION_PROCESSOR;
	static final String WARNING_TYPE_TITLE_POWER_CHART_CORRELATION;
	static final String WARNING_TYPE_TITLE_INCOMPATIBLE_STICKY_SNIPPETS;
	static final String WARNING_TYPE_TITLE_INCOMPATIBLE_CHART;
	static final String WARNING_TYPE_MISC;
	static final String WARNING_TYPE_CORRUPTION;
	static final String WARNING_TYPE_DEVELOPMENT;
	static final String WARNING_TYPE_THREADS;
	static final String WARNING_TYPE_LIVE;
	static final String WARNING_TYPE_RETRIEVE_IMAGE;
	static final String WARNING_SEVERITY_HIGH_TITLE;
	static final String WARNING_SEVERITY_MEDIUM_TITLE;
	static final String WARNING_SEVERITY_LOW_TITLE;

	static {
		String bundleName = Locale.getDefault().toString();

		// For a default locale of en_US the loop gives [_en.properties, _en_US.properties]: each
		// suffix goes to the front as the name is cut back at its last underscore.
		List<String> bundleVariants = new ArrayList<String>(4);
		for (;;) {
			bundleVariants.add(0, "_" + bundleName + ".properties");
			int i = bundleName.lastIndexOf('_');
			if (i == -1) {
				break;
			} else {
				bundleName = bundleName.substring(0, i);
			}
		}
		// The base file goes first, so the list runs from least to most specific: .properties,
		// _en.properties, _en_US.properties.
		bundleVariants.add(0, ".properties");

		// Resources sit beside the class, e.g.
		// com/belbelio/streamline/model/warnings/Warnings_LS_en.properties; a null class loader
		// means the bootstrap loader, so the system loader is asked instead.
		String baseName = Warnings_LS.class.getName().replace('.', '/');
		ClassLoader ldr = Warnings_LS.class.getClassLoader();
		Properties bundle = null;
		for (Iterator<String> ix = bundleVariants.iterator(); ix.hasNext();) {
			String resName = baseName + ix.next();
			InputStream in = ldr != null ? ldr.getResourceAsStream(resName)
					: ClassLoader.getSystemResourceAsStream(resName);

			if (in != null) {
				try {
					// Each file found gets a new Properties whose defaults are those loaded so
					// far, so a more specific file overrides single keys while unset keys fall
					// back to the general files; missing files are skipped.
					bundle = new Properties(bundle);
					bundle.load(in);
				} catch (IOException e) {
					// A failed load is reported, and the loop goes on with the next file.
					System.err.println("Error: Unable to load resource bundle: " + resName);
				} finally {
					try {
						in.close();
					} catch (IOException e) {
					}
				}
			}
		}
		// If no file was found at all, an empty bundle makes every constant take its fallback
		// message.
		if (bundle == null) {
			bundle = new Properties();
		}

		WARNING_TYPE_COMMUNITY_EDITIION = getLocalizedMessage("WARNING_TYPE_COMMUNITY_EDITIION", bundle);
		WARNING_TYPE_ANNOTATE = getLocalizedMessage("WARNING_TYPE_ANNOTATE", bundle);
		WARNING_TYPE_ELF_DWARF = getLocalizedMessage("WARNING_TYPE_ELF_DWARF", bundle);
		WARNING_TYPE_COUNTER_CONFIGURATION = getLocalizedMessage("WARNING_TYPE_COUNTER_CONFIGURATION", bundle);
		WARNING_TYPE_GATOR_PROTOCOL = getLocalizedMessage("WARNING_TYPE_GATOR_PROTOCOL", bundle);
		WARNING_TYPE_ENERGY_METER = getLocalizedMessage("WARNING_TYPE_ENERGY_METER", bundle);
		WARNING_TYPE_DATABASE = getLocalizedMessage("WARNING_TYPE_DATABASE", bundle);
		WARNING_TYPE_SESSION_PROCESSOR = getLocalizedMessage("WARNING_TYPE_SESSION_PROCESSOR", bundle);
		WARNING_TYPE_TITLE_POWER_CHART_CORRELATION = getLocalizedMessage("WARNING_TYPE_TITLE_POWER_CHART_CORRELATION",
				bundle);
		WARNING_TYPE_TITLE_INCOMPATIBLE_STICKY_SNIPPETS = getLocalizedMessage(
				"WARNING_TYPE_TITLE_INCOMPATIBLE_STICKY_SNIPPETS", bundle);
		WARNING_TYPE_TITLE_INCOMPATIBLE_CHART = getLocalizedMessage("WARNING_TYPE_TITLE_INCOMPATIBLE_CHART", bundle);
		WARNING_TYPE_MISC = getLocalizedMessage("WARNING_TYPE_MISC", bundle);
		WARNING_TYPE_THREADS = getLocalizedMessage("WARNING_TYPE_THREADS", bundle);
		WARNING_TYPE_CORRUPTION = getLocalizedMessage("WARNING_TYPE_CORRUPTION", bundle);
		WARNING_TYPE_DEVELOPMENT = getLocalizedMessage("WARNING_TYPE_DEVELOPMENT", bundle);
		WARNING_TYPE_LIVE = getLocalizedMessage("WARNING_TYPE_LIVE", bundle);
		WARNING_TYPE_RETRIEVE_IMAGE = getLocalizedMessage("WARNING_TYPE_RETRIEVE_IMAGE", bundle);
		WARNING_SEVERITY_HIGH_TITLE = getLocalizedMessage("WARNING_SEVERITY_HIGH_TITLE", bundle);
		WARNING_SEVERITY_MEDIUM_TITLE = getLocalizedMessage("WARNING_SEVERITY_MEDIUM_TITLE", bundle);
		WARNING_SEVERITY_LOW_TITLE = getLocalizedMessage("WARNING_SEVERITY_LOW_TITLE", bundle);
	}

	private static final String getLocalizedMessage(String key, Properties bundle) {
		// For a missing key such as WARNING_TYPE_LIVE, the result is "Warning: Missing message for
		// WARNING_TYPE_LIVE in: com.belbelio.streamline.model.warnings.Warnings_LS".
		return bundle.getProperty(key, "Warning: Missing message for " + key + " in: " + Warnings_LS.class.getName());
	}
}
