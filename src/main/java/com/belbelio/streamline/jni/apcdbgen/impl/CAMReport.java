/*
 * Wraps the native custom activity map report behind a NativeHandle and turns its native load into
 * a list of data providers. Loading runs inside both the handle's doWith and the cancellation
 * predicate's doWith, so the native call gets the report address and the cancellation handle
 * together. close goes through the handle, which was given destroyHandle for the address.
 */
package com.belbelio.streamline.jni.apcdbgen.impl;

import com.belbelio.streamline.jni.apcdbgen.proto.ICAMDataProvider;
import com.belbelio.streamline.jni.apcdbgen.proto.ICAMReport;
import com.belbelio.streamline.jni.common.CancellationPredicate;
import com.belbelio.streamline.jni.common.IProgressMonitorFactory;
import com.belbelio.streamline.jni.common.NativeHandle;

import java.util.Arrays;
import java.util.List;

import org.eclipse.jdt.annotation.NonNull;

/**
 * The custom activity map part of a native report, made by the native library.
 */
public final class CAMReport implements ICAMReport
{
    private final @NonNull NativeHandle nativeHandle;

    private static native void destroyHandle(long address);
    private static native @NonNull ICAMDataProvider @NonNull [] load(long address, long cancellationHandle,
            @NonNull IProgressMonitorFactory progressMonitorFactory);

    /**
     * Called by the native library, which hands over the handle.
     */
    CAMReport(long address)
    {
        // destroyHandle is given to the handle with the address so that the native report can be
        // freed through it.
        nativeHandle = new NativeHandle(address, CAMReport::destroyHandle);
    }

    @Override
    public @NonNull List<@NonNull ICAMDataProvider> load(@NonNull CancellationPredicate cancellationPredicate,
            @NonNull IProgressMonitorFactory progressMonitorFactory) throws Exception
    {
        // Arrays.asList wraps the native array without copying, so the returned list is fixed-size
        // and backed by that array.
        return nativeHandle.doWith(handle -> cancellationPredicate.doWith(
                cancellationHandle -> Arrays.asList(load(handle, cancellationHandle, progressMonitorFactory))));
    }

    @Override
    public void close()
    {
        nativeHandle.close();
    }
}
