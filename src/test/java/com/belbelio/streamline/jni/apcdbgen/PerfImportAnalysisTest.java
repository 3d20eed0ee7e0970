/*
 * Converts a perf.data recording into an .apc capture with the command-line converter, runs the
 * database generator on it, and reads back two generated files. The library path property is set
 * before StreamlineLib is first used, so the library checked is the one the build writes under
 * target/native. Generation runs on a single-thread executor with a progress monitor that ignores
 * every callback. The test then asserts success, a stop time other than zero in db/state.xml, and
 * at least one thread element in report/applications.xml.
 */
package com.belbelio.streamline.jni.apcdbgen;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belbelio.streamline.jni.StreamlineLib;
import com.belbelio.streamline.jni.common.IProgressMonitor;
import com.belbelio.streamline.perf.Convert;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.Test;

/**
 * The analysis of a perf.data import (tests/data/perf.data) with the stand-in native library the
 * build makes: its duration and threads come from the perf records.
 */
public class PerfImportAnalysisTest
{
    @Test
    public void perfImportHasDurationAndThreads() throws Throwable
    {
        System.setProperty(StreamlineLib.LIBRARY_PATH_PROPERTY, new File("target/native/libstreamlinejni.so").getAbsolutePath());
        assertTrue(StreamlineLib.isLoaded);
        final File out = Files.createTempDirectory("perf").toFile();
        // The converter gets the input file and the output directory; the capture it writes there
        // is looked up below as perf.data.apc.
        Convert.main(new String[] { "-64", "tests/data/perf.data", out.getPath() });
        final File apc = new File(out, "perf.data.apc");
        final ExecutorService executor = Executors.newSingleThreadExecutor();
        // The factory ignores the name it is given and returns a monitor whose callbacks do
        // nothing, so progress and warnings are dropped.
        final AnalysisResult result = new ApcDbGenerator(new AnalysisOptions(true, true, false, false, false, null), apc, executor,
                _name -> new IProgressMonitor()
                {
                    @Override
                    public void done()
                    {
                    }

                    @Override
                    public void updateLabel(String _label)
                    {
                    }

                    @Override
                    public void updatePercent(int _percent)
                    {
                    }

                    @Override
                    public void warning(String _warning)
                    {
                    }
                }).generateDb();
        // The executor is shut down only after generateDb has returned its result.
        executor.shutdown();
        // The result's text is the failure message, so a failed generation shows why.
        assertTrue(result.toString(), result.isSuccessful());
        final String state = Files.readString(new File(apc, "db/state.xml").toPath());
        // The whole state file is the failure message; a stop_time of "0" would mean the capture
        // duration was not taken from the perf records.
        assertFalse(state, state.contains("stop_time=\"0\""));
        // The trailing space makes the match an opening thread element rather than any longer tag
        // name.
        assertTrue(Files.readString(new File(apc, "report/applications.xml").toPath()).contains("<thread "));
    }
}
