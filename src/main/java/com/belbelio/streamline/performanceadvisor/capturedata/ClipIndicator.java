package com.belbelio.streamline.performanceadvisor.capturedata;

import com.belbelio.streamline.performanceadvisor.common.FatalError;

/**
 * A point in the capture given by the user to clip analysis: a time in milliseconds, or the
 * start of a frame.
 */
public class ClipIndicator {

    /** What the value counts. */
    public enum Kind {
        MILLISECONDS,
        FRAME
    }

    private final Kind kind;
    private final int value;

    public ClipIndicator(Kind _kind, int _value) {
        this.kind = _kind;
        this.value = _value;
    }

    public Kind getKind() {
        return kind;
    }

    public int getValue() {
        return value;
    }

    /**
     * The bin this indicator points at. A frame past the last one gives the end of the last
     * frame.
     */
    public int toBinIndex(FrameProvider _frames) {
        if (kind == Kind.MILLISECONDS) {
            return value;
        }
        if (value < _frames.getNumFrames()) {
            return _frames.getStartIndex(value);
        }
        if (_frames.getNumFrames() == 0) {
            throw new FatalError("No frames in capture to clip at frame " + value); //$NON-NLS-1$
        }
        return _frames.getLastFrame().getEnd();
    }

    @Override
    public String toString() {
        return kind == Kind.FRAME ? value + "f" : Integer.toString(value); //$NON-NLS-1$
    }
}
