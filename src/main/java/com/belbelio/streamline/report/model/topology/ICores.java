package com.belbelio.streamline.report.model.topology;

import com.belbelio.streamline.common.model.topology.ProcessingElementReference;
import com.belbelio.streamline.report.model.pe.ProcessingElementTopology;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * The cores of a capture, by their index in the cores table.
 */
public interface ICores
{
    int getNumCores();

    /**
     * @return the index of the core in the cores table, negative if it is not there
     */
    int getCoreIndex(@NonNull ProcessingElementReference _peReference);

    @Nullable
    String getCoreClusterLabel(int _coreIndex);

    /**
     * @return the core's number counted from the first core of its cluster
     */
    int getRelativeCoreId(int _coreIndex);

    @Nullable
    ProcessingElementTopology getProcessingElementTopology(int _coreIndex);

    @Nullable
    ProcessingElementReference getProcessingElementReference(int _coreIndex);

    @NonNull
    ProcessingElementReference @NonNull [] getProcessingElementReferences();
}
