/*
 * Combines every series a wildcard expression matches into one. initialise fetches all matches and
 * copies the first one's values. It then folds each later match into that copy bin by bin: by
 * maximum for a maximum series, by minimum for a minimum series, and otherwise by adding. Fields
 * and flags are the parent's; only how initialise fills them differs.
 */
package com.belbelio.streamline.performanceadvisor.counterseries;

import com.belbelio.streamline.model.capture.ISeriesDataProvider;
import com.belbelio.streamline.performanceadvisor.capturedata.CaptureData;
import com.belbelio.streamline.performanceadvisor.common.ProblemList;

import java.util.List;

import org.eclipse.jdt.annotation.NonNull;

/**
 * A series made from every series a wildcard expression matches, such as one per graphics
 * context: the values are summed per bin, or their maximum or minimum taken for a maximum or
 * minimum series.
 */
public class WildcardExpressionSeries extends ExpressionSeries {

    public WildcardExpressionSeries(@NonNull String _name, @NonNull String _expression, String _units,
            boolean _average, boolean _perFrame, boolean _maximum, boolean _minimum, boolean _hideIfAllZeroes) {
        super(_name, _expression, _units, _average, _perFrame, _maximum, _minimum, _hideIfAllZeroes);
    }

    @Override
    public @NonNull ProblemList initialise(CaptureData _captureData) {
        ProblemList problems = new ProblemList();
        List<ISeriesDataProvider> matches = _captureData.getSeriesForWildcardExpression(expression, units);
        int binCount = _captureData.getBinCount();
        if (matches.isEmpty()) {
            present = false;
            // Resets the data so that a series initialised again with no matches keeps no values
            // from an earlier call.
            data = new double[0];
            problems.addWarning("No series match '" + expression + "' for series '" + getName() + "'.",
                    "Charts that need it are left out.");
            return problems;
        }
        double[] combined = null;
        for (ISeriesDataProvider series : matches) {
            double[] values = series.getData(0, binCount - 1, null);
            if (combined == null) {
                // Clones the first match so that folding later matches into it does not write into
                // the array the provider returned.
                combined = values.clone();
                continue;
            }
            // The length is the first match's: a longer match's extra bins are dropped, and a
            // shorter match only affects the bins it has. For matches [1, 2] and [3, 1], a plain
            // series gives [4, 3] and a maximum series [3, 2].
            for (int i = 0; i < combined.length && i < values.length; i++) {
                // Maximum is tested first, so a series flagged as both maximum and minimum takes
                // the maximum.
                if (isMaximum()) {
                    combined[i] = Math.max(combined[i], values[i]);
                } else if (isMinimum()) {
                    combined[i] = Math.min(combined[i], values[i]);
                } else {
                    combined[i] += values[i];
                }
            }
        }
        data = combined;
        present = true;
        return problems;
    }
}
