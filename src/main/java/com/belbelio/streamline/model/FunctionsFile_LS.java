/*
 * Supplies the progress subtask title that FunctionsFile's constructor shows while reading the
 * functions file. The class initializer resolves it from properties resources beside this class,
 * chosen by the default locale. More specific locale files override general ones through chained
 * defaults, and a missing key falls back to a warning text.
 */
package com.belbelio.streamline.model;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;

@SuppressWarnings("all")
class FunctionsFile_LS {
	static final String PROGRESS_TASK;

	static {
		String nl = Locale.getDefault().toString();

		/* compile list of variants -------------------------------------------*/
		// | FunctionsFile_LS.properties
		// | FunctionsFile_LS_en.properties
		// | FunctionsFile_LS_en_US.properties
		final ArrayList<String> variants = new ArrayList<String>(4);

		// Builds suffixes from the locale name, inserting each at the front so the most general is
		// loaded first. "fr_FR" gives ".properties", "_fr.properties", "_fr_FR.properties".
		while (true) {
			variants.add(0, '_' + nl + ".properties"); //$NON-NLS-1$

			final int lastSeparator = nl.lastIndexOf('_');
			if (lastSeparator != -1) {
				nl = nl.substring(0, lastSeparator);
			} else {
				variants.add(0, ".properties"); //$NON-NLS-1$
				break;
			}
		}

		/* derive bundle base name --------------------------------------------*/
		final String base = FunctionsFile_LS.class.getName().replace('.', '/');
		final ClassLoader loader = FunctionsFile_LS.class.getClassLoader();
		Properties bundle = null;

		for (final Iterator<String> it = variants.iterator(); it.hasNext();) {
			final String suffix = it.next();
			final String bundleName = base + suffix;

			final InputStream in =
				(loader != null) ? loader.getResourceAsStream(bundleName)
								 : ClassLoader.getSystemResourceAsStream(bundleName);

			if (in != null) {
				try {
					// Chaining the earlier bundle as defaults keeps its keys visible unless a
					// later file redefines them.
					bundle = new Properties(bundle);
					bundle.load(in);
				} catch (final java.io.IOException ioe) {
					System.err.println("Error: Unable to load resource bundle: " + bundleName); //$NON-NLS-1$
				} finally {
					try {
						in.close();
					} catch (final IOException ioe) {
					}
				}
			}
		}

		/* if no bundle located use empty one to return warning message -------*/
		if (bundle == null) {
			// With no resource found, the empty bundle makes PROGRESS_TASK the warning text rather
			// than null.
			bundle = new Properties();
		}

		PROGRESS_TASK = getLocalizedMessage("PROGRESS_TASK", bundle); //$NON-NLS-1$
	}


	private static final String getLocalizedMessage(String key, 
	                                                Properties bundle) {
		return bundle.getProperty(key, "Warning: Missing message for "
										+ key + " in: " + FunctionsFile_LS.class.getName()); //$NON-NLS-1$
	}
}
