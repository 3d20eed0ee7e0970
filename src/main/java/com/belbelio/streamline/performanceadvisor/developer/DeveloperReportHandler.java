/*
 * Shared base of the developer test reports: each subclass gives a type, a description and a
 * function that builds its analyser from capture data. createReport returns a report that needs no
 * preparation. That report lays out a standard header section, then one section for each valid
 * user region, each from a new analyser made by that function. Output is always HTML, and the
 * default file name comes from the type.
 */
package com.belbelio.streamline.performanceadvisor.developer;

import com.belbelio.streamline.performanceadvisor.analyser.Analyser;
import com.belbelio.streamline.performanceadvisor.analyser.AnalyserLibrary;
import com.belbelio.streamline.performanceadvisor.capturedata.CaptureData;
import com.belbelio.streamline.performanceadvisor.common.ProblemList;
import com.belbelio.streamline.performanceadvisor.io.DefaultFileName;
import com.belbelio.streamline.performanceadvisor.renderer.HtmlRenderer;
import com.belbelio.streamline.performanceadvisor.renderer.Renderer;
import com.belbelio.streamline.performanceadvisor.renderer.RendererOptions;
import com.belbelio.streamline.performanceadvisor.report.Report;
import com.belbelio.streamline.performanceadvisor.report.ReportHandler;
import com.belbelio.streamline.performanceadvisor.report.SectionSpec;
import com.belbelio.streamline.performanceadvisor.report.StandardSectionSpec;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/**
 * A hidden HTML report for developers: the capture header, then one test section per region made
 * by the given analyser.
 */
abstract class DeveloperReportHandler extends ReportHandler {

    private final String description;
    private final Function<CaptureData, Analyser> testAnalyser;

    DeveloperReportHandler(String _type, String _description, Function<CaptureData, Analyser> _testAnalyser) {
        super(_type, true);
        this.description = _description;
        this.testAnalyser = _testAnalyser;
    }

    @Override
    public Report createReport() {
        return new Report(getType()) {
            @Override
            public ProblemList prepareForInitialise(CaptureData _captureData) {
                // These reports need no preparation, so this step never returns a problem.
                return new ProblemList();
            }

            @Override
            protected List<SectionSpec> createAnalyserList(List<Integer> _validUserRegions) {
                List<SectionSpec> specs = new ArrayList<>();
                // The header section always comes first, before any region.
                specs.add(new StandardSectionSpec("Header")); //$NON-NLS-1$
                for (int region : _validUserRegions) {
                    // Each region gets its own SectionSpec, so the function is applied once per
                    // region and each region has a separate analyser. The analyser library is not
                    // used.
                    specs.add(new SectionSpec(region) {
                        @Override
                        public Analyser createAnalyser(CaptureData _captureData, AnalyserLibrary _library) {
                            return testAnalyser.apply(_captureData);
                        }
                    });
                }
                return specs;
            }
        };
    }

    @Override
    public Renderer createRenderer(RendererOptions _options) {
        // The description goes to the HTML renderer, whatever renderer options are passed.
        return new HtmlRenderer(description);
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public String getDefaultFilename() {
        // For the type "binning-test", this gives a name that starts with "binning-test_", then
        // the current time, and ends in ".html".
        return DefaultFileName.nameWithTimestamp(getType(), "html"); //$NON-NLS-1$
    }
}
