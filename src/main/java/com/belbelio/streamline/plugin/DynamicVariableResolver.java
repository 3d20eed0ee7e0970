/*
 * Registers the profiler_results and streamline_results variable names with VariableResolver
 * through initialize, and resolves both to the default document path from CommonPreferences. Any
 * other variable resolves to null, and the argument is never used.
 */
package com.belbelio.streamline.plugin;

import com.belbelio.eclipse.toolkit.utility.text.VariableResolver;
import com.belbelio.streamline.common.preferences.CommonPreferences;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.variables.IDynamicVariable;
import org.eclipse.core.variables.IDynamicVariableResolver;

/**
 * {@link IDynamicVariableResolver} for the results folder variables
 */
public class DynamicVariableResolver implements IDynamicVariableResolver
{
    private static final String PROFILER_RESULTS = "profiler_results"; //$NON-NLS-1$
    private static final String STREAMLINE_RESULTS = "streamline_results"; //$NON-NLS-1$

    public static final void initialize()
    {
        VariableResolver.add( PROFILER_RESULTS );
        VariableResolver.add( STREAMLINE_RESULTS );
    }

    public String resolveValue( final IDynamicVariable variable, final String argument ) throws CoreException
    {
        final String name = variable.getName();

        // Both names give the same path, so either can be used.
        if ( name.equals( STREAMLINE_RESULTS ) || name.equals( PROFILER_RESULTS ) )
        {
            return CommonPreferences.getDefaultDocumentPath();
        }
        else
        {
            return null;
        }
    }
}
