package com.belbelio.streamline.common.model;

/**
 * The kind of target a capture was made on.
 */
public enum CaptureSubType
{
    DEFAULT,
    ANDROID,
    LINUX;
}
