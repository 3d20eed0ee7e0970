package com.belbelio.streamline.performanceadvisor.capturedata;

/**
 * One frame, as a range of 1 ms bins [start, end).
 */
public class Frame {

    private final int start;
    private final int end;

    public Frame(int _start, int _end) {
        this.start = _start;
        this.end = _end;
    }

    /** First bin of the frame. */
    public int getStart() {
        return start;
    }

    /** Bin after the last bin of the frame. */
    public int getEnd() {
        return end;
    }

    /** Time from the start of the frame to its end, in milliseconds. */
    public double getDrawTime() {
        return end - start;
    }

    /** Time the frame stayed on screen, in milliseconds: until the next frame replaced it. */
    public double getScreenTime() {
        return Math.max(1, end - start);
    }

    @Override
    public String toString() {
        return "Frame [" + start + ", " + end + ")"; //$NON-NLS-1$ //$NON-NLS-2$
    }
}
