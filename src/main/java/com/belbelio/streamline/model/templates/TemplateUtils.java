package com.belbelio.streamline.model.templates;

import com.belbelio.streamline.common.CommonPlugin;
import com.belbelio.streamline.common.utility.WorkspaceUtils;
import com.belbelio.streamline.model.bindata.IAllBinDataProvider;
import com.belbelio.streamline.model.capture.AbstractSeriesConfig;
import com.belbelio.streamline.model.capture.ChartAndSeriesConfig;
import com.belbelio.streamline.model.capture.SeriesConfig;
import com.belbelio.streamline.model.capture.WildcardSeriesConfig;
import com.belbelio.streamline.model.chart.ChartUtility;
import com.belbelio.streamline.model.chart.SeriesRangeCalculator;
import com.belbelio.streamline.report.model.topology.IClustersInfo;

import gnu.trove.set.TIntSet;
import gnu.trove.set.hash.TIntHashSet;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.IntPredicate;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;

/**
 * Checks chart templates against a capture (or a counter configuration) and turns them
 * into the charts to add.
 */
public final class TemplateUtils
{
    /**
     * Where a template is being picked from.
     */
    public enum TemplateSelectedFrom
    {
        Timeline,
        CounterDialog
    }

    /** A Mali GPU device name; group 1 is the GPU's name as templates list it, e.g. "G78". */
    public static final @NonNull Pattern TEMPLATE_GPU_NAME_PATTERN = Pattern.compile("Mali[-_ ]?(\\S+)"); //$NON-NLS-1$

    /** Variables that name constants, not counters; always valid. */
    private static final String CONSTANTS_PREFIX = "MaliConstants"; //$NON-NLS-1$

    private TemplateUtils()
    {
    }

    public static boolean isUserTemplate(final @Nullable ITemplatePath _path)
    {
        return _path != null && !_path.isStock();
    }

    /**
     * Whether an expression variable names a source of _allBinData (or a predefined one).
     */
    public static @NonNull Predicate<@NonNull String> isValid(final @NonNull IAllBinDataProvider _allBinData)
    {
        return _variable -> _variable.startsWith(CONSTANTS_PREFIX) || SeriesRangeCalculator.isPredefinedVariable(_variable)
                || _allBinData.isValidSource(_variable, _cluster -> true);
    }

    /**
     * The plain series of _template: its plain series, and its wildcard series expanded
     * against _allBinData or, without one, against the source names _counterNames and
     * _aliases.
     */
    private static @NonNull List<@NonNull SeriesConfig> expandedSeries(final @NonNull TemplateFile _template,
            final @NonNull Collection<@NonNull String> _counterNames, final @Nullable IAllBinDataProvider _allBinData,
            final @NonNull Collection<@NonNull String> _aliases)
    {
        final List<@NonNull SeriesConfig> result = new ArrayList<>();
        final Set<@NonNull String> names = new LinkedHashSet<>(_counterNames);
        names.addAll(_aliases);
        for (final ChartAndSeriesConfig chart : _template.getCharts())
        {
            for (final AbstractSeriesConfig series : chart.getUnexpandedSeries())
            {
                if (series instanceof WildcardSeriesConfig)
                {
                    final WildcardSeriesConfig wildcard = (WildcardSeriesConfig) series;
                    result.addAll(_allBinData != null ? wildcard.createSeriesFromSources(_allBinData)
                            : wildcard.createSeriesFromSourceNames(names));
                }
                else if (series instanceof SeriesConfig)
                {
                    result.add((SeriesConfig) series);
                }
            }
        }
        return result;
    }

    private static boolean isValidSeries(final @NonNull SeriesConfig _series, final @NonNull Predicate<@NonNull String> _isValid)
    {
        final Set<@NonNull String> variables = ChartUtility.getVariableSetFromExpression(_series.getExpression());
        return !variables.isEmpty() && variables.stream().allMatch(_isValid);
    }

    /**
     * How many series of _template have all their variables valid.
     */
    public static int getValidSeries(final @NonNull TemplateFile _template, final @NonNull Collection<@NonNull String> _counterNames,
            final @Nullable IAllBinDataProvider _allBinData, final @NonNull Collection<@NonNull String> _aliases,
            final @NonNull Predicate<@NonNull String> _isValid, final @NonNull TemplateSelectedFrom _from)
    {
        int result = 0;
        for (final SeriesConfig series : expandedSeries(_template, _counterNames, _allBinData, _aliases))
        {
            if (isValidSeries(series, _isValid))
            {
                result++;
            }
        }
        return result;
    }

