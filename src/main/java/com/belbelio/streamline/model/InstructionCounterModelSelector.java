/*
 * Picks which instruction-counter model to build for an APC directory. The new-format supplier is
 * used only when V3 reporting is enabled and a "report-new" entry exists in the directory;
 * otherwise the old-format supplier is used. Only the chosen supplier is invoked, and any
 * exception it throws propagates to the caller.
 */
package com.belbelio.streamline.model;

import com.belbelio.streamline.analysis.database.stream.factory.AnalysisDatabaseFactory;
import com.belbelio.streamline.report.model.icounters.IInstructionCounterModel;
import com.belbelio.utils.function.IThrowingSupplier;

import java.io.File;
import java.util.function.Supplier;

import org.eclipse.jdt.annotation.NonNull;

public class InstructionCounterModelSelector implements IInstructionCounterModelSelector {
    private static final String REPORT_V3_DIR_NAME = "report-new";
    private final @NonNull Supplier<@NonNull Boolean> mV3ReportingEnabled;

    public InstructionCounterModelSelector() {
        // By default the enabled flag comes from `StreamlineReportingV3.useV3Report`, which is
        // evaluated on each check rather than once at construction.
        this(StreamlineReportingV3::useV3Report);
    }

    public InstructionCounterModelSelector(
        @NonNull Supplier<@NonNull Boolean> v3ReportingEnabled) {
        mV3ReportingEnabled = v3ReportingEnabled;
    }

    @Override
    public @NonNull IInstructionCounterModel select(
        @NonNull File apcDirectory,
        @NonNull IThrowingSupplier<@NonNull IInstructionCounterModel, Exception> newReportingModelSupplier,
        @NonNull IThrowingSupplier<@NonNull IInstructionCounterModel, Exception> oldReportingModelSupplier)
        throws Exception {
        if (isV3Available(apcDirectory)) {
            if (AnalysisDatabaseFactory.ENABLE_V3_LOGGING) {
                System.out.println("Found V3 reporting directory, using appropriate model");
            }
            return newReportingModelSupplier.get();
        }
        return oldReportingModelSupplier.get();
    }

    @Override
    public boolean isV3Available(@NonNull File apcDirectory) {
        // Only existence is tested, so a plain file with this name also counts. The flag is read
        // first, and the file-system check runs only when V3 reporting is enabled.
        File v3ReportDir = new File(apcDirectory, REPORT_V3_DIR_NAME);
        if (mV3ReportingEnabled.get() && v3ReportDir.exists()) {
            return true;
        } else {
            return false;
        }
    }
}
