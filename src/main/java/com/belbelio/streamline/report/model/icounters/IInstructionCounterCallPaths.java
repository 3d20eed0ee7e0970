/*
 * Gives a counter source's call path tree, as its root call paths or as one call path looked up by
 * id.
 */
package com.belbelio.streamline.report.model.icounters;

import com.belbelio.streamline.report.model.ICallPath;

import java.util.List;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * The call path tree of one counter source.
 */
public interface IInstructionCounterCallPaths
{
    @NonNull
    List<@NonNull ICallPath> getRootCallPaths();

    /**
     * May return null, so callers must check the result.
     */
    @Nullable
    ICallPath getCallPathByID(int _id);
}
