package com.belbelio.streamline.model;

import com.belbelio.streamline.report.model.icounters.IInstructionCounterModel;
import com.belbelio.utils.function.IThrowingSupplier;

import java.io.File;

import org.eclipse.jdt.annotation.NonNull;

/**
 * Chooses between the V3 and older instruction counter models for a capture directory.
 */
public interface IInstructionCounterModelSelector {
    /**
     * @param apcDirectory The APC directory to query.
     * @return {@code true} if the given directory contains a V3 report directory and V3 reporting
     *         is enabled; {@code false} otherwise.
     */
    boolean isV3Available(@NonNull File apcDirectory);

    /**
     * Returns the model from exactly one of the two suppliers, and exceptions thrown by that
     * supplier propagate.
     */
    @NonNull
    IInstructionCounterModel select(
        @NonNull File apcDirectory,
        @NonNull IThrowingSupplier<@NonNull IInstructionCounterModel, Exception> newReportingModelSupplier,
        @NonNull IThrowingSupplier<@NonNull IInstructionCounterModel, Exception> oldReportingModelSupplier)
        throws Exception;
}
