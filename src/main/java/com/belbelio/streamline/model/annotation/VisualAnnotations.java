/*
 * Builds the per-process visual annotation data of a report. load clears the list and visits each
 * subdirectory of the visual folder. It parses that directory's annotations.xml, turns each
 * visual_annotations element into a VisualAnnotationData through read, then sorts everything by
 * title. read resolves message ids to text through the Analysis and orders each process's
 * annotations by timestamp. getCollections returns the live list, so its contents change on the
 * next load.
 */
package com.belbelio.streamline.model.annotation;

import com.belbelio.streamline.common.CommonPlugin;
import com.belbelio.streamline.common.utility.io.XMLParser;
import com.belbelio.streamline.model.Analysis;
import com.belbelio.streamline.model.RGBString;
import com.belbelio.streamline.report.model.uids.AbstractPerVmId;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.eclipse.jdt.annotation.NonNull;

/**
 * The visual annotations of a capture: one report/annotate/visual/&lt;vm&gt;-&lt;pid&gt;/annotations.xml
 * per process, as the visual annotation processor writes it. The images are in
 * report/annotate/images, their thumbnails in report/annotate/thumbnails.
 */
public class VisualAnnotations
{
    private static final String VISUAL_DIRECTORY = "annotate/visual"; //$NON-NLS-1$
    private static final String IMAGES_DIRECTORY = "annotate/images"; //$NON-NLS-1$
    private static final String THUMBNAILS_DIRECTORY = "annotate/thumbnails"; //$NON-NLS-1$
    private static final String XML_FILE = "annotations.xml"; //$NON-NLS-1$
    private static final String TAG_VISUAL_ANNOTATIONS = "visual_annotations"; //$NON-NLS-1$
    private static final String TAG_VISUAL_ANNOTATION = "visual_annotation"; //$NON-NLS-1$
    private static final String ATTR_TITLE = "title"; //$NON-NLS-1$
    private static final String ATTR_PID = "pid"; //$NON-NLS-1$
    private static final String ATTR_VMUID = "vmuid"; //$NON-NLS-1$
    private static final String ATTR_TIME_INDEX = "time_index"; //$NON-NLS-1$
    private static final String ATTR_FILENAME = "filename"; //$NON-NLS-1$
    private static final String ATTR_ID = "id"; //$NON-NLS-1$

    private final @NonNull List<@NonNull VisualAnnotationData> m_collections = new ArrayList<>();

    public @NonNull List<@NonNull VisualAnnotationData> getCollections()
    {
        return m_collections;
    }

    /**
     * Reads the visual annotations of _analysis' report; unreadable processes are logged
     * and left out.
     */
    public void load(final @NonNull Analysis _analysis)
    {
        // Clearing first makes load repeatable: a second call replaces the entries instead of
        // appending to them.
        m_collections.clear();
        final File reportDirectory = _analysis.getReportDirectory();
        // listFiles returns null when the visual folder is missing or unreadable. The filter keeps
        // only directories, so stray files there are ignored.
        final File[] dirs = new File(reportDirectory, VISUAL_DIRECTORY).listFiles(File::isDirectory);
        if (dirs == null)
        {
            return;
        }
        final File imagesDir = new File(reportDirectory, IMAGES_DIRECTORY);
        final File thumbnailDir = new File(reportDirectory, THUMBNAILS_DIRECTORY);
        for (final File dir : dirs)
        {
            final File file = new File(dir, XML_FILE);
            if (!file.isFile())
            {
                // A directory without the XML file is passed over silently.
                continue;
            }
            try (XMLParser parser = XMLParser.create(file))
            {
                String tag;
                while ((tag = parser.nextTag()) != null)
                {
                    if (TAG_VISUAL_ANNOTATIONS.equals(tag))
                    {
                        // One file may hold several visual_annotations elements, and each becomes
                        // its own entry.
                        m_collections.add(read(_analysis, parser, imagesDir, thumbnailDir));
                    }
                    else
                    {
                        parser.skip();
                    }
                }
            }
            catch (final IOException e)
            {
                // An IOException drops the rest of this file. Entries already added from it stay,
                // and the loop moves on to the next directory.
                CommonPlugin.warning("Unable to read " + file, e); //$NON-NLS-1$
            }
        }
        // Sorting after all files are read makes the result independent of the order listFiles
        // returns, which the file system does not fix.
        m_collections.sort(Comparator.comparing(VisualAnnotationData::getTitle));
    }

    private static @NonNull VisualAnnotationData read(final @NonNull Analysis _analysis, final @NonNull XMLParser _parser,
            final @NonNull File _imagesDir, final @NonNull File _thumbnailDir) throws IOException
    {
        final String title = _parser.getAttribute(ATTR_TITLE, ""); //$NON-NLS-1$
        // A missing vmuid or pid defaults to 0.
        final AbstractPerVmId.PerVmNonUniquePid id = new AbstractPerVmId.PerVmNonUniquePid(
                _parser.getLongAttribute(ATTR_VMUID, 0), _parser.getIntegerAttribute(ATTR_PID, 0));
        final List<@NonNull VisualAnnotation> annotations = new ArrayList<>();
        final String end = _parser.getMarker();
        String tag;
        while ((tag = _parser.nextTag(end)) != null)
        {
            if (TAG_VISUAL_ANNOTATION.equals(tag))
            {
                final int messageId = _parser.getIntegerAttribute(ATTR_ID, 0);
                // Id 0 means no text and is not looked up. An id the Analysis cannot resolve also
                // gives null text.
                final RGBString text = messageId == 0 ? null : _analysis.getMessage(messageId);
                // A missing time_index becomes 0 and a missing filename becomes an empty string.
                annotations.add(new VisualAnnotation(_parser.getLongAttribute(ATTR_TIME_INDEX, 0),
                        _parser.getAttribute(ATTR_FILENAME, ""), text == null ? null : text.getString())); //$NON-NLS-1$
            }
            _parser.skip();
        }
        // List.sort is stable, so annotations with equal timestamps keep their XML order.
        annotations.sort(Comparator.comparingLong(VisualAnnotation::getTimestamp));
        return new VisualAnnotationData(id, title, annotations, _imagesDir, _thumbnailDir);
    }
}
