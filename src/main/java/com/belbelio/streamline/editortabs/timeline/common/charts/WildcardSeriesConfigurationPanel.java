package com.belbelio.streamline.editortabs.timeline.common.charts;

import com.belbelio.streamline.model.capture.IWildcardSeriesDataProvider;
import com.belbelio.streamline.model.capture.WildcardSeriesConfig;

import org.eclipse.jdt.annotation.NonNull;

/**
 * A wildcard series in a chart's configuration: the series made for each source whose name
 * matches. Its name and match pattern are shown; the series made from it follow as panels of
 * their own.
 */
public class WildcardSeriesConfigurationPanel extends SeriesConfigurationPanel
{
    private final @NonNull IWildcardSeriesDataProvider mWildcard;

    public WildcardSeriesConfigurationPanel(final @NonNull ChartConfigurationPanel _owner, final @NonNull IWildcardSeriesDataProvider _wildcard)
    {
        super(_owner, null);
        mWildcard = _wildcard;
        final WildcardSeriesConfig config = _wildcard.getSeriesConfig();
        mNameField.setText(config.getName());
        mExpressionField.setText(config.getMatchWith());
        mNameField.addFieldModifiedListener(_field -> config.setName(_field.getText()));
        mExpressionField.addFieldModifiedListener(_field -> config.setMatchWith(_field.getText()));
    }

    /** The wildcard configuration shown. */
    public @NonNull WildcardSeriesConfig getWildcardConfig()
    {
        return mWildcard.getSeriesConfig();
    }
}
