package com.belbelio.streamline.model.icounters.v3;

import com.belbelio.streamline.jni.apcdbgen.SourceFileProperties;
import com.belbelio.streamline.report.model.PathSubstitutionsFile;
import com.belbelio.utils.collections.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.eclipse.jdt.annotation.NonNull;

/**
 * Provider for (Source)Files. 
 */
public class SourceFileProvider {
	/**
	 * Shared placeholder for any unknown pair of image uid and source uid, so lookups never return
	 * null. It must not be modified.
	 */
	@NonNull
	static final SourceFileV3 UNKNOWN_SOURCE_FILE = new SourceFileV3(0, 0L, 0, "<anonymous>", 0L, true, null); //$NON-NLS-1$

	@NonNull
	private final HashMap<@NonNull Pair<@NonNull Long, @NonNull Long>, @NonNull SourceFileV3> sourcFilePropertiesMap = new HashMap<>();

	SourceFileProvider(@NonNull IApcReport apcReport, @NonNull PathSubstitutionsFile pathSubstitutionsFile) {
		for (SourceFileProperties entry : apcReport.getAllSoureFiles()) {
			// Keyed on both uids together. A later entry with the same pair replaces the earlier
			// one.
			Pair<@NonNull Long, @NonNull Long> key = new Pair<>(entry.imageUid, entry.sourceFileUid);
			SourceFileV3 value = new SourceFileV3((int) entry.sourceFileUid, entry.sourceFileUid, (int) entry.imageUid,
					entry.path, entry.timePoint,
					false, pathSubstitutionsFile);
			sourcFilePropertiesMap.put(key, value);
		}
	}

	/**
	 * Returns the source file with the given image uid and source uid. Do not
	 * change the data!
	 * 
	 * @param imageUid
	 * @param sourceUid
	 * @return sourceFile, which is not <code>null</code>. If an undefined source
	 *         file uid is requested, then a dummy source file is returned.
	 */
	public @NonNull SourceFileV3 getSourceFile(@NonNull Long imageUid, @NonNull Long sourceUid) {
		SourceFileV3 sourceFile = sourcFilePropertiesMap.get(new Pair<>(imageUid, sourceUid));
		if (sourceFile == null) {
			return UNKNOWN_SOURCE_FILE;
		}

		return sourceFile;
	}

	/**
	 * Returns the source files and all their properties.
	 * 
	 * @return a new list of all source files. Do not change the contained data!
	 */
	public @NonNull List<@NonNull SourceFileV3> getAllSourceFiles() {
		// A new list on each call, so callers may reorder or trim it. Its order follows the
		// HashMap and is unspecified. The SourceFileV3 objects inside are shared with the map.
		return new ArrayList<>(sourcFilePropertiesMap.values());
	}
}
