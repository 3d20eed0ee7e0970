/*
 * Removes lines around a LauncherView popup tag from the workspace's workbench.xmi. fixIfNeeded
 * scans .metadata/.plugins/org.eclipse.e4.workbench/workbench.xmi for the tag and, on the first
 * match, registers a JVM shutdown hook that runs this class. When run executes during shutdown, it
 * streams the file into workbench.xmi.fixed, dropping the two lines before each tag line, the tag
 * line and the line after it. It then deletes the original and renames the copy into its place.
 */
package com.belbelio.streamline.hacks;

import com.belbelio.streamline.common.CommonPlugin;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.ResourcesPlugin;

/**
 * Removes stale LauncherView popup entries from the workspace's workbench.xmi at shutdown.
 */
public class FixBadWorkbenchXmi implements Runnable
{
    /**
     * Directory containing workbench.xmi, fixed when the hook is created.
     */
    private File mDir;

    public static void fixIfNeeded()
    {
        try
        {
            File file = new File(ResourcesPlugin.getWorkspace().getRoot().getLocationURI());
            File dir = new File(file, ".metadata/.plugins/org.eclipse.e4.workbench");
            if (dir.exists())
            {
                file = new File(dir, "workbench.xmi");
                if (file.exists())
                {
                    // The scan stops at the first matching line. Each call to fixIfNeeded that
                    // finds the tag registers its own shutdown hook.
                    boolean fix = false;
                    try (BufferedReader reader = new BufferedReader(new FileReader(file)))
                    {
                        for (String line = reader.readLine(); line != null; line = reader.readLine())
                        {
                            if (line.contains("<tags>popup:streamline.view.LauncherView</tags>"))
                            {
                                fix = true;
                                break;
                            }
                        }
                    }
                    if (fix)
                    {
                        Runtime.getRuntime()
                                .addShutdownHook(new Thread(new FixBadWorkbenchXmi(dir), "Fix Bad Workbench Xmi"));
                    }
                }
            }
        }
        catch (Exception ex)
        {
            // Any failure while locating or reading the file is logged and no hook is registered.
            CommonPlugin.error(ex);
        }
    }

    private FixBadWorkbenchXmi(File dir)
    {
        this.mDir = dir;
    }

    @SuppressFBWarnings(value = "INFORMATION_EXPOSURE_THROUGH_AN_ERROR_MESSAGE")
    @Override
    public void run()
    {
        File file = new File(mDir, "workbench.xmi");
        File fixed = new File(mDir, "workbench.xmi.fixed");
        // The rewrite goes to a sibling file so the original is untouched until the whole copy has
        // been written.
        try (PrintWriter pw = new PrintWriter(fixed))
        {
            // A small buffer of the most recent lines, so that lines already read can still be
            // dropped when the tag appears.
            List<String> list = new ArrayList<>();
            try (BufferedReader reader = new BufferedReader(new FileReader(file)))
            {
                for (String line = reader.readLine(); line != null; line = reader.readLine())
                {
                    // drop the two lines before the bad tag, the tag itself and the line after it
                    if (line.contains("<tags>popup:streamline.view.LauncherView</tags>"))
                    {
                        // Trace for lines A, B, C, TAG, D, E: at TAG, C and B are removed from the
                        // buffer, D is read and discarded, and E is added on the next pass, so the
                        // output is A, E.
                        list.remove(list.size() - 1);
                        list.remove(list.size() - 1);
                        line = reader.readLine();
                    }
                    else
                    {
                        list.add(line);
                    }
                    // At most 10 lines stay buffered and older ones are written out. The tag
                    // handling looks back only 2 lines.
                    while (list.size() > 10)
                    {
                        pw.println(list.get(0));
                        list.remove(0);
                    }
                }
            }
            for (String line : list)
            {
                pw.println(line);
            }
            // Closed explicitly so the fixed file is complete on disk before the original is
            // deleted and the copy renamed.
            pw.close();

            file.delete();
            fixed.renameTo(file);
        }
        catch (Exception ex)
        {
            // Errors go to standard error rather than the plugin log.
            ex.printStackTrace(System.err);
        }
    }

}
