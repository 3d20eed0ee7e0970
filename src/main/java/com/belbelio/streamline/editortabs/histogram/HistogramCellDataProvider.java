package com.belbelio.streamline.editortabs.histogram;

import com.belbelio.streamline.jni.apcdbgen.proto.HistogramDataPoint;
import com.belbelio.streamline.jni.apcdbgen.proto.IColumnDescriptor.ColourPreference;
import com.belbelio.streamline.jni.apcdbgen.proto.ISampleCounterColumnAccessorFactory.HistogramValue;

import java.util.function.Function;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * The data of a histogram column: the value each bin stands for, how the bars are coloured and
 * scaled, and the bin counts of each row, merged to fit the pixels a cell has.
 *
 * @param <T> the row's model object
 */
public class HistogramCellDataProvider<T>
{
    private final @NonNull HistogramDataPoint @NonNull [] mDataPoints;
    private final boolean mScaleRelativeToLimit;
    private final @NonNull ColourPreference mColourPreference;
    private final @Nullable Integer mColour;
    private final int mTypicalBinCount;
    private final @NonNull String mUnits;
    private final @NonNull Function<@NonNull T, @Nullable HistogramValue> mMapper;

    /**
     * @param _scaleRelativeToLimit bars are scaled to the largest count of the column rather than
     *            of the row
     * @param _colour the bar colour (0xRRGGBB) when the preference is user defined
     * @param _typicalBinCount the number of bins a cell is sized for
     * @param _mapper the bin counts of a row, or null when it has none
     */
    public HistogramCellDataProvider(final @NonNull HistogramDataPoint @NonNull [] _dataPoints, final boolean _scaleRelativeToLimit,
            final @NonNull ColourPreference _colourPreference, final @Nullable Integer _colour, final int _typicalBinCount,
            final @NonNull String _units, final @NonNull Function<@NonNull T, @Nullable HistogramValue> _mapper)
    {
        mDataPoints = _dataPoints;
        mScaleRelativeToLimit = _scaleRelativeToLimit;
        mColourPreference = _colourPreference;
        mColour = _colour;
        mTypicalBinCount = _typicalBinCount;
        mUnits = _units;
        mMapper = _mapper;
    }

    public @NonNull HistogramDataPoint @NonNull [] getDataPoints()
    {
        return mDataPoints;
    }

    public boolean shouldScaleRelativeToLimit()
    {
        return mScaleRelativeToLimit;
    }

    public @NonNull ColourPreference getColourPreference()
    {
        return mColourPreference;
    }

    public @Nullable Integer getColour()
    {
        return mColour;
    }

    public int getTypicalBinCount()
    {
        return mTypicalBinCount;
    }

    public @NonNull String getUnits()
    {
        return mUnits;
    }

    /**
     * The bin counts of a row, with neighbouring bins added together so that there are at most
     * _maxBins of them; null for a row without a histogram.
     */
    public @NonNull Function<@NonNull T, long @Nullable []> getForPixelWidth(final int _maxBins)
    {
        return _row -> {
            final HistogramValue value = mMapper.apply(_row);
            if (value == null)
            {
                return null;
            }
            final long[] bins = value.values();
            if ((_maxBins <= 0) || (bins.length <= _maxBins))
            {
                return bins;
            }
            final long[] merged = new long[_maxBins];
            for (int i = 0; i < bins.length; i++)
            {
                merged[(int) (((long) i * _maxBins) / bins.length)] += bins[i];
            }
            return merged;
        };
    }
}
