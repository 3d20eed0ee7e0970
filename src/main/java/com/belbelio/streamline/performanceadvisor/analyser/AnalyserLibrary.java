package com.belbelio.streamline.performanceadvisor.analyser;

import com.belbelio.streamline.performanceadvisor.capturedata.CaptureData;
import com.belbelio.streamline.performanceadvisor.common.LogicError;
import com.belbelio.streamline.performanceadvisor.config.ConfigItem;
import com.belbelio.streamline.performanceadvisor.report.GroupDefinition;

import java.util.List;

/**
 * Makes the standard analysers by name, and holds the settings they offer on the command line.
 */
public class AnalyserLibrary {

    private final ConfigItem<Integer> maxScreenshots = new ConfigItem<>("max-screenshots", //$NON-NLS-1$
            "Most frame screenshots shown in a report.", Integer.class, 10, false);

    /** Adds the settings of every analyser. */
    public void addAllConfigItems(List<ConfigItem<?>> _items) {
        _items.add(maxScreenshots);
    }

    /**
     * The analyser of a standard section: Header, Summary, RegionSummary, FrameDisplay,
     * FpsBoundness or Footer.
     */
    public Analyser createStandardAnalyser(String _name, CaptureData _captureData) {
        switch (_name) {
            case "Header": //$NON-NLS-1$
                return new HeaderAnalyser(_captureData);
            case "Summary": //$NON-NLS-1$
                return new SummaryAnalyser(_captureData);
            case "RegionSummary": //$NON-NLS-1$
                return new RegionSummaryAnalyser(_captureData);
            case "FrameDisplay": //$NON-NLS-1$
                return new FrameDisplayAnalyser(_captureData, maxScreenshots);
            case "FpsBoundness": //$NON-NLS-1$
                return new FpsBoundnessAnalyser(_captureData);
            case "Footer": //$NON-NLS-1$
                return new FooterAnalyser(_captureData);
            default:
                throw new LogicError("Unknown standard section: " + _name);
        }
    }

    public Analyser createGroupAnalyser(GroupDefinition _group, CaptureData _captureData) {
        return new GroupAnalyser(_captureData, _group);
    }
}
