/*
 * Emits a heading section for a chart group with the group's title and description. The section id
 * comes from the group id, or from the title when the id is empty.
 */
package com.belbelio.streamline.performanceadvisor.analyser;

import com.belbelio.streamline.performanceadvisor.capturedata.CaptureData;
import com.belbelio.streamline.performanceadvisor.common.ProblemList;
import com.belbelio.streamline.performanceadvisor.report.GroupDefinition;
import com.belbelio.streamline.performanceadvisor.section.Element;
import com.belbelio.streamline.performanceadvisor.section.Section;
import com.belbelio.streamline.performanceadvisor.section.TextBlock;
import com.belbelio.streamline.performanceadvisor.section.TextStyle;

import java.util.ArrayList;
import java.util.List;

/**
 * The heading of a group of charts.
 */
class GroupAnalyser extends Analyser {

    private final GroupDefinition group;

    GroupAnalyser(CaptureData _captureData, GroupDefinition _group) {
        super(_captureData);
        this.group = _group;
    }

    @Override
    public ProblemList initialise() {
        return new ProblemList();
    }

    @Override
    public Section execute(int _userRegion) {
        List<Element> elements = new ArrayList<>();
        elements.add(new TextBlock(TextStyle.H2, group.getTitle(), group.getDescription()));
        // Underscores are removed from the formatted name, so this step leaves no underscore in
        // the id after the "group" prefix.
        String id = "group" + Element.formatPropertyName(group.getId().isEmpty() ? group.getTitle() : group.getId()).replace("_", ""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        // Region index 0 gets a section with no region name. Any other index is tagged with the
        // name of its clipped region.
        if (_userRegion == 0) {
            return new Section(id, elements);
        }
        return new Section(id, elements,
                captureData.getClippedRegionsProvider().getClippedRegion(_userRegion).getName());
    }
}
