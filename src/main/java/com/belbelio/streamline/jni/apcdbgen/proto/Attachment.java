package com.belbelio.streamline.jni.apcdbgen.proto;

import org.eclipse.jdt.annotation.NonNull;

/**
 * One attachment of a render pass: its kind (such as "Color" or "Depth") and whether it is loaded
 * at the start, stored at the end, or resolved.
 */
public record Attachment(@NonNull String type, boolean loaded, boolean stored, boolean resolved)
{
}
