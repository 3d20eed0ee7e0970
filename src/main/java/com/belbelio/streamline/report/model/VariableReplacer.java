package com.belbelio.streamline.report.model;

import com.belbelio.streamline.report.model.topology.GatorClusters;
import com.belbelio.streamline.report.model.topology.IClustersInfo;

import gnu.trove.map.TIntObjectMap;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Expands ${name} variables in chart titles and descriptions. The variables name the capture's
 * CPU clusters: ${cluster0}, ${cluster1}, ... give each cluster's name. Unknown variables are left
 * as they are.
 */
public class VariableReplacer
{
    private static final Pattern VARIABLE = Pattern.compile("\\$\\{([A-Za-z_][A-Za-z0-9_]*)\\}"); //$NON-NLS-1$
    private static final String CLUSTER_PREFIX = "cluster"; //$NON-NLS-1$

    private final @NonNull Map<@NonNull String, @NonNull String> m_variables = new LinkedHashMap<>();

    /**
     * Sets one variable per cluster of the capture.
     */
    public void createClusterVariables(@NonNull IClustersInfo _clustersInfo)
    {
        setClusterVariables(_clustersInfo.getClusterNames());
    }

    /**
     * Reads the cluster variables from the cluster table in a report directory.
     */
    public void readXML(@NonNull File _reportDirectory)
    {
        setClusterVariables(new GatorClusters(_reportDirectory).getClusterNames());
    }

    private void setClusterVariables(@NonNull TIntObjectMap<String> _clusterNames)
    {
        for (int cluster : _clusterNames.keys())
        {
            final String name = _clusterNames.get(cluster);
            if (name != null)
            {
                m_variables.put(CLUSTER_PREFIX + cluster, name);
            }
        }
    }

    /**
     * @return the text with every known variable replaced by its value; null stays null
     */
    public @Nullable String replace(@Nullable String _text)
    {
        if (_text == null || _text.indexOf("${") < 0) //$NON-NLS-1$
        {
            return _text;
        }
        final Matcher matcher = VARIABLE.matcher(_text);
        final StringBuilder result = new StringBuilder();
        while (matcher.find())
        {
            final String value = m_variables.get(matcher.group(1));
            matcher.appendReplacement(result, Matcher.quoteReplacement(value != null ? value : matcher.group()));
        }
        matcher.appendTail(result);
        return result.toString();
    }
}
