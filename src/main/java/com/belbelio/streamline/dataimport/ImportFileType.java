package com.belbelio.streamline.dataimport;

/**
 * The kinds of file the import modes bring in as captures.
 */
public enum ImportFileType
{
    /** A raw data file written by the bare-metal agent. */
    BARMAN_RAW,
    /** A Linux perf.data file. */
    PERF_DATA,
    /** A zipped .apc capture folder. */
    ZIP_APC,
    /** A trace dump of the STPv2 protocol. */
    STPv2_DUMP,
    /** A trace dump of the ITM protocol. */
    ITM_DUMP;
}
