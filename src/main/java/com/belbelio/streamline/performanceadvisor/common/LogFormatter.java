package com.belbelio.streamline.performanceadvisor.common;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * One line per record: the level and the message. A log file also gets a timestamp in front,
 * the console does not.
 */
public class LogFormatter extends Formatter {

    private static final DateTimeFormatter TIME_FORMAT =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS").withZone(ZoneId.systemDefault()); //$NON-NLS-1$

    private final boolean console;

    /**
     * @param _console true for console output, false for a log file
     */
    public LogFormatter(boolean _console) {
        this.console = _console;
    }

    @Override
    public String format(LogRecord _record) {
        StringBuilder line = new StringBuilder();
        if (!console) {
            line.append(TIME_FORMAT.format(Instant.ofEpochMilli(_record.getMillis())));
            line.append(' ');
        }
        line.append(_record.getLevel().getName());
        line.append(": "); //$NON-NLS-1$
        line.append(formatMessage(_record));
        line.append(System.lineSeparator());
        if (_record.getThrown() != null) {
            StringWriter trace = new StringWriter();
            _record.getThrown().printStackTrace(new PrintWriter(trace));
            line.append(trace);
        }
        return line.toString();
    }
}
