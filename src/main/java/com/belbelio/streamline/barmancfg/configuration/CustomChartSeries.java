package com.belbelio.streamline.barmancfg.configuration;

import com.belbelio.streamline.common.model.counters.CounterClass;
import com.belbelio.streamline.common.model.counters.CounterDisplay;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * One series of a custom chart that the agent's user code updates or samples.
 */
public class CustomChartSeries {
    public static final @NonNull CounterClass DEFAULT_CLASS = CounterClass.ABSOLUTE;

    private final @NonNull String name;
    private final @NonNull String units;
    private final boolean sample;
    private final double multiplier;
    private final @NonNull CounterClass clazz;
    private final @NonNull CounterDisplay display;
    private final @Nullable Integer colour;
    private final @NonNull String description;

    /**
     * Null values take the defaults: no units, not sampled, multiplier 1, class
     * {@link #DEFAULT_CLASS}, the class's default display and no description.
     */
    public CustomChartSeries(@NonNull String name, @Nullable String units, @Nullable Boolean sample,
            @Nullable Double multiplier, @Nullable CounterClass clazz, @Nullable CounterDisplay display,
            @Nullable Integer colour, @Nullable String description) {
        this.name = name;
        this.units = units != null ? units : "";
        this.sample = sample != null && sample.booleanValue();
        this.multiplier = multiplier != null ? multiplier.doubleValue() : 1.0;
        this.clazz = clazz != null ? clazz : DEFAULT_CLASS;
        this.display = display != null ? display : CounterDisplay.getDisplay(null, this.clazz);
        this.colour = colour;
        this.description = description != null ? description : "";
    }

    public @NonNull String getName() {
        return name;
    }

    /**
     * The name as a C identifier part: letters and digits kept in lower case, anything else '_'.
     */
    public @NonNull String getKeyName() {
        return CustomChart.makeKeyName(name);
    }

    public @NonNull String getUnits() {
        return units;
    }

    public boolean isSample() {
        return sample;
    }

    public double getMultiplier() {
        return multiplier;
    }

    public @NonNull CounterClass getClazz() {
        return clazz;
    }

    public @NonNull CounterDisplay getDisplay() {
        return display;
    }

    public @Nullable Integer getColour() {
        return colour;
    }

    public @NonNull String getDescription() {
        return description;
    }
}
