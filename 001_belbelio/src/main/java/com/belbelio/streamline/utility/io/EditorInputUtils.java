package com.belbelio.streamline.utility.io;

import java.net.URI;

import org.eclipse.jdt.annotation.Nullable;
import org.eclipse.ui.IEditorInput;

/**
 * Helpers for editor inputs that stand for files.
 */
public final class EditorInputUtils
{
    private EditorInputUtils()
    {
    }

    /**
     * @return the URI of the file the input stands for, or null if it stands for none
     */
    public static @Nullable URI getURI(@Nullable IEditorInput _input)
    {
        return com.belbelio.eclipse.toolkit.utility.io.EditorInputUtils.getURI(_input);
    }
}
