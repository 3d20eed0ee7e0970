/*
 * Builds the capture header as one info table. Most values come from the options, falling back to
 * values read from the capture when an option is null. Optional rows go through addIfSet, which
 * drops null or empty values. The capture, device, processors, duration and target FPS rows are
 * always added. The region argument is not used, so every region gets the same header.
 */
package com.belbelio.streamline.performanceadvisor.analyser;

import com.belbelio.streamline.performanceadvisor.Options;
import com.belbelio.streamline.performanceadvisor.capturedata.CaptureData;
import com.belbelio.streamline.performanceadvisor.common.ProblemList;
import com.belbelio.streamline.performanceadvisor.section.Element;
import com.belbelio.streamline.performanceadvisor.section.InfoTable;
import com.belbelio.streamline.performanceadvisor.section.Section;
import com.belbelio.streamline.performanceadvisor.section.TextBlock;
import com.belbelio.streamline.performanceadvisor.section.TextStyle;

import java.util.ArrayList;
import java.util.List;

/**
 * The "header" section: the facts about the capture and the application, which a diff report
 * compares.
 */
class HeaderAnalyser extends Analyser {

    HeaderAnalyser(CaptureData _captureData) {
        super(_captureData);
    }

    @Override
    public ProblemList initialise() {
        return new ProblemList();
    }

    @Override
    public Section execute(int _userRegion) {
        Options options = captureData.getOptions();
        InfoTable table = new InfoTable("Capture");
        table.add("Capture", captureData.getCaptureDir().getName());
        addIfSet(table, "Application", options.getAppName());
        addIfSet(table, "Build", options.getAppBuildName());
        addIfSet(table, "Build time", options.getAppBuildTimestamp());
        // A device name from the options wins over the machine name read from the capture. The
        // same null check chooses the package, activity and activity arguments below.
        table.add("Device", options.getDeviceName() != null ? options.getDeviceName() : captureData.getMachineName());
        addIfSet(table, "Package", options.getPackageName() != null ? options.getPackageName() : captureData.getPackageName());
        addIfSet(table, "Activity", options.getActivityName() != null ? options.getActivityName() : captureData.getActivityName());
        addIfSet(table, "Activity arguments",
                options.getActivityArguments() != null ? options.getActivityArguments() : captureData.getActivityArguments());
        addIfSet(table, "Process", captureData.getProcessProvider().getProcessName());
        // Processor names are joined with a comma and space, so a list of two names gives "A, B".
        // An empty list gives an empty string, and the row is still added.
        table.add("Processors", String.join(", ", captureData.getProcessors())); //$NON-NLS-1$
        addIfSet(table, "GPU", captureData.getGPUPublicName());
        addIfSet(table, "Context", captureData.getFrameProvider().getContextName());
        table.add("Duration (s)", captureData.getDuration());
        table.add("Target FPS", Integer.toString(options.getTargetFps())); //$NON-NLS-1$

        List<Element> elements = new ArrayList<>();
        elements.add(new TextBlock(TextStyle.H2, "Capture", "")); //$NON-NLS-1$
        elements.add(table);
        return new Section("header", elements); //$NON-NLS-1$
    }

    /**
     * Only a non-null, non-empty value adds a row, so an unset field leaves no blank line in the
     * table.
     */
    private static void addIfSet(InfoTable _table, String _name, String _value) {
        if (_value != null && !_value.isEmpty()) {
            _table.add(_name, _value);
        }
    }
}
