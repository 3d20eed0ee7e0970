/*
 * Supplies the eleven localized strings for DisasmPanel, resolved once when this class
 * initializes. Properties resources named after the class are read from the base file up to the
 * full default locale. Each loaded file wraps the previous set as defaults, so lookups prefer the
 * most specific file and end in a warning text when no file has the key.
 */
package com.belbelio.streamline.editortabs.code;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

/**
 * Class used to provide localized strings for DisasmPanel.
 */
class DisasmPanel_LS {
	static final String ADDRESS;
	static final String BYTE_BREAK;
	static final String DISASM;
	static final String FILE;
	static final String INFO;
	static final String INFO_HEADER_TOOLTIP;
	static final String INLINE_TOOLTIP;
	static final String MORE;
	static final String OPCODE;
	static final String SAMPLES;
	static final String SAMPLES_PERCENT;

	static {
		final String bundleName = DisasmPanel_LS.class.getName();
		String locale = Locale.getDefault().toString();
		List<String> suffixes = new ArrayList<String>(4);
		Properties props = null;
		while (true) {
			suffixes.add(0, "_" + locale + ".properties");
			int i = locale.lastIndexOf('_');
			if (i == -1) break;
			locale = locale.substring(0, i);
		}
		suffixes.add(0, ".properties");
		// Turns the class name into a resource path, so the files are looked for in this class's
		// package directory.
		String resName = bundleName.replace('.', '/');
		ClassLoader loader = DisasmPanel_LS.class.getClassLoader();
		for (String suffixe : suffixes) {
			String name = resName + suffixe;
			InputStream stream = (loader != null) ? loader.getResourceAsStream(name) : ClassLoader.getSystemResourceAsStream(name);
			if (stream != null) {
				try {
					// A new layer is made only for a resource that exists, so missing locale files
					// leave the chain unchanged.
					props = new Properties(props);
					props.load(stream);
				} catch (IOException e) {
					// The error is only printed; the layer stays and the later files are still
					// read.
					System.err.println("Error: Unable to load resource bundle: " + name);
				} finally {
					try {
						stream.close();
					} catch (IOException ioe) {}
				}
			}
		}
		if (props == null) props = new Properties();
		// Each lookup follows the defaults chain from the newest layer back to the base file.
		ADDRESS = getLocalizedMessage("ADDRESS", props);
		BYTE_BREAK = getLocalizedMessage("BYTE_BREAK", props);
		DISASM = getLocalizedMessage("DISASM", props);
		FILE = getLocalizedMessage("FILE", props);
		INFO = getLocalizedMessage("INFO", props);
		INFO_HEADER_TOOLTIP = getLocalizedMessage("INFO_HEADER_TOOLTIP", props);
		INLINE_TOOLTIP = getLocalizedMessage("INLINE_TOOLTIP", props);
		MORE = getLocalizedMessage("MORE", props);
		OPCODE = getLocalizedMessage("OPCODE", props);
		SAMPLES = getLocalizedMessage("SAMPLES", props);
		SAMPLES_PERCENT = getLocalizedMessage("SAMPLES_PERCENT", props);
	}

	/**
	 * @param key the key for the desired string
	 * @return the string for the given key
	 */
	private static final String getLocalizedMessage(String key, Properties properties) {
		return properties.getProperty(key, "Warning: Missing message for " + key + " in: " + DisasmPanel_LS.class.getName());
	}
}
