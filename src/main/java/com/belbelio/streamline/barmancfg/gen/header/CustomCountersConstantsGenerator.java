/*
 * Turns the custom charts and series of a Barman configuration into C source text, picking the
 * piece by the token passed to generate. For the main header it writes function prototypes, for
 * the counters header it writes count macros and extern array declarations, and for the C file it
 * writes the static chart and series tables and the bodies of the update functions. The name
 * helpers are shared by all three generators, so prototypes, definitions and table entries use the
 * same identifiers. A sampled series gets a pointer to a user-supplied sampling function in its
 * table entry; any other series gets a pair of update functions. Series are numbered in iteration
 * order across all charts, and that running index is both the argument passed to the protocol
 * write call and the series' position in BM_CUSTOM_CHARTS_SERIES.
 */
package com.belbelio.streamline.barmancfg.gen.header;

import com.belbelio.streamline.barmancfg.configuration.BarmanConfiguration;
import com.belbelio.streamline.barmancfg.configuration.CustomChart;
import com.belbelio.streamline.barmancfg.configuration.CustomChartSeries;
import com.belbelio.streamline.common.model.counters.CounterClass;
import com.belbelio.streamline.common.model.counters.CounterDisplay;
import com.belbelio.streamline.common.model.counters.GraphRenderingType;
import com.belbelio.streamline.common.model.counters.SeriesComposition;
import com.belbelio.utils.NullChecking;
import com.belbelio.utils.text.BasicStringUtils;

import org.eclipse.jdt.annotation.NonNull;

/** Generator for the Barman custom counters constants */
public class CustomCountersConstantsGenerator implements IBarmanHeaderGenerator {

    /**
     * These three tokens are the only values generate accepts; any other token ends in an
     * AssertionError.
     */
    public static final String TOKEN_BARMAN_H = "CUSTOM_COUNTERS_CONSTANTS_HEADER";
    public static final String TOKEN_COUNTERS_H = "CUSTOM_COUNTERS_CONSTANTS";
    public static final String TOKEN_COUNTERS_C = "CUSTOM_COUNTERS_DEFINITIONS";

    /**
     * Builds a comma-separated list of address-of entries, adding the separator only when the
     * builder already holds text. For example, two calls with A and B give "    &A,\n    &B". The
     * builder must therefore hold nothing but list entries.
     */
    private static void appendConstantList(@NonNull StringBuilder out, @NonNull String constantName) {
        if (out.length() > 0) {
            out.append(",\n");
        }
        out.append("    &").append(constantName);
    }

    private static @NonNull String generateBarmanH(@NonNull BarmanConfiguration configuration) {
        final StringBuilder out = new StringBuilder();
        out.append("/* ----------------- Custom counters ----------------- */\n\n");
        for (CustomChart chart : configuration.getCustomCharts()) {
            for (CustomChartSeries series : chart.getSeries()) {
                // A sampled series is only declared here as an extern function that returns
                // bm_bool and writes its reading through the pointer argument, which
                // BM_NONNULL((1)) marks as the first parameter. Its body is not generated.
                if (series.isSample()) {
                    final String samplingFunctionName = makeSeriesSamplingFunctionName(chart, series);
                    out.append("/** Custom counter sampling function for custom counter ").append(chart.getName())
                                    .append(" - ").append(series.getName()).append(" */\n")
                                    .append("BM_NONNULL((1))\n").append("extern bm_bool ").append(samplingFunctionName)
                                    .append("(bm_uint64 * value_out);\n\n");
                } else {
                    // A non-sampled series gets two prototypes, the explicit form and the _now
                    // form, matching the definitions written by generateCountersC. The core
                    // parameter appears only for per-CPU charts.
                    final String updateFunctionName = makeSeriesUpdateFunctionName(chart, series);
                    final String updateFunctionNowName = String.format("%s_now", updateFunctionName);
                    final String perCoreTypedParam = chart.isPerCpu() ? ", bm_uint32 core" : "";
                    out.append("/** Custom counter update function for custom counter ").append(chart.getName())
                                    .append(" - ").append(series.getName())
                                    .append("\n * - This version takes a timestamp and possibly also core value as arguments\n */\n")
                                    .append("bm_bool ").append(updateFunctionName)
                                    .append("(bm_uint64 timestamp").append(perCoreTypedParam)
                                    .append(", bm_uint64 value);\n\n");
                    out.append("/** Custom counter update function for custom counter ").append(chart.getName())
                                    .append(" - ").append(series.getName())
                                    .append("\n * - This version takes just the value and sends the current timestamp and core\n */\n")
                                    .append("bm_bool ").append(updateFunctionNowName).append("(bm_uint64 value);\n\n");
                }
            }
        }
        return NullChecking.neverNull(out.toString());
    }

