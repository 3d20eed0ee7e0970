package com.belbelio.streamline.performanceadvisor.capturedata;

import com.belbelio.streamline.common.model.counters.CounterDisplay;
import com.belbelio.streamline.common.model.topology.ProcessingElementReference;
import com.belbelio.streamline.model.capture.IChartDataProvider;
import com.belbelio.streamline.model.capture.IChartDataProvider.IChartCoreInformationProvider;
import com.belbelio.streamline.model.capture.ISeriesDataProvider;
import com.belbelio.streamline.performanceadvisor.Application;
import com.belbelio.streamline.performanceadvisor.common.VectorUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.DoubleSummaryStatistics;
import java.util.List;
import java.util.Optional;
import java.util.logging.Level;

/**
 * A helper class that combines the information regarding a single CPU cluster
 * and stores it together for easy access by providers
 *
 */
public class CpuClusterProcessor {
    private Optional<double[]> cycleFrequencies = Optional.empty();
    private Optional<double[]> cyclesAccumulate = Optional.empty();
    private Optional<double[]> criticalUtilisation = Optional.empty();
    private Optional<double[]> activityAvg = Optional.empty();
    
    private static final double PERCENTILE = 99.0;
    
    private static final int WINDOW_SIZE = 50;
    
    /** How much lower cycle graphs are allowed to be before the data is ignored (in %) */
    private static final double DIFFERENCE_THRESHOLD = 20.0;
    
    private CaptureData captureData;
    
    private double predictedClockspeed;
    
    private int numCores = 0;
    private String cpuName;
    private boolean forceCycles;
    
    /**
     * Creates an instance of {@link CpuClusterProcessor} for a CPU cycles
     * graph and all of it's associated data and graph pairs
     * 
     * @param captureData used for all the data associated with a capture
     * @param cyclesGraph used to get cycles data
     * @param forceCycles keeps the cycles data even if it does not correlate with activity data
     */
    public CpuClusterProcessor(CaptureData captureData, IChartDataProvider cyclesGraph, boolean forceCycles) {
        this.captureData = captureData;
        this.forceCycles = forceCycles;
        
        // Drops the first 12 characters and the last character of the chart title. Titles of 12
        // characters or fewer give "Unknown".
        cpuName = getCpuNameFromCpuCyclesChartTitle(cyclesGraph.getTitle());
        Application.LOG.fine(()-> "Found cluster with cpu model: " + cpuName);
        
        // Cycles have to be read first: activityAnalysis compares its channel count with numCores
        // and rescales the utilisation built here.
        boolean cyclesPresent = populateCyclesData(cyclesGraph);
        
        // True means activity data replaced the cycles data. The clockspeed range check is then
        // skipped, since the cycles series no longer exist.
        boolean useActivity = activityAnalysis(cpuName, cyclesPresent);
        
        if(!useActivity) {
            Application.LOG.fine(()-> "Predicted clockspeed after activity analysis: " + predictedClockspeed + "Hz");
            ensureValidFrequency(cpuName);
        }
    }
    
    private String getCpuNameFromCpuCyclesChartTitle(String cpuCyclesChartTitle) {
        // For a 20-character title this returns characters 12 to 18, which is 7 characters.
        int lengthOfCpuCyclesPrefix = 12;
        if (cpuCyclesChartTitle.length() > lengthOfCpuCyclesPrefix) {
            return cpuCyclesChartTitle.substring(
                                                 lengthOfCpuCyclesPrefix, 
                                                 cpuCyclesChartTitle.length() - 1); 
        } else {
            return "Unknown";
        }
    }

