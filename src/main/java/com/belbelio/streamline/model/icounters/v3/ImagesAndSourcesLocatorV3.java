/*
 * Collects what report views need to locate images and source files, built once from an image
 * provider and a source file provider. The constructor copies all source files into a list,
 * gathers the distinct parent directories of non-binary source files, and tracks the longest name
 * seen across non-binary source files and all images. Lookups by image index go through the image
 * provider, which returns a placeholder image for unknown uids.
 */
package com.belbelio.streamline.model.icounters.v3;

import com.belbelio.io.FilePath;
import com.belbelio.streamline.report.model.IImagesAndSourcesLocator;
import com.belbelio.streamline.report.model.ISourceFile;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.jdt.annotation.NonNull;

public class ImagesAndSourcesLocatorV3 implements IImagesAndSourcesLocator {

	private final @NonNull ImageFileProvider imageFileProvider;
	private final @NonNull Set<@NonNull String> sourceDirectoriesSet;
	private final @NonNull List<@NonNull ISourceFile> sourceFileList;
	
	/**
	 * Starts empty so the first non-empty name wins; on equal lengths the earlier name stays
	 * because the comparison is strict.
	 */
	private @NonNull String largestFileName = ""; //$NON-NLS-1$

	ImagesAndSourcesLocatorV3(@NonNull ImageFileProvider imageFileProvider,
			@NonNull SourceFileProvider sourceFileProvider) {
		this.imageFileProvider = imageFileProvider;
		sourceDirectoriesSet = new HashSet<>();
		sourceFileList = new ArrayList<>(sourceFileProvider.getAllSourceFiles());
		for (SourceFileV3 sourceFile : sourceFileProvider.getAllSourceFiles()) {
			// Binary source files add neither a directory nor a name length.
			if (sourceFile.isBinary()) {
				continue;
			}

			if (sourceFile.getName().length() > largestFileName.length()) {
				this.largestFileName = sourceFile.getName();
			}

			String parentDir = FilePath.getParent(sourceFile.computeFullPath());
			// A path with no parent adds nothing, so the set holds only non-empty directories,
			// each once.
			if (parentDir != null && !parentDir.isEmpty()) {
				sourceDirectoriesSet.add(parentDir);
			}
		}
		for (ImageFileV3 imageFile : imageFileProvider.getAllImageFiles().values()) {
			if (imageFile.getName().length() > largestFileName.length()) {
				this.largestFileName = imageFile.getName();
			}
		}
	}

	public @NonNull String getSourceDirectory(int imageIndex) {
		// The int index is widened to a long uid for the map lookup; an unknown index yields the
		// path of the placeholder image.
		ImageFileV3 imageFile = imageFileProvider.getImageFile(imageIndex);
		return imageFile.getUnadjustedFullPath();
	}

	@Override
	public @NonNull List<@NonNull ISourceFile> getFiles() {
		return sourceFileList;
	}

	@Override
	public ISourceFile getFile(int imageIndex) {
		return imageFileProvider.getImageFile(imageIndex);
	}

	@Override
	public String getLargestFileName() {
		return largestFileName;
	}

	@Override
	public @NonNull List<@NonNull String> getUnadjustedSourceDirectories() {
		// Builds a fresh list on each call in hash-set order, so the indexes used by
		// getUnadjustedSourceDirectory follow that iteration order.
		return new ArrayList<>(sourceDirectoriesSet);
	}

	public @NonNull String getUnadjustedSourceDirectory(int dirIndex) {
		List<String> list = getUnadjustedSourceDirectories();
		// A negative index, or one at or past the end, gives the empty string instead of throwing.
		if (dirIndex >= 0 && dirIndex < list.size()) {
			return list.get(dirIndex);
		}
		return ""; //$NON-NLS-1$
	}
}
