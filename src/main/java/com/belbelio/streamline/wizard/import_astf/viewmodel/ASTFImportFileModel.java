package com.belbelio.streamline.wizard.import_astf.viewmodel;

import com.belbelio.utils.collections.Pair;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * One ASTF trace file chosen for import, with the cluster and core it was traced on. A file whose
 * name ends in _&lt;cluster&gt;_&lt;core&gt; (before any extension) starts with those ids, any
 * other file with cluster 0 and core 0.
 */
public class ASTFImportFileModel {
    /** A name such as trace_1_3.astf: cluster 1, core 3. */
    private static final Pattern CLUSTER_CORE_PATTERN = Pattern.compile(".*_(\\d+)_(\\d+)(\\.[^.]*)?$"); //$NON-NLS-1$

    private final @NonNull File file;
    private @Nullable Integer clusterId;
    private @Nullable Integer coreId;

    public ASTFImportFileModel(final @NonNull File file) {
        this.file = file;
        final Pair<Integer, Integer> fromName = clusterAndCoreFromFileName(file.getName());
        this.clusterId = fromName.first;
        this.coreId = fromName.second;
    }

    private static @NonNull Pair<Integer, Integer> clusterAndCoreFromFileName(final @NonNull String name) {
        final Matcher matcher = CLUSTER_CORE_PATTERN.matcher(name);
        if (matcher.matches()) {
            try {
                return new Pair<>(Integer.valueOf(matcher.group(1)), Integer.valueOf(matcher.group(2)));
            } catch (final NumberFormatException e) {
                // Too large to be an id
            }
        }
        return new Pair<>(Integer.valueOf(0), Integer.valueOf(0));
    }

    public @NonNull File getFile() {
        return file;
    }

    public @NonNull String getFilePath() {
        return file.getAbsolutePath();
    }

    public @NonNull String getFileName() {
        return file.getName();
    }

    public @Nullable Integer getClusterId() {
        return clusterId;
    }

    public void setClusterId(final @Nullable Integer clusterId) {
        this.clusterId = clusterId;
    }

    public @Nullable Integer getCoreId() {
        return coreId;
    }

    public void setCoreId(final @Nullable Integer coreId) {
        this.coreId = coreId;
    }

    /**
     * The current cluster and core ids.
     */
    public @NonNull Pair<Integer, Integer> getClusterAndCore() {
        return new Pair<>(clusterId, coreId);
    }

    /**
     * Sets the ids to the saved pair, or, when there is none, to those the file name gives.
     */
    public void updateClusterAndCoreFromSavedOrFilename(final @Nullable Pair<Integer, Integer> saved) {
        final Pair<Integer, Integer> values = saved != null ? saved : clusterAndCoreFromFileName(file.getName());
        clusterId = values.first;
        coreId = values.second;
    }
}
