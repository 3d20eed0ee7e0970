package com.belbelio.streamline.barmancfg.configuration;

import java.io.IOException;

import org.eclipse.jdt.annotation.NonNull;

/**
 * Where the bare-metal agent stores or sends its data; its XML value is the text of the
 * data-store element.
 */
public enum DataStorageBackend {
    /** A buffer in target memory that is read out by the debugger. */
    LINEAR_RAM_BUFFER("linear-ram-buffer"),
    /** A circular buffer in target memory. */
    CIRCULAR_RAM_BUFFER("circular-ram-buffer"),
    /** The System Trace Macrocell. */
    STM_INTERFACE("stm"),
    /** The Instrumentation Trace Macrocell. */
    ITM_INTERFACE("itm"),
    /** A user supplied streaming interface. */
    STREAMING_INTERFACE("streaming"),
    /** A user supplied storage backend. */
    USER_SUPPLIED("user-supplied");

    private final @NonNull String xmlValue;

    private DataStorageBackend(@NonNull String xmlValue) {
        this.xmlValue = xmlValue;
    }

    public @NonNull String getXmlValue() {
        return xmlValue;
    }

    public static @NonNull DataStorageBackend parseXmlElementText(String text) throws IOException {
        for (DataStorageBackend value : values()) {
            if (value.xmlValue.equals(text)) {
                return value;
            }
        }
        throw new IOException(String.format("Invalid data store: '%s'", text));
    }
}
