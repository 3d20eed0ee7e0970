package com.belbelio.streamline.protocol.capture.apc.live;

import com.belbelio.eclipse.toolkit.utility.io.Compression;
import com.belbelio.streamline.analysis.live.LiveProtocolEventStream;
import com.belbelio.streamline.protocol.capture.apc.io.APCFrame;
import com.belbelio.streamline.protocol.capture.apc.pass_one.IAPCPassOne;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import org.eclipse.jdt.annotation.NonNull;

/**
 * The first pass over a live capture's frames: reads the block counters, and the process names and
 * images from the capture's setup frames, for the event stream. Other frames stay for the database
 * generator.
 */
public class LiveAPCPassOne implements IAPCPassOne {
    private static final int FRAME_BLOCK_COUNTER = 5;
    private static final int FRAME_SETUP = 11;
    private static final int SETUP_ATTRIBUTE = 1;
    private static final int SETUP_KEYS = 2;
    private static final int SETUP_FORMAT = 3;
    private static final int SETUP_COMM = 5;
    private static final int SETUP_KALLSYMS = 9;
    private static final int SETUP_HEADER_PAGE = 11;
    private static final int SETUP_HEADER_EVENT = 12;

    private final @NonNull LiveProtocolEventStream m_events;
    private boolean m_closed;

    public LiveAPCPassOne(@NonNull LiveProtocolEventStream _events) {
        m_events = _events;
    }

    @Override
    public void consumeNextFrame(@NonNull APCFrame _frame) throws IOException {
        ByteArrayInputStream in = new ByteArrayInputStream(_frame.getData());
        int type = (int) Compression.unpackInt(in);
        if (type == FRAME_BLOCK_COUNTER) {
            readBlockCounters((int) Compression.unpackInt(in), in);
        } else if (type == FRAME_SETUP) {
            Compression.unpackInt(in); // core
            readSetup(in);
        }
    }

    /**
     * Setup records up to the end of the frame; an unknown record ends the frame, since its
     * length cannot be told.
     */
    private void readSetup(@NonNull ByteArrayInputStream _in) throws IOException {
        while (_in.available() > 0) {
            int code = (int) Compression.unpackInt(_in);
            switch (code) {
            case SETUP_ATTRIBUTE: {
                // An event attribute as the kernel lays it out, its size at byte 4, then its key
                _in.mark(8);
                byte[] head = _in.readNBytes(8);
                _in.reset();
                int size = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN).getInt(4);
                _in.skipNBytes(size);
                Compression.unpackInt(_in);
                break;
            }
            case SETUP_KEYS: {
                long count = Compression.unpackInt(_in);
                for (long i = 0; i < 2 * count; i++) {
                    Compression.unpackInt(_in);
                }
                break;
            }
            case SETUP_FORMAT:
            case SETUP_KALLSYMS:
            case SETUP_HEADER_PAGE:
            case SETUP_HEADER_EVENT:
                readCString(_in);
                break;
            case SETUP_COMM: {
                int pid = (int) Compression.unpackInt(_in);
                int tid = (int) Compression.unpackInt(_in);
                String image = readCString(_in);
                String comm = readCString(_in);
                m_events.comm(pid, tid, image, comm);
                break;
            }
            default:
                return;
            }
        }
    }

    /**
     * Key and value pairs of the core's counters; key 0 gives the time of the pairs after it.
     */
    private void readBlockCounters(int _core, @NonNull ByteArrayInputStream _in) throws IOException {
        long time = -1;
        while (_in.available() > 0) {
            int key = (int) Compression.unpackInt(_in);
            long value = Compression.unpackInt(_in);
            if (key == 0) {
                time = value;
            } else if (time >= 0) {
                m_events.counter(_core, time, key, value);
            }
        }
    }

    private static @NonNull String readCString(@NonNull ByteArrayInputStream _in) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int b = _in.read(); b > 0; b = _in.read()) {
            bytes.write(b);
        }
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }

    @Override
    public void flushDelayedFrames() throws IOException {
        m_events.allDataProcessed();
    }

    /**
     * Releases anyone waiting for the capture's data, even when the frames did not all arrive.
     */
    @Override
    public void close() throws IOException {
        if (!m_closed) {
            m_closed = true;
            m_events.allDataProcessed();
        }
    }
}