    private void ensureValidFrequency(String name) {
        // These defaults apply when the name matches no known CPU.
        double min = 0.5 * KnownCpu.GHZ_TO_HZ;
        double max = 3.5 * KnownCpu.GHZ_TO_HZ;
        // Matching is exact and case-sensitive, and the first match wins.
        for(KnownCpu cpu : knownCpus) {
            if (name.equals(cpu.getName())) {
                Application.LOG.fine(()-> name + " is a known CPU model.");
                min = cpu.getMinClock();
                max = cpu.getMaxClock();
                break;
            }
        }
        
        // Scaling keeps utilisation times clockspeed unchanged. A prediction of 0.4 GHz against a
        // 1.0 GHz minimum gives a factor of 2.5, so utilisation is divided by 2.5. A prediction of
        // 0 gives an infinite factor, and scaleClocks resets the NaN product to 0.
        if(predictedClockspeed < min) {
            if(Application.LOG.isLoggable(Level.FINE))
                Application.LOG.fine("The predicted clockspeed is too low, scaling to valid minimum of " + min + "Hz");
            scaleClocks(min/predictedClockspeed);
        } else if(predictedClockspeed > max) {
            if(Application.LOG.isLoggable(Level.FINE))
                Application.LOG.fine("The predicted clockspeed is too high, scaling to valid maximum of " + max + "Hz");
            scaleClocks(max/predictedClockspeed);
        }
    }
    
    private boolean populateCyclesData(IChartDataProvider cyclesGraph) {
        // Uses the series named Cycles
        Optional<ISeriesDataProvider> series = cyclesGraph.getSeries()
                                                          .stream()
                                                          .filter(s -> s.getName().equals("Cycles"))
                                                          .findFirst();
        // Returning false leaves every series empty, and numCores keeps its last value.
        if(!series.isPresent()) {
            Application.LOG.fine("Cycles data not found for this cluster");
            return false;
        }
        
        List<double[]> cyclesPerCore = new ArrayList<>();
        IChartCoreInformationProvider coreInfo = cyclesGraph.getCoreInformationProvider();
        
        // numCores must be set before calculatePredictedClockspeed, which sizes its arrays from
        // it.
        numCores = coreInfo.getChannelCount();
        
        if(numCores < 1) {
            Application.LOG.fine("Cycles data is unreadable for this cluster.");
            return false;
        }
        
        int binCount = captureData.getBinCount();
        // This fills cyclesPerCore with one array per core, in channel order, with anomalous
        // values set to NaN.
        predictedClockspeed = calculatePredictedClockspeed(binCount, series.get(), coreInfo, cyclesPerCore);
        
        // Cycle Frequency data
        double[] cycs = new double[binCount];
        // Assuming always worst case
        double[] utils = new double[binCount];
        
        // loop on each bin "bin" for every core and if it is the maximum then update utils
        for (int bin = 0; bin < binCount; bin++) {
            // For each cpu find the sum or total value for all cpu's
            // Dropping the value if it is NaN or 
            // greater than the predicted clockspeed
            int reliableCoreCount = 0;
            for (int core = 0; core < numCores; core++) {
                double clock = cyclesPerCore.get(core)[bin];
                // Samples that are NaN or above the percentile-based prediction are left out of
                // both the mean and the per-bin maximum.
                if (!Double.isNaN(clock) && clock <= predictedClockspeed){
                    cycs[bin] += clock;
                    reliableCoreCount++;
                    
                    // Keeps the highest clock of any core
                    if(utils[bin] < clock){
                        utils[bin] = clock;
                    }
                }
            }
            // Only divide it if it is greater than zero
            if (reliableCoreCount > 0){
                // The mean of the reliable cores only. With 4 cores and 3 reliable readings of 1,
                // 1 and 2 GHz, the mean is 1.33 GHz.
                cycs[bin] /= reliableCoreCount;
            } else {
                cycs[bin] = 0.0;
            }
        }
        // Converts from a clock rate to a ratio of the predicted clockspeed
        utils = VectorUtils.divZeroNan(utils, predictedClockspeed);
        
        // Scales up back to the total value from the average
        cycs = VectorUtils.mul(cycs, numCores);
        
        cycleFrequencies = Optional.of(cycs);
        
        // Turns the summed rate into a count per bin: 4e9 Hz at 1000 samples per second gives 4e6.
        cycs = VectorUtils.div(cycs, captureData.getSamplesPerSecond());
        
        cyclesAccumulate = Optional.of(cycs);
        criticalUtilisation = Optional.of(utils);
        
        return true;
    }

