/*
 * Sums the per-column values of every call path that belongs to one function, giving a merged row
 * for that function across the tree. Callers feed call paths one at a time through
 * accumulateValues. Paths of other functions, or paths that do not expose native row values, are
 * ignored. Counter reads use the merged row, while the call path total is read from the root call
 * path given at construction.
 */
package com.belbelio.streamline.model.icounters.v3;

import com.belbelio.streamline.common.CommonPlugin;
import com.belbelio.streamline.report.model.ICallPath;
import com.belbelio.streamline.report.model.ICallPathFunction;
import com.belbelio.streamline.report.model.IFunction;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

public class CallPathFunctionAccumulator implements ICallPathFunction, IStreamlineNativeRowValues {
	private final @NonNull IFunction mFunction;
	private final @NonNull List<@NonNull ICallPath> mCallPaths = new ArrayList<>();
	
	private final @NonNull ICallPath mRootCallPath;
	
	/**
	 * Starts as the shared zero-length array. It is replaced by a new array on the first row with
	 * values and whenever a longer row arrives; otherwise later rows add into it slot by slot.
	 */
	private @NonNull
	Number @NonNull [] mAccumulatedValues;
	
	public CallPathFunctionAccumulator(@NonNull ICallPath rootCallPath, @NonNull IFunction function) {
		mRootCallPath = rootCallPath;
		mFunction = function;
		mAccumulatedValues = ReportsV3.ZERO_LENGTH_NUMBER_ARRAY;
	}

	public void accumulateValues(@NonNull ICallPath callPath) {
    	IFunction function = callPath.getFunction();
		// Only call paths of this accumulator's function are taken into account.
		if ((function == null) || (!function.equals(mFunction)))
			return;

		if(!(callPath instanceof IStreamlineNativeRowValues))
			return;

		// The path is recorded before the empty-values check. Rows without values still count in
		// getInstanceCount and appear in getCallPaths.
		mCallPaths.add(callPath);
		IStreamlineNativeRowValues valuesRetrievalObject = (IStreamlineNativeRowValues)callPath;
		@NonNull Number[] nativeValues = valuesRetrievalObject.getValues();
		if(nativeValues == null || nativeValues.length == 0) {
			// Rows without values don't take part in the aggregation.
			return;
		}

		if(mAccumulatedValues.length == 0) {
			// Nothing accumulated yet. Just do a full copy.
			mAccumulatedValues = Arrays.copyOf(nativeValues, nativeValues.length);
			return;
		}

		// Example: accumulated {3L, 1.5} and a row {2L, 0.5, 4L} first grow to {3L, 1.5, 0L}, then
		// sum to {5L, 2.0, 4L}. A shorter row adds only to its leading slots and leaves the rest
		// unchanged.
		if(nativeValues.length > mAccumulatedValues.length) {
			// Grow the accumulated values to fit the longer row.
			@NonNull Number[] oldAccumulatedValues = mAccumulatedValues;
			mAccumulatedValues = new @NonNull Number[nativeValues.length];

			// Copy the values as is.
			System.arraycopy(oldAccumulatedValues, 0, mAccumulatedValues, 0, oldAccumulatedValues.length);
			// Set extra values
			for (int i = oldAccumulatedValues.length; i < mAccumulatedValues.length; i++) {
				mAccumulatedValues[i] = 0L;
			}
		}

		for(int i = 0; i < nativeValues.length; i++) {
			// Each slot's result type follows the incoming value: a Double is added as a double
			// and a Long as a long. Any other type is skipped with a warning and leaves that slot
			// as it was.
			if (nativeValues[i] instanceof Double)
				mAccumulatedValues[i] = mAccumulatedValues[i].doubleValue() + nativeValues[i].doubleValue();
			else if (nativeValues[i] instanceof Long)
				mAccumulatedValues[i] = mAccumulatedValues[i].longValue() + nativeValues[i].longValue();
			else
				CommonPlugin.warning("Unexpected column value type " + nativeValues[i] + " (" + nativeValues[i].getClass() + ")");
		}

	}

	public void extractCallChainLinks(Collection<ICallPath> collection) {
		collection.addAll(mCallPaths);
	}

	@Override
	public @NonNull List<@NonNull ICallPath> getCallPaths() {
		// Read-only view over the live list, so call paths added by later accumulateValues calls
		// show through it.
		return Collections.unmodifiableList(mCallPaths);
	}

	@Override
	public long getCallPathTotalCounterValue(int eventId, int dataPointIndex) {
		return mRootCallPath.getCounters().getTotalCounterValue(eventId, dataPointIndex);
	}

	@Override
	public long getCounterValue(int eventId, int dataPointIndex) {
		// Reads the merged value at index eventId and converts it to long, which truncates a
		// summed double. An eventId beyond the merged row, including any eventId before values
		// arrive, gives 0.
		return eventId < mAccumulatedValues.length ? mAccumulatedValues[eventId].longValue() : 0L;
	}

	@Override
    public @NonNull IFunction getFunction() {
    	return mFunction;
    }
	
	@Override
	public int getInstanceCount() {
		return mCallPaths.size();
	}

	@Override
	public long getMaxValue(int eventId) {
		return 0;
	}

	@Override
	public boolean hasAnyValues() {
		// True when any merged slot differs from 0.0 by Double.compare. Before any values arrive
		// the array is empty, so the answer is false.
		return Arrays.stream(mAccumulatedValues).anyMatch(num -> Double.compare(0.0, num.doubleValue()) != 0);
	}

	@Override
	public @NonNull Number @Nullable [] getValues() {
		return mAccumulatedValues;
	}

}
