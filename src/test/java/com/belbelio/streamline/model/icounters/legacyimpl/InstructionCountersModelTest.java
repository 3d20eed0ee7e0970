/*
 * Converts perf.data, analyses the result from the command line, opens it as an Analysis, and
 * compares two sample counts. The first count sums Self over every function of the default
 * instruction counter source. The second adds up the total samples of the data that the range
 * query returns for the whole capture. The two must agree and be above zero, and a range from -2
 * to -1, before the capture, must return an empty list.
 */
package com.belbelio.streamline.model.icounters.legacyimpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belbelio.streamline.cmdline.CmdLine;
import com.belbelio.streamline.common.report.model.ResolutionMode;
import com.belbelio.streamline.jni.StreamlineLib;
import com.belbelio.streamline.jni.common.CancellationPredicate;
import com.belbelio.streamline.jni.reportmodel.icounters.IInstructionCounterSource;
import com.belbelio.streamline.model.Analysis;
import com.belbelio.streamline.perf.Convert;
import com.belbelio.streamline.report.model.SamplesData;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.preference.PreferenceStore;
import org.junit.Test;

/**
 * The samples of a time range that the Timeline's samples panel shows, on a perf.data import
 * (tests/data/perf.data): all of them in the whole capture, none in a range before it.
 */
public class InstructionCountersModelTest
{
    @Test
    public void samplesOfARange() throws Throwable
    {
        // The library path is set before any native call is made.
        System.setProperty(StreamlineLib.LIBRARY_PATH_PROPERTY, new File("target/native/libstreamlinejni.so").getAbsolutePath());
        final Path apc = Files.createTempDirectory("samples").resolve("perf.data.apc");
        Convert.main(new String[] { "-64", "tests/data/perf.data", apc.getParent().toString() });
        // The capture has to be analysed before an Analysis can open it; 0 is the only return
        // value the test accepts.
        assertEquals(0, new CmdLine().analyze(ResolutionMode.NORMAL, List.of(apc.toString())));
        final Analysis analysis = new Analysis(apc.toFile(), new NullProgressMonitor(), new CancellationPredicate(), true,
                new PreferenceStore(), Collections::emptyList);

        final IInstructionCounterSource source = analysis.getInstructionCounterModel().getDefaultSource();
        // The false argument selects Self rather than Total; a function whose sum is null counts
        // as 0.
        final long samples = source.getSymbols().stream()
                .map(f -> f.sumOf(source.getActiveReportData().getTopCallpathsMetricSupplier(false), false))
                .mapToLong(v -> v != null ? v.value() : 0).sum();
        // A start of 0 and an end of Long.MAX_VALUE / 1000 cover the whole capture; call() runs
        // the recompute on this thread and returns its list.
        final List<SamplesData> all = analysis.getInstructionCounterModel()
                .createRecomputeCSMSamplesData(new CancellationPredicate(), null, 0, Long.MAX_VALUE / 1000, false, false, false, false)
                .call();
        assertTrue(samples > 0);
        // Each SamplesData contributes its total, and together they must equal the per-function
        // Self sum.
        assertEquals(samples, all.stream().mapToLong(SamplesData::getTotalSamples).sum());
        assertEquals(0, analysis.getInstructionCounterModel()
                .createRecomputeCSMSamplesData(new CancellationPredicate(), null, -2, -1, false, false, false, false).call().size());
    }
}
