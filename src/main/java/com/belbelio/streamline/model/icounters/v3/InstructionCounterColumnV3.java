/*
 * Builds table columns whose cell values come from an instruction counter source. Each column type
 * hands its superclass a function from a row to a value; all of them start from
 * createValueSupplier, which reads the row's array of numbers from the source and picks the
 * element at the column index, then convert that number to a Long, a Double, or a value paired
 * with its percentage of a total. A zero, a missing array or an unknown row type gives null
 * instead of a number.
 */
package com.belbelio.streamline.model.icounters.v3;

import com.belbelio.streamline.report.model.IInstructionsFile;
import com.belbelio.streamline.report.model.ISourceFile;
import com.belbelio.streamline.report.model.icounters.IInstructionCounterSourcefileView;
import com.belbelio.streamline.report.model.icounters.PercentAndValue;

import java.util.function.Function;
import java.util.function.Supplier;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

public final class InstructionCounterColumnV3 {

	public static class LongColumn<T> extends StreamlineNativeColumn.LongColumn<T> {

		public LongColumn(int columnIndex, @NonNull InstructionCounterSourceV3 source, @NonNull String title,
				@NonNull String description, boolean visibleByDefault) {
			super(source, title, description, visibleByDefault, createLongSupplier(columnIndex, source));
		}
	}

	public static class DecimalColumn<T> extends StreamlineNativeColumn.DecimalColumn<T> {

		public DecimalColumn(int columnIndex, @NonNull InstructionCounterSourceV3 source, @NonNull String title,
				@NonNull String description, boolean visibleByDefault) {
			super(source, title, description, visibleByDefault, createDoubleSupplier(columnIndex, source));
		}
	}

	public static class PercentColumn<T> extends StreamlineNativeColumn.PercentColumn<T> {

		public PercentColumn(int columnIndex, @NonNull InstructionCounterSourceV3 source, @NonNull String title,
				@NonNull String description, boolean visibleByDefault) {
			super(source, title, description, visibleByDefault, createDoubleSupplier(columnIndex, source));
		}
	}

	public static class PercentAndValueColumn<T> extends StreamlineNativeColumn.NumberAndPercentColumn<T> {

		private static <T> @NonNull Function<@NonNull T, @Nullable PercentAndValue> createPercentAndValueValueSupplier(
				int columnIndex, @NonNull InstructionCounterSourceV3 source,
				@NonNull Supplier<@NonNull Long> totalSupplier) {
			// The percent is the value times 100 over the total: with 25 and a total of 200 the
			// result holds 25 and 12.5. Zero and null become null before any division, and the
			// total is read on every call, so it may change after the column is built.
			return InstructionCounterColumnV3.<T>createValueSupplier(columnIndex, source).andThen(number -> {
				if (number == null || number.longValue() == 0) {
					return null;
				}

				return new PercentAndValue(number.longValue(),
						(number.doubleValue() * 100.) / totalSupplier.get().doubleValue());
			});
		}

		public PercentAndValueColumn(int columnIndex, @NonNull InstructionCounterSourceV3 source,
				@NonNull String title, @NonNull String description, boolean visibleByDefault,
				@NonNull Supplier<@NonNull Long> totalSupplier) {

			super(source, title, description, visibleByDefault,
					createPercentAndValueValueSupplier(columnIndex, source, totalSupplier));
		}
	}

	private static <T> @NonNull Function<@NonNull T, @Nullable Number> createValueSupplier(int columnIndex,
			@NonNull InstructionCounterSourceV3 source) {
		return data -> {
			Number @Nullable [] values = null;
			// Source-file rows are looked up by image index, file index and line; instruction rows
			// by their own index; any other row type leaves values null.
			if (data instanceof IInstructionCounterSourcefileView) {
				IInstructionCounterSourcefileView entry = (IInstructionCounterSourcefileView) data;
				ISourceFile sourceFile = entry.getSourceFile();
				values = source.getSourceValues(sourceFile.getImageIndex(), sourceFile.getIndex(), entry.getLine());
			} else if (data instanceof IInstructionsFile.IInstructionsFileInstructionEntry) {
				IInstructionsFile.IInstructionsFileInstructionEntry instructionEntry = (IInstructionsFile.IInstructionsFileInstructionEntry) data;
				values = source.getInstructionValues(instructionEntry.getIndex());
			}

			// An array too short for this column gives null rather than an index error; with
			// columnIndex 2 the array needs at least three elements.
			if (values != null && values.length > columnIndex) {
				Number value = values[columnIndex];
				// Comparing as double treats both integer and floating zeros as absent.
				if (value.doubleValue() == 0) {
					return null;
				}
				return value;
			}
			return null;
		};
	}

	private static <T> @NonNull Function<@NonNull T, @Nullable Double> createDoubleSupplier(int columnIndex,
			@NonNull InstructionCounterSourceV3 source) {
		// andThen passes the null of an empty cell on to mapDouble, which keeps it null.
		return InstructionCounterColumnV3.<T>createValueSupplier(columnIndex, source)
				.andThen(InstructionCounterColumnV3::mapDouble);
	}

	private static <T> @NonNull Function<@NonNull T, @Nullable Long> createLongSupplier(int columnIndex,
			@NonNull InstructionCounterSourceV3 source) {
		return InstructionCounterColumnV3.<T>createValueSupplier(columnIndex, source)
				.andThen(InstructionCounterColumnV3::mapLong);
	}

	private static @Nullable Double mapDouble(@Nullable Number number) {
		if (number == null) {
			return null;
		}

		return Double.valueOf(number.doubleValue());
	}

	private static @Nullable Long mapLong(@Nullable Number number) {
		if (number == null) {
			return null;
		}

		// longValue drops any fraction, so 2.7 becomes 2.
		return Long.valueOf(number.longValue());
	}
}
