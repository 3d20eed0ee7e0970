/*
 * Supplies the capture options panel's labels and tooltips, resolved once in the static
 * initializer from locale-specific properties files on the class path. Every constant is final and
 * set from the same layered Properties. A key that is missing from all files gets a warning string
 * instead of a null label.
 */
package com.belbelio.streamline.views.documents;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

class CaptureOptionsPanel_LS {
	static final String BUFFER_MODE;
	static final String BUFFER_MODE_TOOLTIP;
	static final String CALL_STACK_UNWINDING;
	static final String CALL_STACK_UNWINDING_TOOLTIP;
	static final String CAPTURE;
	static final String DURATION;
	static final String DURATION_TOOLTIP;
	static final String KEEP;
	static final String KEEP_TOOLTIP;
	static final String SAMPLE_RATE;
	static final String SAMPLE_RATE_TOOLTIP;
	static final String UNLIMITED;

	private static final String RESOURCE_NAME = CaptureOptionsPanel_LS.class.getName();
	static {
		// initialize resource bundles
		String language = Locale.getDefault().toString();
		List<String> bundleNameSuffixes = new ArrayList<>(4);
		for(;;) {
			// For locale fr_CA the loop yields _fr_CA.properties, then _fr.properties, each
			// inserted at the front of the list.
			bundleNameSuffixes.add(0, "_" + language + ".properties");
			int len = language.lastIndexOf('_');
			if (len == -1) {
				break;
			} else {
				language = language.substring(0, len);
			}
		}
		// The base file goes first, so each more specific file is layered over it.
		bundleNameSuffixes.add(0, ".properties");

		String bundleRoot = RESOURCE_NAME.replace('.','/');
		ClassLoader loader = CaptureOptionsPanel_LS.class.getClassLoader();
		Properties messages = null;
		for(String suffix : bundleNameSuffixes) {
			String name = bundleRoot + suffix;
			// Falls back to the system class loader when the class has none, for example when it
			// was loaded by the bootstrap loader.
			InputStream in = (loader != null) ? loader.getResourceAsStream(name) : ClassLoader.getSystemResourceAsStream(name);
			if (in != null) {
				try {
					// Wrapping the previous layer before loading lets entries in this file take
					// precedence over those in earlier files.
					messages = new Properties(messages);
					messages.load(in);
				} catch(IOException e) {
					// A read failure is only printed; the new layer stays in the chain with
					// whatever entries were read before the failure.
					System.err.println("Error: Unable to load resource bundle: " + name);
				} finally {
					try { in.close(); } catch(IOException ee) {}
				}
			}
		}
		// When no file was found at all, an empty Properties makes every constant below take the
		// warning text.
		if (messages == null) {
			messages = new Properties();
		}
		// Each key is looked up once here, so a properties file changed at run time has no effect
		// on these constants.
		BUFFER_MODE = getLocalizedMessage("BUFFER_MODE", messages);
		BUFFER_MODE_TOOLTIP = getLocalizedMessage("BUFFER_MODE_TOOLTIP", messages);
		CALL_STACK_UNWINDING = getLocalizedMessage("CALL_STACK_UNWINDING", messages);
		CALL_STACK_UNWINDING_TOOLTIP = getLocalizedMessage("CALL_STACK_UNWINDING_TOOLTIP", messages);
		CAPTURE = getLocalizedMessage("CAPTURE", messages);
		DURATION = getLocalizedMessage("DURATION", messages);
		DURATION_TOOLTIP = getLocalizedMessage("DURATION_TOOLTIP", messages);
		KEEP = getLocalizedMessage("KEEP", messages);
		KEEP_TOOLTIP = getLocalizedMessage("KEEP_TOOLTIP", messages);
		SAMPLE_RATE = getLocalizedMessage("SAMPLE_RATE", messages);
		SAMPLE_RATE_TOOLTIP = getLocalizedMessage("SAMPLE_RATE_TOOLTIP", messages);
		UNLIMITED = getLocalizedMessage("UNLIMITED", messages);
	}

	/**
	* @return Returns the localized message.
	* @param key
	*            the key
	* @param messages
	*            the messages
	*/
	private static final String getLocalizedMessage(String key, Properties messages) {
		return messages.getProperty(key, "Warning: Missing message for " + key + " in: " + RESOURCE_NAME);
	}

}
