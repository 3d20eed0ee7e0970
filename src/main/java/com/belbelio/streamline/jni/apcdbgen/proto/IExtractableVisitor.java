package com.belbelio.streamline.jni.apcdbgen.proto;

import org.eclipse.jdt.annotation.NonNull;

/**
 * Visits the kinds of {@link IExtractable} report items.
 *
 * @param <R> the result of a visit
 * @param <E> what a visit may throw
 */
public interface IExtractableVisitor<R, E extends Throwable>
{
    R visit(@NonNull CallPathNode _callPathNode) throws E;

    R visit(@NonNull ReferencedSymbol _referencedSymbol) throws E;
}
