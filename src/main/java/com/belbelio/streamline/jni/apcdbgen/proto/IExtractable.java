package com.belbelio.streamline.jni.apcdbgen.proto;

import org.eclipse.jdt.annotation.NonNull;

/**
 * A report item whose data can be taken out by a visitor, for example when a table is exported.
 */
public interface IExtractable
{
    <R, E extends Throwable> R accept(@NonNull IExtractableVisitor<R, E> _visitor) throws E;
}
