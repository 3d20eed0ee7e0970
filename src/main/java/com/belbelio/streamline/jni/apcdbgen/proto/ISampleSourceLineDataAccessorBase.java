package com.belbelio.streamline.jni.apcdbgen.proto;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * One source line with an accessor of type A for each function the line belongs to.
 */
public interface ISampleSourceLineDataAccessorBase<A>
{
    /** The accessor of one function of the line. */
    final class PerSymbolAccessor<A>
    {
        public final ISampleSourceLineDataProperties.@NonNull PerSymbolProperties properties;
        public final @NonNull A accessor;

        public PerSymbolAccessor(ISampleSourceLineDataProperties.@NonNull PerSymbolProperties _properties, @NonNull A _accessor)
        {
            properties = _properties;
            accessor = _accessor;
        }
    }

    @NonNull
    PerSymbolAccessor<A> @Nullable [] getPerSymbolDataAccessors();
}
