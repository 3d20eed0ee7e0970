/*
 * Identifies a source file by uid, referencing image and path, and serves as its own source
 * reference. Files sort by bare name ignoring case, then by full path. Names and parent paths are
 * split at the last '/' or '\'.
 */
package com.belbelio.streamline.jni.apcdbgen.proto;

import org.eclipse.jdt.annotation.NonNull;

public final class SourceFile implements Comparable<@NonNull SourceFile>, IBasicSourceReference
{
	public final long uid;
	public final @NonNull ImageFile referencingImage;
	public final @NonNull String filePath;

	public SourceFile(long uid, @NonNull ImageFile referencingImage, @NonNull String filePath)
	{
		this.uid = uid;
		this.referencingImage = referencingImage;
		this.filePath = filePath;
	}

	@Override
	public int compareTo(@NonNull SourceFile rhs)
	{
		// Names compare ignoring case, so "src/Main.c" and "lib/main.c" tie and the full path then
		// puts lib first. uid and image are not compared.
		int ret = getFileName().compareToIgnoreCase(rhs.getFileName());
		if (ret != 0)
		{
			return ret;
		}

		ret = this.filePath.compareTo(rhs.filePath);
		if (ret != 0)
		{
			return ret;
		}

		return 0;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (obj == this)
		{
			return true;
		}
		else if (obj instanceof SourceFile)
		{
			return equals((SourceFile)obj);
		}
		else
		{
			return false;
		}
	}

	public boolean equals(@NonNull SourceFile rhs)
	{
		return this.uid == rhs.uid &&
			this.referencingImage.equals(rhs.referencingImage) &&
			this.filePath.equals(rhs.filePath);
	}

	public @NonNull String getFileName()
	{
		// Takes whichever separator occurs last: in "dir\sub/file.c" that is '/', giving "file.c".
		// A path with no separator is returned whole.
		int index = Math.max(filePath.lastIndexOf('/'), filePath.lastIndexOf('\\'));
		if (index < 0)
		{
			return filePath;
		}
		else
		{
			return filePath.substring(index + 1);
		}
	}

	public @NonNull String getParentPath()
	{
		// Same split as getFileName: "dir\sub/file.c" gives "dir\sub", and a path with no
		// separator gives an empty string.
		int index = Math.max(filePath.lastIndexOf('/'), filePath.lastIndexOf('\\'));
		if (index < 0)
		{
			return "";
		}
		else
		{
			return filePath.substring(0, index);
		}
	}

	@Override
	public @NonNull SourceFile getSourceFile()
	{
		return this;
	}

	@Override
	public int hashCode()
	{
		return Long.hashCode(this.uid);
	}

	@Override
	public String toString()
	{
		return "SourceFile [uid=" + this.uid +
			", referencingImage=" + this.referencingImage +
			", filePath=" + this.filePath + "]";
	}
}
