package com.belbelio.streamline.report.model;

import com.belbelio.streamline.common.utility.io.IProgressTracker;
import com.belbelio.streamline.jni.apcdbgen.proto.SourceFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The path prefix substitutions that map source paths recorded on the target to where the files
 * are on this host. Kept in the report directory as path-substitutions.xml; the first substitution
 * whose prefix matches a path wins.
 */
public class PathSubstitutionsFile
{
    /**
     * Replace the leading _from of a path with _to.
     */
    public record PathSubstitution(@NonNull String from, @NonNull String to)
    {
    }

    public static final String FILE_NAME = "path-substitutions.xml"; //$NON-NLS-1$

    private static final String TAG_ROOT = "path_substitutions"; //$NON-NLS-1$
    private static final String TAG_SUBSTITUTION = "substitution"; //$NON-NLS-1$
    private static final String ATTR_FROM = "from"; //$NON-NLS-1$
    private static final String ATTR_TO = "to"; //$NON-NLS-1$

    private final @NonNull File m_file;
    private final @NonNull List<@NonNull PathSubstitution> m_substitutions = new CopyOnWriteArrayList<>();

    /**
     * Reads the substitutions of a report directory; there are none when the file is missing.
     */
    public PathSubstitutionsFile(@NonNull File _reportDirectory, @NonNull IProgressTracker _tracker) throws IOException
    {
        m_file = new File(_reportDirectory, FILE_NAME);
        if (!m_file.isFile())
        {
            return;
        }
        try
        {
            final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true); //$NON-NLS-1$
            factory.setXIncludeAware(false);
            factory.setExpandEntityReferences(false);
            final Document document = factory.newDocumentBuilder().parse(m_file);
            final NodeList list = document.getElementsByTagName(TAG_SUBSTITUTION);
            for (int i = 0; i < list.getLength(); i++)
            {
                final Element element = (Element) list.item(i);
                m_substitutions.add(new PathSubstitution(element.getAttribute(ATTR_FROM), element.getAttribute(ATTR_TO)));
            }
        }
        catch (IOException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new IOException(m_file.getPath(), e);
        }
    }

    public @NonNull List<@NonNull PathSubstitution> getPathSubstitutions()
    {
        return m_substitutions;
    }

    /**
     * @return the path with the prefix of the first matching substitution replaced, or the path
     *         itself when none matches
     */
    public static @NonNull String adjustPathForSubstitutions(@NonNull String _path,
            @NonNull Collection<@NonNull PathSubstitution> _substitutions)
    {
        for (PathSubstitution substitution : _substitutions)
        {
            final String from = substitution.from();
            if (!from.isEmpty() && _path.startsWith(from)
                    && (from.length() == _path.length() || isSeparator(from.charAt(from.length() - 1))
                            || isSeparator(_path.charAt(from.length()))))
            {
                return substitution.to() + _path.substring(from.length());
            }
        }
        return _path;
    }

    private static boolean isSeparator(char _c)
    {
        return _c == '/' || _c == '\\';
    }

    /**
     * @return where the source file is on this host after the substitutions
     */
    public @NonNull String computeUpdatedPath(@NonNull SourceFile _sourceFile)
    {
        return adjustPathForSubstitutions(_sourceFile.filePath, m_substitutions);
    }

    /**
     * Adds the substitution that turns _oldPath into _newPath: the parts before the path
     * components they end in common. For example /build/src/a/b.c found at /home/me/src/a/b.c gives
     * /build to /home/me. The file is saved.
     *
     * @return true when the substitutions changed
     */
    public synchronized boolean updateSubstitutionsBasedOnFile(@NonNull String _oldPath, @NonNull String _newPath)
    {
        final String[] oldParts = _oldPath.split("[/\\\\]", -1); //$NON-NLS-1$
        final String[] newParts = _newPath.split("[/\\\\]", -1); //$NON-NLS-1$
        int common = 0;
        while (common < oldParts.length && common < newParts.length
                && oldParts[oldParts.length - 1 - common].equals(newParts[newParts.length - 1 - common]))
        {
            common++;
        }
        if (common == 0)
        {
            return false;
        }
        final String from = prefix(_oldPath, oldParts, oldParts.length - common);
        final String to = prefix(_newPath, newParts, newParts.length - common);
        if (from.equals(to))
        {
            return false;
        }
        final PathSubstitution substitution = new PathSubstitution(from, to);
        m_substitutions.removeIf(s -> s.from().equals(from));
        m_substitutions.add(0, substitution);
        save();
        return true;
    }

    /**
     * The first _count components of _path, separators kept.
     */
    private static @NonNull String prefix(@NonNull String _path, @NonNull String[] _parts, int _count)
    {
        int length = 0;
        for (int i = 0; i < _count; i++)
        {
            length += _parts[i].length() + 1;
        }
        return _path.substring(0, Math.max(0, Math.min(length - 1, _path.length())));
    }

    /**
     * Looks for the source files that are not where their path says in the search directories,
     * and adds a substitution for each one found by name.
     *
     * @return false when the monitor cancelled the search
     */
    public boolean prepopulateFrom(@NonNull Collection<@NonNull SourceFile> _sourceFiles,
            @NonNull List<@NonNull File> _searchPaths, @Nullable IProgressMonitor _monitor)
    {
        final List<@NonNull SourceFile> missing = new ArrayList<>();
        for (SourceFile sourceFile : _sourceFiles)
        {
            if (!new File(computeUpdatedPath(sourceFile)).isFile())
            {
                missing.add(sourceFile);
            }
        }
        if (missing.isEmpty() || _searchPaths.isEmpty())
        {
            return true;
        }

        final Map<String, List<Path>> filesByName = new HashMap<>();
        for (File searchPath : _searchPaths)
        {
            if (_monitor != null && _monitor.isCanceled())
            {
                return false;
            }
            if (!searchPath.isDirectory())
            {
                continue;
            }
            try (Stream<Path> walk = Files.walk(searchPath.toPath()))
            {
                walk.filter(Files::isRegularFile).forEach(
                        p -> filesByName.computeIfAbsent(p.getFileName().toString(), k -> new ArrayList<>()).add(p));
            }
            catch (IOException | java.io.UncheckedIOException e)
            {
                // An unreadable search directory contributes what was walked before the failure
            }
        }

        for (SourceFile sourceFile : missing)
        {
            if (_monitor != null && _monitor.isCanceled())
            {
                return false;
            }
            // An earlier substitution may already have found this one
            if (new File(computeUpdatedPath(sourceFile)).isFile())
            {
                continue;
            }
            final List<Path> candidates = filesByName.get(sourceFile.getFileName());
            if (candidates != null && !candidates.isEmpty())
            {
                updateSubstitutionsBasedOnFile(sourceFile.filePath, candidates.get(0).toString());
            }
        }
        return true;
    }

    private void save()
    {
        try (OutputStream out = new FileOutputStream(m_file))
        {
            final XMLStreamWriter xml = XMLOutputFactory.newInstance().createXMLStreamWriter(out, "UTF-8"); //$NON-NLS-1$
            xml.writeStartDocument("UTF-8", "1.0"); //$NON-NLS-1$ //$NON-NLS-2$
            xml.writeStartElement(TAG_ROOT);
            for (PathSubstitution substitution : m_substitutions)
            {
                xml.writeEmptyElement(TAG_SUBSTITUTION);
                xml.writeAttribute(ATTR_FROM, substitution.from());
                xml.writeAttribute(ATTR_TO, substitution.to());
            }
            xml.writeEndElement();
            xml.writeEndDocument();
            xml.close();
        }
        catch (IOException | XMLStreamException e)
        {
            // The substitutions stay in effect for this session even when they cannot be kept
        }
    }
}
