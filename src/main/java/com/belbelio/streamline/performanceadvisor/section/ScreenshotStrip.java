package com.belbelio.streamline.performanceadvisor.section;

import com.belbelio.streamline.performanceadvisor.capturedata.screenshot.Screenshot;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Screenshots of frames, in frame order, with the files their full-size copies were saved to.
 */
public class ScreenshotStrip extends Element
{
    private final List<Screenshot> screenshots;
    private final List<String> paths;

    public ScreenshotStrip(List<Screenshot> _screenshots, List<String> _paths)
    {
        super(ElementType.SCREENSHOTS);
        this.screenshots = new ArrayList<>(_screenshots);
        this.paths = new ArrayList<>(_paths);
    }

    public List<Screenshot> getScreenshots()
    {
        return screenshots;
    }

    /** The saved files, as "screenshots": [paths]. */
    @Override
    public HashMap<String, List<String>> asMap()
    {
        HashMap<String, List<String>> json = new HashMap<>();
        json.put("screenshots", paths); //$NON-NLS-1$
        return json;
    }
}
