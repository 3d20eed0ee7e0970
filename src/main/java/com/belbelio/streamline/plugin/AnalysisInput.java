/*
 * Editor input for an analysis folder, built from a memento, another editor input, a File or a
 * URI, with all constructors ending in the URI one. The URI is normalized and given a trailing
 * slash, and that form is what getName, exists, getURI and saveState use. saveState stores it
 * under one key and the memento constructor reads it back, with getFactoryId naming the factory
 * the workbench uses to restore it.
 */
package com.belbelio.streamline.plugin;

import com.belbelio.streamline.application.StreamlinePlugin;
import com.belbelio.eclipse.toolkit.utility.io.EditorInputUtils;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.IPersistableElement;
import org.eclipse.ui.ide.FileStoreEditorInput;

public class AnalysisInput extends FileStoreEditorInput
{
    private static final String KEY_INPUT = "input"; //$NON-NLS-1$
    private static final String SLASH = "/";

    private URI mURI;

    public AnalysisInput( final IMemento memento ) throws CoreException, URISyntaxException
    {
        this( new URI( memento.getString( KEY_INPUT ) ) );
    }

    public AnalysisInput( final IEditorInput input ) throws CoreException
    {
        this( EditorInputUtils.getURI( input ) );
    }

    public AnalysisInput( final File file ) throws CoreException
    {
        this( file.toURI() );
    }

    public AnalysisInput( final URI uri ) throws CoreException
    {
        // The file store uses the slashed URI without normalizing, while mURI normalizes first, so
        // file:/a/./b gives the store file:/a/./b/ and mURI file:/a/b/.
        super( EFS.getStore( fixup( uri ) ) );
        mURI = fixup( uri.normalize() );
    }

    /**
     * Appends a slash only when missing: file:/x/run.apd becomes file:/x/run.apd/, and a URI
     * already ending in a slash is returned unchanged.
     */
    private static URI fixup( final URI uri )
    {
        String s = uri.toString();

        if ( s.endsWith( SLASH ) == false )
        {
            s = s + SLASH;
        }

        return URI.create( s );
    }

    public String getToolTipText()
    {
        return EditorInputUtils.getReadableString( this );
    }

    public String getName()
    {
        try
        {
            return EFS.getStore( mURI ).getName();
        }
        catch ( CoreException exception )
        {
            // A store lookup failure is logged, and the name becomes an empty string.
            StreamlinePlugin.warning( exception );
            return ""; //$NON-NLS-1$
        }
    }

    public final Object getAdapter( final Class adapter )
    {
        // Only IPersistableElement is adapted, to this input; every other adapter gives null.
        if ( adapter == IPersistableElement.class )
        {
            return this;
        }
        else
        {
            return null;
        }
    }

    public final boolean exists()
    {
        try
        {
            return EFS.getStore( mURI ).fetchInfo().exists();
        }
        catch ( Exception exception )
        {
            // Any failure to look up or query the store counts as not existing.
            return false;
        }
    }

    public IPersistableElement getPersistable()
    {
        return this;
    }

    public void saveState( final IMemento memento )
    {
        memento.putString( KEY_INPUT, mURI.toString() );
    }

    public URI getURI()
    {
        return mURI;
    }

    public String getFactoryId()
    {
        return "com.belbelio.streamline.input.apd"; //$NON-NLS-1$
    }

    public ImageDescriptor getImageDescriptor()
    {
        return StreamlinePlugin.getImageDescriptor( "AnalysisFile.gif" ); //$NON-NLS-1$
    }
}
