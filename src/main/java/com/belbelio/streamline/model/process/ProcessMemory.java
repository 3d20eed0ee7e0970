/*
 * Finds the first bin data provider whose counter record is a per-process memory-used counter when
 * the object is built, and keeps it with its record and a parsed expression. getData uses that
 * counter to build a series range query limited to the threads of one unique id, and returns the
 * aggregate value over start to end. Callers can check isProcessMemoryDataAvailable first; getData
 * returns -1 when no such counter exists.
 */
package com.belbelio.streamline.model.process;

import com.belbelio.streamline.common.model.counters.CounterRecord;
import com.belbelio.streamline.common.utility.Ternary;
import com.belbelio.streamline.model.Analysis;
import com.belbelio.streamline.model.bindata.IBinDataProvider;
import com.belbelio.streamline.model.chart.ChartUtility;
import com.belbelio.streamline.model.chart.SeriesRangeInfo;
import com.belbelio.streamline.utility.expression2.ExpressionData;
import com.belbelio.utils.collections.Triplet;

import gnu.trove.set.TIntSet;
import gnu.trove.set.hash.TIntHashSet;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

public class ProcessMemory {
	
	private final Analysis mAnalysis;
	/**
	 * Null when no provider matched, and set only in the constructor.
	 */
	private final @Nullable Triplet<@NonNull IBinDataProvider, @NonNull CounterRecord, @NonNull ExpressionData> mMemoryUsed;
	
	public ProcessMemory(Analysis analysis) {
		mAnalysis = analysis;
		Triplet<@NonNull IBinDataProvider, @NonNull CounterRecord, @NonNull ExpressionData> memoryUsed = null;
		for (IBinDataProvider provider : mAnalysis.getAllBinData().getAllProviders()) {
			// isProc must be exactly Ternary.TRUE, and the first match wins, so later matching
			// providers are ignored.
			if (provider.getCounterRecord().isMemoryUsed() && provider.getCounterRecord().isProc() == Ternary.TRUE) {
				final CounterRecord counterRecord = provider.getCounterRecord();
				final ExpressionData expression = new ExpressionData(counterRecord.getExpression());
				memoryUsed = new Triplet<>(provider, counterRecord, expression);
				break;
			}
		}
		mMemoryUsed = memoryUsed;
	}
	
	public final long getData(final int start, final int end, final int uid) {
		if(!isProcessMemoryDataAvailable()) {
			return -1;
		}
		final Triplet<IBinDataProvider, CounterRecord, ExpressionData> mMemoryUsed = this.mMemoryUsed;
		assert mMemoryUsed != null;
		// Expands the unique id into its thread uids and collects them into a set, so the series
		// covers only those threads.
		final TIntHashSet tids = mAnalysis.getUniqueIdMap().toThreadUids(uid).collect(TIntHashSet::new, TIntSet::add, TIntSet::addAll);
		final SeriesRangeInfo info = new SeriesRangeInfo(
				mMemoryUsed.second.getDisplay(),
				mMemoryUsed.third,
				mMemoryUsed.second.isAverageCores(),
				mMemoryUsed.second.isAverageSelection(),
				tids,
				mAnalysis.getCores(mMemoryUsed.second),
				ChartUtility.getVariableSetFromExpression(mMemoryUsed.third),
				ChartUtility.isExpressionComplex(mMemoryUsed.third));
		// The aggregate is rounded to the nearest whole value, so 1023.5 becomes 1024.
		return Math.round(mAnalysis.getCharts().getAnalysis().getSeriesRangeCalculator().getAggregateRange(info, start, end));
	}
	
	public final boolean isProcessMemoryDataAvailable() {
		return mMemoryUsed != null;
	}
	
}
