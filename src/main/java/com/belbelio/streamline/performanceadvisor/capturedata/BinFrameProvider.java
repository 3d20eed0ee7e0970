/*
 * Builds, in execute, a table from each bin to the list position of the frame covering it. Frame
 * start and end are used as bin indices, clamped to the capture's bin count. Until execute runs
 * the table is empty, so every lookup gives -1.
 */
package com.belbelio.streamline.performanceadvisor.capturedata;

import com.belbelio.streamline.performanceadvisor.common.ProblemList;

import java.util.Arrays;

/**
 * Maps each bin to the frame it belongs to, -1 for a bin outside every frame.
 */
public class BinFrameProvider extends Provider {

    private int[] frameForBin = new int[0];

    public BinFrameProvider(CaptureData _captureData) {
        super(_captureData);
    }

    @Override
    public ProblemList initialise() {
        return new ProblemList();
    }

    @Override
    public void execute() {
        int binCount = captureData.getBinCount();
        frameForBin = new int[binCount];
        Arrays.fill(frameForBin, -1);
        int index = 0;
        for (Frame frame : captureData.getFrameProvider().getFrames()) {
            for (int bin = Math.max(0, frame.getStart()); bin < Math.min(binCount, frame.getEnd()); bin++) {
                // Where frames overlap, the later frame in the list overwrites the earlier one.
                frameForBin[bin] = index;
            }
            index++;
        }
    }

    public int getFrameIndexForBin(int _bin) {
        if (_bin < 0 || _bin >= frameForBin.length) {
            return -1;
        }
        return frameForBin[_bin];
    }
}
