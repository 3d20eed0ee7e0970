package com.belbelio.streamline.jni.apcdbgen.proto;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * An executable image (program, library or kernel) named in a report. Images are equal when their
 * uids are equal.
 */
public final class ImageFile implements Comparable<@NonNull ImageFile>
{
    public final long uid;
    public final @NonNull String path;
    /** The name after the last '/' or '\\': the image's file name in the capture's images folder. */
    public final @NonNull String imageName;
    /** True for an image of 64-bit code, whose addresses need 16 hex digits. */
    public final boolean is64bit;
    /** The name, in the capture's images folder, of the file that holds the image, if any. */
    public final @Nullable String containerName;

    public ImageFile(long _uid, @NonNull String _path, boolean _is64bit)
    {
        this(_uid, _path, _is64bit, null);
    }

    public ImageFile(long _uid, @NonNull String _path, boolean _is64bit, @Nullable String _containerName)
    {
        uid = _uid;
        path = _path;
        is64bit = _is64bit;
        containerName = _containerName;
        imageName = getFileName();
    }

    /** The name after the last '/' or '\\'. */
    public @NonNull String getFileName()
    {
        final int index = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
        return index < 0 ? path : path.substring(index + 1);
    }

    @Override
    public int compareTo(@NonNull ImageFile _rhs)
    {
        final int ret = path.compareTo(_rhs.path);
        return ret != 0 ? ret : Long.compareUnsigned(uid, _rhs.uid);
    }

    @Override
    public boolean equals(Object _obj)
    {
        return _obj == this || (_obj instanceof ImageFile && ((ImageFile) _obj).uid == uid);
    }

    @Override
    public int hashCode()
    {
        return Long.hashCode(uid);
    }

    @Override
    public String toString()
    {
        return "ImageFile [uid=" + uid + ", path=" + path + "]"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }
}
