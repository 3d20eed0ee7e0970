/*
 * Read-only holder for an ASTF trace description: creation time in milliseconds, folder name,
 * clusters, an optional pid/tid mapping file name and a syscall-collection flag. The constructor
 * takes the flag boxed and unboxes it at once, so a null Boolean throws at construction.
 */
package com.belbelio.streamline.astf.xml;

import com.belbelio.streamline.astf.ASTFClusterInfo;

import java.util.Collections;
import java.util.List;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * The contents of astf-trace.xml.
 */
public class ASTFXml {
	private final long mCreatedOnMillis;
	private final @NonNull String mAstfFolderName;
	private final @NonNull List<@NonNull ASTFClusterInfo> mClusters;
	private final @Nullable String mPidTidMappingFileName;
	private final boolean mCollectLinuxSyscalls;

	public ASTFXml(final long createdOnMillis, final @NonNull String astfFolderName,
			final @NonNull List<@NonNull ASTFClusterInfo> clusters, final @Nullable String pidTidMappingFileName,
			final @NonNull Boolean collectLinuxSyscalls) {
		mCreatedOnMillis = createdOnMillis;
		mAstfFolderName = astfFolderName;
		// A read-only view over the caller's list, not a copy, so getClusters reflects later
		// changes the caller makes to that list.
		mClusters = Collections.unmodifiableList(clusters);
		mPidTidMappingFileName = pidTidMappingFileName;
		mCollectLinuxSyscalls = collectLinuxSyscalls.booleanValue();
	}

	public long getCreatedOnMillis() {
		return mCreatedOnMillis;
	}

	public @NonNull String getAstfFolderName() {
		return mAstfFolderName;
	}

	public @NonNull List<@NonNull ASTFClusterInfo> getClusters() {
		return mClusters;
	}

	public @Nullable String getPidTidMappingFileName() {
		return mPidTidMappingFileName;
	}

	public boolean isCollectLinuxSyscalls() {
		return mCollectLinuxSyscalls;
	}
}
