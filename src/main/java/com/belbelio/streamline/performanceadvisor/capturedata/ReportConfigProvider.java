/*
 * Chooses which bundled report configuration template fits the capture and can write it into the
 * capture directory as report_config.json. initialise picks a GPU-specific template when one is
 * bundled beside ReportDefinition and GpuTypeProvider knows the GPU; otherwise it picks the
 * general one. It records an error if the chosen template is missing.
 * templateExistsWithinCaptureDirectory tells whether the capture already has the file, and
 * copyTemplateToCaptureDirectory writes the template that initialise chose.
 */
package com.belbelio.streamline.performanceadvisor.capturedata;

import com.belbelio.streamline.performanceadvisor.Application;
import com.belbelio.streamline.performanceadvisor.common.FatalError;
import com.belbelio.streamline.performanceadvisor.common.ProblemList;
import com.belbelio.streamline.performanceadvisor.report.ReportDefinition;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * The report configuration, report_config.json, that decides the charts of a report. A capture
 * without one gets the built-in template for its GPU, or the general one, copied into it.
 */
public class ReportConfigProvider extends Provider {

    public static final String REPORT_CONFIG_FILE = "report_config.json"; //$NON-NLS-1$

    private static final String TEMPLATE_PREFIX = "report_config"; //$NON-NLS-1$

    private final GpuTypeProvider gpuTypeProvider;
    private String templateName;

    public ReportConfigProvider(CaptureData _captureData, GpuTypeProvider _gpuTypeProvider) {
        super(_captureData);
        this.gpuTypeProvider = _gpuTypeProvider;
    }

    @Override
    public ProblemList initialise() {
        ProblemList problems = new ProblemList();
        // The general template is the default, so a GPU without its own template falls back to it.
        // A GPU file name of x_y_1 tries report_config_x_y_1.json first.
        templateName = TEMPLATE_PREFIX + ".json"; //$NON-NLS-1$
        if (gpuTypeProvider.isKnown()) {
            String gpuTemplate = TEMPLATE_PREFIX + "_" + gpuTypeProvider.getGpuFileName() + ".json"; //$NON-NLS-1$ //$NON-NLS-2$
            // The names have no leading slash, so they resolve within ReportDefinition's package.
            if (ReportDefinition.class.getResource(gpuTemplate) != null) {
                templateName = gpuTemplate;
            }
        }
        // A GPU template is only chosen once it has been found, so this error can only concern the
        // general template.
        if (ReportDefinition.class.getResource(templateName) == null) {
            problems.addError("The built-in report configuration " + templateName + " is missing.",
                    "Reinstall the program, or give a report configuration with --report-config.");
        }
        return problems;
    }

    @Override
    public void execute() {
        // the template is chosen in initialise
    }

    private File configFile() {
        return new File(captureData.getCaptureDir(), REPORT_CONFIG_FILE);
    }

    public boolean templateExistsWithinCaptureDirectory() {
        return configFile().isFile();
    }

    /** Copies the built-in template into the capture as report_config.json. */
    public void copyTemplateToCaptureDirectory() {
        try (InputStream in = ReportDefinition.class.getResourceAsStream(templateName)) {
            if (in == null) {
                throw new FatalError("The built-in report configuration " + templateName + " is missing.");
            }
            // REPLACE_EXISTING overwrites any report_config.json already present in the capture
            // directory.
            Files.copy(in, configFile().toPath(), StandardCopyOption.REPLACE_EXISTING);
            Application.LOG.info(() -> "Report configuration " + templateName + " copied to " + configFile()); //$NON-NLS-1$ //$NON-NLS-2$
        } catch (IOException e) {
            // A failed write stops the run as a FatalError that keeps the IOException as its
            // cause.
            throw new FatalError("Could not write " + configFile() + ": " + e.getMessage(), e);
        }
    }
}
