/*
 * Wraps one SpeTargetDescription as a row of the available events outline. The row serves as its
 * own base row and exposes the description as its event data. It reports exactly one source, the
 * description's id, and shows the description's toString text whatever column is asked for.
 */
package com.belbelio.streamline.counterconfig.outline;

import com.belbelio.streamline.common.xml.counters.IAvailableEvent;
import com.belbelio.streamline.common.xml.spe.SpeTargetDescription;
import com.belbelio.streamline.widget.outline.SimpleColumn;

import java.util.Collection;
import java.util.Collections;

import org.eclipse.jdt.annotation.NonNull;

/**
 * A Statistical Profiling Extension source of the available events outline.
 */
public class SpeTargetDescriptionRow extends BaseRow implements IAvailableEventsRow {
    private final @NonNull SpeTargetDescription mTargetDescription;

    public SpeTargetDescriptionRow(@NonNull SpeTargetDescription targetDescription) {
        mTargetDescription = targetDescription;
    }

    public @NonNull SpeTargetDescription getTargetDescription() {
        return mTargetDescription;
    }

    @Override
    public @NonNull BaseRow getBaseRow() {
        return this;
    }

    @Override
    public @NonNull IAvailableEvent getData() {
        return mTargetDescription;
    }

    @Override
    public @NonNull Collection<@NonNull String> getSources() {
        // The singleton list cannot be modified, so callers get exactly one id and cannot add to
        // it.
        return Collections.singletonList(mTargetDescription.getId());
    }

    @Override
    public String getDataAsText(SimpleColumn column) {
        return mTargetDescription.toString();
    }
}
