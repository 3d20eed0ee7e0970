package com.belbelio.streamline.performanceadvisor.common;

import java.util.logging.Level;

/**
 * The log levels accepted by the --log-level option, each mapped to a java.util.logging level.
 */
public enum LogLevel {
    OFF(Level.OFF),
    SEVERE(Level.SEVERE),
    WARNING(Level.WARNING),
    INFO(Level.INFO),
    CONFIG(Level.CONFIG),
    FINE(Level.FINE),
    FINER(Level.FINER),
    FINEST(Level.FINEST),
    ALL(Level.ALL);

    private final Level level;

    LogLevel(Level _level) {
        this.level = _level;
    }

    public Level getLevel() {
        return level;
    }
}
