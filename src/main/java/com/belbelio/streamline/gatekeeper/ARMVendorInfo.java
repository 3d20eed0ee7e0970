/*
 * Supplies the license library with this vendor's name and keys, and on construction puts the
 * folder holding the platform's native license library at the front of the native search path of
 * the class loader that loaded VendorInfo. The constructor calls run directly, or through
 * AccessController.doPrivileged when a security manager is installed, and then turns on native
 * host IDs. Any failure is reported, not thrown.
 */
package com.belbelio.streamline.gatekeeper;

import com.belbelio.streamline.application.StreamlinePlugin;
import com.macrovision.flexlm.FlexlmException;
import com.macrovision.flexlm.VendorInfo;
import com.macrovision.flexlm.misc.FlexlmPublicKey;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URI;
import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PublicKey;

import org.eclipse.core.runtime.FileLocator;

public class ARMVendorInfo extends VendorInfo implements PrivilegedAction<Object> {

	public ARMVendorInfo() throws FlexlmException {
		try {
			if (System.getSecurityManager() == null) {
				run();
			} else {
				AccessController.doPrivileged(this);
			}
			useNativeHostIds(true, null);
		} catch (Throwable t) {
			// Just report it
			StreamlinePlugin.error(t);
		}
	}

	@Override
	public Object run() {
		// Manually insert native library location into the parent class loader
		try {
			Field usr_paths = ClassLoader.class.getDeclaredField("usr_paths");
			usr_paths.setAccessible(true);

			ClassLoader cl = VendorInfo.class.getClassLoader();
			String[] paths = (String[]) usr_paths.get(cl);
			// The new array is one slot longer and the existing entries are copied from index 1,
			// so slot 0 is left for the library folder and it is searched first.
			String[] newPaths = new String[paths.length + 1];
			System.arraycopy(paths, 0, newPaths, 1, paths.length);

			String osName = System.getProperty("os.name");
			String arch = System.getProperty("os.arch");
			// Only x86 and i386 map to x86; any other architecture, such as amd64 or aarch64, maps
			// to x86_64.
			if ("x86".equals(arch) || "i386".equals(arch)) {
				arch = "x86";
			} else {
				arch = "x86_64";
			}

			String location;

			// For example, Windows on amd64 gives "x86_64/lmgr11.dll", which getResource resolves
			// relative to this class's package.
			if (osName.startsWith("Win")) {
				location = arch + "/" + "lmgr11.dll";
			} else if (osName.startsWith("Linux")) {
				location = arch + "/" + "liblmgr11.so";
			} else if (osName.startsWith("Mac")) {
				location = arch + "/" + "liblmgr11.dylib";
			} else {
				// Default to Linux naming
				location = arch + "/" + "liblmgr11.so";
			}

			URL url = getClass().getResource(location);
			// Location of this bundle
			url = FileLocator.toFileURL(url);

			// Create the URL as path / File so that the path string is
			// pretty
			String str = url.toExternalForm();
			// Spaces are escaped so the URI constructor accepts the path; any other character it
			// rejects throws, and the catch below reports it.
			str = str.replace(" ", "%20"); //$NON-NLS-1$ //$NON-NLS-2$
			URI uri = new URI(str);

			File file = new File(uri);
			// Only the parent folder is stored, because the search path lists directories, not
			// files.
			String libLocation = file.getParentFile().getAbsolutePath();
			newPaths[0] = libLocation;
			usr_paths.set(cl, newPaths);
		} catch (Exception e1) {
			StreamlinePlugin.error(e1);
		}
		return null;
	}

	@Override
	public String getVendorName() {
		return "armlmd"; //$NON-NLS-1$
	}

	@Override
	public PublicKey getPublicKey(int nStrength) {
		// Strengths other than 2, 3 or 4 get null.
		switch (nStrength) {
		case 2:
			return new FlexlmPublicKey(getVendorName(), "648E0DED14D6D35B5EECC94B6DB40687"); //$NON-NLS-1$
		case 3:
			return new FlexlmPublicKey(getVendorName(), "63903CCA776C6EC841A3719BF14797B2A6328EFE1D2F"); //$NON-NLS-1$
		case 4:
			return new FlexlmPublicKey(getVendorName(), "64EE9C46C43ED20B3B0495CE7E6D2A863FDC7D25E2695EAC2A068769CD13FF"); //$NON-NLS-1$
		default:
			return null;
		}
	}

	@Override
	public int[] getEncryptionSeeds() {
		// Placeholder values
		return new int[] { 0, 0 };
	}

	@Override
	public int[] getVendorKeys() {
		// Placeholder values
		return new int[] { 0, 0, 0, 0 };
	}

	/**
	 * 4 matches the strongest key that getPublicKey offers.
	 */
	@Override
	public int getDefaultStrength() {
		// Always default to strongest encryption
		return 4;
	}

	@Override
	public int[] getCroKeys() {
		// Placeholder values
		return new int[] {
			0,
			0
		};
	}
}
