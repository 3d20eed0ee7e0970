/*
 * Builds, for one event and data point pair, the code-view column pair that shows
 * instruction-level counts. The constructor formats six titles and descriptions from the caller's
 * title and description. It then creates an anonymous percent-and-value column for instruction
 * entries and an anonymous number column for source-file views, and wraps them together in
 * SELF_VALUE_PERCENT. Both columns read counters through the provider's instruction counter
 * source, capture eventId, dataPointId, unit and provider, and use the provider's total as their
 * display maximum. The instruction percentages are taken against the self count of the function
 * holding the instruction, not against that total.
 */
package com.belbelio.streamline.model.icounters.incident;

import com.belbelio.streamline.editortabs.code.CodeMessages;
import com.belbelio.streamline.editortabs.report.ColumnUtils;
import com.belbelio.streamline.report.model.IFunction;
import com.belbelio.streamline.report.model.IInstructionsFile;
import com.belbelio.streamline.report.model.icounters.IInstructionCounter;
import com.belbelio.streamline.report.model.icounters.IInstructionCounterColumn;
import com.belbelio.streamline.report.model.icounters.IInstructionCounterFunctionView;
import com.belbelio.streamline.report.model.icounters.IInstructionCounterFunctionViews;
import com.belbelio.streamline.report.model.icounters.IInstructionCounterGetter;
import com.belbelio.streamline.report.model.icounters.IInstructionCounterInstructionCounterSet;
import com.belbelio.streamline.report.model.icounters.IInstructionCounterInstructionViews;
import com.belbelio.streamline.report.model.icounters.IInstructionCounterSourcefileView;
import com.belbelio.streamline.report.model.icounters.PercentAndValue;
import com.belbelio.streamline.report.model.icounters.impl.InstructionCounterNumberColumn;
import com.belbelio.streamline.report.model.icounters.impl.InstructionCounterPercentAndValueColumn;

import java.text.MessageFormat;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

public final class IncidentCodeInstructionCounterColumns {

	/**
	 * Assigned once in the constructor; it pairs the instruction-entry column with the source-file
	 * column so both show the same eventId and dataPointId counter.
	 */
	public final IInstructionCounter.@NonNull InstructionCounterCodeColumns SELF_VALUE_PERCENT;