    private static @NonNull String generateCountersH(@NonNull BarmanConfiguration configuration) {
        final StringBuilder out = new StringBuilder();
        // Counts every series across all charts. This equals the number of entries that
        // generateCountersC places in BM_CUSTOM_CHARTS_SERIES.
        int seriesCounter = 0;
        for (CustomChart chart : configuration.getCustomCharts()) {
            seriesCounter += chart.getSeries().size();
        }
        out.append("/* ----------------- Custom counters ----------------- */\n\n");
        out.append("#define BM_NUM_CUSTOM_COUNTERS ").append(seriesCounter).append("\n");
        out.append("#define BM_CUSTOM_CHARTS_COUNT ").append(configuration.getCustomCharts().size()).append("\n\n");
        // The extern arrays are declared only when at least one series exists, the same condition
        // generateCountersC uses before defining them. Charts with no series produce only the two
        // macros.
        if (seriesCounter > 0) {
            out.append("extern const struct bm_custom_counter_chart * const BM_CUSTOM_CHARTS[BM_CUSTOM_CHARTS_COUNT];\n");
            out.append("extern const struct bm_custom_counter_chart_series * const BM_CUSTOM_CHARTS_SERIES[BM_NUM_CUSTOM_COUNTERS];\n\n");
        }
        return NullChecking.neverNull(out.toString());
    }