    private double calculatePredictedClockspeed(int binCount, ISeriesDataProvider cyclesSeries,
                                                IChartCoreInformationProvider coreInfo,
                                                List<double[]> cyclesPerCore) {
        ProcessingElementReference[] channels = coreInfo.getChannelDescriptors();
        // Amount of values that have been dropped
        int anomalyCount = 0;
        double max = 0.0;
        double[] clockSpeeds = new double[numCores * binCount];
        // Data for each core
        for (int core = 0; core < numCores; core++) {
            // Reads bins 0 to binCount-1 inclusive. The clone lets the scaling below run in place
            // without changing the provider's array.
            double[] coreClockSpeeds = cyclesSeries.getData(channels[core], 
                                                            0, 
                                                            captureData.getBinCount() - 1, 
                                                            null)
                                            .clone();
            for (int i = 0; i < coreClockSpeeds.length; i++) {
                coreClockSpeeds[i] *= 1000; // Scale from MHz to Hz
                
                // Values above MAXIMUM_CLOCKSPEED become NaN and are counted as anomalies.
                if(coreClockSpeeds[i] > MAXIMUM_CLOCKSPEED){
                    anomalyCount++;
                    coreClockSpeeds[i] = Double.NaN;
                }
                // Adds to the full list of core clockspeeds
                clockSpeeds[i + core*binCount] = (coreClockSpeeds[i]);
                if(coreClockSpeeds[i] > max){
                    max = coreClockSpeeds[i];
                }
            }
            // Stores the values of each core
            cyclesPerCore.add(coreClockSpeeds);
        }
        
        // Only logged. With 4 cores, 1000 bins and 40 anomalies the score is 99%.
        double reliabilityScore = (1.0 - (((double)anomalyCount)/((double)numCores * (double)binCount))) * 100.0;
        Application.LOG.finer(() -> (String.format("CPU clockspeed reliability score %f", reliabilityScore) + "%"));
        
        // The percentile drops by the share of anomalous samples. With 4 cores, 1000 bins and 40
        // anomalies, the 98th percentile is used.
        predictedClockspeed = VectorUtils.percentile(clockSpeeds, PERCENTILE - ((double)anomalyCount/((double)numCores * (double)binCount)) * 100.0);
        Application.LOG.fine(()->String.format("Maximum filtered clockspeed in capture: %fHz", predictedClockspeed));
        return predictedClockspeed;
    }
    
