/*
 * Describes a counter by a name, parallel arrays of chart and series alias pairs, and the way its
 * samples are binned. A descriptor built from a CounterNamesProvider pairs every chart name with
 * every series name and uses no binning. A custom descriptor holds exactly one pair with a bin
 * type chosen by the caller. listAliases renders the pairs as readable text, and the three should
 * queries report the bin type.
 */
package com.belbelio.streamline.performanceadvisor.counterseries;

import com.belbelio.streamline.performanceadvisor.capturedata.CaptureData;
import com.belbelio.streamline.performanceadvisor.capturedata.CounterNamesProvider;

import org.eclipse.jdt.annotation.NonNull;

public class CounterDescriptor {
    public static @NonNull CounterDescriptor fromCustom(@NonNull String chartName,
            @NonNull String seriesName,
            @NonNull String seriesDescription,
            CaptureData.@NonNull BinType type) {
        return new CounterDescriptor(chartName, seriesName, seriesDescription, type);
    }

    /**
     * Fetches the chart and series name lists for the identifier and passes them to the
     * cross-product constructor, so the result has bin type NONE and takes its name from the
     * identifier.
     */
    public static @NonNull CounterDescriptor fromProvider(@NonNull CounterNamesProvider provider,
                                                          @NonNull CounterIdentifier id) {
        String[] chartNames = provider.getChartNames(id);
        String[] seriesNames = provider.getSeriesNames(id);
        return new CounterDescriptor(chartNames, seriesNames, id);
    }

    private final @NonNull String name;
    /**
     * charts[i] and series[i] together form one alias pair, so every constructor keeps the two
     * arrays the same length.
     */
    private final @NonNull String @NonNull [] charts;
    private final @NonNull String @NonNull [] series;
    /**
     * Set to NONE for descriptors built from alias lists; only fromCustom supplies another value.
     */
    private final CaptureData.@NonNull BinType counterBinType;

    // Uses the identifier's name as the descriptor name.
    private CounterDescriptor(@NonNull String @NonNull [] chartAliases,
                              @NonNull String @NonNull [] seriesAliases,
                              @NonNull CounterIdentifier identifier) {
        this(chartAliases, seriesAliases, identifier.name);
    }

    /*
     * NOTE: it will compute one entry per chart and series: hence if chartAliases
     * has, say, 2 entries and series has 3, there will be 6 entries in both series
     * and charts array
     */
    CounterDescriptor(@NonNull String @NonNull [] chartAliases,
            @NonNull String @NonNull [] seriesAliases,
            @NonNull String descriptiveName) {
        this.name = descriptiveName;
        // The length is the product of the two counts, so an empty list on either side leaves both
        // arrays empty and listAliases returns an empty string; for example charts {A,B} and
        // series {x,y,z} give charts A,A,A,B,B,B and series x,y,z,x,y,z.
        charts = new String[chartAliases.length * seriesAliases.length];
        series = new String[charts.length];
        int count = 0;
        for (String chart: chartAliases) {
            for (String s: seriesAliases) {
                charts[count] = chart;
                series[count] = s;
                ++count;
            }
        }
        // Descriptors built from alias lists therefore answer false to shouldAverage, shouldMax
        // and shouldMin.
        this.counterBinType = CaptureData.BinType.NONE;
    }

    private CounterDescriptor(@NonNull String name,
            @NonNull String series,
            @NonNull String description,
            CaptureData.@NonNull BinType bins) {
        // The descriptive text becomes the descriptor name, while the name parameter becomes the
        // only chart alias.
        this.name = description;
        charts = new String[] { name };
        this.series = new String[] {series };
        counterBinType = bins;
    }

    @NonNull
    public String @NonNull [] getCharts() {
        // The field itself is returned, so index i lines up with index i of getSeries.
        return charts;
    }

    public @NonNull String getName() {
        return name;
    }

    public @NonNull String @NonNull [] getSeries() {
        return series;
    }

    public @NonNull String listAliases() {
        StringBuilder aliases = new StringBuilder();

        // Each pair is quoted and joined with " or "; for the pairs (A,x) and (B,y) the result is
        // 'A - x' or 'B - y'.
        for (int i = 0; i < charts.length; ++i) {
            if (i == 0) {
                aliases.append("'");
            } else {
                aliases.append(" or '");
            }
            aliases.append(charts[i] + " - " + series[i] + "'");
        }
        return aliases.toString();
    }

    /**
     * At most one of the three should queries is true, and all three are false for NONE or any
     * other bin type.
     */
    public boolean shouldAverage() {
        if (counterBinType == CaptureData.BinType.AVG) {
            return true;
        }
        return false;
    }

    public boolean shouldMax() {
        if (counterBinType == CaptureData.BinType.MAX) {
            return true;
        }
        return false;
    }

    public boolean shouldMin() {
        if (counterBinType == CaptureData.BinType.MIN) {
            return true;
        }
        return false;
    }
}
