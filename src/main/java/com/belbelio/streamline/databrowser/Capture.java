/*
 * Holds a capture folder's location and derives the report and images subfolders from it, manages
 * the ELF images kept in the images folder, and tracks the session processor working on the
 * capture through a StopHandler. setStopHandler installs or clears that handler, and isInProgress,
 * getProgress, isStoppable and stop read it. isInProgress and stop copy the volatile field into a
 * local once, so a concurrent clear between the null check and the call cannot cause a null
 * dereference. Equality, hashing, ordering and toString all go by the folder.
 */
package com.belbelio.streamline.databrowser;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

import com.belbelio.streamline.analysis.gator.ProtocolInfo;
import com.belbelio.streamline.analysis.session.SessionProcessor;
import com.belbelio.streamline.common.CommonPlugin;
import com.belbelio.streamline.common.utility.Task;
import com.belbelio.streamline.jni.common.CodecException;
import com.belbelio.streamline.jni.common.NativeException;
import com.belbelio.streamline.model.StateFile;
import com.belbelio.streamline.plugin.AnalysisInput;

/**
 * What every capture folder shares: its place on disk, its report, and the processor that works on it
 * (analysis or capture), which can be stopped.
 */
public abstract class Capture implements ICapture, IElfImageStore
{
    /** The folder an analysis writes to, inside the capture folder. */
    public static final @NonNull String REPORT_DIRECTORY = "report"; //$NON-NLS-1$
    /** The folder of the images the analysis reads, inside the capture folder. */
    public static final @NonNull String IMAGES_DIRECTORY = "images"; //$NON-NLS-1$
    /** The analysis editor. */
    public static final @NonNull String ANALYSIS_EDITOR_ID = "com.belbelio.streamline.editor.apd"; //$NON-NLS-1$

    /**
     * Stops the processor working on a capture.
     */
    protected static final class StopHandler
    {
        private final @NonNull SessionProcessor m_processor;

        StopHandler(@NonNull SessionProcessor _processor)
        {
            m_processor = _processor;
        }

        /**
         * True until the processor reports done; after that it is false even though the handler
         * stays installed.
         */
        public boolean isCapturing()
        {
            return !m_processor.isDone();
        }

        /**
         * _discard picks between the processor's discard and stop; exactly one of them is called.
         */
        public void stop(boolean _discard)
        {
            if (_discard)
            {
                m_processor.discard();
            }
            else
            {
                m_processor.stop();
            }
        }
    }

    /**
     * Not final: setFile points the capture at another folder, which changes every derived path
     * and also equals, hashCode and ordering.
     */
    private @NonNull File m_file;
    /**
     * Null when no processor is attached; volatile so a handler set on one thread is visible to
     * readers on another.
     */
    protected volatile @Nullable StopHandler mStopHandler;
    /**
     * Notified by setStopHandler; null means no monitor is notified.
     */
    private volatile @Nullable IProgressMonitor m_progressMonitor;

    protected Capture(@NonNull File _directory)
    {
        m_file = _directory;
    }

    @Override
    public @NonNull File getApcDirectory()
    {
        return m_file;
    }

    public void setFile(@NonNull File _file)
    {
        m_file = _file;
    }

    @Override
    public @NonNull String getAnalysisPath()
    {
        // For a folder named cap this gives cap/report, resolved to an absolute path.
        return new File(m_file, REPORT_DIRECTORY).getAbsolutePath();
    }

    @Nullable
    public abstract ProtocolInfo getProtocolInfo();

    public abstract boolean isJitDumpProfilingSupported();

    public abstract boolean isShouldAlwaysDeleteDB();

    /**
     * A report counts when report/state.xml exists.
     */
    @Override
    public boolean hasReport(boolean _checkVersion)
    {
        File state = new File(new File(m_file, REPORT_DIRECTORY), StateFile.FILE_NAME);
        return state.isFile();
    }

    /**
     * Sets (or, with null, clears) the processor now working on the capture, and tells the observer when
     * it is cleared.
     */
    public void setStopHandler(@Nullable SessionProcessor _processor, @NonNull IProgressObserver _observer)
    {
        // A new StopHandler is made on every call, even for the same processor.
        mStopHandler = _processor != null ? new StopHandler(_processor) : null;
        // Read once into a local so a concurrent setProgressMonitor(null) cannot null it between
        // check and call; the monitor is notified both when a processor is set and when it is
        // cleared.
        IProgressMonitor monitor = m_progressMonitor;
        if (monitor != null)
        {
            monitor.progressUpdated();
        }
    }

    @Override
    public boolean isCapturing()
    {
        // Always false at this level; isInProgress is what reflects an attached, unfinished
        // processor.
        return false;
    }

    @Override
    public boolean isInProgress()
    {
        // Local copy so the field cannot change between the null check and isCapturing.
        StopHandler handler = mStopHandler;
        return handler != null && handler.isCapturing();
    }

    /**
     * The processor does not say how far it is, so the progress is 0 until it is done.
     */
    @Override
    public int getProgress()
    {
        // So 0 while a processor runs and 100 otherwise, including when no processor was ever
        // attached.
        return isInProgress() ? 0 : 100;
    }

