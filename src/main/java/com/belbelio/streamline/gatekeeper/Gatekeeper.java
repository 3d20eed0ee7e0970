package com.belbelio.streamline.gatekeeper;

import com.belbelio.eclipse.toolkit.utility.Platform;
import com.belbelio.eclipse.toolkit.utility.io.FileUtils;
import com.belbelio.streamline.application.StreamlinePlugin;
import com.macrovision.flexlm.FeatureSpecifier;
import com.macrovision.flexlm.FlexlmException;
import com.macrovision.flexlm.FlexlmListException;
import com.macrovision.flexlm.License;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Checks out licenses and reference-counts them per feature name, sharing one instance per feature
 * through EXISTING.
 */
@SuppressWarnings("nls")
public class Gatekeeper {

	// Environment variables / key identifiers
	private static final String ARMLMD_LICENSE_FILE = "ARMLMD_LICENSE_FILE";
	private static final String LM_LICENSE_FILE = "LM_LICENSE_FILE";
	private static final String COMMUNITY_EDITION_SUFFIX = "_basic";

	/** The feature specification */
	private static String SPEC = null;
	/** The FlexLM vendor information */
	private static ARMVendorInfo VENDOR_INFO = null;
	/** A list of existing licenses which prevents duplication */
	private static final HashMap<String, Gatekeeper> EXISTING = new HashMap<String, Gatekeeper>();

	static {
		// SPEC is a '&'-joined list in this order: ARMLMD_LICENSE_FILE, LM_LICENSE_FILE,
		// ~/.flexlmrc entries, then the Windows licenses folder.
		StringBuilder buffer = new StringBuilder();

		// Environment variables
		addSpec(System.getenv(ARMLMD_LICENSE_FILE), buffer);
		addSpec(System.getenv(LM_LICENSE_FILE), buffer);

		// Follow ~/.flexlmrc
		File file = new File(System.getProperty("user.home"), ".flexlmrc");
		if (file.canRead()) {
			BufferedReader fileReader = null;
			try {
				fileReader = new BufferedReader(new FileReader(file));
				String line = fileReader.readLine();
				while (line != null) {
					// A line adds at most one entry; the LM_LICENSE_FILE key is checked only if
					// the ARMLMD one added nothing.
					if (!checkLineForSpec(ARMLMD_LICENSE_FILE, line, buffer)) {
						checkLineForSpec(LM_LICENSE_FILE, line, buffer);
					}
					line = fileReader.readLine();
				}
			} catch (Exception e) {
				StreamlinePlugin.error(e);
			} finally {
				FileUtils.ignoredClose(fileReader);
			}
		}

		// Fixup for Windows
		if (Platform.isWindows()) {
			String appData = System.getenv("APPDATA");
			if (appData != null) {
				// Add DS-5 licenses folder
				file = new File(appData, "ARM\\DS-5\\licenses");
				addSpec(file.getAbsolutePath(), buffer);
			}
		}

		// Check for failure (empty list) or success
		if (buffer.length() == 0) {
			SPEC = null;
		} else {
			SPEC = buffer.toString();
		}

		try {
			VENDOR_INFO = new ARMVendorInfo();
		} catch (Exception exception) {
			StreamlinePlugin.error(exception);
		}
	}

	/**
	 * Check a line for a spec and add it to the buffer if it does
	 * 
	 * @param key
	 *            the expected key
	 * @param line
	 *            the line to check
	 * @param buffer
	 *            the buffer to add a spec to
	 * @return <code>true</code> if a spec was added, <code>false</code> if not
	 */
	private static final boolean checkLineForSpec(final String key, String line,
			final StringBuilder buffer) {
		// Only the line is upper-cased, so keys must be upper case; "armlmd_license_file =
		// /opt/lic" yields "/opt/lic".
		if (line.toUpperCase().startsWith(key)) {
			line = line.substring(key.length()).trim();
			if (line.length() > 0 && line.charAt(0) == '=') {
				return addSpec(line.substring(1).trim(), buffer);
			}
		}
		return false;
	}

