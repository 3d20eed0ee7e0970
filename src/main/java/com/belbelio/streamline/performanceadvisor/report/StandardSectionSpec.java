/*
 * Plans a section made by a standard analyser chosen by name. It keeps the name and region until
 * the report initialises, and then createAnalyser asks the library for the analyser of that name.
 */
package com.belbelio.streamline.performanceadvisor.report;

import com.belbelio.streamline.performanceadvisor.analyser.Analyser;
import com.belbelio.streamline.performanceadvisor.analyser.AnalyserLibrary;
import com.belbelio.streamline.performanceadvisor.capturedata.CaptureData;

/**
 * A section made by one of the library's standard analysers, named such as "Header" or "Summary".
 */
public class StandardSectionSpec extends SectionSpec
{
    private final String name;

    public StandardSectionSpec(String _name)
    {
        // The single-argument form uses region 0, so the section covers the whole analysed
        // capture.
        this(_name, 0);
    }

    public StandardSectionSpec(String _name, int _region)
    {
        super(_region);
        this.name = _name;
    }

    public String getName()
    {
        return name;
    }

    @Override
    public Analyser createAnalyser(CaptureData _captureData, AnalyserLibrary _library)
    {
        return _library.createStandardAnalyser(name, _captureData);
    }
}
