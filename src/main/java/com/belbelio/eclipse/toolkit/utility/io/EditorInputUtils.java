package com.belbelio.eclipse.toolkit.utility.io;

import java.io.File;
import java.net.URI;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.IPathEditorInput;
import org.eclipse.ui.IURIEditorInput;
import org.eclipse.ui.ide.FileStoreEditorInput;
import org.eclipse.ui.part.FileEditorInput;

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
    public static URI getURI(IEditorInput input)
    {
        if (input instanceof IURIEditorInput)
        {
            return ((IURIEditorInput) input).getURI();
        }
        if (input instanceof IFileEditorInput)
        {
            return ((IFileEditorInput) input).getFile().getLocationURI();
        }
        if (input instanceof IPathEditorInput)
        {
            return ((IPathEditorInput) input).getPath().toFile().toURI();
        }
        if (input != null)
        {
            final IFile file = input.getAdapter(IFile.class);
            if (file != null)
            {
                return file.getLocationURI();
            }
        }
        return null;
    }

    /**
     * @return the file store of the file the input stands for, or null
     */
    public static IFileStore getFileStore(IEditorInput input)
    {
        final URI uri = getURI(input);
        if (uri == null)
        {
            return null;
        }
        try
        {
            return EFS.getStore(uri);
        }
        catch (CoreException e)
        {
            return null;
        }
    }

    /**
     * @return an editor input for the file: a workspace file input when the file lies in the workspace,
     *         else a file store input
     */
    public static IEditorInput createWorkspaceInput(File file)
    {
        try
        {
            final IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
            final IFile workspaceFile = root.getFileForLocation(new Path(file.getAbsolutePath()));
            if (workspaceFile != null && workspaceFile.exists())
            {
                return new FileEditorInput(workspaceFile);
            }
        }
        catch (IllegalStateException e)
        {
            // no workspace
        }
        return new FileStoreEditorInput(EFS.getLocalFileSystem().fromLocalFile(file));
    }

    /**
     * @return the input's location for display: the local path where there is one, else its URI
     */
    public static String getReadableString(IEditorInput input)
    {
        final URI uri = getURI(input);
        if (uri == null)
        {
            return input != null ? input.getName() : ""; //$NON-NLS-1$
        }
        if ("file".equals(uri.getScheme())) //$NON-NLS-1$
        {
            final IPath path = new Path(new File(uri).getAbsolutePath());
            return path.toOSString();
        }
        return uri.toString();
    }
}
