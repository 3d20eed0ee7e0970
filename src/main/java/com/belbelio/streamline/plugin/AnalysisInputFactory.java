/*
 * Rebuilds an AnalysisInput from a saved memento; any failure, such as a malformed stored URI,
 * gives null instead of an exception.
 */
package com.belbelio.streamline.plugin;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.ui.IElementFactory;
import org.eclipse.ui.IMemento;

public class AnalysisInputFactory implements IElementFactory
{
    public IAdaptable createElement( final IMemento memento )
    {
        try
        {
            return new AnalysisInput( memento );
        }
        catch ( Exception exception )
        {
            return null;
        }
    }
}
