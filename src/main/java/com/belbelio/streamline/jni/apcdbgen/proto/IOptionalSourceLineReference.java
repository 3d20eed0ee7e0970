package com.belbelio.streamline.jni.apcdbgen.proto;

import org.eclipse.jdt.annotation.Nullable;

/**
 * Something that may have a source line.
 */
public interface IOptionalSourceLineReference
{
    /** The source line, or null when there is none. */
    @Nullable
    ISourceLineReference asSourceLineReference();

    /**
     * The source line of an object: the object itself when it is a source line, its source line
     * when it may have one, otherwise null.
     */
    static @Nullable ISourceLineReference mapObject(@Nullable Object _object)
    {
        if (_object instanceof ISourceLineReference reference)
        {
            return reference;
        }
        if (_object instanceof IOptionalSourceLineReference optional)
        {
            return optional.asSourceLineReference();
        }
        return null;
    }
}
