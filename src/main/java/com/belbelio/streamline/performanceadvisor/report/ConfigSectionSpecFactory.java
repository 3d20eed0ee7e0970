package com.belbelio.streamline.performanceadvisor.report;

import com.belbelio.streamline.performanceadvisor.analyser.Analyser;
import com.belbelio.streamline.performanceadvisor.analyser.AnalyserLibrary;
import com.belbelio.streamline.performanceadvisor.analyser.ExpressionPerFrameAnalyser;
import com.belbelio.streamline.performanceadvisor.capturedata.CaptureData;
import com.belbelio.streamline.performanceadvisor.counterseries.CounterSeries;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Makes the section specs of the charts of a report definition. A chart with series is charted
 * from their expressions; a chart with only a name shows every series of the first of its name
 * and aliases the capture has. A budget given on the command line for the chart's id replaces the
 * definition's threshold.
 */
public class ConfigSectionSpecFactory
{
    /** The spec of one chart of the report definition. */
    private static final class ConfigSectionSpec extends SectionSpec
    {
        private final SectionDefinition definition;

        ConfigSectionSpec(SectionDefinition _definition, int _region)
        {
            super(_region);
            this.definition = _definition;
        }

        @Override
        public Analyser createAnalyser(CaptureData _captureData, AnalyserLibrary _library)
        {
            Optional<Double> budget = Optional.empty();
            Map<String, Double> budgets = _captureData.getOptions().getBudgets();
            if (budgets != null && budgets.containsKey(definition.getId()))
            {
                budget = Optional.of(budgets.get(definition.getId()));
            }
            if (!definition.getSeries().isEmpty())
            {
                return new ExpressionPerFrameAnalyser(_captureData, budget, definition);
            }
            ExpressionPerFrameAnalyser analyser = new ExpressionPerFrameAnalyser(_captureData, budget, definition);
            List<String> names = new ArrayList<>();
            names.add(definition.getChartName());
            names.addAll(definition.getChartAliases());
            for (String name : names)
            {
                if (_captureData.chartIsPresent(name))
                {
                    for (CounterSeries series : _captureData.seriesForChart(name))
                    {
                        analyser.addSeries(series);
                        analyser.addSeriesToList(series);
                    }
                    break;
                }
            }
            return analyser;
        }
    }

    public SectionSpec create(SectionDefinition _definition, int _region)
    {
        return new ConfigSectionSpec(_definition, _region);
    }
}
