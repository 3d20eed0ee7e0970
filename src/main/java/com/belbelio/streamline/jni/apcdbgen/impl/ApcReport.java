/*
 * Opens a capture report through native code and exposes its sample reports, its optional CAM
 * report, its warnings and its source directories. The static openReport gets a native address
 * under the cancellation predicate. The private constructor wraps that address in a NativeHandle,
 * then pulls sample reports by increasing index until native code returns null, and then fetches
 * the CAM report. Every later query goes through that handle, and close hands the sample reports,
 * the handle and the CAM report to closeAll together.
 */
package com.belbelio.streamline.jni.apcdbgen.impl;

import com.belbelio.streamline.jni.StreamlineLib;
import com.belbelio.streamline.jni.apcdbgen.AnalysisOptions;
import com.belbelio.streamline.jni.apcdbgen.proto.IApcReport;
import com.belbelio.streamline.jni.apcdbgen.proto.ICAMReport;
import com.belbelio.streamline.jni.common.CancellationPredicate;
import com.belbelio.streamline.jni.common.CodecException;
import com.belbelio.streamline.jni.common.Executor;
import com.belbelio.streamline.jni.common.IProgressMonitorFactory;
import com.belbelio.streamline.jni.common.NativeException;
import com.belbelio.streamline.jni.common.NativeHandle;
import com.belbelio.streamline.model.warnings.WarningItem;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

final public class ApcReport implements AutoCloseable, IApcReport {

	
	private final @NonNull NativeHandle nativeHandle;
	
	private final @NonNull List<@NonNull SamplesReport> sampleReports = new ArrayList<>();
	private final @Nullable CAMReport camReport;
	
	/**
	 * Null means not fetched yet; getUnadjustedSourceDirectories fills it on its first call.
	 */
	private @Nullable List<@NonNull String> unadjustedSourceDirectories;
	
	private final @NonNull IUniqueIDsHelper uniqueIDsHelper;

	private final boolean useProcessInCallPath;
	
	private static native @Nullable SamplesReport createSampleReportObject(long address, int i, @NonNull IUniqueIDsHelper uniqueIDsHelper) throws CodecException, NativeException;
	private static native @Nullable CAMReport createCAMReportObject(long address) throws CodecException, NativeException;
	private static native void destroyHandle(long address);
	private static native @NonNull String @NonNull [] getUnadjustedSourceDirectories(long address);
	private static native long openReport(long pctxHandle, boolean forceClean, boolean wantsBacktraceData,
			boolean wantsSPEData, boolean wantsCAMData,
			boolean processDebugInfo, @NonNull String @Nullable [] searchImagePaths, String path,
			Executor executor) throws CodecException, IOException;
	private static native @NonNull WarningItem @Nullable [] getWarnings(long address);
	private static native boolean shouldCallPathTreeIncludeProcesses(long address);

	static {
		// Failing class initialisation here means none of the native methods above can be reached
		// without the library loaded.
		if (!StreamlineLib.isLoaded) {
			throw new AssertionError("Failed to load Streamline JNI lib");
		}
	}
	
	public static @Nullable ApcReport openReport (
			@NonNull ExecutorService executorService,
			@NonNull IProgressMonitorFactory monitorFactory,
			@NonNull CancellationPredicate cancellingPredicate,
			@NonNull AnalysisOptions options,
			@NonNull File reportFile, @NonNull IUniqueIDsHelper uniqueIDsHelper) throws Exception {
		
		// The native open runs inside the predicate, which supplies the context handle passed as
		// its first argument.
		return cancellingPredicate.doWithResult(pctxHandle -> {
			
			final long address = openReport(
					pctxHandle,
					options.forceClean(), 
					options.wantsBacktraceData(), 
					options.wantsSPEData(), 
					options.wantsCAMData(), 
					options.processDebugInfo(),
					options.convertSearchImagePaths(),
					reportFile.getCanonicalPath(), 
					new Executor(executorService, monitorFactory));
			// A zero address means native code produced no report, so the caller gets null rather
			// than an exception.
			if (address == 0) {
				return null;
			}
			
			// If wrapping fails there is no ApcReport to close, so the raw address is released
			// here and the original error is rethrown.
			try {
				return new ApcReport(address, uniqueIDsHelper);
			} catch  (Throwable e) {
				destroyHandle(address);
				throw e;
			}
		});
	}
	
