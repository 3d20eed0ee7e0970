package com.belbelio.streamline.analysis.model.threads;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Where the code of a mapping comes from: a file on the target, maybe an entry inside an archive
 * such as an APK, or something that is no file at all.
 */
public interface IExecutablePath {

    /**
     * What the path names.
     */
    enum Type {
        /** A file, or an entry of an archive file */
        FILE_OR_ZIP,
        /** A mapping with no file, such as anonymous memory or the stack */
        ANONYMOUS,
    }

    /** Separates an archive's path from the entry inside it */
    @NonNull
    String ZIP_ENTRY_SEPARATOR = "!/"; //$NON-NLS-1$

    /**
     * The path of an entry inside an archive.
     */
    static @NonNull IExecutablePath createFromZipEntry(@NonNull String _zipFileName, @NonNull String _entryName) {
        return new ZipEntryPath(_zipFileName, _entryName);
    }

    /**
     * The path of a file on the target; names in brackets such as "[vdso]", and "//anon", name no
     * file.
     */
    static @NonNull IExecutablePath createFromPath(@NonNull String _path) {
        return new FilePath(_path);
    }

    @NonNull
    Type getType();

    /** The whole path; for an archive entry, the archive's path, the separator and the entry */
    @NonNull
    String getFullPath();

    /** The last element of the path, or of the entry's path */
    @NonNull
    String getBaseName();

    /** The entry's path inside the archive, or null when the path names no entry */
    @Nullable
    String getEntryPath();

    /** Whether the path names nothing that can be fetched as a file, such as "[vdso]" */
    boolean isAbstractPath();

    /**
     * For an installed Android package, such as /data/app/com.example.app-1/base.apk, its package
     * name (com.example.app); otherwise null.
     */
    @Nullable
    default String extractAndroidPackageName() {
        String path = getFullPath();
        int entry = path.indexOf(ZIP_ENTRY_SEPARATOR);
        if (entry >= 0) {
            path = path.substring(0, entry);
        }
        if (!path.endsWith(".apk")) { //$NON-NLS-1$
            return null;
        }
        int slash = path.lastIndexOf('/');
        if (slash <= 0) {
            return null;
        }
        String directory = path.substring(path.lastIndexOf('/', slash - 1) + 1, slash);
        int tilde = directory.lastIndexOf('~');
        if (tilde >= 0) {
            directory = directory.substring(tilde + 1);
        }
        int dash = directory.indexOf('-');
        return dash > 0 ? directory.substring(0, dash) : directory;
    }

    /**
     * A path on the target.
     */
    final class FilePath implements IExecutablePath {
        private final @NonNull String m_path;

        FilePath(@NonNull String _path) {
            m_path = _path;
        }

        @Override
        public @NonNull Type getType() {
            return isAbstractPath() ? Type.ANONYMOUS : Type.FILE_OR_ZIP;
        }

        @Override
        public @NonNull String getFullPath() {
            return m_path;
        }

        @Override
        public @NonNull String getBaseName() {
            return m_path.substring(m_path.lastIndexOf('/') + 1);
        }

        @Override
        public @Nullable String getEntryPath() {
            return null;
        }

        @Override
        public boolean isAbstractPath() {
            return m_path.isEmpty() || m_path.startsWith("[") || m_path.startsWith("//"); //$NON-NLS-1$ //$NON-NLS-2$
        }

        @Override
        public boolean equals(Object _obj) {
            return _obj instanceof FilePath && ((FilePath) _obj).m_path.equals(m_path);
        }

        @Override
        public int hashCode() {
            return m_path.hashCode();
        }

        @Override
        public String toString() {
            return m_path;
        }
    }

    /**
     * An entry inside an archive.
     */
    final class ZipEntryPath implements IExecutablePath {
        private final @NonNull String m_zipFileName;
        private final @NonNull String m_entryName;

        ZipEntryPath(@NonNull String _zipFileName, @NonNull String _entryName) {
            m_zipFileName = _zipFileName;
            m_entryName = _entryName;
        }

        @Override
        public @NonNull Type getType() {
            return Type.FILE_OR_ZIP;
        }

        @Override
        public @NonNull String getFullPath() {
            return m_zipFileName + ZIP_ENTRY_SEPARATOR + m_entryName;
        }

        @Override
        public @NonNull String getBaseName() {
            return m_entryName.substring(m_entryName.lastIndexOf('/') + 1);
        }

        @Override
        public @Nullable String getEntryPath() {
            return m_entryName;
        }

        @Override
        public boolean isAbstractPath() {
            return false;
        }

        @Override
        public boolean equals(Object _obj) {
            return _obj instanceof ZipEntryPath && ((ZipEntryPath) _obj).getFullPath().equals(getFullPath());
        }

        @Override
        public int hashCode() {
            return getFullPath().hashCode();
        }

        @Override
        public String toString() {
            return getFullPath();
        }
    }
}