    /**
     * " (valid/all)" for a menu entry; empty when every series is valid in the timeline.
     */
    public static @NonNull String getValidSeriesMessage(final @NonNull TemplateFile _template,
            final @NonNull Collection<@NonNull String> _counterNames, final @Nullable IAllBinDataProvider _allBinData,
            final @NonNull Collection<@NonNull String> _aliases, final @NonNull Predicate<@NonNull String> _isValid,
            final @NonNull TemplateSelectedFrom _from)
    {
        final int all = expandedSeries(_template, _counterNames, _allBinData, _aliases).size();
        final int valid = getValidSeries(_template, _counterNames, _allBinData, _aliases, _isValid, _from);
        if (valid == all && _from == TemplateSelectedFrom.Timeline)
        {
            return ""; //$NON-NLS-1$
        }
        return " (" + valid + "/" + all + ")"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }

    /**
     * Whether _template suits the device: it has a valid series, names none of the CPUs or
     * one of _cpuNames, none of the GPUs or one of _gpuNames, and SPE data is there if it
     * needs it.
     */
    public static boolean templateShouldBeAdded(final @NonNull TemplateFile _template,
            final @NonNull Collection<String> _cpuNames, final @NonNull Collection<String> _gpuNames,
            final @NonNull Collection<String> _speKeys, final boolean _hasValidSeries)
    {
        if (!_hasValidSeries)
        {
            return false;
        }
        final Set<@NonNull String> cpus = _template.getSupportedCpuNames();
        if (!cpus.isEmpty() && Collections.disjoint(cpus, _cpuNames))
        {
            return false;
        }
        final Set<@NonNull String> gpus = _template.getSupportedGpuNames();
        if (!gpus.isEmpty() && Collections.disjoint(gpus, _gpuNames))
        {
            return false;
        }
        return !_template.needsSpe() || !_speKeys.isEmpty();
    }

    /**
     * The clusters _template applies to: all when it names no CPU, else those whose name it
     * lists.
     */
    public static @NonNull IntPredicate makeClusterFilterPredicate(final @NonNull TemplateFile _template,
            final @NonNull IClustersInfo _clustersInfo)
    {
        final Set<@NonNull String> cpus = _template.getSupportedCpuNames();
        if (cpus.isEmpty())
        {
            return _cluster -> true;
        }
        final TIntSet allowed = new TIntHashSet();
        for (int cluster = 0; cluster < _clustersInfo.getNumberOfClusters(); cluster++)
        {
            if (cpus.contains(_clustersInfo.getClusterName(cluster)))
            {
                allowed.add(cluster);
            }
        }
        return allowed::contains;
    }

    /**
     * The charts of _template to add to a capture: wildcards expanded against its sources in
     * the clusters _clusterFilter accepts, plain series kept when their sources are there
     * (all of them with _includeMissingSeries); charts left without series are dropped.
     */
    public static @NonNull List<@NonNull ChartAndSeriesConfig> getChartAndSeriesConfigsToBeApplied(
            final @NonNull TemplateFile _template, final boolean _includeMissingSeries,
            final @NonNull IAllBinDataProvider _allBinData, final @NonNull IntPredicate _clusterFilter)
    {
        final Predicate<@NonNull String> isValid = _variable -> _variable.startsWith(CONSTANTS_PREFIX)
                || SeriesRangeCalculator.isPredefinedVariable(_variable) || _allBinData.isValidSource(_variable, _clusterFilter);
        final List<@NonNull ChartAndSeriesConfig> result = new ArrayList<>();
        for (final ChartAndSeriesConfig chart : _template.getCharts())
        {
            final ChartAndSeriesConfig config = chart.clone();
            config.reset();
            for (final AbstractSeriesConfig series : chart.getUnexpandedSeries())
            {
                if (series instanceof WildcardSeriesConfig)
                {
                    if (!((WildcardSeriesConfig) series).createSeriesFromSources(_allBinData, _clusterFilter).isEmpty())
                    {
                        config.addSeries(series.clone());
                    }
                }
                else if (series instanceof SeriesConfig
                        && (_includeMissingSeries || isValidSeries((SeriesConfig) series, isValid)))
                {
                    config.addSeries(series.clone());
                }
            }
            if (!config.getUnexpandedSeries().isEmpty())
            {
                result.add(config);
            }
        }
        return result;
    }

