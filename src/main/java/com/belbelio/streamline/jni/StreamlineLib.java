package com.belbelio.streamline.jni;

/**
 * Loads the native analysis library once, when the class is first used. The library is taken
 * from the file named by the system property {@value #LIBRARY_PATH_PROPERTY} when that is set,
 * otherwise by name ({@value #LIBRARY_NAME}, so lib{@value #LIBRARY_NAME}.so) from
 * java.library.path.
 */
public final class StreamlineLib
{
    /** System property holding the full path of the native library file. */
    public static final String LIBRARY_PATH_PROPERTY = "com.belbelio.streamline.jni.library"; //$NON-NLS-1$

    /** Library name looked up on java.library.path. */
    public static final String LIBRARY_NAME = "streamlinejni"; //$NON-NLS-1$

    /** True when the native library was loaded. */
    public static final boolean isLoaded = load();

    private StreamlineLib()
    {
    }

    private static boolean load()
    {
        final String path = System.getProperty(LIBRARY_PATH_PROPERTY);
        try
        {
            if (path != null && !path.isEmpty())
            {
                System.load(path);
            }
            else
            {
                System.loadLibrary(LIBRARY_NAME);
            }
            return true;
        }
        catch (UnsatisfiedLinkError | SecurityException e)
        {
            System.err.println("Streamline JNI library not loaded: " + e.getMessage()); //$NON-NLS-1$
            return false;
        }
    }
}