    /**
     * returns true if activity analysis was successful and able to find a better value for CPU Utilisation
     * @param cyclesPresent whether cycles data was found for this cluster
     */
    private boolean activityAnalysis(String name, boolean cyclesPresent) {
        // Gets the CPU activity graph that matches this cluster's name
        Optional<IChartDataProvider> activityGraph = captureData.getChartList()
                                                               .stream()
                                                               .filter(c -> c.getTitle().contains("CPU Activity"))
                                                               .filter(c -> c.getTitle().contains(name))
                                                               .findFirst();
        
        // Only a chart whose title contains both "CPU Activity" and the cluster name is used.
        if(!activityGraph.isPresent())
            return false;
        
        // Value of the maximum percentile
        double maxActivity = 0.0;
        
        // Average activity accumulated every iteration
        double[] activityAggregate = new double[captureData.getBinCount()];

        // Represents array of utilisations for each core
        List<double[]> activityPerCore = new ArrayList<>();
        
        IChartDataProvider chart = activityGraph.get();
        
        Optional<ISeriesDataProvider> userSeries = chart.getSeries()
                                                        .stream()
                                                        .filter(c -> c.getName().contains("User"))
                                                        .findFirst();
        
        if(!userSeries.isPresent())
            return false;
        
        Application.LOG.fine("Enhancing cycles data with relevant activity data");
        ISeriesDataProvider series = userSeries.get();
        IChartCoreInformationProvider coreInfo = chart.getCoreInformationProvider();
        
        // Changes the series config itself, so later reads of this series also get averaged
        // values.
        series.getConfig().setDisplay(CounterDisplay.AVERAGE);

        // If they don't match just give up on cycles
        if(coreInfo.getChannelCount() != numCores && cyclesPresent) {
            return false;
        }
        
        if(!cyclesPresent) {
            numCores = coreInfo.getChannelCount();
        }
        
        double[] aggregateActivity = new double[captureData.getBinCount()];
        
        ProcessingElementReference[] channels = coreInfo.getChannelDescriptors();
        // Assumes the channel order matches the cycles chart, so core N means the same core in
        // both.
        for (int core = 0; core < numCores; core++) {
            // Using our certainty that the data has the same order of elements
            // Clones to not mess up the precaluculated data
            double[] coreUtil = series.getData(channels[core], 
                                               0, 
                                               captureData.getBinCount() - 1, 
                                               null)
                                      .clone();
            activityAggregate = VectorUtils.add(activityAggregate, coreUtil);
            
            // Finds a sliding window average of window width = WINDOW_SIZE
            double[] averagedUtil = VectorUtils.slidingWindow(coreUtil, WINDOW_SIZE);
            activityPerCore.add(averagedUtil);
            
            
            aggregateActivity = VectorUtils.add(aggregateActivity, averagedUtil);
            
            // Shows what the maximum percentile on this graph is
            double max = VectorUtils.percentile(averagedUtil, PERCENTILE);
            if(max > maxActivity){
                maxActivity = max;
            }
        }
        
        activityAggregate = VectorUtils.divZeroNan(activityAggregate, numCores);
        activityAvg = Optional.of(activityAggregate);
        
        // A zero peak would make the scale factor below infinite.
        if(maxActivity == 0.0)
            return false;
        
        boolean useActivity = !cyclesPresent;
        if(cyclesPresent) {
            // Activity is a 0-1 fraction, so a peak of 0.8 raises a 2.0 GHz prediction to 2.5 GHz.
            // This must run before correlationCheck, which divides by the prediction.
            scaleClocks(1.0/maxActivity);
            
            useActivity = !correlationCheck(activityAggregate);
        }
        
        if(useActivity) {
            Application.LOG.fine("Using activity data for this cluster over cycles data");
            double[] newCriticalUtilisation = new double[captureData.getBinCount()];
            // Turns each value into the maximum value of the utilisation
            for(double[] coreActivity : activityPerCore){
                // Element-wise maximum across cores, starting from zeros.
                newCriticalUtilisation = VectorUtils.max(newCriticalUtilisation, coreActivity);
            }
            
            // predictedClockspeed keeps its activity-scaled value while the cycles series are
            // cleared.
            cyclesAccumulate = Optional.empty();
            cycleFrequencies = Optional.empty();
            criticalUtilisation = Optional.of(newCriticalUtilisation);
        }
        
        return useActivity;
    }
    
    private boolean correlationCheck(double[] avgActivity) {
        if(!cycleFrequencies.isPresent())
            return false;
        
        // Per-core mean cycles as a fraction of the predicted clockspeed, on the same 0-1 scale as
        // activity.
        double[] avgCycles = VectorUtils.divZeroNan(cycleFrequencies.get(),
                                                    numCores);
        avgCycles = VectorUtils.divZeroNan(avgCycles, predictedClockspeed);
        
        avgActivity = VectorUtils.slidingWindow(avgActivity, WINDOW_SIZE);
        avgCycles = VectorUtils.slidingWindow(avgCycles, WINDOW_SIZE);
        
        // A positive difference means activity runs higher than cycles.
        double[] correlation = VectorUtils.sub(avgActivity, avgCycles); 
        
        DoubleSummaryStatistics stats = Arrays.stream(correlation).summaryStatistics();
        double avg = stats.getAverage() * 100.0;
        
        // Cycles are accepted when the mean difference lies within -10% to +20% inclusive, or when
        // forceCycles is set. Activity 0.60 against cycles 0.35 gives +25%, which is rejected. A
        // NaN mean fails both comparisons, so it counts as correlating.
        if(forceCycles || !(avg > DIFFERENCE_THRESHOLD || avg < -10.0)) {
            return true;
        } else {
            Application.LOG.fine(() -> "Cycles data does not correlate well with activity data, average differance: " + avg);
            return false;
        }
    }