	private ApcReport(long address, @NonNull IUniqueIDsHelper uniqueIDsHelper) throws Exception {
		assert (address != 0);
		this.uniqueIDsHelper = uniqueIDsHelper;
			
		// From here on nativeHandle holds the address, with destroyHandle given as its release
		// function.
		nativeHandle = new NativeHandle(address, ApcReport::destroyHandle);
		
		CAMReport createdCamReport = null;
		try {
			// Read once and kept in a field, so shouldCallPathTreeIncludeProcesses never goes back
			// to native code.
			useProcessInCallPath = nativeHandle.doWithResult(handle -> shouldCallPathTreeIncludeProcesses(handle));
			
			// Sample reports are numbered from zero, and the first index for which native code
			// returns null ends the loop, so the bound only caps the index.
			for (int i = 0; i < Integer.MAX_VALUE; ++i) {
				final int sampleIndex = i;
				final @Nullable SamplesReport sampleReport = nativeHandle.doWithResult(handle -> createSampleReportObject(handle, sampleIndex, uniqueIDsHelper));
				if (sampleReport == null) {
					break;
				}
				// A report that could not be added to the list would be missed by the cleanup
				// below, so it is closed here before the error is rethrown.
				try {
					sampleReports.add(sampleReport);
				} catch (Throwable e) {
					sampleReport.close();
					throw e;
				}
			}

			createdCamReport = nativeHandle.doWithResult(handle -> createCAMReportObject(handle));
		} catch (Throwable e) {
			// close the reports created so far
			try {
				// createdCamReport is still null if the failure came before the CAM step; any
				// cleanup error is attached to the original as suppressed.
				NativeHandle.closeAll(sampleReports, Arrays.asList(createdCamReport));
			} catch (Throwable f) {
				e.addSuppressed(f);
			}
			
			throw e;
		}
		camReport = createdCamReport;
		
		// sort the reports
		sampleReports.sort(Comparator.naturalOrder());
	}
	
	@Override
	public void close() throws Exception {
		// The CAM report may be null here.
		NativeHandle.closeAll(sampleReports, Collections.singletonList(nativeHandle), Arrays.asList(camReport));
	}
	
	@Override
	public @NonNull List<@NonNull SamplesReport> getSampleReports() {
		// Callers get a read-only view, so the sorted order set in the constructor cannot be
		// changed from outside.
		return Collections.unmodifiableList(sampleReports);
	}

	@Override
	public @Nullable ICAMReport getCAMReport() {
		return camReport;
	}
	
	@Override
	public @NonNull List<@NonNull String> getUnadjustedSourceDirectories() {
		// The field is read once into a local, so the null test and the return see the same value.
		List<@NonNull String> unadjustedSourceDirectories = this.unadjustedSourceDirectories;
		if (unadjustedSourceDirectories == null) {
			this.unadjustedSourceDirectories = unadjustedSourceDirectories = Collections.unmodifiableList(Arrays.asList(nativeHandle.doWithResult(ApcReport::getUnadjustedSourceDirectories)));
		}
		
		return unadjustedSourceDirectories;
	}

	@Override
	public @NonNull Set<@NonNull WarningItem> getWarnings() {
		// Not cached: each call asks native code again, a null array becomes an empty set, and
		// equal warnings collapse into one entry.
		WarningItem @Nullable [] items = nativeHandle.doWithResult(ApcReport::getWarnings);
		
		return items != null ? new HashSet<>(Arrays.asList(items)) : Collections.emptySet();
	}

	@Override
	public boolean shouldCallPathTreeIncludeProcesses() {
		return useProcessInCallPath;
	}
}
