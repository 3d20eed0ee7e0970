package com.belbelio.streamline.utility.io;

import java.io.File;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.widgets.Display;

import com.belbelio.streamline.common.utility.Task;

/**
 * Keeps the most recently used images loaded from files, at most a fixed number. A file not yet loaded
 * is either loaded at once or read in the background, with a placeholder shown meanwhile and the
 * listener told when the image is ready. Call from the UI thread.
 */
public class ImageCache
{
    /**
     * Told when an image read in the background is ready.
     */
    public interface IImageCacheListener
    {
        void imageWasLoaded(@NonNull File _file);
    }

    private static final int PLACEHOLDER_SIZE = 16;

    private final int m_capacity;
    private final @NonNull IImageCacheListener m_listener;
    private final @NonNull Map<@NonNull File, @NonNull Image> m_images = new LinkedHashMap<>(16, 0.75f, true);
    private final @NonNull Set<@NonNull File> m_loading = new HashSet<>();
    private @Nullable Image m_placeholder;
    private boolean m_disposed;

    public ImageCache(int _capacity, @NonNull IImageCacheListener _listener)
    {
        m_capacity = Math.max(1, _capacity);
        m_listener = _listener;
    }

    /**
     * @param _loadNow true to read the file at once when it is not cached; false to read it in the
     *            background and return a placeholder meanwhile
     * @return the file's image, a placeholder while it loads, or an image marked as broken if the file
     *         cannot be read
     */
    public synchronized @NonNull Image get(@NonNull File _file, boolean _loadNow)
    {
        final Image cached = m_images.get(_file);
        if (cached != null)
        {
            return cached;
        }
        final Display display = Display.getCurrent();
        if (_loadNow)
        {
            final Image image = createImage(display, read(_file));
            put(_file, image);
            return image;
        }
        if (m_loading.add(_file))
        {
            Task.callOnAnotherThread(() ->
            {
                final ImageData data = read(_file);
                display.asyncExec(() -> loaded(display, _file, data));
            });
        }
        return getPlaceholder(display);
    }

    private void loaded(@NonNull Display _display, @NonNull File _file, @Nullable ImageData _data)
    {
        synchronized (this)
        {
            m_loading.remove(_file);
            if (m_disposed || m_images.containsKey(_file))
            {
                return;
            }
            put(_file, createImage(_display, _data));
        }
        m_listener.imageWasLoaded(_file);
    }

    private static @Nullable ImageData read(@NonNull File _file)
    {
        try
        {
            return new ImageData(_file.getAbsolutePath());
        }
        catch (SWTException | IllegalArgumentException e)
        {
            return null;
        }
    }

    private @NonNull Image createImage(@NonNull Display _display, @Nullable ImageData _data)
    {
        if (_data != null)
        {
            return new Image(_display, _data);
        }
        // unreadable: a crossed box
        final Image image = new Image(_display, PLACEHOLDER_SIZE, PLACEHOLDER_SIZE);
        final GC gc = new GC(image);
        gc.setForeground(_display.getSystemColor(SWT.COLOR_RED));
        gc.drawRectangle(0, 0, PLACEHOLDER_SIZE - 1, PLACEHOLDER_SIZE - 1);
        gc.drawLine(0, 0, PLACEHOLDER_SIZE - 1, PLACEHOLDER_SIZE - 1);
        gc.drawLine(0, PLACEHOLDER_SIZE - 1, PLACEHOLDER_SIZE - 1, 0);
        gc.dispose();
        return image;
    }

    private @NonNull Image getPlaceholder(@NonNull Display _display)
    {
        Image placeholder = m_placeholder;
        if (placeholder == null)
        {
            placeholder = new Image(_display, PLACEHOLDER_SIZE, PLACEHOLDER_SIZE);
            final GC gc = new GC(placeholder);
            gc.setBackground(_display.getSystemColor(SWT.COLOR_WIDGET_LIGHT_SHADOW));
            gc.fillRectangle(0, 0, PLACEHOLDER_SIZE, PLACEHOLDER_SIZE);
            gc.dispose();
            m_placeholder = placeholder;
        }
        return placeholder;
    }

    private void put(@NonNull File _file, @NonNull Image _image)
    {
        m_images.put(_file, _image);
        final Iterator<Map.Entry<File, Image>> iterator = m_images.entrySet().iterator();
        while (m_images.size() > m_capacity && iterator.hasNext())
        {
            final Map.Entry<File, Image> eldest = iterator.next();
            iterator.remove();
            eldest.getValue().dispose();
        }
    }

    /**
     * Disposes every image the cache holds.
     */
    public synchronized void dispose()
    {
        m_disposed = true;
        for (Image image : m_images.values())
        {
            image.dispose();
        }
        m_images.clear();
        if (m_placeholder != null)
        {
            m_placeholder.dispose();
            m_placeholder = null;
        }
    }
}
