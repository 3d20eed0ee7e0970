package com.belbelio.streamline.editortabs.timeline;

import static org.junit.Assert.assertTrue;

import com.belbelio.streamline.cmdline.ReportProcessor;
import com.belbelio.streamline.common.model.Scales;
import com.belbelio.streamline.common.model.TimeUnit;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.Test;

public class ExportHeatMapDataJobTest
{
    @Test
    public void failedWriteIsReported()
    {
        // /dev/full opens but fails every write, as a full disk does: the export reports the error
        // (without a workbench, Error.show prints it) instead of passing for a success
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        PrintStream saved = System.err;
        System.setErr(new PrintStream(err, true));
        try
        {
            new ExportHeatMapDataJob(ReportProcessor.Format.COMMAS, 0, 10, new ArrayList<>(), null, "/dev/full",
                    Scales.ONE_MILLISECOND_ZOOM_LEVEL, TimeUnit.NANO_SECONDS, false).run(new NullProgressMonitor());
        }
        finally
        {
            System.setErr(saved);
        }
        assertTrue(err.toString(), err.toString().contains("/dev/full"));
    }
}