	public IncidentCodeInstructionCounterColumns(@NonNull IIncidentColumnProvider provider, int eventId,
			int dataPointId, @NonNull String title, @NonNull String description, @NonNull String unit,
			@NonNull String name, @Nullable Integer colourRGB) {
		// Both views are fetched here and captured by the instruction column below, so its later
		// calculations reuse these same view objects.
		@NonNull
		IInstructionCounterFunctionViews functionViews = provider.getInstructionCounterSource().getFunctionViews();
		@NonNull
		IInstructionCounterInstructionViews instructionViews = provider.getInstructionCounterSource()
				.getInstructionViews();
		// Each format receives title as argument 0 and, for descriptions, description as argument
		// 1.
		@NonNull
		String selfValuePercentTitle = MessageFormat.format(
				CodeMessages.FORMAT_SELF_VALUE_PERCENT_TITLE, title);
		@NonNull
		String selfValuePercentDescription = MessageFormat.format(
				CodeMessages.FORMAT_SELF_VALUE_PERCENT_DESCRIPTION, title,
				description);
		@NonNull
		String selfPercentTitle = MessageFormat.format(
				CodeMessages.FORMAT_SELF_PERCENT_TITLE, title);
		@NonNull
		String selfPercentDescription = MessageFormat.format(
				CodeMessages.FORMAT_SELF_PERCENT_DESCRIPTION, title,
				description);
		@NonNull
		String selfValueTitle = MessageFormat.format(
				CodeMessages.FORMAT_SELF_VALUE_TITLE, title);
		@NonNull
		String selfValueDescription = MessageFormat.format(
				CodeMessages.FORMAT_SELF_VALUE_DESCRIPTION, title, description);

		// The percent-and-value column takes its three title and description pairs in this order:
		// combined, percent only, value only.
		SELF_VALUE_PERCENT = new IInstructionCounter.InstructionCounterCodeColumns(
				new InstructionCounterPercentAndValueColumn<IInstructionsFile.IInstructionsFileInstructionEntry>(
						provider.getInstructionCounterSource(), selfValuePercentTitle, selfValuePercentDescription,
						selfPercentTitle, selfPercentDescription, selfValueTitle, selfValueDescription) {

					@Override
					public @Nullable IInstructionCounterColumn<IInstructionsFile.IInstructionsFileInstructionEntry> getParentColumn() {
						return null;
					}

					// Reads the instruction's sample count, then divides it by the owning
					// function's self count; for example, 30 samples in a function with self count
					// 120 give 30 * 100.0 / 120 = 25.0, returned with value 30.
					@Override
					protected @Nullable PercentAndValue calculatePercentAndValue(
							IInstructionsFile.@NonNull IInstructionsFileInstructionEntry data) {
						@NonNull
						IInstructionCounterInstructionCounterSet instructionCounters = instructionViews
								.getCounters(data);
						long samples = instructionCounters.getCounterValue(eventId, dataPointId);
						// A zero or negative count returns null, and the function lookup below is
						// then skipped.
						if (samples <= 0) {
							return null;
						}

						// The owning function is found by visiting from the instruction entry. The
						// result is used as an IFunction without a null check.
						@NonNull
						IFunction function = data.accept(IInstructionsFile.VISITOR_FIND_PROCEEDING_FUNCTION,
								null);
						@NonNull
						IInstructionCounterFunctionView functionView = functionViews.forFunction(function);
						long functionSelfTime = functionView.getCounterSet().getSelfCounterValue(eventId, dataPointId);
						// A function self count of zero or less returns null rather than producing
						// an infinite or NaN percentage.
						if (functionSelfTime <= 0) {
							return null;
						}
						// Multiplying by 100.0 first turns the long into a double, so the fraction
						// is kept instead of being lost to integer division.
						double percentage = samples * 100.0 / functionSelfTime;

						return new PercentAndValue(samples, percentage);
					}

					// The upper bound is the provider's overall total for this pair, not the
					// function's self count used for the percentage.
					protected long getMaxPossibleDisplayValue() {
						return provider.getTotal(eventId, dataPointId);
					}

					@Override
					protected @NonNull String makeValueTooltip(
							IInstructionsFile.@NonNull IInstructionsFileInstructionEntry mappedValue,
							@NonNull PercentAndValue percentAndValue) {
						// Shows the sample count and its percent of the function's self count,
						// labelled with the caller's unit.
						return ColumnUtils.percentAmountTip(percentAndValue.value, percentAndValue.percent, unit);
					}

					@Override
					public long computeRankingValue(@NonNull IInstructionCounterGetter view) {
						return view.getCounterValue(eventId, dataPointId);
					}

				}, new InstructionCounterNumberColumn<IInstructionCounterSourcefileView>(
						provider.getInstructionCounterSource(), selfValueTitle, selfValueDescription) {

					@Override
					public @Nullable IInstructionCounterColumn<IInstructionCounterSourcefileView> getParentColumn() {
						return null;
					}

					@Override
					public @Nullable Long mapToNumber(@NonNull IInstructionCounterSourcefileView data) {
						final long value = data.getCounters().getCounterValue(eventId, dataPointId);
						if (value <= 0) {
							return null;
						}
						return value;
					}

					@Override
					protected @NonNull String makeValueTooltip(@NonNull IInstructionCounterSourcefileView mappedValue,
							long v) {
						// Formats the count with the caller's unit.
						return ColumnUtils.doubleTip(v, unit);
					}

					@Override
					public long computeRankingValue(@NonNull IInstructionCounterGetter view) {
						return view.getCounterValue(eventId, dataPointId);
					}

					// Uses the same provider total as the instruction column as its upper bound.
					public long getMaxPossibleDisplayValue() {
						return provider.getTotal(eventId, dataPointId);
					}
				});
	}
}
