/*
 * Loads the message formats that Function's constructor passes to MessageFormat when it rejects an
 * input record, once, at class initialization. Suffixes derived from the default locale name
 * candidate properties resources next to this class. Every one found is loaded from general to
 * specific, each chained onto the last as its defaults. The six constants are then read from the
 * resulting chain.
 */
package com.belbelio.streamline.model;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;

@SuppressWarnings("all")
class Function_LS {
	static final String INVALID_FILE;
	static final String INVALID_COLUMN;
	static final String INVALID_ID;
	static final String INVALID_LINE;
	static final String INVALID_NAME;
	static final String INVALID_SIZE;

	static {
		String nl = Locale.getDefault().toString();

		/* compile list of variants -------------------------------------------*/
		// | Function_LS.properties
		// | Function_LS_en.properties
		// | Function_LS_en_US.properties
		final ArrayList<String> variants = new ArrayList<String>(4);

		// Strips one underscore-separated part per pass and inserts each suffix at the front. For
		// locale "en_US" the passes give "_en_US", then "_en", then the bare ".properties". The
		// final order is ".properties", "_en.properties", "_en_US.properties".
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
		final String base = Function_LS.class.getName().replace('.', '/');
		final ClassLoader loader = Function_LS.class.getClassLoader();
		Properties bundle = null;

		for (final Iterator<String> it = variants.iterator(); it.hasNext();) {
			final String suffix = it.next();
			final String bundleName = base + suffix;

			// A null class loader sends the lookup to the system class loader instead.
			final InputStream in =
				(loader != null) ? loader.getResourceAsStream(bundleName)
								 : ClassLoader.getSystemResourceAsStream(bundleName);

			if (in != null) {
				try {
					// The bundle loaded so far becomes the defaults of the new one, so a key in a
					// more specific file overrides the same key from a general file. If load
					// fails, the new Properties is still kept, holding whatever was read before
					// the error.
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
			bundle = new Properties();
		}

		INVALID_FILE = getLocalizedMessage("INVALID_FILE", bundle); //$NON-NLS-1$
		INVALID_COLUMN = getLocalizedMessage("INVALID_COLUMN", bundle); //$NON-NLS-1$
		INVALID_ID = getLocalizedMessage("INVALID_ID", bundle); //$NON-NLS-1$
		INVALID_LINE = getLocalizedMessage("INVALID_LINE", bundle); //$NON-NLS-1$
		INVALID_NAME = getLocalizedMessage("INVALID_NAME", bundle); //$NON-NLS-1$
		INVALID_SIZE = getLocalizedMessage("INVALID_SIZE", bundle); //$NON-NLS-1$
	}


	private static final String getLocalizedMessage(String key, 
	                                                Properties bundle) {
		// getProperty also searches the default chain. A key found in no loaded file yields a
		// warning text naming the key and this class.
		return bundle.getProperty(key, "Warning: Missing message for "
										+ key + " in: " + Function_LS.class.getName()); //$NON-NLS-1$
	}
}
