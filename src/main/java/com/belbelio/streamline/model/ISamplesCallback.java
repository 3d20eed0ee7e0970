package com.belbelio.streamline.model;

import com.belbelio.streamline.report.model.SamplesData;

import java.util.List;

import org.eclipse.jdt.annotation.NonNull;

/**
 * Receives the samples of a range once they are computed.
 */
public interface ISamplesCallback
{
    void setSamples(@NonNull List<@NonNull SamplesData> _samples);
}
