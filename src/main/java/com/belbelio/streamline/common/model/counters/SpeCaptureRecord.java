package com.belbelio.streamline.common.model.counters;

import com.belbelio.streamline.common.xml.spe.SpeTargetDescription;

/**
 * An SPE (statistical profiling) source of a capture: the target it profiled and the key its
 * data is stored under.
 */
public record SpeCaptureRecord(SpeTargetDescription target, int key)
{
}
