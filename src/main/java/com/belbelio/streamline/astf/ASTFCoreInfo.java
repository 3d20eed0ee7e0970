/*
 * Describes one core of an ASTF capture: identity values fixed at construction, plus a list of
 * data file paths that grows through addAstfDataFile. Readers get the paths as a read-only view in
 * the order they were added, so every addition goes through this class.
 */
package com.belbelio.streamline.astf;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.jdt.annotation.NonNull;

/**
 * One core of an ASTF capture: its name, id, CPU id, id within its cluster and its trace files.
 */
public class ASTFCoreInfo {
	private final @NonNull String mName;
	private final int mId;
	private final int mCpuId;
	private final int mRelativeId;
	private final @NonNull List<@NonNull String> mDataFilePaths = new ArrayList<>();

	public ASTFCoreInfo(final @NonNull String name, final int id, final int cpuId, final int relativeId) {
		mName = name;
		mId = id;
		mCpuId = cpuId;
		mRelativeId = relativeId;
	}

	public @NonNull String getName() {
		return mName;
	}

	public int getId() {
		return mId;
	}

	public int getCpuId() {
		return mCpuId;
	}

	public int getRelativeId() {
		return mRelativeId;
	}

	public void addAstfDataFile(final @NonNull String path) {
		mDataFilePaths.add(path);
	}

	public @NonNull List<@NonNull String> getASTFDataFilePaths() {
		return Collections.unmodifiableList(mDataFilePaths);
	}
}
