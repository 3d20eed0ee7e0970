package com.belbelio.streamline.jni.reportmodel.icounters;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * One item of a ratio cell: its name, its value and the colour to draw it in (0xRRGGBB, or null
 * for the default).
 */
public record RatioValue(@NonNull String name, long value, @Nullable Integer colour)
{
}
