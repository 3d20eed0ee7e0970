/*
 * Maps the integer result codes that the native library reports for a database generation onto
 * enum constants, one constant per code.
 */
package com.belbelio.streamline.jni.apcdbgen;

import org.eclipse.jdt.annotation.NonNull;

/**
 * Outcome of a native database generation. The native library reports it by its code.
 */
public enum AnalysisResultCode
{
    success(0),
    cancelled(1),
    invalid_capture_path(2),
    unsupported_protocol_type(3),
    unsupported_protocol_version(4),
    failed_to_create_db_directory(5),
    time_stamps_missing_for_multi_core_files(6);

    public final int cValue;

    AnalysisResultCode(int _cValue)
    {
        cValue = _cValue;
    }

    /**
     * Scans all seven constants in order: for example, 3 returns unsupported_protocol_type. A code
     * with no constant, such as 7, throws AssertionError and never returns null.
     */
    static @NonNull AnalysisResultCode fromInt(int _cValue)
    {
        for (AnalysisResultCode code : values())
        {
            if (code.cValue == _cValue)
            {
                return code;
            }
        }
        throw new AssertionError("unexpected analysis result code: " + _cValue); //$NON-NLS-1$
    }
}
