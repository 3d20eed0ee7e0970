package com.belbelio.streamline.performanceadvisor.report;

import com.belbelio.streamline.performanceadvisor.section.Section;

import java.util.ArrayList;

/**
 * The sections a report produced, in report order, for a renderer.
 */
public class ResultList extends ArrayList<Section>
{
    private static final long serialVersionUID = 1L;
}
