package com.belbelio.streamline.report.model.icounters;

import com.belbelio.streamline.report.model.IFunction;

import java.util.stream.Stream;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * All the functions of the images of a capture, by id.
 */
public interface IInstructionCounterFunctions extends Iterable<@NonNull IFunction>
{
    @NonNull
    IFunction get(int _id);

    /**
     * @return the function of the image whose address range holds the address, or null
     */
    @Nullable
    IFunction getFunctionInSection(long _imageUid, long _address);

    int size();

    @NonNull
    Stream<@NonNull IFunction> stream();
}
