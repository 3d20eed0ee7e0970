package com.belbelio.streamline.utility.ui;

import java.io.File;

import org.eclipse.jdt.annotation.NonNull;

/**
 * Remembers the folder a file dialog last showed, so that the next one opens there.
 */
public interface ILastFilterPathStore
{
    @NonNull
    File getLastFilterPath();

    void setLastFilterPath(@NonNull File _path);
}
