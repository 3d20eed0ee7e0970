package com.belbelio.streamline.barmancfg.configuration;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jdt.annotation.NonNull;

/**
 * The STM channels the agent writes to and the master ids its data arrives from.
 */
public class STMBackendConfiguration {
    private int minChannelNumber;
    private int numberOfChannels;
    private final @NonNull List<@NonNull Integer> masterIds = new ArrayList<>();

    public int getMinChannelNumber() {
        return minChannelNumber;
    }

    public void setMinChannelNumber(int minChannelNumber) {
        this.minChannelNumber = minChannelNumber;
    }

    public int getNumberOfChannels() {
        return numberOfChannels;
    }

    public void setNumberOfChannels(int numberOfChannels) {
        this.numberOfChannels = numberOfChannels;
    }

    /**
     * The list itself, which callers change in place.
     */
    public @NonNull List<@NonNull Integer> getMasterIds() {
        return masterIds;
    }
}
