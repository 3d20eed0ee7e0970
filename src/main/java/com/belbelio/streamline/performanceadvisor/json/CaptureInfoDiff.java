package com.belbelio.streamline.performanceadvisor.json;

/**
 * The capture facts of the two reports of a diff.
 */
public class CaptureInfoDiff {

    private final CaptureInfo previous;
    private final CaptureInfo current;

    public CaptureInfoDiff(CaptureInfo _previous, CaptureInfo _current) {
        this.previous = _previous;
        this.current = _current;
    }

    public CaptureInfo getPrevious() {
        return previous;
    }

    public CaptureInfo getCurrent() {
        return current;
    }
}