    private static @NonNull String generateCountersC(@NonNull BarmanConfiguration configuration) {
        final StringBuilder out = new StringBuilder();
        // chartArrayBuilder and allSeriesArrayBuilder collect entries across all charts. chartNo
        // is the chart index stored in each series struct, and seriesCounter is the global series
        // index.
        final StringBuilder chartArrayBuilder = new StringBuilder();
        final StringBuilder allSeriesArrayBuilder = new StringBuilder();
        int chartNo = 0;
        int seriesCounter = 0;
        for (CustomChart chart : configuration.getCustomCharts()) {
            // The per-chart list is recreated for each chart, so it holds only that chart's
            // series.
            final StringBuilder seriesArrayBuilder = new StringBuilder();
            out.append("/* ----------------- Custom counter chart ").append(chart.getName())
                            .append(" ----------------- */\n\n");
            for (CustomChartSeries series : chart.getSeries()) {
                final String seriesConstant = makeSeriesConstantName(chart, series);
                final Integer colour = series.getColour();
                final String samplingFunctionName = makeSeriesSamplingFunctionName(chart, series);
                // Each series struct holds, in order: chart index, escaped name, units,
                // description, class enum, display enum, multiplier, colour and sampling pointer.
                // Colour is masked to its low 24 bits, so 0xFF112233 is written as 0x112233. A
                // missing colour is written as ~0u, and non-sampled series get BM_NULL in place of
                // a function pointer.
                out.append("static const struct bm_custom_counter_chart_series ").append(seriesConstant)
                                .append(" = {").append(chartNo).append(", \"")
                                .append(BasicStringUtils.escapeString(series.getName())).append("\", \"")
                                .append(BasicStringUtils.escapeString(series.getUnits())).append("\", \"")
                                .append(BasicStringUtils.escapeString(series.getDescription())).append("\", ")
                                .append(makeSeriesClassEnum(series.getClazz())).append(", ")
                                .append(makeSeriesDisplayEnum(series.getDisplay())).append(", ")
                                .append(series.getMultiplier()).append(", ")
                                .append(colour != null ? "0x" + Integer.toHexString(colour & 0xFFFFFF) : "~0u")
                                .append(", ")
                                .append((series.isSample() ? String.format("&%s", samplingFunctionName) : "BM_NULL"))
                                .append("};\n");
                // The constant goes into both the chart's list and the global list, in the same
                // order in which seriesCounter advances.
                appendConstantList(seriesArrayBuilder, seriesConstant);
                appendConstantList(allSeriesArrayBuilder, seriesConstant);
                if (!series.isSample()) {
                    final String updateFunctionName = makeSeriesUpdateFunctionName(chart, series);
                    final String updateFunctionNowName = String.format("%s_now", updateFunctionName);
                    final String perCoreTypedParam = chart.isPerCpu() ? ", bm_uint32 core" : "";
                    // Non-per-CPU charts pass 0 as the core to the protocol writer.
                    final String perCoreParam = chart.isPerCpu() ? "core, " : "0, ";
                    final String getCoreParam = chart.isPerCpu() ? ", barman_get_core_no()" : "";
                    // The task-id argument is compiled in only when BM_CONFIG_MAX_TASK_INFOS > 0.
                    // The literal seriesCounter is this series' global index; for example, if the
                    // first chart has 3 series, the first series of the second chart writes with
                    // index 3.
                    out.append("\n").append("bm_bool ").append(updateFunctionName)
                                    .append("(bm_uint64 timestamp").append(perCoreTypedParam)
                                    .append(", bm_uint64 value)\n").append("{\n")
                                    .append("    return barman_protocol_write_per_core_custom_counter(timestamp, ")
                                    .append(perCoreParam).append("\n").append("#if BM_CONFIG_MAX_TASK_INFOS > 0\n")
                                    .append("        barman_ext_get_current_task_id(),\n").append("#endif\n        ")
                                    .append(seriesCounter).append(", value);\n}\n\n");
                    // The _now wrapper calls the explicit update function with
                    // barman_ext_get_timestamp() and, for per-CPU charts only,
                    // barman_get_core_no().
                    out.append("bm_bool ").append(updateFunctionNowName).append("(bm_uint64 value)\n").append("{\n")
                                    .append("    return ").append(updateFunctionName).append("(")
                                    .append("barman_ext_get_timestamp()").append(getCoreParam).append(", value);\n}\n\n");
                }
                // This advances for sampled and non-sampled series alike, so every index stays
                // aligned with BM_CUSTOM_CHARTS_SERIES.
                ++seriesCounter;
            }
            final String seriesArrayConstant = makeSeriesArrayConstantName(chart);
            // The array is sized by the chart's series count. A chart with no series yields "[0] =
            // {}" with no newlines inside the braces.
            out.append("static const struct bm_custom_counter_chart_series * const ")
                            .append(seriesArrayConstant).append("[").append(chart.getSeries().size()).append("]")
                            .append(" = {").append(chart.getSeries().isEmpty() ? "" : "\n")
                            .append(seriesArrayBuilder).append(chart.getSeries().isEmpty() ? "" : "\n").append("};\n");
            final String chartConstant = makeChartConstantName(chart);
            // The chart struct holds, in order: escaped name, composition, rendering type, the
            // average-selection, average-cores, percentage and per-CPU flags, the series count,
            // and the per-chart series list.
            out.append("static const struct bm_custom_counter_chart ").append(chartConstant).append(" = {\"")
                            .append(BasicStringUtils.escapeString(chart.getName())).append("\", ")
                            .append(makeChartSeriesCompositionEnum(chart.getSeriesComposition())).append(", ")
                            .append(makeChartRenderingTypeEnum(chart.getRenderingType())).append(", ")
                            .append(chart.isAverageSelection() ? "BM_TRUE" : "BM_FALSE").append(", ")
                            .append(chart.isAverageCores() ? "BM_TRUE" : "BM_FALSE").append(", ")
                            .append(chart.isPercentage() ? "BM_TRUE" : "BM_FALSE").append(", ")
                            .append(chart.isPerCpu() ? "BM_TRUE" : "BM_FALSE").append(", ")
                            .append(chart.getSeries().size()).append(", ").append(seriesArrayConstant).append("};\n");
            out.append("\n");

            // Chart entries are collected in iteration order, so a chart's position in
            // BM_CUSTOM_CHARTS equals the chartNo written into its series.
            appendConstantList(chartArrayBuilder, chartConstant);
            ++chartNo;
        }
        // The global arrays are defined only when some series exists, matching the extern guard in
        // generateCountersH. Their sizes come from the macros emitted there.
        if (seriesCounter > 0) {
            out.append("/* ----------------- Custom counters ----------------- */\n\n");

            out.append("const struct bm_custom_counter_chart * const BM_CUSTOM_CHARTS[BM_CUSTOM_CHARTS_COUNT] = {")
                            .append("\n").append(chartArrayBuilder).append("\n").append("};\n");
            out.append("const struct bm_custom_counter_chart_series * const BM_CUSTOM_CHARTS_SERIES[BM_NUM_CUSTOM_COUNTERS] = {")
                            .append("\n").append(allSeriesArrayBuilder).append("\n").append("};\n\n");
        }
        return NullChecking.neverNull(out.toString());
    }

    private static @NonNull String makeChartConstantName(@NonNull CustomChart chart) {
        // Uppercases the chart key; for example, key "net" gives BM_CUSTOM_CHART_NET.
        return NullChecking.neverNull(String.format("BM_CUSTOM_CHART_%s", chart.getKeyName().toUpperCase()));
    }

