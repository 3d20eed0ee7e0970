package com.belbelio.streamline.counterconfig.model;

import com.belbelio.streamline.common.utility.io.XMLParser;
import com.belbelio.streamline.counters.model.StockCounter;
import com.belbelio.streamline.counters.model.TargetCounter;

import java.io.IOException;
import java.util.Map;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Reads the configuration elements of configuration XML against the target's stock counters.
 */
public final class TargetCounterUtils {
	private static final String ATTR_COUNTER = "counter"; //$NON-NLS-1$
	private static final String ATTR_EVENT = "event"; //$NON-NLS-1$

	private TargetCounterUtils() {
	}

	/**
	 * The target counter of the configuration element the parser is on, found among the counters
	 * of the stock counters; null when none of them has it. The element is consumed.
	 */
	public static @Nullable TargetCounter load(@NonNull XMLParser in, @NonNull Map<String, StockCounter> stockCounterMap)
			throws IOException {
		final String counterName = in.getAttribute(ATTR_COUNTER, ""); //$NON-NLS-1$
		Long event = null;
		final String eventText = in.getAttribute(ATTR_EVENT);
		if (eventText != null && !eventText.isEmpty()) {
			try {
				event = Long.decode(eventText);
			} catch (NumberFormatException exception) {
				throw new IOException("Invalid event '" + eventText + "' of counter " + counterName, exception); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
		in.skip();
		return TargetCounter.find(stockCounterMap, counterName, event);
	}
}
