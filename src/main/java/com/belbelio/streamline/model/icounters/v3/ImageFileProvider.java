package com.belbelio.streamline.model.icounters.v3;

import com.belbelio.streamline.jni.apcdbgen.ImageFileProperties;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jdt.annotation.NonNull;

/**
 * Provider for ImageFiles
 */
public class ImageFileProvider {
	/**
	 * Shared placeholder returned for any uid missing from the map, so callers never receive null.
	 * Every caller sees the same instance, so it must not be modified.
	 */
	@NonNull
	static final ImageFileV3 UNKNOWN_IMAGE_FILE = new ImageFileV3(0, 0L, "<anonymous>", 0L, false, false); //$NON-NLS-1$

	@NonNull
	private final HashMap<@NonNull Long, @NonNull ImageFileV3> imagePropertiesMap = new HashMap<>();

	ImageFileProvider(@NonNull IApcReport apcReport) {
		for (Map.Entry<@NonNull Long, ImageFileProperties> entry : apcReport.getAllImageFiles().entrySet()) {
			Long imageUid = entry.getKey();
			// Keys come from a map, so each uid is stored once.
			imagePropertiesMap.put(imageUid,
					new ImageFileV3(imageUid.intValue(), imageUid, entry.getValue().path, entry.getValue().timePoint,
							false, false));
		}
	}

	/**
	 * Returns the image with the given image uid. Do not change the data!
	 * 
	 * @param imageUid
	 * @return imageFile, which is not <code>null</code>. If an undefined image uid
	 *         is requested, then a dummy image is returned.
	 */
	public @NonNull ImageFileV3 getImageFile(long imageUid) {
		ImageFileV3 imageFile = imagePropertiesMap.get(Long.valueOf(imageUid));
		if (imageFile == null) {
			return UNKNOWN_IMAGE_FILE;
		}

		return imageFile;
	}

	/**
	 * Returns the image and all their properties.
	 * 
	 * @return imagePropertiesMap. Do not change the data!
	 */
	public @NonNull HashMap<@NonNull Long, @NonNull ImageFileV3> getAllImageFiles() {
		// This is the live internal map, not a copy. Any change is seen by getImageFile and by
		// every other caller.
		return imagePropertiesMap;
	}
}
