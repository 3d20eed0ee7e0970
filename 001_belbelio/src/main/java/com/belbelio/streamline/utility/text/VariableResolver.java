package com.belbelio.streamline.utility.text;

import org.eclipse.jdt.annotation.Nullable;

/**
 * Expands ${variable} references in paths, and puts them back.
 */
public final class VariableResolver
{
    private VariableResolver()
    {
    }

    /**
     * @return the text with its variable references expanded; unknown references stay as they are
     */
    public static @Nullable String resolve(@Nullable String _text)
    {
        return com.belbelio.eclipse.toolkit.utility.text.VariableResolver.resolve(_text);
    }

    /**
     * @return the path with its start replaced by a reference to the registered variable whose value
     *         begins it, if any
     */
    public static @Nullable String reverseResolve(@Nullable String _path)
    {
        return com.belbelio.eclipse.toolkit.utility.text.VariableResolver.reverseResolve(_path);
    }
}
