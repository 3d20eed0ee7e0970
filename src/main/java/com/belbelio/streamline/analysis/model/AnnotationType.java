package com.belbelio.streamline.analysis.model;

/**
 * The kinds of annotation a capture's log holds, each with the number the report's log file
 * stores it under.
 */
public enum AnnotationType {
    /** A text message */
    STRING(0),
    /** An image, with an optional text */
    VISUAL(1),
    /** A named point in time */
    BOOKMARK(2),
    /** Names an annotation channel */
    CHANNEL_NAME(3),
    /** Names a group of channels */
    GROUP_NAME(4),
    /** Opens a nested text region */
    STRING_PUSH(5),
    /** Closes the innermost text region */
    STRING_POP(6),
    /** A text region not tied to one thread */
    STRING_ASYNC(7),
    /** An OpenCL event */
    OPENCL(8),
    /** An error the target reported */
    ERROR(9);

    private final int m_ordinal;

    private AnnotationType(int _ordinal) {
        m_ordinal = _ordinal;
    }

    /** The number the log file stores this kind under */
    public int getOrdinal() {
        return m_ordinal;
    }
}
