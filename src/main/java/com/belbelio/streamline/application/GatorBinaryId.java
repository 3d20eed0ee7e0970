package com.belbelio.streamline.application;

import org.eclipse.jdt.annotation.NonNull;

/**
 * A bundled daemon build: the operating system and architecture folders it sits in under
 * <install>/bin (see StreamlinePlugin.getGatord).
 */
public enum GatorBinaryId
{
    ANDROID_ARM32("android", "arm"), //$NON-NLS-1$ //$NON-NLS-2$
    ANDROID_ARM64("android", "arm64"), //$NON-NLS-1$ //$NON-NLS-2$
    ANDROID_X86_64("android", "x86_64"); //$NON-NLS-1$ //$NON-NLS-2$

    public final @NonNull String os;
    public final @NonNull String arch;

    private GatorBinaryId(@NonNull String _os, @NonNull String _arch)
    {
        os = _os;
        arch = _arch;
    }
}
