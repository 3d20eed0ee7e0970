/*
 * Holds the daemon's cluster table as two integer maps, cluster id to name and cpu number to
 * cluster id, and moves it to and from a small XML file in a report directory. Reading takes every
 * cluster and cpu element found in the document. Writing emits them as empty elements under one
 * clusters root, sorted by id, so the file constructor can read a written file back. A missing
 * file gives empty maps, which hasClusters reports as having no clusters.
 */
package com.belbelio.streamline.report.model.topology;

import gnu.trove.map.TIntIntMap;
import gnu.trove.map.TIntObjectMap;
import gnu.trove.map.hash.TIntIntHashMap;
import gnu.trove.map.hash.TIntObjectHashMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.Arrays;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.eclipse.jdt.annotation.NonNull;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The cluster table the target daemon reports: cluster ids with their names, and the cluster of
 * each cpu. Kept in the report directory as clusters.xml, in the same form as the cluster and cpu
 * elements of counters.xml.
 */
public class GatorClusters
{
    /**
     * Both the reader and the writer resolve this name inside the directory they are given.
     */
    public static final String FILE_NAME = "clusters.xml"; //$NON-NLS-1$

    private static final String TAG_CLUSTERS = "clusters"; //$NON-NLS-1$
    private static final String TAG_CLUSTER = "cluster"; //$NON-NLS-1$
    private static final String TAG_CPU = "cpu"; //$NON-NLS-1$
    private static final String ATTR_ID = "id"; //$NON-NLS-1$
    private static final String ATTR_NAME = "name"; //$NON-NLS-1$
    private static final String ATTR_CLUSTER = "cluster"; //$NON-NLS-1$

    /**
     * The first constructor stores the given maps as they are, and the getters return these same
     * maps, so changes made through either side show in both.
     */
    private final @NonNull TIntObjectMap<String> m_clusterNames;
    private final @NonNull TIntIntMap m_cpuClusterIds;

    public GatorClusters(@NonNull TIntObjectMap<String> _clusterNames, @NonNull TIntIntMap _cpuClusterIds)
    {
        m_clusterNames = _clusterNames;
        m_cpuClusterIds = _cpuClusterIds;
    }

    /**
     * Reads clusters.xml from a report directory. Without that file there are no clusters.
     */
    public GatorClusters(@NonNull File _reportDirectory)
    {
        m_clusterNames = new TIntObjectHashMap<>();
        m_cpuClusterIds = new TIntIntHashMap();
        final File file = new File(_reportDirectory, FILE_NAME);
        // Also returns when the path is a directory. The maps stay empty and hasClusters is false.
        if (!file.isFile())
        {
            return;
        }
        try
        {
            final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Rejects any DOCTYPE, so the parser loads no external entities and expands no entity
            // declarations from the file.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true); //$NON-NLS-1$
            final Document document = factory.newDocumentBuilder().parse(file);
            // Finds cluster elements anywhere in the tree, not only under the clusters root. A
            // repeated id keeps the last name.
            final NodeList clusters = document.getElementsByTagName(TAG_CLUSTER);
            for (int i = 0; i < clusters.getLength(); i++)
            {
                final Element cluster = (Element) clusters.item(i);
                // A missing id attribute reads as the empty string, which parseInt rejects, so the
                // constructor fails.
                m_clusterNames.put(Integer.parseInt(cluster.getAttribute(ATTR_ID)), cluster.getAttribute(ATTR_NAME));
            }
            final NodeList cpus = document.getElementsByTagName(TAG_CPU);
            for (int i = 0; i < cpus.getLength(); i++)
            {
                final Element cpu = (Element) cpus.item(i);
                // A cpu listed twice keeps its last cluster. The cluster id need not appear among
                // the cluster elements.
                m_cpuClusterIds.put(Integer.parseInt(cpu.getAttribute(ATTR_ID)),
                        Integer.parseInt(cpu.getAttribute(ATTR_CLUSTER)));
            }
        }
        catch (Exception e)
        {
            // Any parse or number error becomes unchecked, with the file path as the message and
            // the cause kept.
            throw new IllegalStateException(file.getPath(), e);
        }
    }

    public @NonNull TIntObjectMap<String> getClusterNames()
    {
        return m_clusterNames;
    }

    /**
     * Keys are cpu numbers, values cluster ids.
     */
    public @NonNull TIntIntMap getCpuClusterIds()
    {
        return m_cpuClusterIds;
    }

    public boolean hasClusters()
    {
        // Only cluster names count, so cpu entries without any cluster element still report no
        // clusters.
        return !m_clusterNames.isEmpty();
    }

    /**
     * Writes clusters.xml into the given report directory, clusters and cpus in ascending order.
     */
    public static void writeXml(@NonNull File _outputPath, @NonNull TIntObjectMap<String> _clusterNames,
            @NonNull TIntIntMap _cpuClusterIds)
    {
        // Creates or overwrites the file. Try-with-resources closes the stream even when writing
        // fails.
        try (OutputStream out = new FileOutputStream(new File(_outputPath, FILE_NAME)))
        {
            final XMLStreamWriter xml = XMLOutputFactory.newInstance().createXMLStreamWriter(out, "UTF-8"); //$NON-NLS-1$
            xml.writeStartDocument("UTF-8", "1.0"); //$NON-NLS-1$ //$NON-NLS-2$
            xml.writeStartElement(TAG_CLUSTERS);
            // keys() gives the ids in hash order; sorting makes the file stable, so ids 2, 0, 1
            // are written as 0, 1, 2.
            final int[] clusterIds = _clusterNames.keys();
            Arrays.sort(clusterIds);
            for (int id : clusterIds)
            {
                xml.writeEmptyElement(TAG_CLUSTER);
                xml.writeAttribute(ATTR_ID, Integer.toString(id));
                final String name = _clusterNames.get(id);
                // A null name is written as an empty attribute, and the reader then reads it back
                // as the empty name.
                xml.writeAttribute(ATTR_NAME, name == null ? "" : name); //$NON-NLS-1$
            }
            final int[] cpus = _cpuClusterIds.keys();
            Arrays.sort(cpus);
            for (int cpu : cpus)
            {
                xml.writeEmptyElement(TAG_CPU);
                xml.writeAttribute(ATTR_ID, Integer.toString(cpu));
                xml.writeAttribute(ATTR_CLUSTER, Integer.toString(_cpuClusterIds.get(cpu)));
            }
            xml.writeEndElement();
            xml.writeEndDocument();
            // Flushes the buffered XML. Closing the XML writer does not close the underlying
            // stream; try-with-resources does that.
            xml.close();
        }
        catch (IOException e)
        {
            throw new UncheckedIOException(e);
        }
        catch (XMLStreamException e)
        {
            // Stream errors are wrapped in an IOException, so callers see one unchecked type for
            // both kinds of failure.
            throw new UncheckedIOException(new IOException(e));
        }
    }

    public void writeXml(@NonNull File _outputPath)
    {
        writeXml(_outputPath, m_clusterNames, m_cpuClusterIds);
    }
}
