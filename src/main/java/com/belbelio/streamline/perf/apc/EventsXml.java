package com.belbelio.streamline.perf.apc;

import com.belbelio.streamline.counters.model.Category;
import com.belbelio.streamline.counters.model.CounterSet;
import com.belbelio.streamline.counters.model.Events;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * The categories of an events.xml, looked up by the PMU or name perf gives.
 */
public class EventsXml {
    private final @NonNull List<Category> categories;

    public EventsXml(@NonNull InputStream _in) throws IOException {
        categories = Events.createWithAllEventsWithoutClusterInfo(_in, false).getCategories();
    }

    /**
     * The category whose counter set belongs to the PMU, else the category named as the PMU; case
     * is ignored.
     */
    public @Nullable Category findCategoryForPmu(@NonNull String _pmu) {
        for (Category category : categories) {
            for (CounterSet counterSet : category.getCounterSets()) {
                String pmuId = counterSet.getPmuId();
                if (pmuId != null && pmuId.equalsIgnoreCase(_pmu)) {
                    return category;
                }
            }
        }
        return findCategoryByName(_pmu);
    }

    /**
     * The category of that name, case ignored.
     */
    public @Nullable Category findCategoryByName(@NonNull String _name) {
        for (Category category : categories) {
            if (_name.equalsIgnoreCase(category.getName())) {
                return category;
            }
        }
        return null;
    }
}
