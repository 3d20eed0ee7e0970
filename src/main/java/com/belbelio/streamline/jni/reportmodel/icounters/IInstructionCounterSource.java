package com.belbelio.streamline.jni.reportmodel.icounters;

import com.belbelio.streamline.jni.apcdbgen.proto.IColumnDescriptor;
import com.belbelio.streamline.jni.apcdbgen.proto.ISampleCounterColumnAccessorFactory;
import com.belbelio.streamline.jni.apcdbgen.proto.ISamplesReportData;
import com.belbelio.streamline.jni.apcdbgen.proto.ReferencedSymbol;

import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * One kind of sampling of an analysis (periodic sampling, an event-based counter...) with its call
 * paths, functions and columns.
 */
public interface IInstructionCounterSource
{
    @NonNull
    String getName();

    @NonNull
    IInstructionCounterModel getModel();

    /** The data loaded for the current filters. */
    @NonNull
    ISamplesReportData getActiveReportData();

    /** The top rows of the call path tree. */
    @NonNull
    List<@NonNull CallPathRowValue> getCallPathRoots();

    /** One row per function. */
    @NonNull
    List<@NonNull FunctionRowValue> getSymbols();

    /** Every call path row of a function. */
    @NonNull
    Set<@NonNull CallPathRowValue> mapCallPathsForSymbol(@NonNull ReferencedSymbol _symbol);

    /** The samples of the selected call path rows and their share, or null when not known. */
    ISampleCounterColumnAccessorFactory.@Nullable PercentAndLong calculateCallPathTabSelectionValue(
            @NonNull Stream<@NonNull CallPathRowValue> _selection);

    /** The samples of the selected function rows and their share, or null when not known. */
    ISampleCounterColumnAccessorFactory.@Nullable PercentAndLong calculateFunctionTabSelectionValue(
            @NonNull Stream<@NonNull FunctionRowValue> _selection);

    /** The columns of the disassembly and source views, or null for none. */
    @NonNull
    IColumnDescriptor @Nullable [] getInstructionAndSourceLineColumns();

    /** The longest function name, for sizing. */
    @NonNull
    String getLargestFunctionName();

    boolean canFilterStacksDynamically();

    boolean canShowCallPathTotalsColumns();
}
