package com.belbelio.streamline.application.preferences.editors;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;
import org.eclipse.swt.graphics.Image;

/**
 * One column of a TableEditor: its heading and how a row value shows in it.
 */
public interface ITableEditorColumn<T>
{
    @NonNull String getColumnLabel();

    @Nullable Image getItemImage(@NonNull T _value);

    @NonNull String getItemLabel(@NonNull T _value);

    /** SWT.LEFT, SWT.CENTER or SWT.RIGHT. */
    int getSwtColumnStyle();
}
