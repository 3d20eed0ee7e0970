package com.belbelio.streamline.utility.io;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jdt.annotation.NonNull;

/**
 * A drag and drop transfer of objects within this program; one exists for each object class.
 */
public class LocalObjectTransfer<T> extends com.belbelio.eclipse.toolkit.utility.io.LocalObjectTransfer<T>
{
    private static final Map<Class<?>, LocalObjectTransfer<?>> TRANSFERS = new HashMap<>();

    protected LocalObjectTransfer(@NonNull Class<T> _type)
    {
        super(_type);
    }

    /**
     * @return the transfer for objects of the class
     */
    @SuppressWarnings("unchecked")
    public static synchronized <T> @NonNull LocalObjectTransfer<T> get(@NonNull Class<T> _type)
    {
        return (LocalObjectTransfer<T>) TRANSFERS.computeIfAbsent(_type, t -> new LocalObjectTransfer<>(_type));
    }
}
