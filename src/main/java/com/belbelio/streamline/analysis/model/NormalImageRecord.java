/*
 * Provides one image read from a binary file. The constructor builds its source file list, then
 * reads all functions and instructions into a FunctionRecordMap, so it can throw I/O or
 * interruption errors. JIT requests do not apply: the JIT record list is empty and creating a
 * record throws.
 */
package com.belbelio.streamline.analysis.model;

import com.belbelio.streamline.analysis.processor.profile.InstructionWriter;
import com.belbelio.streamline.analysis.processor.profile.JITDumpStateBuilder;
import com.belbelio.streamline.analysis.processor.profile.JITFunctionRecord;

import gnu.trove.map.TLongObjectMap;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.eclipse.jdt.annotation.NonNull;

public final class NormalImageRecord extends ImageRecord<XmlSourcefileRecordList> {

    public NormalImageRecord(@NonNull File captureDir, @NonNull File inputPath, @NonNull TLongObjectMap<Map<@NonNull String, @NonNull ProfilerKernelModule>> modules,
            @NonNull String moduleName, @NonNull InstructionWriter output, @NonNull IdSuppliers idSuppliers) throws IOException, InterruptedException {
        super(idSuppliers);

        this.sourcefileList = new XmlSourcefileRecordList(idSuppliers.sourceFileIdSupplier,
                captureDir, inputPath);
        // Must follow the source file list, which the reading map uses to resolve file UIDs.
        this.functionMap = new FunctionRecordMap(inputPath, this.sourcefileList, modules,
                moduleName, idSuppliers.functionIdSupplier, idSuppliers.instructionIdSupplier,
                output);
    }

    @Override
    public @NonNull List<@NonNull JITFunctionRecord> getJITFunctionRecords() {
        return Collections.emptyList();
    }

    @Override
    public @NonNull IFunctionRecord createJITFunctionRecordFor(JITDumpStateBuilder.@NonNull JITCodeMapping jittedCodeMapping) {
        // Every call ends in an AssertionError, whatever mapping is passed.
        throw new AssertionError("Not valid for NormalImageRecord");
    }
}
