package com.belbelio.streamline.report.model;

/**
 * The kind of node in a call path tree.
 */
public enum CallPathNodeType
{
    /** A process or thread, identified by its unique id. */
    UID,
    /** A function. */
    FUNCTION,
    /** A virtual machine, identified by its unique id. */
    VMUID
}
