package com.belbelio.streamline.performanceadvisor.capturedata;

import com.belbelio.streamline.model.capture.ISeriesDataProvider;
import com.belbelio.streamline.pa.StreamlineDataRepository;

/**
 * A cached series made from an expression; the expression is the cache key, so the same
 * expression is evaluated once however many charts use it.
 */
public class CachedExpressionDataSource extends CachedDataSource {

    private final String expression;

    public CachedExpressionDataSource(ISeriesDataProvider _source, StreamlineDataRepository _repository,
            String _expression) {
        super(_source, _repository);
        this.expression = _expression;
    }

    @Override
    protected String cacheKey() {
        return "expression\u0000" + expression; //$NON-NLS-1$
    }
}
