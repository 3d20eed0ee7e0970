package com.belbelio.streamline.performanceadvisor.analyser;

import static org.junit.Assert.assertArrayEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import com.belbelio.streamline.performanceadvisor.capturedata.Frame;
import com.belbelio.streamline.performanceadvisor.section.PartialColumnList;

/**
 * A series binned per frame and smoothed over a sliding window.
 */
public class BinnedDataPerFrameTest
{
    @Test
    public void leadingFramesAreAveragedOverTheFollowingFrames()
    {
        List<Frame> frames = new ArrayList<>();
        List<double[]> values = new ArrayList<>();
        for (int i = 0; i < 6; i++)
        {
            frames.add(new Frame(i * 10, i * 10 + 10));
            values.add(new double[] {i + 1});
        }
        BinnedDataPerFrame binned = new BinnedDataPerFrame(frames, 0, 60, 2);
        binned.addSeriesData("Cycles", values);

        PartialColumnList columns = binned.doBinningPerFrame("Cycles");

        // Frames 0 and 1 have no two frames before them, so they take the mean of themselves and the next.
        assertArrayEquals(new double[] {1.5, 2.5, 2.5, 3.5, 4.5, 5.5}, columns.getColumns().get(0), 0.0);
    }
}
