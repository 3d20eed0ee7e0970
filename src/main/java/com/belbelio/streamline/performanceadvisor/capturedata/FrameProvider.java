package com.belbelio.streamline.performanceadvisor.capturedata;

import com.belbelio.streamline.model.capture.ISeriesDataProvider;
import com.belbelio.streamline.pa.StreamlineGaData;
import com.belbelio.streamline.performanceadvisor.Application;
import com.belbelio.streamline.performanceadvisor.common.ProblemList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

/**
 * Finds the frames of the capture, as consecutive ranges of bins each ending where a frame ended.
 * Frame jobs recorded by a graphics analysis model are used first; otherwise the frame ends come
 * from a frame counter chart, one series per context, where every bin with a non-zero value ends
 * a frame. Only one context is used: the one the user named, or else the one with the most
 * frames.
 */
public class FrameProvider extends Provider {

    /** Charts whose per-context series count the frames that end in each bin. */
    private static final String[] FRAME_CHART_NAMES = {"Frames", "Frame end", "Frame End"}; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

    private static final long NS_PER_MS = 1_000_000L;

    private final Optional<String> context;
    private List<Frame> frames = Collections.emptyList();
    private String contextName = ""; //$NON-NLS-1$

    public FrameProvider(CaptureData _captureData, Optional<String> _context) {
        super(_captureData);
        this.context = _context;
    }

    @Override
    public ProblemList initialise() {
        ProblemList problems = new ProblemList();
        frames = findFramesFromModel();
        if (frames.isEmpty()) {
            frames = findFramesFromCounters();
        }
        if (frames.isEmpty()) {
            problems.addError("No frame data found in the capture.",
                    "Capture with frame boundary annotations or a frame counter, so that frames can be found.");
        } else {
            Application.LOG.info(() -> String.format("%d frames found in context '%s'", frames.size(), contextName)); //$NON-NLS-1$
        }
        return problems;
    }

    private List<Frame> findFramesFromModel() {
        StreamlineGaData gaData = captureData.getGaData();
        if (gaData == null || gaData.getCamJobsSize() == 0) {
            return Collections.emptyList();
        }
        contextName = context.orElse(gaData.guessPrimaryContextName());
        int binCount = captureData.getBinCount();
        List<Frame> result = new ArrayList<>();
        // Frames follow each other: each runs from the end of the one before to its own end, so
        // overlapping jobs still give frames that tile the capture.
        int[] previousEnd = {-1};
        gaData.getCamJobsForContext(contextName)
                .sorted((a, b) -> Long.compare(a.getStopTime(), b.getStopTime()))
                .forEach(job -> {
                    int end = (int) Math.min(binCount, job.getStopTime() / NS_PER_MS);
                    int start = previousEnd[0] >= 0 ? previousEnd[0] : (int) (job.getStartTime() / NS_PER_MS);
                    if (start >= 0 && end > start) {
                        result.add(new Frame(start, end));
                        previousEnd[0] = end;
                    }
                });
        return result;
    }

    private List<Frame> findFramesFromCounters() {
        Optional<List<ISeriesDataProvider>> contexts = captureData.getAllContextsInChart(FRAME_CHART_NAMES);
        if (contexts.isEmpty() || contexts.get().isEmpty()) {
            return Collections.emptyList();
        }
        int binCount = captureData.getBinCount();
        List<Frame> best = Collections.emptyList();
        for (ISeriesDataProvider series : contexts.get()) {
            if (context.isPresent() && !series.getName().contains(context.get())) {
                continue;
            }
            double[] data = series.getData(0, binCount - 1, null);
            List<Frame> found = new ArrayList<>();
            int previousEnd = -1;
            for (int bin = 0; bin < data.length; bin++) {
                if (data[bin] > 0) {
                    int end = bin + 1;
                    if (previousEnd >= 0) {
                        found.add(new Frame(previousEnd, end));
                    }
                    previousEnd = end;
                }
            }
            if (found.size() > best.size()) {
                best = found;
                contextName = series.getName();
            }
        }
        return best;
    }

    @Override
    public void execute() {
        // frames are found in initialise, as the other providers need them to initialise
    }

    public List<Frame> getFrames() {
        return frames;
    }

    public int getNumFrames() {
        return frames.size();
    }

    public Frame getFirstFrame() {
        return frames.get(0);
    }

    public Frame getLastFrame() {
        return frames.get(frames.size() - 1);
    }

    /** The first bin of the given frame. */
    public int getStartIndex(int _frame) {
        return frames.get(_frame).getStart();
    }

    /** The start of each frame, in seconds. */
    public double[] getFrameStarts() {
        return frames.stream().mapToDouble(f -> f.getStart() / 1000.0).toArray();
    }

    public String getContextName() {
        return contextName;
    }
}
