package com.belbelio.streamline.performanceadvisor.report;

import com.belbelio.streamline.performanceadvisor.Application;
import com.belbelio.streamline.performanceadvisor.analyser.AnalyserLibrary;
import com.belbelio.streamline.performanceadvisor.capturedata.CaptureData;
import com.belbelio.streamline.performanceadvisor.common.FatalError;
import com.belbelio.streamline.performanceadvisor.common.ProblemList;
import com.belbelio.streamline.performanceadvisor.io.DefaultFileName;
import com.belbelio.streamline.performanceadvisor.renderer.Renderer;
import com.belbelio.streamline.performanceadvisor.renderer.RendererOptions;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Path;

/**
 * Generates a specific report by type. Uses the {@link AnalyserLibrary} along with user-provided parameters to generate
 * the {@link Section} list. Applies the {@link AnalyserList} to the {@link CaptureData} to generate
 * {@link AnalyserResult}. The {link ResultList} object is provided to the {link Renderer} to create a report in the
 * user-specified filename.
 */
public abstract class ReportHandler
{
    /**
     * The report type is kept unchanged for the handler's lifetime and is used in log messages.
     */
    private final String type;
    private final boolean hide;
    private Report report;
    private AnalyserLibrary library;

    static final String DEFAULT_REPORT_PREFIX = "performance_advisor-";

    public ReportHandler(String type)
    {
        this.type = type;
        // Reports created through this constructor are never hidden.
        this.hide = false;
    }

    public ReportHandler(String type, boolean hide)
    {
        this.type = type;
        this.hide = hide;
    }
    public final String getType()
    {
        return type;
    }

    public final boolean isHidden()
    {
        return hide;
    }

    /**
     * Creates Report objects. Different implementations available depending on the report type.
     * @return the object representing a report.
     */
    public abstract Report createReport();

    /**
     * Initializes renderer objects. Different implementations available depending on the report type.
     * @return the renderer.
     */
    public abstract Renderer createRenderer(RendererOptions options);

    /**
     * Return a high-level description of the report type for display
     * in user interfaces (help messages, etc).
     */
    public abstract String getDescription();

    /**
     * Returns the default file name for this report type.
     */
    public abstract String getDefaultFilename();

    /**
     * Performs the initialisation phase of the report generation; {@code Section}
     * objects must be initialised before they can be used in the execution phase.
     * @param captureData Represents the single capture directory structure.
     * @return The {@link ProblemList} reported during this phase. Contains any warning or
     * error that might have occurred.
     */
    public final ProblemList initialise(CaptureData captureData, AnalyserLibrary library, boolean progress)
    {
        Application.LOG.info(() -> "Initialise report type: " + type);

        // Both fields are set here and read by execute(). initialise() must therefore run first,
        // or execute() fails on a null report.
        this.library = library;
        // Each call builds a fresh Report, so re-initialising discards any state from an earlier
        // run.
        this.report = createReport();

        return report.initialise(captureData, library, progress);
    }

    /**
     * Performs the execution phase of the report generation.
     * For each {@code Section} the output is created, and inserted into the
     * respective section and group entry iteratively in the report. Finally, all
     * sections and their results are passed to the {@link Renderer} instance to
     * generate the report at {@code destination}.
     * @param rendererOptions the options specific to the renderer
     * @param destination the file to render to
     */
    public final void execute(RendererOptions rendererOptions, final Path destination, boolean progress)
    {
        Application.LOG.info(() -> "Generate report type " + type + " at location " + destination);

        try
        {
            // The renderer is created before the report executes, so any failure while creating it
            // happens before analysis starts.
            Renderer renderer = createRenderer(rendererOptions);
            ResultList result = report.execute(library, progress);
            renderer.render(result, destination);
        }
        catch (FileNotFoundException e)
        {
            throw new FatalError("Could not open output file. " + e.getMessage());
        }
        catch (IOException e)
        {
            throw new FatalError("Error when writing to output file.");
        }
    }

    /**
     * The name comes from a timestamp alone. Neither the report type nor DEFAULT_REPORT_PREFIX is
     * applied here.
     */
    public String defaultBasename()
    {
        return DefaultFileName.nameWithTimestamp();
    }

}
