/*
 * Builds two function-level columns for one event and data point pair: SELF_VALUE_PERCENT from a
 * function's self count and TOTAL_VALUE_PERCENT from its total count. The constructor first
 * formats ten titles and descriptions from the caller's title and description, then creates both
 * columns as anonymous percent-and-value columns over the provider's instruction counter source.
 * Both take their percentage against the provider's overall total for the pair, which also serves
 * as their display maximum, and both label tooltips with the caller's unit. They differ only in
 * which counter they read from the function's counter set.
 */
package com.belbelio.streamline.model.icounters.incident;

import com.belbelio.streamline.editortabs.function.FunctionMessages;
import com.belbelio.streamline.editortabs.report.ColumnUtils;
import com.belbelio.streamline.report.model.icounters.IInstructionCounterColumn;
import com.belbelio.streamline.report.model.icounters.IInstructionCounterFunctionView;
import com.belbelio.streamline.report.model.icounters.IInstructionCounterGetter;
import com.belbelio.streamline.report.model.icounters.IInstructionCounterPercentAndValueColumn;
import com.belbelio.streamline.report.model.icounters.PercentAndValue;
import com.belbelio.streamline.report.model.icounters.impl.InstructionCounterPercentAndValueColumn;

import java.text.MessageFormat;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

public final class IncidentFunctionInstructionCounterColumns {

	/**
	 * Percent of the overall total taken by a function's own self count.
	 */
	public final @NonNull IInstructionCounterPercentAndValueColumn<IInstructionCounterFunctionView> SELF_VALUE_PERCENT;
	/**
	 * Same layout as above, but built from the function's total count, which the CUMULATIVE
	 * messages describe.
	 */
	public final @NonNull IInstructionCounterPercentAndValueColumn<IInstructionCounterFunctionView> TOTAL_VALUE_PERCENT;

