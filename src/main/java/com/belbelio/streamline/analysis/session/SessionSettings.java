package com.belbelio.streamline.analysis.session;

import com.belbelio.streamline.common.model.ZoomLevel;
import com.belbelio.streamline.common.report.model.ResolutionMode;

import java.io.File;

import org.eclipse.jdt.annotation.NonNull;

/**
 * Where an analysis reads and writes, how long the capture is and how finely its timeline is
 * binned. The bin scales follow the resolution's zoom levels, densest first.
 */
public final class SessionSettings {
    private static final long NANOSECONDS_PER_SECOND = 1000000000L;
    private static final @NonNull String COUNTERS_DIRECTORY = "counters"; //$NON-NLS-1$
    private static final @NonNull String FOCUS_DIRECTORY = "focus"; //$NON-NLS-1$

    private final @NonNull String m_inputPath;
    private final @NonNull String m_outputPath;
    private final long m_durationInNanosecs;
    private final @NonNull ResolutionMode m_resolutionMode;
    private final int @NonNull [] m_timeScale;
    private final int @NonNull [] m_ticksPerScale;

    public SessionSettings(@NonNull String _inputPath, @NonNull String _outputPath, long _durationInNanosecs,
            @NonNull ResolutionMode _resolutionMode) {
        m_inputPath = _inputPath;
        m_outputPath = _outputPath;
        m_durationInNanosecs = _durationInNanosecs;
        m_resolutionMode = _resolutionMode;
        ZoomLevel[] levels = _resolutionMode.toZoomLevels();
        int densestBps = _resolutionMode.toDensestZoomLevel().getBps();
        m_timeScale = new int[levels.length];
        m_ticksPerScale = new int[levels.length];
        for (int i = 0; i < levels.length; i++) {
            // The zoom levels run coarsest first
            m_timeScale[i] = densestBps / levels[levels.length - 1 - i].getBps();
            m_ticksPerScale[i] = i == 0 ? 1 : m_timeScale[i] / m_timeScale[i - 1];
        }
    }

    public @NonNull String getInputPath() {
        return m_inputPath;
    }

    public @NonNull String getOutputPath() {
        return m_outputPath;
    }

    /** Where counter series are written */
    public @NonNull String getOutputPathCounters() {
        return new File(m_outputPath, COUNTERS_DIRECTORY).getPath();
    }

    /** Where the data of focused views (heat maps) is written */
    public @NonNull String getOutputPathFocus() {
        return new File(m_outputPath, FOCUS_DIRECTORY).getPath();
    }

    public long getDurationInNanosecs() {
        return m_durationInNanosecs;
    }

    public @NonNull ResolutionMode getResolutionMode() {
        return m_resolutionMode;
    }

    /** The width of the densest bin */
    public long getNanosecondsPerDensestBin() {
        return NANOSECONDS_PER_SECOND / m_resolutionMode.toDensestZoomLevel().getBps();
    }

    /** For each scale, densest first, how many densest bins one of its bins spans */
    public int @NonNull [] getTimeScale() {
        return m_timeScale.clone();
    }

    /** For each scale, how many bins of the scale before it one of its bins spans; 1 for the first */
    public int @NonNull [] getTicksPerScale() {
        return m_ticksPerScale.clone();
    }
}
