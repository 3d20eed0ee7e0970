package com.belbelio.eclipse.toolkit.utility.text;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.variables.IStringVariableManager;
import org.eclipse.core.variables.VariablesPlugin;

/**
 * Expands ${variable} references in paths through Eclipse's string variables, and puts them back:
 * reverseResolve replaces the start of a path by the registered variable whose value it begins with.
 */
public final class VariableResolver
{
    private static final List<String> NAMES = new CopyOnWriteArrayList<>();

    private VariableResolver()
    {
    }

    /**
     * Registers a variable for use by reverseResolve.
     */
    public static void add(String name)
    {
        if (!NAMES.contains(name))
        {
            NAMES.add(name);
        }
    }

    private static IStringVariableManager getManager()
    {
        final VariablesPlugin plugin = VariablesPlugin.getDefault();
        return plugin != null ? plugin.getStringVariableManager() : null;
    }

    /**
     * @return the text with its variable references expanded; unknown references stay as they are
     */
    public static String resolve(String text)
    {
        final IStringVariableManager manager = getManager();
        if (text == null || manager == null || text.indexOf("${") < 0) //$NON-NLS-1$
        {
            return text;
        }
        try
        {
            return manager.performStringSubstitution(text, false);
        }
        catch (CoreException e)
        {
            return text;
        }
    }

    /**
     * @return the path with its start replaced by a reference to the registered variable whose value
     *         is the longest leading part of the path; the path itself when there is none
     */
    public static String reverseResolve(String path)
    {
        if (path == null)
        {
            return null;
        }
        String best = null;
        String bestValue = null;
        for (String name : NAMES)
        {
            final String reference = "${" + name + "}"; //$NON-NLS-1$ //$NON-NLS-2$
            final String value = resolve(reference);
            if (value == null || value.isEmpty() || value.equals(reference))
            {
                continue;
            }
            if (startsWithPath(path, value) && (bestValue == null || value.length() > bestValue.length()))
            {
                best = reference;
                bestValue = value;
            }
        }
        return best != null ? best + path.substring(bestValue.length()) : path;
    }

    private static boolean startsWithPath(String path, String prefix)
    {
        if (!path.startsWith(prefix))
        {
            return false;
        }
        if (path.length() == prefix.length() || prefix.endsWith("/") || prefix.endsWith("\\")) //$NON-NLS-1$ //$NON-NLS-2$
        {
            return true;
        }
        final char next = path.charAt(prefix.length());
        return next == '/' || next == '\\';
    }
}
