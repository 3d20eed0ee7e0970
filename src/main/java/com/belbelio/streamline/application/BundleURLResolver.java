package com.belbelio.streamline.application;

import com.belbelio.util.URLResolver;

import java.io.IOException;
import java.net.URL;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Resolves the platform's bundle and platform URLs (bundleentry:, bundleresource:, platform:) to
 * URLs that can be read directly, through FileLocator.
 */
public class BundleURLResolver extends URLResolver
{
    @Override
    public @Nullable URL resolve(@NonNull URL _url) throws IOException
    {
        switch (_url.getProtocol())
        {
        case "bundleentry": //$NON-NLS-1$
        case "bundleresource": //$NON-NLS-1$
        case "platform": //$NON-NLS-1$
            return FileLocator.resolve(_url);
        default:
            return null;
        }
    }
}