	/**
	 * Adds a spec into a buffer if it is valid
	 * 
	 * @param value
	 *            the value to add
	 * @param buffer
	 *            the buffer to use
	 * @return <code>true</code> if a spec was added, <code>false</code> if not
	 */
	private static final boolean addSpec(final String value, final StringBuilder buffer) {
		// Null or empty values are skipped, so no empty entry or stray '&' appears.
		if (value == null || value.length() <= 0) {
			return false;
		}
		if (buffer.length() > 0) {
			buffer.append('&');
		}
		buffer.append(value);
		return true;
	}

	/**
	 * @param v8
	 *            whether an ARMv8 toolkit is required
	 * @return A valid gatekeeper.
	 */
	public static final Gatekeeper acquire(boolean v8) {
		// With toolkit key "armv8" the feature is "armv8_ds_profiler"; with no key it is
		// "ds_profiler".
		String feature = ToolkitProvider.getToolkitPrefix() + "ds_profiler";
		synchronized (EXISTING) {
			Gatekeeper gatekeeper;
			// This instance is never registered or checked out, keeps a ref count of 0 and reports
			// ARMV8_REQUIRED.
			if (v8 && !"armv8".equals(ToolkitProvider.getToolkitKey())) {
				gatekeeper = new Gatekeeper();
			} else {
				gatekeeper = EXISTING.get(feature);
				if (gatekeeper == null) {
					gatekeeper = new Gatekeeper(feature);
				}
				// Returned even when checkout fails; callers must check the license state and
				// getFailure().
				gatekeeper.acquire();
			}
			return gatekeeper;
		}
	}

	/**
	 * Kept only by the no-argument constructor, so that instance never counts as community
	 * edition.
	 */
	private String mFeature = "armv8_"; //$NON-NLS-1$

	private boolean mLicensed;

	private int mRefCount;

	private License mLicense;

	private String mFailureMsg = Gatekeeper_LS.UNLICENSED;

	private Gatekeeper() {
		// Always ARMV8
		mFailureMsg = Gatekeeper_LS.ARMV8_REQUIRED;
		logFailure();
	}

	private Gatekeeper(String feature) {
		mFeature = feature;
	}

	public boolean hasAnyLicense() {
		return hasFullLicense() || hasCommunityEditionLicense();
	}

	/**
	 * @return <code>true</code> if community edition.
	 */
	public boolean hasCommunityEditionLicense() {
		// Shortcut, the basic license never applies to ARMv8
		String lcFeature = mFeature.toLowerCase();
		if (lcFeature.contains("armv8_")) { //$NON-NLS-1$
			return false;
		}

		// Basic unless licensed for a feature other than the basic one
		if (mLicensed && !lcFeature.endsWith(COMMUNITY_EDITION_SUFFIX)) {
			return false;
		}
		return true;
	}

	public boolean hasFullLicense() {
		// Licensed && !basic
		if (mLicensed && !hasCommunityEditionLicense()) {
			return true;
		}
		return false;
	}

	/**
	 * Acquire the license and if not acquired then checkout
	 */
	private void acquire() {
		synchronized (EXISTING) {
			// Only the first acquire checks out, and the instance joins EXISTING only after
			// success, so a failed one is never reused.
			if (mRefCount == 0) {
				mLicensed = false;
				mLicense = null;
				if (SPEC == null) {
					mFailureMsg = Gatekeeper_LS.UNLICENSED;
				} else {
					try {
						// Check out the license
						License license = new License(new FeatureSpecifier(mFeature, getFlexVersion()), SPEC.replace(File.pathSeparatorChar, '&'), VENDOR_INFO, null);
						if (StreamlinePlugin.LICENSE_ACTIVITY_ENABLED) {
							StreamlinePlugin.info(new Exception("Checking out " + mFeature));
						}
						license.checkout(1);
						mLicense = license;
						mLicensed = true;
						mRefCount = 1;
						EXISTING.put(mFeature, this);
					} catch (SecurityException e) {
						// Also reached when getFlexVersion() rejects the bundle version.
						mFailureMsg = MessageFormat.format(Gatekeeper_LS.PLUGIN_INTEGRITY_COMPROMISED, "com.belbelio.streamline", mFeature); //$NON-NLS-1$
						logFailure();
					} catch (FlexlmListException exception) {
						String msg = ""; //$NON-NLS-1$
						for (FlexlmException flex : exception.getExceptionList()) {
							msg += MessageFormat.format(Gatekeeper_LS.INVALID_SERVER_MORE, mFeature, SPEC.replace("&", ", "), flex.getMessage()) + "\n"; //$NON-NLS-1$ //$NON-NLS-2$
						}
						// An empty exception list keeps the earlier message.
						if (msg.length() > 0) {
							mFailureMsg = msg;
						}
						logFailure();
					} catch (FlexlmException exception) {
						// This is some generic exception. Just tell 'em to try
						// 'gain
						mFailureMsg = MessageFormat.format(Gatekeeper_LS.INVALID_SERVER_MORE, mFeature, SPEC.replace("&", ", "), exception.getMessage());
						logFailure();
					} catch (Throwable t) {
						// Something else! Just run w/Invalid Server error
						// message
						t.printStackTrace();
						mFailureMsg = MessageFormat.format(Gatekeeper_LS.INVALID_SERVER, mFeature, SPEC.replace("&", ", "));
						logFailure();
					}
				}
			} else {
				mRefCount++;
			}
		}
	}

