package com.belbelio.streamline.protocol.capture.apc.io;

import org.eclipse.jdt.annotation.NonNull;

/**
 * One frame of an APC capture, as its length prefix delimits it.
 */
public final class APCFrame {
    private final byte @NonNull [] m_data;

    public APCFrame(byte @NonNull [] _data) {
        m_data = _data;
    }

    public byte @NonNull [] getData() {
        return m_data;
    }

    public int size() {
        return m_data.length;
    }
}
