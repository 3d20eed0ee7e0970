package com.belbelio.streamline.barmancfg.configuration;

/**
 * The Data Watchpoint and Trace settings: the PC sampling period in cycles.
 */
public class DWTConfiguration {
    private int pcSamplingPeriod;

    public DWTConfiguration() {
        this(0);
    }

    public DWTConfiguration(int pcSamplingPeriod) {
        this.pcSamplingPeriod = pcSamplingPeriod;
    }

    public int getPCSamplingPeriod() {
        return pcSamplingPeriod;
    }

    public void setPCSamplingPeriod(int pcSamplingPeriod) {
        this.pcSamplingPeriod = pcSamplingPeriod;
    }
}
