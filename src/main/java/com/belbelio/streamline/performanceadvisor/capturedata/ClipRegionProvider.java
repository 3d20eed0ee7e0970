package com.belbelio.streamline.performanceadvisor.capturedata;

import com.belbelio.streamline.performanceadvisor.common.FatalError;
import com.belbelio.streamline.performanceadvisor.common.ProblemList;

/**
 * The part of the capture the user asked to analyse. Without clip options it runs from the start
 * of the first frame to the end of the last.
 */
public class ClipRegionProvider extends Provider {

    private final ClipIndicator startIndicator;
    private final ClipIndicator endIndicator;
    private Region clipRegion;

    public ClipRegionProvider(CaptureData _captureData, ClipIndicator _start, ClipIndicator _end) {
        super(_captureData);
        this.startIndicator = _start;
        this.endIndicator = _end;
    }

    @Override
    public ProblemList initialise() {
        ProblemList problems = new ProblemList();
        FrameProvider frames = captureData.getFrameProvider();
        int binCount = captureData.getBinCount();
        int start = 0;
        int end = binCount;
        if (frames.getNumFrames() > 0) {
            start = frames.getFirstFrame().getStart();
            end = frames.getLastFrame().getEnd();
        }
        if (startIndicator != null) {
            start = Math.max(start, startIndicator.toBinIndex(frames));
        }
        if (endIndicator != null) {
            end = Math.min(end, endIndicator.toBinIndex(frames));
        }
        end = Math.min(end, binCount);
        if (start >= end) {
            throw new FatalError("Clip start " + start + " ms is not before clip end " + end + " ms.");
        }
        clipRegion = new Region("Clip", start, end); //$NON-NLS-1$
        return problems;
    }

    @Override
    public void execute() {
        // the clip region is fixed in initialise
    }

    public Region getClipRegion() {
        return clipRegion;
    }

    public boolean isClipped() {
        return startIndicator != null || endIndicator != null;
    }
}
