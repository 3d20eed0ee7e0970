/*
 * Plans the heading section of one group for one region. When the report initialises,
 * createAnalyser passes the group definition and the capture to the library, which makes the
 * analyser.
 */
package com.belbelio.streamline.performanceadvisor.report;

import com.belbelio.streamline.performanceadvisor.analyser.Analyser;
import com.belbelio.streamline.performanceadvisor.analyser.AnalyserLibrary;
import com.belbelio.streamline.performanceadvisor.capturedata.CaptureData;

/**
 * The heading section of a group of charts of the report definition.
 */
public class GroupSpec extends SectionSpec
{
    private final GroupDefinition group;

    public GroupSpec(GroupDefinition _group, int _region)
    {
        super(_region);
        this.group = _group;
    }

    @Override
    public Analyser createAnalyser(CaptureData _captureData, AnalyserLibrary _library)
    {
        return _library.createGroupAnalyser(group, _captureData);
    }
}
