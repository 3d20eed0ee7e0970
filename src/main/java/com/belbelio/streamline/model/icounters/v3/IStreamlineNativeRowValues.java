package com.belbelio.streamline.model.icounters.v3;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * For passing an array of values (number) to the native library.
 */
public interface IStreamlineNativeRowValues {

    /**
     * May be null. CallPathV3 returns an empty array, not null, after clear.
     */
    @NonNull Number @Nullable [] getValues();

}