	public IncidentFunctionInstructionCounterColumns(@NonNull IIncidentColumnProvider provider, int eventId,
			int dataPointId, @NonNull String title, @NonNull String description, @NonNull String unit,
			@NonNull String name, @Nullable Integer colourRGB) {
		// Each format receives title as argument 0 and, for descriptions, description as argument
		// 1.
		@NonNull
		String selfValuePercentTitle = MessageFormat.format(
				FunctionMessages.FORMAT_SELF_VALUE_PERCENT_TITLE, title);
		@NonNull
		String selfValuePercentDescription = MessageFormat.format(
				FunctionMessages.FORMAT_SELF_VALUE_PERCENT_DESCRIPTION, title,
				description);
		@NonNull
		String selfPercentTitle = MessageFormat.format(
				FunctionMessages.FORMAT_SELF_PERCENT_TITLE, title);
		@NonNull
		String selfPercentDescription = MessageFormat.format(
				FunctionMessages.FORMAT_SELF_PERCENT_DESCRIPTION, title,
				description);
		@NonNull
		String selfValueTitle = MessageFormat.format(
				FunctionMessages.FORMAT_SELF_VALUE_TITLE, title);
		@NonNull
		String selfValueDescription = MessageFormat.format(
				FunctionMessages.FORMAT_SELF_VALUE_DESCRIPTION, title,
				description);
		@NonNull
		String totalValuePercentTitle = MessageFormat.format(
				FunctionMessages.FORMAT_CUMULATIVE_VALUE_PERCENT_TITLE, title);
		@NonNull
		String totalValuePercentDescription = MessageFormat.format(
				FunctionMessages.FORMAT_CUMULATIVE_VALUE_PERCENT_DESCRIPTION,
				title, description);
		@NonNull
		String totalPercentTitle = MessageFormat.format(
				FunctionMessages.FORMAT_CUMULATIVE_PERCENT_TITLE, title);
		@NonNull
		String totalPercentDescription = MessageFormat.format(
				FunctionMessages.FORMAT_CUMULATIVE_PERCENT_DESCRIPTION, title,
				description);
		@NonNull
		String totalValueTitle = MessageFormat.format(
				FunctionMessages.FORMAT_CUMULATIVE_VALUE_TITLE, title);
		@NonNull
		String totalValueDescription = MessageFormat.format(
				FunctionMessages.FORMAT_CUMULATIVE_VALUE_DESCRIPTION, title,
				description);

		// Title and description pairs are passed in this order: combined, percent only, value
		// only.
		SELF_VALUE_PERCENT = new InstructionCounterPercentAndValueColumn<IInstructionCounterFunctionView>(
				provider.getInstructionCounterSource(), selfValuePercentTitle, selfValuePercentDescription,
				selfPercentTitle, selfPercentDescription, selfValueTitle, selfValueDescription) {

			@Override
			public @Nullable IInstructionCounterColumn<IInstructionCounterFunctionView> getParentColumn() {
				return null;
			}

			@Override
			protected @Nullable PercentAndValue calculatePercentAndValue(
					@NonNull IInstructionCounterFunctionView functionView) {
				// The total is fetched on every call instead of being captured, so the percent
				// follows whatever total the provider reports at that moment.
				long total = provider.getTotal(eventId, dataPointId);
				// A zero or negative total returns null, which avoids an infinite or NaN percent.
				if (total <= 0) {
					return null;
				}
				// Unlike the code column, a zero self count still yields a result; for example,
				// self count 50 against total 200 gives 50 * 100.0 / 200 = 25.0.
				long value = functionView.getCounterSet().getSelfCounterValue(eventId, dataPointId);
				double percent = value * 100.0 / total;

				return new PercentAndValue(value, percent);
			}

			// The upper bound is the same overall total that the percentage is divided by.
			protected long getMaxPossibleDisplayValue() {
				return provider.getTotal(eventId, dataPointId);
			}

			@Override
			protected @NonNull String makeValueTooltip(@NonNull IInstructionCounterFunctionView mappedValue,
					@NonNull PercentAndValue percentAndValue) {
				// Shows the count and its percent of the overall total, labelled with the caller's
				// unit.
				return ColumnUtils.percentAmountTip(percentAndValue.value, percentAndValue.percent, unit);
			}

			@Override
			public long computeRankingValue(@NonNull IInstructionCounterGetter view) {
				// Ranking uses getCounterValue on the getter, not the self or total accessors used
				// in the calculation.
				return view.getCounterValue(eventId, dataPointId);
			}

		};

		TOTAL_VALUE_PERCENT = new InstructionCounterPercentAndValueColumn<IInstructionCounterFunctionView>(
				provider.getInstructionCounterSource(), totalValuePercentTitle, totalValuePercentDescription,
				totalPercentTitle, totalPercentDescription, totalValueTitle, totalValueDescription) {

			@Override
			public @Nullable IInstructionCounterColumn<IInstructionCounterFunctionView> getParentColumn() {
				return null;
			}

			@Override
			protected @Nullable PercentAndValue calculatePercentAndValue(
					@NonNull IInstructionCounterFunctionView functionView) {
				// Same guard as the self column: with no positive total there is nothing to divide
				// by.
				long total = provider.getTotal(eventId, dataPointId);
				if (total <= 0) {
					return null;
				}
				// Reads the total count instead of the self count; for example, a total count of
				// 150 against an overall total of 200 gives 75.0, while the same function's self
				// count of 50 gives 25.0 in the other column.
				long value = functionView.getCounterSet().getTotalCounterValue(eventId, dataPointId);
				double percent = value * 100.0 / total;

				return new PercentAndValue(value, percent);
			}

			protected long getMaxPossibleDisplayValue() {
				// The bound matches the denominator of the percentage.
				return provider.getTotal(eventId, dataPointId);
			}

			@Override
			protected @NonNull String makeValueTooltip(@NonNull IInstructionCounterFunctionView mappedValue,
					@NonNull PercentAndValue percentAndValue) {
				// Same tooltip format as the self column, using the total count and its percent.
				return ColumnUtils.percentAmountTip(percentAndValue.value, percentAndValue.percent, unit);
			}

			@Override
			public long computeRankingValue(@NonNull IInstructionCounterGetter view) {
				// Ranks on the same raw counter as the self column, so both columns order
				// functions alike.
				return view.getCounterValue(eventId, dataPointId);
			}

		};
	}
}
