/*
 * Names a line within a SourceFile and acts as a source reference to that file. Locations order by
 * file, then by line number. Equality and hashing combine the file's own equality or hash with the
 * line.
 */
package com.belbelio.streamline.jni.apcdbgen.proto;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

public final class SourceLocation implements Comparable<@NonNull SourceLocation>, IBasicSourceReference
{
	/**
	 * Null-tolerant check: two nulls are equal, but one null against a location is not.
	 */
	public static boolean equals(@Nullable SourceLocation lhs, @Nullable SourceLocation rhs)
	{
		if (lhs == rhs)
		{
			return true;
		}
		else if (lhs != null && rhs != null)
		{
			return lhs.equals(rhs);
		}
		else
		{
			return false;
		}
	}

	public final @NonNull SourceFile sourceFile;

	public final int lineNo;

	public SourceLocation(long fileUid, @NonNull ImageFile referencingImage, @NonNull String filePath, int lineNo)
	{
		// Builds a new SourceFile from the raw parts, so callers need not create one first.
		this(new SourceFile(fileUid, referencingImage, filePath), lineNo);
	}

	public SourceLocation(@NonNull SourceFile sourceFile, int lineNo)
	{
		this.sourceFile = sourceFile;
		this.lineNo = lineNo;
	}

	@Override
	public int compareTo(@NonNull SourceLocation rhs)
	{
		int ret = this.sourceFile.compareTo(rhs.sourceFile);
		if (ret != 0)
		{
			return ret;
		}

		ret = Integer.compare(this.lineNo, rhs.lineNo);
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
		else if (obj instanceof SourceLocation)
		{
			return equals((SourceLocation)obj);
		}
		else
		{
			return false;
		}
	}

	public boolean equals(@NonNull SourceLocation rhs)
	{
		return this.lineNo == rhs.lineNo && this.sourceFile.equals(rhs.sourceFile);
	}

	@Override
	public @NonNull SourceFile getSourceFile()
	{
		return this.sourceFile;
	}

	@Override
	public int hashCode()
	{
		return this.sourceFile.hashCode() * 31 ^ Integer.hashCode(this.lineNo);
	}

	@Override
	public String toString()
	{
		return "SourceLocation [sourceFile=" + this.sourceFile + ", lineNo=" + this.lineNo + "]";
	}

}
