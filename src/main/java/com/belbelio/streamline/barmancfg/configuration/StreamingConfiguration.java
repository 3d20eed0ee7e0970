package com.belbelio.streamline.barmancfg.configuration;

/**
 * Settings of a streamed backend: the header is sent again every N records so that a reader can
 * join the stream part way through.
 */
public class StreamingConfiguration {
    private int headerEveryNRecords;

    public int getHeaderEveryNRecords() {
        return headerEveryNRecords;
    }

    public void setHeaderEveryNRecords(int headerEveryNRecords) {
        this.headerEveryNRecords = headerEveryNRecords;
    }
}
