package com.belbelio.streamline.analysis.gator;

import org.eclipse.jdt.annotation.NonNull;

/**
 * The daemon versions this program is built for.
 */
public final class GatorProtocolVersionConstants {
    /** The newest released version; captures and agents up to it are supported */
    public static final @NonNull GatorProtocolVersion CURRENT_RELEASED_VERSION = new GatorProtocolVersion(900);
    /** The version under development after it */
    public static final @NonNull GatorProtocolVersion NEXT_DEVELOPMENT_VERSION = new GatorProtocolVersion(910);

    private GatorProtocolVersionConstants() {
    }
}
