/*
 * Owns the native handle of loaded profile data for one report group and turns it into Java report
 * structures. Each getter creates a new Java container, passes it with the handle to a native
 * populate or get call, and returns the result. Containers that need per-row column values call
 * back through computeCellValues into the ApcReport that produced this object. That report's
 * handle is therefore used during those getters, while close releases only this object's handle.
 */
package com.belbelio.streamline.jni.apcdbgen;

import com.belbelio.streamline.jni.StreamlineLib;
import com.belbelio.streamline.jni.common.NativeHandle;

import java.util.Map;
import java.util.function.BiFunction;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

public final class ProfileReportData implements AutoCloseable {
  static {
    // As in ApcReport, class initialization fails with AssertionError if the native library flag
    // is false.
    if (StreamlineLib.isLoaded) {
      // noop
    } else {
      throw new AssertionError("Failed to load Streamline JNI lib");
    }
  }

  @NonNull
  static ProfileReportData fromHandle(final @NonNull ApcReport apcReport, final long handle, @NonNull ProfilingReportGroup reportGroup) {
    assert handle != 0;
    return new ProfileReportData(apcReport, handle, reportGroup);
  }

  /**
   * Target of every computeCellValues callback; close here does not close it.
   */
  private final @NonNull ApcReport apcReport;

  @NonNull
  private final NativeHandle nativeHandle;
  private final @NonNull ProfilingReportGroup reportGroup;

  private static native void destroyHandle(final long handle);

  /**
   * Per-metric totals, fetched again by each getter that needs them rather than cached.
   */
  private static native long @NonNull [] getFunctionTotalValues(final long handle);

  private static native @NonNull CallStackTree getCallStackTree(final long handle,
                                                                       final @NonNull CallPathRowCalculatorWrapper calculator);

  private static native void populateInstructionCounterValues(final long handle,
                                                     @NonNull InstructionCounterValues instructionCounterValues,
                                                     final long @NonNull [] functionTotalValues);

  private static native void populateSourceCounterValues(final long handle,
                                                              @NonNull SourceCounterValues sourceCounterValues,
                                                              final long @NonNull [] functionTotalValues);

  private static native void populateFunctionsReport(final long handle,
                                                     @NonNull FunctionsReport functionsReport);

  private ProfileReportData(ApcReport apcReport, long handle, @NonNull ProfilingReportGroup group) {
    this.apcReport = apcReport;
    nativeHandle = new NativeHandle(handle, ProfileReportData::destroyHandle);
    reportGroup = group;
  }

  /**
   * Totals are fetched before the report is built because every addRow computes its column values
   * against them.
   */
  public @NonNull FunctionsReport getFunctionsReport() {
    return nativeHandle.doWith(handle -> {
      final long[] totalValues = getFunctionTotalValues(handle);
      final var functionsReport = new FunctionsReport(apcReport, reportGroup, totalValues);
      populateFunctionsReport(handle, functionsReport);
      return functionsReport;
    });
  }

  /**
   * Adapter passed to the native getCallStackTree so that column values for each call path are
   * computed in Java; apply forwards the self and total arrays to computeCellValues, under the
   * same length rules.
   */
  private class CallPathRowCalculatorWrapper
          implements BiFunction<long @NonNull [], long @NonNull [], @NonNull Number @NonNull []> {
    private final @NonNull ApcReport report;
    private final @NonNull ProfilingReportGroup reportGroup;

    public CallPathRowCalculatorWrapper(@NonNull ApcReport report, @NonNull ProfilingReportGroup reportGroup) {
      this.report = report;
      this.reportGroup = reportGroup;
    }

    @Override
    public @NonNull Number @NonNull [] apply(final long @NonNull [] selfValues, final long @NonNull [] totalValues) {
      return report.computeCellValues(reportGroup, selfValues, totalValues);
    }
  }

  /**
   * Builds a new wrapper on every call, using this object's report and group.
   */
  public @Nullable CallStackTree getCallStacks() {
    return nativeHandle.doWith(handle -> {
      final var callPathRowCalculatorWrapper = new CallPathRowCalculatorWrapper(apcReport, reportGroup);
      return getCallStackTree(handle, callPathRowCalculatorWrapper);
    });
  }

  /**
   * Creates a new InstructionCounterValues on each call and passes the function totals alongside
   * it to the native fill.
   */
  public @NonNull Map<@NonNull ImageInstanceUid,
          @NonNull Map<@NonNull Long,
                  @NonNull Number @NonNull []>> getInstructionCounterMap() {
    return nativeHandle.doWith(handle -> {
      final var instructionCounterValues = new InstructionCounterValues(apcReport, reportGroup);
      final var functionTotalValues = getFunctionTotalValues(handle);
      populateInstructionCounterValues(handle, instructionCounterValues, functionTotalValues);
      return instructionCounterValues.getInstructionCounterMap();
    });
  }

  /**
   * Follows the same steps as getInstructionCounterMap, with an extra key level for the source
   * file uid.
   */
  public @NonNull Map<@NonNull ImageInstanceUid,
          @NonNull Map<@NonNull SourceFileUid,
                  @NonNull Map<@NonNull Long,
                          @NonNull Number @NonNull []>>> getSourceCounterMap() {
    return nativeHandle.doWith(handle -> {
      final var sourceCounterValues = new SourceCounterValues(apcReport, reportGroup);
      final var functionTotalValues = getFunctionTotalValues(handle);
      populateSourceCounterValues(handle, sourceCounterValues, functionTotalValues);
      return sourceCounterValues.getSourceCounterMap();
    });
  }

  /**
   * Releases this data's native handle through destroyHandle; the ApcReport it came from stays
   * open.
   */
  @Override
  public void close() throws Exception {
    nativeHandle.close();
  }

}
