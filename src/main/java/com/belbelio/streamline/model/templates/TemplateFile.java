package com.belbelio.streamline.model.templates;

import com.belbelio.streamline.common.utility.io.XMLGenerator;
import com.belbelio.streamline.common.utility.io.XMLParser;
import com.belbelio.streamline.model.capture.ChartAndSeriesConfig;
import com.belbelio.streamline.model.capture.ChartAndSeriesXMLParser;

import gnu.trove.set.TIntSet;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * A chart template: named charts with their series, and the CPUs and GPUs it is made
 * for. Kept as a .st file, a built-in resource, or inside captured.xml and counter
 * configurations:
 * <pre>
 * &lt;template name=".." cpus="Cortex-A55,Cortex-A76" gpus="G78" spe="yes"&gt;
 *     &lt;chart ...&gt;...&lt;/chart&gt;
 * &lt;/template&gt;
 * </pre>
 */
public class TemplateFile implements Comparable<TemplateFile>
{
    static final String TAG_TEMPLATE = "template"; //$NON-NLS-1$
    private static final String TAG_CHART = "chart"; //$NON-NLS-1$
    private static final String ATTR_NAME = "name"; //$NON-NLS-1$
    private static final String ATTR_CPUS = "cpus"; //$NON-NLS-1$
    private static final String ATTR_GPUS = "gpus"; //$NON-NLS-1$
    private static final String ATTR_SPE = "spe"; //$NON-NLS-1$

    private @NonNull String m_name = ""; //$NON-NLS-1$
    private @Nullable ITemplatePath m_path;
    private final @NonNull List<@NonNull ChartAndSeriesConfig> m_charts = new ArrayList<>();
    private final @NonNull Set<@NonNull String> m_supportedCpuNames = new LinkedHashSet<>();
    private final @NonNull Set<@NonNull String> m_supportedGpuNames = new LinkedHashSet<>();
    private boolean m_spe;

    /**
     * An empty template without a path.
     */
    public TemplateFile()
    {
    }

    /**
     * Reads the template at _path. All its series are kept, also those naming sources that
     * are not among _sourceToClusterIds (the capture's sources): TemplateUtils counts and
     * filters them when the template is applied.
     */
    public TemplateFile(final @NonNull ITemplatePath _path, final @NonNull Map<String, TIntSet> _sourceToClusterIds)
            throws IOException
    {
        m_path = _path;
        m_name = _path.getName();
        try (InputStream stream = _path.openInputStream(); XMLParser parser = XMLParser.create(stream))
        {
            readDocument(parser, _sourceToClusterIds);
        }
    }

    /**
     * Reads the user template file _file.
     */
    public TemplateFile(final @NonNull File _file, final @NonNull Map<String, TIntSet> _sourceToClusterIds) throws IOException
    {
        this(new TemplatePath(_file), _sourceToClusterIds);
    }

    /**
     * Reads the &lt;template&gt; element the parser is on (in captured.xml or a counter
     * configuration).
     */
    public TemplateFile(final @NonNull XMLParser _parser, final @NonNull Map<String, TIntSet> _sourceToClusterIds)
            throws IOException
    {
        read(_parser, _sourceToClusterIds);
    }

    private void readDocument(final @NonNull XMLParser _parser, final @NonNull Map<String, TIntSet> _sourceToClusterIds)
            throws IOException
    {
        String tag;
        while ((tag = _parser.nextTag()) != null)
        {
            if (TAG_TEMPLATE.equals(tag))
            {
                final String name = m_name;
                read(_parser, _sourceToClusterIds);
                if (m_name.isEmpty())
                {
                    m_name = name;
                }
            }
            else
            {
                _parser.skip();
            }
        }
    }

    private void read(final @NonNull XMLParser _parser, final @NonNull Map<String, TIntSet> _sourceToClusterIds)
            throws IOException
    {
        m_name = _parser.getAttribute(ATTR_NAME, ""); //$NON-NLS-1$
        m_supportedCpuNames.addAll(split(_parser.getAttribute(ATTR_CPUS, ""))); //$NON-NLS-1$
        m_supportedGpuNames.addAll(split(_parser.getAttribute(ATTR_GPUS, ""))); //$NON-NLS-1$
        m_spe = _parser.isAttributeSet(ATTR_SPE, false);
        final String end = _parser.getMarker();
        String tag;
        while ((tag = _parser.nextTag(end)) != null)
        {
            if (TAG_CHART.equals(tag))
            {
                m_charts.addAll(ChartAndSeriesXMLParser.load(_parser, false, _sourceToClusterIds));
            }
            else
            {
                _parser.skip();
            }
        }
    }