    /**
     * Maps the rendering type to its C enum name. An unmapped constant raises AssertionError
     * instead of writing invalid C.
     */
    private static @NonNull String makeChartRenderingTypeEnum(@NonNull GraphRenderingType renderingType) {
        switch (renderingType) {
        case FILLED:
            return "BM_RENDERING_TYPE_FILLED";
        case LINE:
            return "BM_RENDERING_TYPE_LINE";
        case BAR:
            return "BM_RENDERING_TYPE_BAR";
        default:
            throw new AssertionError(renderingType);
        }
    }

    /**
     * Maps the composition to its C enum name; an unmapped constant raises AssertionError.
     */
    private static @NonNull String makeChartSeriesCompositionEnum(@NonNull SeriesComposition seriesComposition) {
        switch (seriesComposition) {
        case LOG10:
            return "BM_SERIES_COMPOSITION_LOG10";
        case OVERLAY:
            return "BM_SERIES_COMPOSITION_OVERLAY";
        case STACKED:
            return "BM_SERIES_COMPOSITION_STACKED";
        default:
            throw new AssertionError(seriesComposition);
        }
    }

    private static @NonNull String makeSeriesArrayConstantName(@NonNull CustomChart chart) {
        // For example, key "net" gives BM_CUSTOM_CHART_NET_SERIES_LIST.
        return NullChecking.neverNull(String.format("BM_CUSTOM_CHART_%s_SERIES_LIST", chart.getKeyName().toUpperCase()));
    }

    /**
     * Maps the counter class to its C enum name; an unmapped constant raises AssertionError.
     */
    private static @NonNull String makeSeriesClassEnum(@NonNull CounterClass clazz) {
        switch (clazz) {
        case DELTA:
            return "BM_SERIES_CLASS_DELTA";
        case INCIDENT:
            return "BM_SERIES_CLASS_INCIDENT";
        case ABSOLUTE:
            return "BM_SERIES_CLASS_ABSOLUTE";
        case ACTIVITY:
            return "BM_SERIES_CLASS_ACTIVITY";
        default:
            throw new AssertionError("Invalid CounterClass: " + clazz);
        }
    }

    private static @NonNull String makeSeriesConstantName(@NonNull CustomChart chart,
                    @NonNull CustomChartSeries series) {
        // For example, chart "net" with series "rx" gives BM_CUSTOM_CHART_NET_SERIES_RX.
        return NullChecking
                        .neverNull(String.format("BM_CUSTOM_CHART_%s_SERIES_%s", chart.getKeyName().toUpperCase(), series
                                        .getKeyName().toUpperCase()));
    }

    /**
     * Maps the display mode to its C enum name; an unmapped constant raises AssertionError.
     */
    private static @NonNull String makeSeriesDisplayEnum(@NonNull CounterDisplay display) {
        switch (display) {
        case ACCUMULATE:
            return "BM_SERIES_DISPLAY_ACCUMULATE";
        case AVERAGE:
            return "BM_SERIES_DISPLAY_AVERAGE";
        case HERTZ:
            return "BM_SERIES_DISPLAY_HERTZ";
        case MAXIMUM:
            return "BM_SERIES_DISPLAY_MAXIMUM";
        case MINIMUM:
            return "BM_SERIES_DISPLAY_MINIMUM";
        default:
            throw new AssertionError(display);
        }
    }

    private static @NonNull String makeSeriesSamplingFunctionName(@NonNull CustomChart chart,
                    @NonNull CustomChartSeries series) {
        // The whole formatted name is lowercased, so chart "Net" with series "Rx" gives
        // barman_cc_net_rx_sample_now.
        return NullChecking
                        .neverNull(String.format("barman_cc_%s_%s_sample_now", chart.getKeyName(), series.getKeyName())
                                        .toLowerCase());
    }

    private static @NonNull String makeSeriesUpdateFunctionName(@NonNull CustomChart chart,
                    @NonNull CustomChartSeries series) {
        // Chart "Net" with series "Rx" gives barman_cc_net_rx_update_value. The _now variant
        // appends "_now" to this name.
        return NullChecking
                        .neverNull(String.format("barman_cc_%s_%s_update_value", chart.getKeyName(), series.getKeyName())
                                        .toLowerCase());
    }

    @Override
    public @NonNull String generate(@NonNull String token, @NonNull BarmanConfiguration configuration) {
        // Each token selects one of the three output pieces from the same configuration.
        switch (token) {
        case TOKEN_BARMAN_H:
            return generateBarmanH(configuration);
        case TOKEN_COUNTERS_H:
            return generateCountersH(configuration);
        case TOKEN_COUNTERS_C:
            return generateCountersC(configuration);
        }
        throw new AssertionError(token);
    }

}