    /**
     * The charts of _template whose wildcard series match one of _sourceNames, with those
     * series expanded for them (and, unless _wildcardsOnly, their plain series too).
     */
    public static @NonNull List<@NonNull ChartAndSeriesConfig> getChartAndSeriesConfigsToBeApplied(
            final @NonNull TemplateFile _template, final boolean _includeMissingSeries, final boolean _wildcardsOnly,
            final @NonNull List<@NonNull String> _sourceNames)
    {
        final List<@NonNull ChartAndSeriesConfig> result = new ArrayList<>();
        for (final ChartAndSeriesConfig chart : _template.getCharts())
        {
            final ChartAndSeriesConfig config = chart.clone();
            config.reset();
            boolean matched = false;
            for (final AbstractSeriesConfig series : chart.getUnexpandedSeries())
            {
                if (series instanceof WildcardSeriesConfig)
                {
                    final List<@NonNull SeriesConfig> expanded = ((WildcardSeriesConfig) series)
                            .createSeriesFromSourceNames(_sourceNames);
                    matched |= !expanded.isEmpty();
                    config.addAllSeries(expanded);
                }
                else if (!_wildcardsOnly)
                {
                    final Set<@NonNull String> variables = ChartUtility
                            .getVariableSetFromExpression(((SeriesConfig) series).getExpression());
                    if (_includeMissingSeries || variables.stream()
                            .allMatch(_variable -> _variable.startsWith(CONSTANTS_PREFIX)
                                    || SeriesRangeCalculator.isPredefinedVariable(_variable)
                                    || _sourceNames.contains(_variable)))
                    {
                        config.addSeries(series.clone());
                    }
                }
            }
            if (matched)
            {
                result.add(config);
            }
        }
        return result;
    }

    /**
     * Adds the counters _template needs to a counter configuration: the sources listed in
     * _availableSources through _addByAlias, the others as metric ids through _addByMetricId, which
     * returns the metric ids then captured.
     *
     * @return the variables that could not be added
     */
    public static @NonNull Set<@NonNull String> addTemplate(
            final @NonNull Function<@NonNull Stream<@NonNull String>, ? extends Collection<?>> _addByAlias,
            final @NonNull Function<@NonNull Set<String>, ? extends Collection<?>> _addByMetricId,
            final @NonNull TemplateFile _template, final @NonNull List<@NonNull String> _availableSources)
    {
        final Set<@NonNull String> variables = new LinkedHashSet<>();
        for (final ChartAndSeriesConfig chart : _template.getCharts())
        {
            for (final AbstractSeriesConfig series : chart.getUnexpandedSeries())
            {
                if (series instanceof SeriesConfig)
                {
                    variables.addAll(ChartUtility.getVariableSetFromExpression(((SeriesConfig) series).getExpression()));
                }
            }
        }
        final Set<@NonNull String> known = new LinkedHashSet<>();
        final Set<String> unknown = new HashSet<>();
        for (final String variable : variables)
        {
            if (_availableSources.contains(variable))
            {
                known.add(variable);
            }
            else if (!variable.startsWith(CONSTANTS_PREFIX) && !SeriesRangeCalculator.isPredefinedVariable(variable))
            {
                unknown.add(variable);
            }
        }
        _addByAlias.apply(known.stream());
        if (unknown.isEmpty())
        {
            return Collections.emptySet();
        }
        final Collection<?> added = _addByMetricId.apply(unknown);
        final Set<@NonNull String> result = new LinkedHashSet<>();
        for (final String variable : unknown)
        {
            if (!added.contains(variable))
            {
                result.add(variable);
            }
        }
        return result;
    }

    /**
     * Asks the user for a template file, copies it into the user template directory and
     * returns the copy; empty when cancelled or the copy failed.
     */
    public static @NonNull Optional<File> installAndLoad()
    {
        final FileDialog dialog = new FileDialog(WorkspaceUtils.getShell(), SWT.OPEN);
        dialog.setFilterExtensions(new String[] { "*" + TemplatePath.TEMPLATE_EXTENSION }); //$NON-NLS-1$
        final String chosen = dialog.open();
        if (chosen == null)
        {
            return Optional.empty();
        }
        final File source = new File(chosen);
        final File target = new File(TemplatePath.DEFAULT_DIR, source.getName());
        try
        {
            TemplatePath.DEFAULT_DIR.mkdirs();
            if (!source.getCanonicalFile().equals(target.getCanonicalFile()))
            {
                Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            return Optional.of(target);
        }
        catch (final IOException e)
        {
            CommonPlugin.error("Unable to install the template " + source, e); //$NON-NLS-1$
            return Optional.empty();
        }
    }
}