	private void logFailure() {
		if (StreamlinePlugin.LICENSE_ACTIVITY_ENABLED) {
			StreamlinePlugin.info(new Exception(mFailureMsg));
		}
	}

	/**
	 * Decrement the reference count and check in the license if necessary
	 */
	public void release() {
		synchronized (EXISTING) {
			// The guard stops an unacquired or already released instance from going negative or
			// checking in twice.
			if (mRefCount > 0 && --mRefCount == 0) {
				try {
					if (StreamlinePlugin.LICENSE_ACTIVITY_ENABLED) {
						StreamlinePlugin.info(new Exception("Checking in " + mFeature));
					}
					mLicense.checkin();
				} catch (Throwable t) {
					StreamlinePlugin.error(t);
				}
				// Cleared and unregistered even if checkin threw, so the next acquire checks out
				// anew.
				mLicense = null;
				EXISTING.remove(mFeature);
			}
		}
	}

	/**
	 * @return the failure
	 */
	public String getFailure() {
		return mFailureMsg;
	}

	/**
	 * Empty when nothing is checked out; the failing access is swallowed below.
	 */
	public String getInformation() {
		StringBuilder buffer = new StringBuilder();
		try {
			String str = mLicense.getFeature().getNotice();
			if (str != null) {
				buffer.append('\n');
				buffer.append(str);
			}
			str = mLicense.getFeature().getIssuer();
			if (str != null) {
				buffer.append(MessageFormat.format(Gatekeeper_LS.SUPPLIED_BY, str));
			}
		} catch (Exception e) {
			// Ignore...
		}
		return buffer.toString();
	}

	/**
	 * Version is "5.0" plus the build year and month: "5.20.0.201403121530" gives "5.0201403"; a
	 * literal "qualifier" uses today. Any other shape throws SecurityException.
	 */
	private static final String getFlexVersion() throws SecurityException {
		Dictionary<String, String> headers = StreamlinePlugin.getInstance().getBundle().getHeaders();
		String version = headers.get("Bundle-Version");
		if (version != null) {
			Pattern pattern = Pattern.compile("^\\d+\\.\\d+\\.\\d+\\.(.+)$");
			Matcher matcher = pattern.matcher(version);
			if (matcher.matches()) {
				// We have the build date
				version = matcher.replaceAll("$1");
				Date date;
				if ("qualifier".equals(version)) {
					// Use the current date!
					date = new Date();
				} else {
					SimpleDateFormat parser;
					// An underscore selects the yyyyMMdd_hhmmss form; anything unparseable throws
					// SecurityException.
					if (version.indexOf('_') != -1) {
						parser = new SimpleDateFormat("yyyyMMdd_hhmmss");
					} else {
						parser = new SimpleDateFormat("yyyyMMddhhmm");
					}
					try {
						date = parser.parse(version);
					} catch (Exception e) {
						throw new SecurityException();
					}
				}
				// Return the 5.0yyyyMM format
				SimpleDateFormat format = new SimpleDateFormat("yyyyMM");
				return "5.0" + format.format(date);
			}
		}
		// Not a valid plugin or integrity compromised
		throw new SecurityException();
	}

}
