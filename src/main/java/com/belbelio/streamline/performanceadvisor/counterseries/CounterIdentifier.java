package com.belbelio.streamline.performanceadvisor.counterseries;

import org.eclipse.jdt.annotation.NonNull;

/**
 * Names a counter independently of the chart and series names it has in a capture; the counter
 * alias files map the name to those.
 */
public class CounterIdentifier {

    public final @NonNull String name;

    public CounterIdentifier(@NonNull String _name) {
        this.name = _name;
    }

    @Override
    public String toString() {
        return name;
    }
}
