/*
 * Maps a function record to header/footer data read through an instruction reader and caches each
 * result by function ID. It can also tally, per source file, how many of those functions have a
 * non-zero frame header. Profile hands it to the processor as the function lookup used during
 * database processing. Afterwards Profile calls generateCallstackWarnings, which sums the tallies
 * over each image's source files and warns about images where few functions have frames.
 */
package com.belbelio.streamline.analysis.processor.profile;

import com.belbelio.streamline.analysis.AnalysisMessages;
import com.belbelio.streamline.analysis.model.IFunctionRecord;
import com.belbelio.streamline.analysis.model.ImageRecord;
import com.belbelio.streamline.analysis.model.ImageRecordMap;
import com.belbelio.streamline.analysis.model.SourcefileRecord;
import com.belbelio.streamline.model.warnings.WarningItem;
import com.belbelio.streamline.model.warnings.Warnings.WarningSeverity;
import com.belbelio.streamline.model.warnings.Warnings.WarningType;
import com.belbelio.utils.function.IThrowingFunction;

import gnu.trove.map.TIntObjectMap;
import gnu.trove.map.hash.TIntObjectHashMap;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Reads from a {@link IInstructionReader} for a specific function.
 */
public class ProfileFunctionMap implements IThrowingFunction<@NonNull IFunctionRecord, @Nullable FunctionHeaderFooter, IOException> {

    /**
     * Counts functions seen and how many of them have a frame header; calculate gives the
     * truncated percentage.
     */
    private static class Ratio {
        private int mHasFrame;
        private int mTotal;

        protected void add(boolean hasFrame) {
            mTotal++;
            if (hasFrame) {
                mHasFrame++;
            }
        }

        protected void add(@NonNull Ratio that) {
            this.mTotal += that.mTotal;
            this.mHasFrame += that.mHasFrame;
        }

        /**
         * Integer division truncates, so 1 of 30 gives 100*1/30 = 3 and 2 of 30 gives 6. With
         * nothing counted it reports 100, so an image with no tallied functions never triggers a
         * warning.
         */
        protected int calculate() {
            if (mTotal == 0) {
                return 100;
            } else {
                return 100 * mHasFrame / mTotal;
            }
        }
    }

    /**
     * Tallies per source file, filled by apply only when collectCallstackWarnings is set.
     */
    private final @NonNull Map<@NonNull SourcefileRecord, @NonNull Ratio> fileRatios = new HashMap<>();
    private final @NonNull IInstructionReader instructionReader;
    /**
     * Cache of non-null results keyed by function ID.
     */
    private final @NonNull TIntObjectMap<FunctionHeaderFooter> functionMap = new TIntObjectHashMap<>();
    private final boolean collectCallstackWarnings;

    public ProfileFunctionMap(@NonNull IInstructionReader instructionReader, boolean collectCallstackWarnings) {
        this.instructionReader = instructionReader;
        this.collectCallstackWarnings = collectCallstackWarnings;
    }

    @Override
    public @Nullable FunctionHeaderFooter apply(@NonNull IFunctionRecord function) throws IOException {
        // A cached result returns early, so each function ID is counted in fileRatios at most
        // once.
        final FunctionHeaderFooter oldFhf = functionMap.get(function.getID());
        if (oldFhf != null) {
            return oldFhf;
        }
        final @Nullable FunctionHeaderFooter fhf = function.createFunctionHeaderFooter(instructionReader);
        // Null results are not cached, so a function that yields null is read again on every call
        // and never counted.
        if (fhf != null) {
            functionMap.put(function.getID(), fhf);
            if (collectCallstackWarnings) {
                final SourcefileRecord sfr = function.getFile();
                final Ratio ratio = fileRatios.computeIfAbsent(sfr, ignored -> new Ratio());
                // A frame header of 0 counts the function as having no frame.
                ratio.add(fhf.getFrameHeader() != 0);
            }
        }
        return fhf;
    }

    public void generateCallstackWarnings(@NonNull ImageRecordMap irm,
                                          @NonNull Consumer<@NonNull WarningItem> warningConsumer) {
        // When tallies were never collected, no warning is produced, since every ratio would
        // otherwise be empty and read as 100.
        if (!collectCallstackWarnings) {
            return;
        }
        // Each image's ratio merges the tallies of its source files; files that apply never
        // counted add nothing.
        for (Map.Entry<String, ImageRecord<?>> entry : irm.entrySet()) {
            @NonNull List<@NonNull SourcefileRecord> sourcefiles = entry.getValue().getSourceFileRecords();
            Ratio ratio = new Ratio();
            for (SourcefileRecord sfr : sourcefiles) {
                final @Nullable Ratio that = fileRatios.get(sfr);
                if (that != null) {
                    ratio.add(that);
                }
            }
            final int result = ratio.calculate();
            if (result <= 5) { // warn when at most 5% of the image's functions have a frame header
                warningConsumer
                        .accept(new WarningItem(WarningType.GATOR_PROTOCOL, WarningSeverity.MEDIUM,
                                AnalysisMessages.CALLSTACK_MISSING_TITLE, AnalysisMessages.CALLSTACK_MISSING_DESCRIPTION,
                                "\"" + entry.getKey() + "\" (" + Integer.valueOf(result) + "%)")); //$NON-NLS-1$ //$NON-NLS-2$
            }
        }
    }

}
