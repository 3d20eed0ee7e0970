package com.belbelio.streamline.databrowser;

import java.io.File;
import java.io.IOException;
import java.util.Collection;

import org.eclipse.jdt.annotation.NonNull;

import com.belbelio.streamline.jni.common.CodecException;

/**
 * The images a capture keeps for its analysis.
 */
public interface IElfImageStore
{
    @NonNull
    Collection<@NonNull ElfImage> getAvailableImages();

    /**
     * Copies an image into the store.
     */
    @NonNull
    ElfImage importImage(@NonNull File _file) throws IOException, InterruptedException;

    void removeImage(@NonNull ElfImage _image);

    /**
     * Copies the separate debug file of an image into the store, beside the image.
     */
    void appendSeparateDebugFile(@NonNull ElfImage _image, @NonNull File _file) throws IOException, InterruptedException, CodecException;
}
