package com.belbelio.streamline.performanceadvisor;

import com.belbelio.streamline.performanceadvisor.common.InsufficientDataException;

import java.io.IOException;

/**
 * Makes the output of one kind of run: reports from a capture, or the diff of two reports.
 * {@link #validate(Options)} runs first and keeps the options for {@link #generate()}.
 */
public interface ReportDriver {

    void validate(Options _options);

    void generate() throws IOException, InterruptedException, InsufficientDataException;
}
