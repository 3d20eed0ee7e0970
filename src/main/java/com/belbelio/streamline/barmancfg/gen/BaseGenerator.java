package com.belbelio.streamline.barmancfg.gen;

import com.belbelio.streamline.barmancfg.configuration.BarmanConfiguration;
import com.belbelio.streamline.barmancfg.gen.header.ApiFunctionsGenerator;
import com.belbelio.streamline.barmancfg.gen.header.CustomCountersConstantsGenerator;
import com.belbelio.streamline.barmancfg.gen.header.IBarmanHeaderGenerator;
import com.belbelio.streamline.barmancfg.gen.header.PmuConstantsGenerator;
import com.belbelio.streamline.barmancfg.gen.header.PmuEventConstantsGenerator;
import com.belbelio.utils.NullChecking;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jdt.annotation.NonNull;

public abstract class BaseGenerator {
    /**
     * Built with an anonymous HashMap subclass initializer. The three custom counter tokens each
     * get their own CustomCountersConstantsGenerator, and generate receives the token, so one
     * generator class can emit different output per token.
     */
    private static final Map<String, IBarmanHeaderGenerator> GENERATORS = new HashMap<String, IBarmanHeaderGenerator>() {
        {
            put("PMU_CONSTANTS", new PmuConstantsGenerator());
            put("PMU_EVENT_CONSTANTS", new PmuEventConstantsGenerator());
            // Custom Counters:
            put("CUSTOM_COUNTERS_CONSTANTS_HEADER",
                    new CustomCountersConstantsGenerator());
            put("CUSTOM_COUNTERS_CONSTANTS", new CustomCountersConstantsGenerator());
            put("CUSTOM_COUNTERS_DEFINITIONS",
                    new CustomCountersConstantsGenerator());
            put(ApiFunctionsGenerator.TOKEN, new ApiFunctionsGenerator());
        }
    };
    private static final Pattern TOKEN_PATTERN = Pattern.compile("/\\*#([0-9A-Za-z_]+)\\*/");

    private static @NonNull String callGenerator(final @NonNull String token,
            final @NonNull BarmanConfiguration configuration) {
        final IBarmanHeaderGenerator generator = GENERATORS.get(token);
        // A well-formed marker with no registered generator aborts the whole expansion with an
        // AssertionError instead of being left in the output.
        if (generator == null) {
            throw new AssertionError("Invalid token: '" + token + "'");
        }
        return generator.generate(token, configuration);
    }

    protected @NonNull String postProcessLine(final @NonNull String line) {
        return line;
    }

    protected @NonNull String preProcessLine(final @NonNull String line) {
        return line;
    }

    protected @NonNull String tokenReplaceStream(final @NonNull BarmanConfiguration configuration,
            final @NonNull BufferedReader reader) throws IOException {
        StringBuilder resultBuilder = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
            line = preProcessLine(NullChecking.neverNull(line));
            StringBuilder lineBuilder = new StringBuilder();
            final Matcher matcher = TOKEN_PATTERN.matcher(line);
            int appendFrom = 0;
            // Text between matches is copied across, and generated text goes into lineBuilder
            // rather than line, so generator output is never scanned for further markers.
            while (matcher.find()) {
                final int appendTo = matcher.start();
                if (appendFrom < appendTo) {
                    lineBuilder.append(line.substring(appendFrom, appendTo));
                }
                appendFrom = matcher.end();
                lineBuilder
                        .append(callGenerator(NullChecking.neverNull(matcher.group(1)), configuration));
            }
            // Keeps the tail after the last marker and ends every line with "\n", including a
            // final line that had none, so postProcessLine always sees the newline.
            lineBuilder.append(line.substring(appendFrom)).append("\n");
            resultBuilder.append(postProcessLine(NullChecking.neverNull(lineBuilder.toString())));
        }
        return NullChecking.neverNull(resultBuilder.toString());
    }

    protected @NonNull String tokenReplaceStream(final @NonNull BarmanConfiguration configuration,
            final @NonNull InputStream inputStream) throws IOException {
        // Try-with-resources closes the reader and with it the caller's stream; InputStreamReader
        // decodes with the platform default charset.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream))) {
            return tokenReplaceStream(configuration, reader);
        }
    }

    protected @NonNull String tokenReplaceStream(final @NonNull BarmanConfiguration configuration,
            final @NonNull Reader source) throws IOException {
        try (BufferedReader reader = new BufferedReader(source)) {
            return tokenReplaceStream(configuration, reader);
        }
    }
}