    private void scaleClocks(double scaleFactor) {
        predictedClockspeed *= scaleFactor;
        // A zero clockspeed times an infinite factor gives NaN.
        if(Double.isNaN(predictedClockspeed)) {
            predictedClockspeed = 0;
        }
        
        // Utilisation is a fraction of the clockspeed, so it is divided by the same factor. 0.5 at
        // 2 GHz and 0.333 at 3 GHz both mean 1 GHz.
        if(criticalUtilisation.isPresent()) {
            double[] scaled = VectorUtils.divZeroNan(criticalUtilisation.get(), scaleFactor);
            criticalUtilisation = Optional.of(scaled);
        }
    }
    
    /**
     * The getters return the stored arrays themselves, so changes made by callers reach this
     * object.
     */
    public Optional<double[]> getCycleFrequencies() {
        return cycleFrequencies;
    }

    public Optional<double[]> getCyclesAccumulate() {
        return cyclesAccumulate;
    }

    public Optional<double[]> getCriticalUtilisation() {
        return criticalUtilisation;
    }

    public Optional<double[]> getAvgActivity() {
        return activityAvg;
    }

    public int getCoreCount() {
        return numCores;
    }
    
    public double getPredictedClockspeed() {
        return predictedClockspeed;
    }
    
    public String getName() {
        return cpuName;
    }

     /**
      * Nested class for defining known CPUs, for clockspeed correction
      * if our activity analysis fails then falls back on these.
      *
      */
    static class KnownCpu {
        private String name;
        private double minClock;
        private double maxClock;
        private static final double GHZ_TO_HZ = 1e9;
        
        KnownCpu(String name, double minClock, double maxClock) {
            this.name = name;
            this.minClock = minClock;
            this.maxClock = maxClock;
        }
        
        String getName() {
            return name;
        }
        
        double getMinClock() {
            // Stored in GHz and returned in Hz. Equal min and max pin any prediction to that one
            // value.
            return minClock * GHZ_TO_HZ;
        }
        
        double getMaxClock() {
            return maxClock * GHZ_TO_HZ;
        }
    }
    
        
    /**
     * Array of all cpu clockspeeds that we are happy to use
     * 
     * This is used to provide the clockspeed range of each CPU to the 
     * clockspeed correction code when the data using it is 
     * invalid (e.g 200MHz clockspeed for a Cortex A57)
     * 
     * Notes: 
     *  * If the CPU is not known we default to 0.5GHz and 3.5GHz range.
     *   
     */
    private static final KnownCpu[] knownCpus = {
        new KnownCpu("Cortex-A5",       0.8, 1.4),
        new KnownCpu("Cortex-A7",       1.0, 2.0),
        new KnownCpu("Cortex-A8",       1.0, 1.5),
        new KnownCpu("Cortex-A9",       1.0, 2.0),
        new KnownCpu("Cortex-A15",      1.0, 2.5),
        new KnownCpu("Cortex-A17",      1.4, 2.5),
        new KnownCpu("Cortex-A53",      1.0, 2.6),
        new KnownCpu("Cortex-A55",      1.2, 2.9),
        new KnownCpu("Cortex-A57",      1.7, 2.2),
        new KnownCpu("Cortex-A72",      1.7, 2.6),
        new KnownCpu("Cortex-A73",      1.35, 2.6),
        new KnownCpu("Cortex-A75",      2.0,  2.4),
        new KnownCpu("Cortex-A76",      2.0,  3.0),
        new KnownCpu("Cortex-A77",      2.2,  3.0),
        new KnownCpu("Exynos-M1",       2.0,  2.6),
        new KnownCpu("Exynos-M2",       1.7,  2.314),
        new KnownCpu("Exynos-M3",       2.3,  2.9),
        new KnownCpu("Exynos-M4",       2.73, 2.73),
        new KnownCpu("Exynos-M5",       2.73, 2.73),
    };
    /**
     * Per-core samples above this value in Hz are treated as anomalies.
     */
    private static final double MAXIMUM_CLOCKSPEED = 3.5e9;
    private static final double MINIMUM_CLOCKSPEED = 0.5e9;
}
