package com.belbelio.util;

import java.io.IOException;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Turns URLs of special schemes (such as those of an OSGi bundle) into URLs that can be read directly.
 * Resolvers are registered with addURLResolver and tried in turn by resolveURL.
 */
public abstract class URLResolver
{
    private static final @NonNull List<@NonNull URLResolver> RESOLVERS = new CopyOnWriteArrayList<>();

    /**
     * @return the resolved URL, or null if this resolver does not handle the URL
     */
    public abstract @Nullable URL resolve(@NonNull URL _url) throws IOException;

    /**
     * Registers a resolver.
     */
    public static void addURLResolver(@NonNull URLResolver _resolver)
    {
        RESOLVERS.add(_resolver);
    }

    /**
     * @return the URL as resolved by the first resolver that handles it, else the URL itself
     */
    public static @NonNull URL resolveURL(@NonNull URL _url) throws IOException
    {
        for (URLResolver resolver : RESOLVERS)
        {
            final URL result = resolver.resolve(_url);
            if (result != null)
            {
                return result;
            }
        }
        return _url;
    }
}
