/*
 * Pairs a sample count with its text label as one row for the samples list.
 */
package com.belbelio.streamline.editortabs.timeline.samples;

public class Sample {
    public long value;
    public String description;

    public Sample(long sampleValue, String sampleDescription) {
        value = sampleValue;
        description = sampleDescription;
    }
}
