package com.belbelio.streamline.analysis.model.cam;

import com.belbelio.streamline.jni.apcdbgen.proto.ICAMJob;

import java.util.Set;

import org.eclipse.jdt.annotation.NonNull;

/**
 * The jobs of the activity maps the user has selected, shared by the views that show them.
 */
public interface ICAMJobSelection {
    @NonNull
    Set<@NonNull ICAMJob> getSelectedJobs();

    void setSelectedJobs(@NonNull Set<@NonNull ICAMJob> _jobs);
}
