/*
 * Shows a bundled set of HTML pages describing full edition features inside an HTML tab. When the
 * tab asks for its start page, every entry under full_features/ in the plug-in bundle is copied to
 * a local directory, webDir, keeping the bundle's folder layout. The method then returns a file
 * URL for the copied index.html. Any failure is logged and yields no URL, so the tab loads no
 * page.
 */
package com.belbelio.streamline.editortabs.html;

import com.belbelio.eclipse.toolkit.utility.io.FileUtils;
import com.belbelio.streamline.plugin.AnalysisEditor;
import com.belbelio.streamline.plugin.EditorTabID;
import com.belbelio.streamline.application.StreamlinePlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;

import org.osgi.framework.Bundle;

/**
 * The tab displaying the full edition features page.
 */
public class FullEditionTeaserTab extends HtmlTab
{
    /**
     * Create a tab.
     *
     * @param editor
     *            editor with which the tab is associated
     */
    public FullEditionTeaserTab(AnalysisEditor editor)
    {
        super(editor, true);
    }

    @Override
    protected URL getInitialURL()
    {
        try
        {
            Bundle bundle = StreamlinePlugin.getInstance().getBundle();
            File webDir = bundle.getDataFile("");
            // The copy runs on each call, so the files on disk are rewritten from the bundle every
            // time the start page is requested.
            populateWebDirectory(bundle, webDir, "full_features/"); //$NON-NLS-1$

            File file = new File(webDir, "full_features/index.html"); //$NON-NLS-1$
            return file.toURI().toURL();
        }
        catch (Exception e)
        {
            // Returning null tells HtmlTab not to load any page.
            StreamlinePlugin.warning(e);
            return null;
        }
    }

    /**
     * Walks the bundle entries under path recursively. Entry names are full paths from the bundle
     * root, so new File(webDir, entryName) mirrors the bundle layout. Folders ending in .svn/ are
     * skipped, and a file that fails to copy is logged without stopping the remaining entries.
     */
    private void populateWebDirectory(Bundle bundle, File webDir, String path)
    {
        Enumeration<String> paths = bundle.getEntryPaths(path);
        while (paths.hasMoreElements())
        {
            String entryName = paths.nextElement();
            if (entryName.endsWith("/")) //$NON-NLS-1$
            {
                if (!entryName.endsWith(".svn/")) //$NON-NLS-1$
                    populateWebDirectory(bundle, webDir, entryName);
            }
            else
            {
                File file = new File(webDir, entryName);
                // Directory entries are never created on their own, so each file creates its
                // parent folders before it is written.
                file.getParentFile().mkdirs();
                URL entryUrl = bundle.getEntry(entryName);
                FileOutputStream out = null;
                InputStream in = null;
                try
                {
                    // Copies in 16 KiB chunks and writes only the number of bytes each read
                    // returned.
                    byte buff[] = new byte[16384];
                    out = new FileOutputStream(file);
                    in = entryUrl.openStream();
                    int bytes;
                    while ((bytes = in.read(buff)) != -1)
                    {
                        out.write(buff, 0, bytes);
                    }
                }
                catch (IOException e)
                {
                    StreamlinePlugin.warning(e);
                }
                finally
                {
                    if (out != null)
                    {
                        try
                        {
                            out.close();
                        }
                        catch (IOException e)
                        {
                            StreamlinePlugin.warning(e);
                        }
                    }
                    FileUtils.ignoredClose(in);
                }
            }
        }
    }

    @Override
    protected String getHelpID()
    {
        return "com.belbelio.streamline.full_edition_teaser";
    }

    protected EditorTabID getEditorTabID()
    {
        return EditorTabID.FULL_EDITION_TEASER;
    }
}
