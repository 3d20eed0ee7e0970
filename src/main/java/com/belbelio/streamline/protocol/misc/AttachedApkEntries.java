/*
 * Finds the regular files directly inside a capture folder whose names end in .apk in any case,
 * once at construction, and keeps them sorted behind a read-only view.
 */
package com.belbelio.streamline.protocol.misc;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.jdt.annotation.NonNull;

/**
 * The Android packages (.apk) placed in a capture folder, from which code in packaged libraries is
 * read.
 */
public class AttachedApkEntries {
    private static final @NonNull String APK_EXTENSION = ".apk"; //$NON-NLS-1$

    private final @NonNull List<@NonNull File> m_apkFiles = new ArrayList<>();

    public AttachedApkEntries(@NonNull File _captureDirectory) {
        // listFiles gives null for a missing folder or a read error, which leaves the list empty.
        File[] files = _captureDirectory.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isFile() && file.getName().toLowerCase().endsWith(APK_EXTENSION)) {
                    m_apkFiles.add(file);
                }
            }
        }
        // listFiles returns names in no set order; sorting by path keeps the order the same from
        // run to run.
        Collections.sort(m_apkFiles);
    }

    public @NonNull List<@NonNull File> getApkFiles() {
        return Collections.unmodifiableList(m_apkFiles);
    }

    public boolean hasApksAttached() {
        return !m_apkFiles.isEmpty();
    }
}
