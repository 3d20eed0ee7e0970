/*
 * Turns samples from one or more profiling databases into output files through a writer factory,
 * then writes shared call paths and metadata once at the end. processDatabase may be called
 * repeatedly, but each data point may appear in only one call. finish() must come after all of
 * them, and once it has run both methods throw IllegalArgumentException. Sample sums per data
 * point live in memory only for one call, while the set of finished data points carries over to
 * finish() to pick the events whose metadata is written.
 */
package com.belbelio.streamline.analysis.processor.profile;

import com.belbelio.streamline.analysis.database.api.profiling.IAnalysisCodeProfilingReader;
import com.belbelio.streamline.analysis.database.api.profiling.ProfileDataPoint;
import com.belbelio.streamline.analysis.model.ImageRecordMap;
import com.belbelio.streamline.analysis.processor.timeline.ICallpathsInstructions;
import com.belbelio.utils.MapUtils;
import com.belbelio.utils.NullChecking;
import com.belbelio.utils.function.Throwing;

import gnu.trove.map.TIntLongMap;
import gnu.trove.map.hash.TIntLongHashMap;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.IntConsumer;

import org.eclipse.jdt.annotation.NonNull;

public class ProfileWriter {
    
    /**
     * Set by finish(); blocks any further processDatabase or finish call.
     */
    private boolean finished = false;

    /**
     * Data points that received samples in any processDatabase call, used to catch repeats and to
     * choose events in finish().
     */
    private final @NonNull Set<@NonNull ProfileDataPoint> finishedDataPoints = new HashSet<>();
    private final @NonNull IProfileProcessor profileProcessor;
    private final @NonNull IProfileWriterFactory writerFactory;

    public ProfileWriter(@NonNull IProfileProcessor profileProcessor, @NonNull IProfileWriterFactory writerFactory) {
        this.profileProcessor = profileProcessor;
        this.writerFactory = writerFactory;
    }

    public void finish() throws IOException {
        if (finished) {
            throw new IllegalArgumentException("Already finished");
        }
        finished = true;

        // The common file holds only the common links, while each per-source file below repeats
        // the common links before its own.
        try (ICallPathsFileWriter writer = writerFactory.createCommonCallpathsFileWriter()) {
            Throwing.forEach(profileProcessor.getCommonLinks(), writer::add);
        }
        Throwing.forEach(profileProcessor.getFunctionLinksBySource(), (source, links) -> {
            try (ICallPathsFileWriter writer = writerFactory.createCallpathsFileWriter(source)) {
                Throwing.forEach(profileProcessor.getCommonLinks(), writer::add);
                Throwing.forEach(NullChecking.neverNull(links), writer::add);
            }
        });
        // Metadata is written once per distinct event, even when several data points share it.
        Throwing.forEach(finishedDataPoints.stream().map(d -> d.event).distinct(), eventObject -> {
            try (final IProfileWriterFactory.IInstructionCounterMetadataWriter writer = writerFactory
                    .createEventMetadataWriter(eventObject)) {
                writer.write(eventObject.getProfileEventMetadata());
            }
        });
        // Source metadata covers every source that has function links, independent of which data
        // points were processed.
        Throwing.forEach(NullChecking.neverNull(profileProcessor.getFunctionLinksBySource().keySet()), sourceObject -> {
            try (final IProfileWriterFactory.IInstructionCounterSourceMetadataWriter writer = writerFactory
                    .createSourceMetadataWriter(sourceObject)) {
                writer.write(sourceObject.getProfileSourceMetadata());
            }
        });
    }

    public @NonNull ImageRecordMap getImageRecordMap() {
        return profileProcessor.getImageRecordMap();
    }

    public void processDatabase(@NonNull IntConsumer progressConsumer,
                                @NonNull IAnalysisCodeProfilingReader codeProfilingReader)
            throws IOException, InterruptedException {
        if (finished) {
            throw new IllegalArgumentException("Already finished");
        }
        progressConsumer.accept(0);
        try {
            final @NonNull Map<@NonNull ProfileDataPoint, @NonNull ICallpathsInstructions> sampleConsumerByDataPoint = new HashMap<>();
            final @NonNull Map<@NonNull ProfileDataPoint, @NonNull TIntLongMap> callpathSamplesByDataPoint = new HashMap<>();
            final @NonNull Map<@NonNull ProfileDataPoint, @NonNull TIntLongMap> instructionSamplesByDataPoint = new HashMap<>();
            // Called for each sample: writes it to the data point's timeline writer, created on
            // first use, and adds count to running sums by call-path link and by instruction. For
            // example, two samples on link 7 with counts 2 and 3 leave 7 mapped to 5. Samples with
            // a null instruction ID add to the call-path sums only.
            final IProfileProcessor.@NonNull ISampleConsumer sampleConsumer = (time, dataPoint, callpathLinkId, instructionId, count) -> {
                ICallpathsInstructions writer = MapUtils.computeIfAbsentThrows(sampleConsumerByDataPoint, dataPoint,
                        writerFactory::createTimelineWriter);
                writer.write(time, callpathLinkId, instructionId, count);
                callpathSamplesByDataPoint.computeIfAbsent(dataPoint, k -> new TIntLongHashMap())
                        .adjustOrPutValue(callpathLinkId, count, count);
                if (instructionId != null) {
                    instructionSamplesByDataPoint.computeIfAbsent(dataPoint, k -> new TIntLongHashMap())
                            .adjustOrPutValue(instructionId, count, count);
                }
            };
            try {
                profileProcessor.processDatabase(progressConsumer, codeProfilingReader, sampleConsumer);
            } finally {
                // Timeline writers are closed even when processing fails, and before the duplicate
                // check below.
                Throwing.closeAll(sampleConsumerByDataPoint.values());
            }
            // Only data points that got at least one sample are checked; one already seen in an
            // earlier call throws here, after its timeline writer was closed.
            sampleConsumerByDataPoint.keySet().forEach(e -> {
                if (!finishedDataPoints.add(e)) {
                    throw new IllegalArgumentException("Already processed " + e);
                }
            });
            // Writes each data point's summed count per call-path link.
            Throwing.forEach(callpathSamplesByDataPoint, (dataPointObject, samplesObject) -> {
                try (IProfileWriterFactory.ICallpathsBinWriter writer = writerFactory
                        .createCallpathsBinWriter(dataPointObject)) {
                    Throwing.forEach(samplesObject, writer::add);
                }
            });
            // Instruction files are dense, with one value per index from 0 up to the image record
            // map's instruction count. Indexes that got no sample are written as the map's
            // no-entry value.
            final int length = profileProcessor.getImageRecordMap().getInstructionCount();
            Throwing.forEach(instructionSamplesByDataPoint, (dataPointObject, samplesObject) -> {
                try (IProfileWriterFactory.IInstructionsBinWriter writer = writerFactory
                        .createInstructionsBinWriter(dataPointObject)) {
                    for (int i = 0; i < length; i++) {
                        writer.add(samplesObject.get(i));
                    }
                }
            });
        } finally {
            // Progress reports 100 even when processing throws.
            progressConsumer.accept(100);
        }
    }

}
