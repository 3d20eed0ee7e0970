package com.belbelio.streamline.performanceadvisor.capturedata;

import com.belbelio.streamline.performanceadvisor.common.ProblemList;
import com.belbelio.streamline.performanceadvisor.common.TargetFrameRate;
import com.belbelio.streamline.performanceadvisor.counterseries.FrameMetricSeries;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds FPS series from the frame list, one value per frame and one per bin.
 */
public class FpsProvider extends Provider {
    
    /** DEPENDENCY. Frame list provider */
    private FrameProvider frameProvider;
    
    /** Series of fps values with one entry corresponding to each frame */
    private FrameMetricSeries perFrame;
    
    /** Series of fps values with one entry corresponding to each bin */
    private FrameMetricSeries perBin;
    
    /** Unit conversion */
    private final static double MS_PER_SECOND = 1000.f;
    
    /** Number of frames in the window used to calculate
     * fps value for each frame */
    private final static int WINDOW_EXTENTS = 5;
    
    private TargetFrameRate targetFrameRate;
    
    /**
     * Creates an instance of {@link FpsProvider}.
     * @param captureData used to access all the data associated with a capture
     * @param vsync used to calculate the vsync action
     */
    public FpsProvider(CaptureData captureData, TargetFrameRate vsync) {
        super(captureData);
        frameProvider = captureData.getFrameProvider();
        targetFrameRate = vsync;
    }

    @Override
    public ProblemList initialise() {
        return new ProblemList();
    }

    @Override
    public void execute() {
        List<Frame> frames = frameProvider.getFrames();
        // perFrame must exist before the per-bin pass, which reads it.
        perFrame = calculatePerFrameFpsValues(frames);
        assert perFrame.getLength() == frames.size();
        
        perBin = calculatePerBinFpsValues(frames, captureData.getBinCount());
        assert perBin.getLength() == captureData.getBinCount();
    }

    public FrameMetricSeries getPerFrame() {
        return perFrame;
    }
    public FrameMetricSeries getPerBin() {
        return perBin;
    }

    /**
     * Returns a list of FPS values synced with each bin. gives us the ability to 
     * interpolate the FPS to match our intermediate bins between start and end.
     * 
     * @param frames list of frames we are using to calculate
     * @param numBins number of bins in this capture
     * @return the interpolated FPS values
     */
    private FrameMetricSeries calculatePerBinFpsValues(List<Frame> frames, int numBins) {
        int numFrames = frames.size();
        // With assertions off, an empty list fails on get(0) instead.
        assert(numFrames > 0);
        
        // One value for each bin
        double[] fps = new double[numBins];
        
        // Handle the case where we have some ticks before the
        // first frame
        int firstFrameStart = frames.get(0).getStart();
        for (int i = 0; i < firstFrameStart; i++) {
            fps[i] = 0.0;
        }
        
        int binIndex = firstFrameStart;
        int frameIdx = 0;
        for (Frame f : frames) {
            double length = f.getDrawTime();
            double fpsStart = perFrame.getFpsAt(frameIdx);
            double fpsEnd = perFrame.getFpsAt(frameIdx + 1);
            // Linear ramp across the frame's bins: 60 to 30 fps over 10 bins steps by -3, giving
            // 60, 57, …, 33.
            double fpsDelta = (fpsEnd - fpsStart) / (length);
            
            double minimumFps = 0.0001; // We consider as effectively zero
            
            // Treat frames with low framerate start or end as having
            // a constant framerate for their duration
            if (fpsStart < minimumFps || fpsEnd < minimumFps) {
                fpsDelta = 0.0;
            }
            
            // Frames are laid end to end from the first start by draw time. Their later start
            // values are not read, so the total must fit within numBins.
            for (int i = 0; i < length; i++) {
                fps[binIndex + i] = fpsStart + i * fpsDelta;
            }
            // The compound assignment truncates: binIndex 5 plus length 2.5 gives 7, after 3 bins
            // were written.
            binIndex += length;
            frameIdx++;
        }
        
        // Final FPS values from the end of the Frames
        // to the end of the capture
        for (int i = binIndex; i < numBins; i++) {
            fps[i] = 0.0;
        }
        
        return new FrameMetricSeries("Interpolated FPS", fps, targetFrameRate.getDisplayAsFrameTime());
    }
    
    /**
     * Returns a list of FPS values synced with each frame, averaged over a sliding window
     * 
     * @param frames list of frames we are using to calculate
     * @return array of FPS values
     */
    private FrameMetricSeries calculatePerFrameFpsValues(List<Frame> frames) {
        String seriesName = "Frames Per Second Per Frame";
        
        double accumulator = 0.0;
        int windowSize = getWindowSize();
        
        // With too few frames for the sliding window, return the
        // FPS of each frame on its own
        if (windowSize >= frames.size() / 2) {
            return new FrameMetricSeries(seriesName, frames.stream()
                    .mapToDouble(f -> MS_PER_SECOND / f.getScreenTime())
                    .toArray(), targetFrameRate.getDisplayAsFrameTime());
        }
        
        int i = 0;
        // Prime accumulator for sliding window
        for (; i < windowSize; i++) {
            double frameRate = MS_PER_SECOND / frames.get(i).getScreenTime();
            accumulator += frameRate;
        }

        // Sliding window FPS calculations
        List<Double> fps = new ArrayList<>();
        // Adds one average per frame from index windowSize to size-2, so size-1-windowSize
        // entries.
        for (; i < frames.size() - 1; i++) {
            double frameRate = MS_PER_SECOND / frames.get(i).getScreenTime();
            accumulator -= MS_PER_SECOND / frames.get(i - windowSize).getScreenTime();
            accumulator += frameRate;
            fps.add(accumulator / windowSize);
        }
        
        // Final frame keeps the lower of its own window average and the previous value
        double frameRate = MS_PER_SECOND / frames.get(i).getScreenTime();
        accumulator -= MS_PER_SECOND / frames.get(i - windowSize).getScreenTime();
        accumulator += frameRate;
        
        double lastFps = accumulator / windowSize;
        // Index i-1-windowSize is the last value added above.
        if (lastFps < fps.get(i - 1 - windowSize)) {
            fps.add(lastFps);
        } else {
            fps.add(fps.get(i - 1 - windowSize));
        }
        
        // Prime the accumulator for the window average for the frames at the start
        accumulator = 0.0;
        // Here the list holds size-windowSize entries.
        for (i = 0; i < windowSize; i++) {
            accumulator += MS_PER_SECOND / frames.get(i + windowSize).getScreenTime();
        }
        
        // Fills in the first frames by sliding the window backwards
        // and inserting each value at the front
        for (i = windowSize - 1; i >= 0; i--) {
            frameRate = MS_PER_SECOND / frames.get(i).getScreenTime();
            accumulator -= MS_PER_SECOND / frames.get(i + windowSize).getScreenTime();
            accumulator += frameRate;
            fps.add(0, accumulator / windowSize);
        }
        
        return new FrameMetricSeries(seriesName, fps.stream()
                .mapToDouble(Double::doubleValue)
                .toArray(), targetFrameRate.getDisplayAsFrameTime());
    }
    
    /**
     * Getter for the Window size for FPS calculation
     * 
     * @return window size
     */
    public int getWindowSize() {
        return WINDOW_EXTENTS;
    }
    
    public TargetFrameRate getTargetFrameRate() {
        return targetFrameRate;
    }
}
