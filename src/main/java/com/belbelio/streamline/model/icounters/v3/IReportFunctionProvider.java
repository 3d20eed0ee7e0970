package com.belbelio.streamline.model.icounters.v3;

import com.belbelio.streamline.jni.apcdbgen.GlobalSymbolUid;
import com.belbelio.streamline.report.model.IFunction;

import org.eclipse.jdt.annotation.NonNull;

/**
 * Simple interface for a Report function provider.
 */
public interface IReportFunctionProvider {
    /**
     * Return the {@link IFunction} that corresponds to the input {@link GlobalSymbolUid} object.
     * 
     * @param pair The global symbol UID pairing the symbol UID and image UID.
     * @return The {@link IFunction} that corresponds to the input global symbol UID pair.
     */
    @NonNull
    IFunction getReportFunction(@NonNull GlobalSymbolUid pair);
}
