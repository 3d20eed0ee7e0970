package com.belbelio.streamline.counterconfig.outline;

import com.belbelio.streamline.common.xml.counters.IConfiguredEvent;
import com.belbelio.streamline.common.xml.spe.SpeFilterConfiguration;
import com.belbelio.streamline.counterconfig.CountersMessages;
import com.belbelio.streamline.counters.model.TargetCounter;
import com.belbelio.streamline.widget.outline.SimpleColumn;

import java.text.MessageFormat;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * A configured counter or SPE source of the configurations outline.
 */
public class ConfiguredEventRow extends BaseRow {
    private final @Nullable TargetCounter mCounter;
    private final @Nullable SpeFilterConfiguration mSpe;
    private final int mEbsValue;

    /**
     * A configured counter; ebsValue is its event-based sampling threshold, 0 when it is not used
     * for sampling.
     */
    public ConfiguredEventRow(@NonNull TargetCounter counter, int ebsValue) {
        mCounter = counter;
        mSpe = null;
        mEbsValue = ebsValue;
    }

    public ConfiguredEventRow(@NonNull SpeFilterConfiguration spe) {
        mCounter = null;
        mSpe = spe;
        mEbsValue = 0;
    }

    public @Nullable TargetCounter getCounter() {
        return mCounter;
    }

    public @Nullable SpeFilterConfiguration getSpe() {
        return mSpe;
    }

    /**
     * The configured counter, as an event chosen from an available one; null for SPE rows.
     */
    public @Nullable IConfiguredEvent getConfiguredEvent() {
        return mCounter;
    }

    @Override
    public String getDataAsText(SimpleColumn column) {
        final TargetCounter counter = mCounter;
        if (counter == null) {
            return String.valueOf(mSpe != null ? mSpe.getTargetDescription() : ""); //$NON-NLS-1$
        }
        final String name = counter.getDerivedFrom() != null ? counter.getDerivedFrom().getDisplayTitle()
                : counter.getTitle();
        final String text = name + " (" + counter.getCounterName() + ")"; //$NON-NLS-1$ //$NON-NLS-2$
        return mEbsValue > 0 ? text + MessageFormat.format(CountersMessages.EBS_SUFFIX, Integer.valueOf(mEbsValue)) : text;
    }
}