    private static @NonNull List<@NonNull String> split(final @NonNull String _list)
    {
        final List<@NonNull String> result = new ArrayList<>();
        for (final String item : Arrays.asList(_list.split(","))) //$NON-NLS-1$
        {
            if (!item.trim().isEmpty())
            {
                result.add(item.trim());
            }
        }
        return result;
    }

    public @NonNull String getName()
    {
        return m_name;
    }

    public @Nullable ITemplatePath getPath()
    {
        return m_path;
    }

    public void setPath(final @Nullable ITemplatePath _path)
    {
        m_path = _path;
        if (_path != null)
        {
            m_name = _path.getName();
        }
    }

    public @Nullable File getPathAsFile()
    {
        final ITemplatePath path = m_path;
        return path == null ? null : path.toFile();
    }

    /**
     * Whether the template can be written back: it has a user file.
     */
    public boolean canSave()
    {
        final ITemplatePath path = m_path;
        return path != null && !path.isStock() && path.toFile() != null;
    }

    public @NonNull List<@NonNull ChartAndSeriesConfig> getCharts()
    {
        return m_charts;
    }

    public void addChart(final @NonNull ChartAndSeriesConfig _chart)
    {
        m_charts.add(_chart);
    }

    /**
     * The CPUs the template is made for; none means any.
     */
    public @NonNull Set<@NonNull String> getSupportedCpuNames()
    {
        return Collections.unmodifiableSet(m_supportedCpuNames);
    }

    /**
     * The GPUs the template is made for; none means any.
     */
    public @NonNull Set<@NonNull String> getSupportedGpuNames()
    {
        return Collections.unmodifiableSet(m_supportedGpuNames);
    }

    /**
     * Whether the template needs statistical profiling (SPE) data.
     */
    public boolean needsSpe()
    {
        return m_spe;
    }

    /**
     * Whether _other has the same charts (and, unless _ignoreViewState, the same chart view
     * state).
     */
    public boolean matches(final @NonNull TemplateFile _other, final boolean _ignoreViewState)
    {
        if (m_charts.size() != _other.m_charts.size())
        {
            return false;
        }
        for (int i = 0; i < m_charts.size(); i++)
        {
            if (!m_charts.get(i).matches(_other.m_charts.get(i), _ignoreViewState))
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Writes the template to its file.
     */
    public void save() throws IOException
    {
        final ITemplatePath path = m_path;
        if (path == null)
        {
            throw new IOException("The template " + m_name + " has no file"); //$NON-NLS-1$ //$NON-NLS-2$
        }
        final File file = path.toFile();
        if (file != null && file.getParentFile() != null)
        {
            file.getParentFile().mkdirs();
        }
        try (OutputStream stream = path.openOutputStream(); XMLGenerator xml = new XMLGenerator(stream))
        {
            xml.startDocument();
            save(xml);
            xml.endDocument();
        }
    }

    /**
     * Writes the template as a &lt;template&gt; element.
     */
    public void save(final @NonNull XMLGenerator _xml) throws IOException
    {
        _xml.startTag(TAG_TEMPLATE);
        _xml.addAttribute(ATTR_NAME, m_name);
        _xml.addAttributeNotEmpty(ATTR_CPUS, String.join(",", m_supportedCpuNames)); //$NON-NLS-1$
        _xml.addAttributeNotEmpty(ATTR_GPUS, String.join(",", m_supportedGpuNames)); //$NON-NLS-1$
        _xml.addAttributeNot(ATTR_SPE, m_spe, false);
        ChartAndSeriesXMLParser.save(_xml, m_charts);
        _xml.endTag();
    }

    /**
     * Built-in templates first, then by name.
     */
    @Override
    public int compareTo(final TemplateFile _other)
    {
        final boolean stock = m_path != null && m_path.isStock();
        final boolean otherStock = _other.m_path != null && _other.m_path.isStock();
        if (stock != otherStock)
        {
            return stock ? -1 : 1;
        }
        return m_name.compareToIgnoreCase(_other.m_name);
    }

    @Override
    public String toString()
    {
        return m_name;
    }
}
