package com.belbelio.eclipse.toolkit.utility;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Reflection helpers for interfaces.
 */
public final class Interfaces
{
    private Interfaces()
    {
    }

    /**
     * @return every interface the class implements, directly or through its superclasses and
     *         superinterfaces, each once
     */
    public static Class<?>[] getAllInterfaces(Class<?> cls)
    {
        final Set<Class<?>> result = new LinkedHashSet<>();
        for (Class<?> c = cls; c != null; c = c.getSuperclass())
        {
            collect(c, result);
        }
        return result.toArray(new Class<?>[result.size()]);
    }

    private static void collect(Class<?> cls, Set<Class<?>> result)
    {
        for (Class<?> i : cls.getInterfaces())
        {
            if (result.add(i))
            {
                collect(i, result);
            }
        }
    }
}
