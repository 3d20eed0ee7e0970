/*
 * Describes one custom chart: its name, how its series combine and render, its averaging,
 * percentage and per-CPU flags, and its series. The constructor resolves every nullable option to
 * a concrete value and freezes a copy of the series. The static makeKeyName also serves
 * CustomChartSeries, so charts and series derive their identifier parts the same way.
 */
package com.belbelio.streamline.barmancfg.configuration;

import com.belbelio.streamline.common.model.counters.GraphRenderingType;
import com.belbelio.streamline.common.model.counters.SeriesComposition;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * A chart of custom counters that the bare-metal agent declares to the timeline.
 */
public class CustomChart {
    private final @NonNull String name;
    private final @NonNull SeriesComposition seriesComposition;
    private final @NonNull GraphRenderingType renderingType;
    private final boolean averageSelection;
    private final boolean averageCores;
    private final boolean percentage;
    private final boolean perCpu;
    /**
     * This list is unmodifiable and holds its own copy of the series, so neither the caller's list
     * nor getSeries can change it later.
     */
    private final @NonNull List<@NonNull CustomChartSeries> series;

    /**
     * Null values take the defaults: the default composition and rendering type, and false flags.
     */
    public CustomChart(@NonNull String name, @Nullable SeriesComposition seriesComposition,
            @Nullable GraphRenderingType renderingType, @Nullable Boolean averageSelection,
            @Nullable Boolean averageCores, @Nullable Boolean percentage, @Nullable Boolean perCpu,
            @NonNull List<@NonNull CustomChartSeries> series) {
        this.name = name;
        this.seriesComposition = seriesComposition != null ? seriesComposition : SeriesComposition.DEFAULT;
        this.renderingType = renderingType != null ? renderingType : GraphRenderingType.DEFAULT;
        // A null flag counts as false, and so does a Boolean false; only Boolean true sets the
        // flag.
        this.averageSelection = averageSelection != null && averageSelection.booleanValue();
        this.averageCores = averageCores != null && averageCores.booleanValue();
        this.percentage = percentage != null && percentage.booleanValue();
        this.perCpu = perCpu != null && perCpu.booleanValue();
        // The list is copied before it is wrapped, so later changes to the argument list do not
        // reach the chart.
        this.series = Collections.unmodifiableList(new ArrayList<>(series));
    }

    /**
     * This is package-private so CustomChartSeries.getKeyName can share it. An empty name gives an
     * empty key, and different names can map to the same key, for example "a b" and "a-b" both
     * become "a_b".
     */
    static @NonNull String makeKeyName(@NonNull String name) {
        StringBuilder result = new StringBuilder(name.length());
        // Lower-casing with Locale.ROOT keeps the result the same whatever the default locale is.
        // Characters outside a-z and 0-9 after lower-casing, such as accented letters, become '_'.
        for (char c : name.toLowerCase(Locale.ROOT).toCharArray()) {
            // Example: "CPU Load%" gives "cpu_load_", because the space and the '%' each become
            // '_'.
            result.append((c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') ? c : '_');
        }
        return result.toString();
    }

    public @NonNull String getName() {
        return name;
    }

    /**
     * The name as a C identifier part: letters and digits kept in lower case, anything else '_'.
     */
    public @NonNull String getKeyName() {
        // The key is recomputed from the name on every call instead of being stored.
        return makeKeyName(name);
    }

    public @NonNull SeriesComposition getSeriesComposition() {
        return seriesComposition;
    }

    public @NonNull GraphRenderingType getRenderingType() {
        return renderingType;
    }

    public boolean isAverageSelection() {
        return averageSelection;
    }

    public boolean isAverageCores() {
        return averageCores;
    }

    public boolean isPercentage() {
        return percentage;
    }

    public boolean isPerCpu() {
        return perCpu;
    }

    public @NonNull List<@NonNull CustomChartSeries> getSeries() {
        return series;
    }
}
