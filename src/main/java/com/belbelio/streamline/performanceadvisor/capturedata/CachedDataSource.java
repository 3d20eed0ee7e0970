package com.belbelio.streamline.performanceadvisor.capturedata;

import com.belbelio.streamline.common.model.topology.ProcessingElementReference;
import com.belbelio.streamline.model.bindata.IBinDataProvider;
import com.belbelio.streamline.model.capture.IChartDataProvider;
import com.belbelio.streamline.model.capture.ISeriesDataProvider;
import com.belbelio.streamline.model.capture.SeriesConfig;
import com.belbelio.streamline.pa.StreamlineDataRepository;

import gnu.trove.set.TIntSet;

import java.util.Set;

/**
 * A series whose unfiltered data for the whole capture is read from the analysis once and then
 * served from the repository. Other reads and everything else go to the wrapped series.
 */
public class CachedDataSource implements ISeriesDataProvider {

    protected final ISeriesDataProvider source;
    private final StreamlineDataRepository repository;

    public CachedDataSource(ISeriesDataProvider _source, StreamlineDataRepository _repository) {
        this.source = _source;
        this.repository = _repository;
    }

    /** The key the data is cached under; the chart title and series name. */
    protected String cacheKey() {
        IChartDataProvider chart = source.getChart();
        return (chart != null ? chart.getTitle() : "") + "\u0000" + source.getName(); //$NON-NLS-1$ //$NON-NLS-2$
    }

    @Override
    public double[] getData(ProcessingElementReference _peReference, int _start, int _end, TIntSet _filteredUids) {
        // Only unfiltered reads of the whole capture at the repository's bin count are cached, so
        // a read made while the analysis is binned differently never meets cached data.
        if (_filteredUids != null || _start != 0 || _end != repository.getBinCount() - 1) {
            return source.getData(_peReference, _start, _end, _filteredUids);
        }
        String key = cacheKey() + "\u0000" + (_peReference == null ? "*" : _peReference.toString()); //$NON-NLS-1$ //$NON-NLS-2$
        return repository.get(key, () -> source.getData(_peReference, _start, _end, null)).clone();
    }

    @Override
    public double[] getData(int _start, int _end, TIntSet _filteredUids) {
        return getData(null, _start, _end, _filteredUids);
    }

    @Override
    public double getAggregateLimit() {
        return source.getAggregateLimit();
    }

    @Override
    public double getAggregateValueOfRangeFromDensestLevel(int _start, int _end, TIntSet _filteredUids) {
        return source.getAggregateValueOfRangeFromDensestLevel(_start, _end, _filteredUids);
    }

    @Override
    public IBinDataProvider getBinData(String _source) {
        return source.getBinData(_source);
    }

    @Override
    public IChartDataProvider getChart() {
        return source.getChart();
    }

    @Override
    public SeriesConfig getConfig() {
        return source.getConfig();
    }

    @Override
    public ISeriesCoreInformationProvider getCoreInformationProvider() {
        return source.getCoreInformationProvider();
    }

    @Override
    public double getCoreLimit() {
        return source.getCoreLimit();
    }

    @Override
    public double getCoreValueOfRangeFromDensestLevel(ProcessingElementReference _peReference, int _start, int _end,
            TIntSet _filteredUids) {
        return source.getCoreValueOfRangeFromDensestLevel(_peReference, _start, _end, _filteredUids);
    }

    @Override
    public String getDescription() {
        return source.getDescription();
    }

    @Override
    public String getName() {
        return source.getName();
    }

    @Override
    public Set<String> getSources() {
        return source.getSources();
    }

    @Override
    public String getWarning() {
        return source.getWarning();
    }

    @Override
    public WarningSource getWarningSource() {
        return source.getWarningSource();
    }

    @Override
    public void initializeLimits() {
        source.initializeLimits();
    }

    @Override
    public boolean isAverageSelectionPossible() {
        return source.isAverageSelectionPossible();
    }

    @Override
    public boolean isDataHiddenDueToEfficientFtrace() {
        return source.isDataHiddenDueToEfficientFtrace();
    }

    @Override
    public boolean isFilterable() {
        return source.isFilterable();
    }

    @Override
    public void refreshWarnings() {
        source.refreshWarnings();
    }
}
