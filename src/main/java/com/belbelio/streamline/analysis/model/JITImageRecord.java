/*
 * Provides one image backed by a single JITDump file and hands out one JIT function record per
 * code mapping. Mappings of the same JIT code share one Shared object, which is looked up before
 * the record is created. The function map is built empty, with no kallsyms shifts.
 */
package com.belbelio.streamline.analysis.model;

import com.belbelio.streamline.analysis.processor.profile.JITDumpStateBuilder;
import com.belbelio.streamline.analysis.processor.profile.JITFunctionRecord;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jdt.annotation.NonNull;

public final class JITImageRecord extends ImageRecord<JITSourcefileRecordList> {

    /**
     * One record per code mapping; repeated requests for the same mapping return the cached
     * record.
     */
    private final @NonNull Map<JITDumpStateBuilder.@NonNull JITCodeMapping, @NonNull JITFunctionRecord> jittedFunctions =
            new HashMap<>();

    /**
     * One Shared per JIT code, reused by every mapping of that code.
     */
    private final @NonNull Map<JITDumpStateBuilder.@NonNull JITCode, JITFunctionRecord.@NonNull Shared> jittedFunctionsShared =
            new HashMap<>();

    /** The image record represents the code from the one allowed original JITDump file */
    private final int imageID;

    /**
     * Creates an image instance for the JITted code from the given file
     *
     * @param captureDir the capture directory
     * @param fileName the JITDump file name, without path
     * @param idSuppliers the UID sources to assign new records
     */
    public JITImageRecord(@NonNull File captureDir, @NonNull String fileName,
            @NonNull IdSuppliers idSuppliers) {
        super(idSuppliers);

        this.sourcefileList = new JITSourcefileRecordList(idSuppliers.sourceFileIdSupplier,
                captureDir, fileName);
        // Checked only when assertions are enabled; the first entry is taken as the image either
        // way.
        assert (this.sourcefileList.getList().size() == 1) : "Single original source file expected";

        final SourcefileRecord image = this.sourcefileList.getList().get(0);
        this.imageID = image.getId();
        this.functionMap =
                new FunctionRecordMap(idSuppliers.functionIdSupplier, image);
    }

    @Override
    public @NonNull IFunctionRecord createJITFunctionRecordFor(
            JITDumpStateBuilder.@NonNull JITCodeMapping jittedCodeMapping) {
        final boolean thumb = false;
        final JITSourcefileRecordList sourcefileList = this.sourcefileList;
        assert sourcefileList != null;

        final JITFunctionRecord.@NonNull Shared shared;
        // Thumb is always false here, so every Shared is created for non-Thumb code.
        shared = jittedFunctionsShared.computeIfAbsent(jittedCodeMapping.code,
                d -> new JITFunctionRecord.Shared(sourcefileList, d, thumb));

        return jittedFunctions.computeIfAbsent(jittedCodeMapping,
                d -> new JITFunctionRecord(imageID, idSuppliers.functionIdSupplier,
                        idSuppliers.instructionIdSupplier, shared, d));
    }

    @Override
    public @NonNull List<@NonNull JITFunctionRecord> getJITFunctionRecords() {
        // A copy, so callers can change it without affecting the cache.
        return new ArrayList<>(jittedFunctions.values());
    }

}
