package com.belbelio.streamline.performanceadvisor.capturedata;

import com.belbelio.streamline.model.timeline.ProcessData;
import com.belbelio.streamline.performanceadvisor.Application;
import com.belbelio.streamline.performanceadvisor.common.ProblemList;

import java.util.List;
import java.util.function.Supplier;

/**
 * Decides which process the report is about: the one the user named, else the process the
 * graphics analysis model recorded, else none.
 */
public class ProcessProvider extends Provider {

    private final String requestedName;
    private final Supplier<ProcessData> modelProcess;
    private String processName;

    public ProcessProvider(CaptureData _captureData, String _processName, Supplier<ProcessData> _modelProcess) {
        super(_captureData);
        this.requestedName = _processName;
        this.modelProcess = _modelProcess;
    }

    @Override
    public ProblemList initialise() {
        ProblemList problems = new ProblemList();
        processName = null;
        if (requestedName != null) {
            List<String> names = captureData.getProcessNames();
            if (names.contains(requestedName)) {
                processName = requestedName;
            } else {
                problems.addWarning("Process '" + requestedName + "' was not found in the capture.",
                        "Check the process name; the report covers the whole capture.");
            }
        } else {
            ProcessData process = modelProcess.get();
            if (process != null) {
                processName = process.getProcessName();
            }
        }
        if (processName != null) {
            final String name = processName;
            Application.LOG.info(() -> "Process analysed: " + name); //$NON-NLS-1$
        }
        return problems;
    }

    @Override
    public void execute() {
        // the process is chosen in initialise
    }

    /** The chosen process name, or null when the report covers every process. */
    public String getProcessName() {
        return processName;
    }
}
