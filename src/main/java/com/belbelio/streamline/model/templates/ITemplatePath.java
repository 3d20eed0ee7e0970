package com.belbelio.streamline.model.templates;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Where a chart template is kept: a built-in (stock) resource or a user's .st file.
 */
public interface ITemplatePath
{
    String getName();

    boolean isStock();

    @NonNull InputStream openInputStream() throws FileNotFoundException;

    OutputStream openOutputStream() throws FileNotFoundException;

    /**
     * The file, or null for a stock template.
     */
    @Nullable File toFile();

    @Override
    boolean equals(Object _other);

    @Override
    int hashCode();
}