    @Override
    public void setProgressMonitor(@Nullable IProgressMonitor _monitor)
    {
        m_progressMonitor = _monitor;
    }

    @Override
    public boolean isStoppable()
    {
        // True as long as a handler is attached, even after its processor is done.
        return mStopHandler != null;
    }

    @Override
    public void stop(boolean _discard)
    {
        // With no handler attached the call does nothing.
        StopHandler handler = mStopHandler;
        if (handler != null)
        {
            handler.stop(_discard);
        }
    }

    /**
     * Opens the capture's analysis in the analysis editor, on the UI thread.
     */
    @Override
    public void openAsync()
    {
        // Without a running workbench nothing is opened.
        if (!PlatformUI.isWorkbenchRunning())
        {
            return;
        }
        // The window lookup and editor opening run through Task.callOnUIThread, as workbench pages
        // are UI objects.
        Task.callOnUIThread(() -> {
            IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
            // With no active window or no active page nothing is opened and nothing is reported.
            IWorkbenchPage page = window != null ? window.getActivePage() : null;
            if (page != null)
            {
                try
                {
                    // MATCH_INPUT | MATCH_ID reuses an editor already open with this editor id on
                    // an equal input instead of opening a second one.
                    page.openEditor(new AnalysisInput(getApcDirectory()), ANALYSIS_EDITOR_ID, true,
                            IWorkbenchPage.MATCH_INPUT | IWorkbenchPage.MATCH_ID);
                }
                catch (CoreException e)
                {
                    // A failure to open is logged through CommonPlugin rather than thrown.
                    CommonPlugin.error(e);
                }
            }
        });
    }

    /**
     * The images in the capture's images folder.
     */
    @Override
    public @NonNull Set<@NonNull ElfImage> getAvailableImages()
    {
        // LinkedHashSet keeps the sorted file order when the set is iterated.
        Set<@NonNull ElfImage> images = new LinkedHashSet<>();
        // Only regular files are listed; listFiles returns null when the images folder is missing
        // or unreadable, which gives an empty set.
        File[] files = new File(m_file, IMAGES_DIRECTORY).listFiles(File::isFile);
        if (files != null)
        {
            // Files sort by path name, so a.so comes before b.so.
            Arrays.sort(files);
            for (File file : files)
            {
                ElfImage image = new ElfImage(file);
                try
                {
                    image.processFile();
                }
                catch (Exception e)
                {
                    // not an image (a debug file, or something else): its status stays unset
                }
                // Added whether or not processFile succeeded.
                images.add(image);
            }
        }
        return images;
    }

    @Override
    public @NonNull ElfImage importImage(@NonNull File _file) throws IOException, InterruptedException
    {
        File directory = new File(m_file, IMAGES_DIRECTORY);
        // Creates the images folder on first import and does nothing if it already exists.
        Files.createDirectories(directory.toPath());
        File copy = new File(directory, _file.getName());
        // A file of the same name already in images is overwritten, and file attributes such as
        // timestamps are copied too.
        Files.copy(_file.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
        ElfImage image = new ElfImage(copy);
        try
        {
            image.processFile();
        }
        catch (NativeException | CodecException e)
        {
            // Native and codec failures become an IOException with the same message; the copied
            // file stays in the images folder.
            throw new IOException(e.getMessage(), e);
        }
        return image;
    }

    @Override
    public void removeImage(@NonNull ElfImage _image)
    {
        File separate = _image.getSeparateDebugFile();
        if (separate != null)
        {
            separate.delete();
        }
        _image.getFile().delete();
    }

    @Override
    public void appendSeparateDebugFile(@NonNull ElfImage _image, @NonNull File _file) throws IOException, InterruptedException, CodecException
    {
        // An image without a debug file gets one beside it under the given file's name; an
        // existing one is overwritten in place and keeps its own name.
        File target = _image.getSeparateDebugFile();
        if (target == null)
        {
            target = new File(_image.getFile().getParentFile(), _file.getName());
        }
        Files.copy(_file.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
        try
        {
            // The image is processed again to take in the debug file; only NativeException is
            // wrapped, and CodecException propagates as declared.
            _image.processFile();
        }
        catch (NativeException e)
        {
            throw new IOException(e.getMessage(), e);
        }
    }

    /**
     * Orders by folder path.
     */
    @Override
    public int compareTo(ICapture _other)
    {
        // File.compareTo compares abstract path names lexicographically.
        return m_file.compareTo(_other.getApcDirectory());
    }

    @Override
    public boolean equals(Object _obj)
    {
        // Requires the exact same class, so two different Capture subclasses on one folder are not
        // equal; hashCode uses the same folder.
        return _obj != null && _obj.getClass() == getClass() && m_file.equals(((Capture) _obj).m_file);
    }

    @Override
    public int hashCode()
    {
        return m_file.hashCode();
    }

    @Override
    public String toString()
    {
        // Only the last name element of the folder, e.g. cap for a folder named cap.
        return m_file.getName();
    }
}
