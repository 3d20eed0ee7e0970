package com.belbelio.streamline.astf;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.jdt.annotation.NonNull;

/**
 * One cluster of an ASTF capture: its name, id and cores in the order they were added.
 */
public class ASTFClusterInfo {
	private final @NonNull String mName;
	private final int mId;
	private final @NonNull List<@NonNull ASTFCoreInfo> mCores = new ArrayList<>();

	public ASTFClusterInfo(final @NonNull String name, final int id) {
		mName = name;
		mId = id;
	}

	public @NonNull String getName() {
		return mName;
	}

	public int getId() {
		return mId;
	}

	public void addCore(final @NonNull ASTFCoreInfo core) {
		mCores.add(core);
	}

	public @NonNull List<@NonNull ASTFCoreInfo> getCores() {
		return Collections.unmodifiableList(mCores);
	}
}
