package com.belbelio.streamline.performanceadvisor.common;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Reads the program's name and version from version.properties beside this class. A build whose
 * version ends in "-SNAPSHOT" or that has none is not a release build.
 */
public class VersionProvider {

    private static final String RESOURCE = "version.properties"; //$NON-NLS-1$

    private final String name;
    private final String version;

    public VersionProvider() {
        Properties properties = new Properties();
        try (InputStream in = VersionProvider.class.getResourceAsStream(RESOURCE)) {
            if (in != null) {
                properties.load(in);
            }
        } catch (IOException e) {
            // no version information; treated as a development build
        }
        this.name = properties.getProperty("name", "Performance Advisor"); //$NON-NLS-1$ //$NON-NLS-2$
        this.version = properties.getProperty("version", ""); //$NON-NLS-1$ //$NON-NLS-2$
    }

    public boolean isRelease() {
        return !version.isEmpty() && !version.endsWith("-SNAPSHOT"); //$NON-NLS-1$
    }

    /** The lines of the version banner, for picocli's help header. */
    public String[] getVersion() {
        if (version.isEmpty()) {
            return new String[] {name};
        }
        return new String[] {name, "version " + version}; //$NON-NLS-1$
    }
}
