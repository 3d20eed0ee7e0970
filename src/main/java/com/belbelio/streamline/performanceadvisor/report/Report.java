package com.belbelio.streamline.performanceadvisor.report;

import com.belbelio.streamline.performanceadvisor.Application;
import com.belbelio.streamline.performanceadvisor.analyser.Analyser;
import com.belbelio.streamline.performanceadvisor.analyser.AnalyserLibrary;
import com.belbelio.streamline.performanceadvisor.capturedata.CaptureData;
import com.belbelio.streamline.performanceadvisor.common.LogUtils;
import com.belbelio.streamline.performanceadvisor.common.ProblemList;
import com.belbelio.streamline.performanceadvisor.common.Profiler;
import com.belbelio.streamline.performanceadvisor.section.Section;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

/**
 * A report: the plan of its sections ({@link #createAnalyserList}), their analysers, and the
 * sections they produce. Initialise before executing.
 */
public abstract class Report
{
    private final String name;
    private final List<SectionSpec> specs = new ArrayList<>();
    private final List<Analyser> analysers = new ArrayList<>();

    protected Report(String _name)
    {
        this.name = _name;
    }

    public String getName()
    {
        return name;
    }

    /** Checks what the report needs before any analyser is made. */
    public abstract ProblemList prepareForInitialise(CaptureData _captureData);

    /** The sections of the report, in order, for the given clipped regions. */
    protected abstract List<SectionSpec> createAnalyserList(List<Integer> _validUserRegions);

    /**
     * Makes and initialises the analysers of every section. Nothing is made when preparation
     * found an error.
     */
    public ProblemList initialise(CaptureData _captureData, AnalyserLibrary _library, boolean _progress)
    {
        ProblemList problems = new ProblemList();
        problems.addAll(prepareForInitialise(_captureData));
        if (problems.hasError())
        {
            return problems;
        }
        List<Integer> regions = new ArrayList<>();
        for (int region = 0; region < _captureData.getRegionCount(); region++)
        {
            regions.add(region);
        }
        specs.clear();
        analysers.clear();
        specs.addAll(createAnalyserList(regions));
        int count = 0;
        for (SectionSpec spec : specs)
        {
            if (_progress)
            {
                count = LogUtils.renderProgress(count, specs.size());
            }
            Instant start = Instant.now();
            Analyser analyser = spec.createAnalyser(_captureData, _library);
            problems.addAll(analyser.initialise());
            analysers.add(analyser);
            Application.PROFILER.record(analyser.name(), Profiler.Phase.INIT, name, Duration.between(start, Instant.now()));
        }
        if (_progress)
        {
            System.out.println();
        }
        return problems;
    }

    /** Runs every analyser on its region; sections with nothing in them are left out. */
    public ResultList execute(AnalyserLibrary _library, boolean _progress)
    {
        ResultList result = new ResultList();
        int count = 0;
        for (int i = 0; i < analysers.size(); i++)
        {
            if (_progress)
            {
                count = LogUtils.renderProgress(count, analysers.size());
            }
            Analyser analyser = analysers.get(i);
            Instant start = Instant.now();
            Section section = analyser.execute(specs.get(i).getRegion());
            Application.PROFILER.record(analyser.name(), Profiler.Phase.EXEC, name, Duration.between(start, Instant.now()));
            if (section != null && !section.isEmpty())
            {
                result.add(section);
            }
        }
        if (_progress)
        {
            System.out.println();
        }
        return result;
    }
}
