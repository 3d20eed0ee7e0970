package com.belbelio.streamline.performanceadvisor.analyser;

import com.belbelio.streamline.performanceadvisor.Application;
import com.belbelio.streamline.performanceadvisor.capturedata.Frame;
import com.belbelio.streamline.performanceadvisor.common.LogicError;
import com.belbelio.streamline.performanceadvisor.section.PartialColumnList;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.eclipse.jdt.annotation.NonNull;

/**     
 * This class has methods to process the series data on a per frame basis.
 * 
 */
public class BinnedDataPerFrame {

  
    private @NonNull List<@NonNull Frame> mFramesToProcess = new ArrayList<>();
    private int mNumBins = 0;
    private int mStartFrameIndex = 0;
    private int mSlidingWindowSize = 0;
    private @NonNull List<@NonNull List<double @NonNull []>> mSeriesData = new ArrayList<>();
    private @NonNull List<@NonNull String> mNames = new ArrayList<>();
    private @NonNull List<double[]> mPerFrameSeries = new ArrayList<>();

    /**
     * @param inputFrameList list of frames from whence the frames for processing will be derived.
     * @param startTimestamp time start index from whence the frames for processing will be derived.
     * @param endTimestamp time end index till whence the frames for processing will be derived.
     * @param slidingWinSize number of samples for sliding window averaging.
     */
    public BinnedDataPerFrame(@NonNull List<@NonNull Frame> inputFrameList, int startTimestamp, int endTimestamp,
            int slidingWinSize) {
        this.mFramesToProcess = filterFramesToProcess(inputFrameList, startTimestamp, endTimestamp);
        // Must be set before validateWindowSize, which reads mNumBins.
        this.mNumBins = mFramesToProcess.size();
        this.mSlidingWindowSize = validateWindowSize(slidingWinSize);
        Application.LOG.fine(() -> String.format("Number of bins is %d", this.mNumBins));
    }

    /**
     * @return The list of frames filtered (from the inputFrameList) for processing and is immutable. 
     */
    public @NonNull List<@NonNull Frame> getFramesToProcess() {
        return Collections.unmodifiableList(mFramesToProcess);
    }

    /**
     * Keeps the output as long as the input. For an input of n values and window w, the first pass
     * gives n-w trailing means and the second pass puts w values in front. Callers must keep n >=
     * 2w, or the reads at indices w..2w-1 go out of range. validateWindowSize enforces this.
     */
    private static double[] applySlidingWindowAveraging(double[] binnedData, int slidingWinSize) {
        double accumulator = 0;
        @NonNull
        List<@NonNull Double> outputList = new ArrayList<>();
        for (int i = 0; i < slidingWinSize; i++) {
            accumulator += binnedData[i];
        }

        // Each entry is the mean of binnedData[i-w+1..i]. Example: with data 1,2,3,4,5,6 and w=2,
        // the entries are 2.5, 3.5, 4.5, 5.5.
        for (int i = slidingWinSize; i < binnedData.length; i++) {

            accumulator -= binnedData[i - slidingWinSize];
            accumulator += binnedData[i];
            outputList.add(accumulator / slidingWinSize);
        }

        // Seeded from the raw values at indices w..2w-1. Each step then shifts a window of raw
        // values one place to the left, and each result is inserted at index 0.
        accumulator = 0;
        for (int i = 0; i < slidingWinSize; i++) {
            accumulator += binnedData[i + slidingWinSize];
        }
        for (int i = slidingWinSize - 1; i >= 0; i--) {
            accumulator -= binnedData[i + slidingWinSize];
            accumulator += binnedData[i];
            outputList.add(0, accumulator / slidingWinSize);
        }

        return outputList.stream().mapToDouble(Double::doubleValue).toArray();
    }

    /**
     * Method to 'add' data for a series per frame to be processed.
     * @param name name of series that is being added.
     * @param inputDataList data per frame of the series.
     * @throws LogicError, if there are inconsistencies with the data. 
     */
    public void addSeriesData(@NonNull String name, @NonNull List<double @NonNull []> inputDataList) throws LogicError {
        // Each array must be non-empty so that the per-frame average in binSeries always has a
        // value.
        validateDataList(inputDataList);
        // Every series is checked against the first one added: same number of frames and the same
        // number of samples in each frame.
        if (!mSeriesData.isEmpty()) {
            validateDataPerFrame(mSeriesData.getFirst(), inputDataList, name);
        }
        mSeriesData.add(inputDataList);
        mNames.add(name);
    }

    private static void validateDataPerFrame(@NonNull List<double @NonNull []> first,
            @NonNull List<double @NonNull []> second, @NonNull String nameOfSecondSeries) {
        if (first.size() != second.size()) {
            throw new LogicError(String.format(
                    "Error: For series %s data length (%d) differs from expected data length (%d)", nameOfSecondSeries,
                    second.size(), first.size())); // $NON-NLS-1$
        }

        for (int i = 0; i < first.size(); i++) {
            int expected = first.get(i).length;
            int actual = second.get(i).length;
            if (expected != actual) {
                throw new LogicError(
                        String.format("Error: For Series %s data length (%d) differs for (%d) frame from expected length (%d)",
                                nameOfSecondSeries, actual, i, expected)); // $NON-NLS-1$
            }
        }
    }

    private @NonNull List<@NonNull Frame> filterFramesToProcess(@NonNull List<@NonNull Frame> inputFrameList,
            int startTimestamp, int endTimestamp) throws LogicError {
        validateIndices(startTimestamp, endTimestamp);
        if (inputFrameList.isEmpty()) {
            throw new LogicError("Error: Input frame list is empty");
        }

        // Reset because this instance method writes a field as a side effect.
        mStartFrameIndex = 0;
        @NonNull
        List<@NonNull Frame> outFramesList = new ArrayList<>();
        // mStartFrameIndex counts the frames that start before startTimestamp, so it is the
        // position of the first kept frame in inputFrameList. A frame that starts in range but
        // ends after endTimestamp is neither kept nor counted.
        for (@NonNull Frame eachFrame : inputFrameList) {
            if (eachFrame.getStart() < startTimestamp) {
                mStartFrameIndex++;
            } else if (eachFrame.getEnd() <= endTimestamp) {
                outFramesList.add(eachFrame);
            }
        }

        if (outFramesList.isEmpty()) {
            StringBuffer sb = new StringBuffer(
                    "Error: There are no frames to process that fall in the time range of [startIndex,endIndex) : ["); //$NON-NLS-1$
            sb.append(startTimestamp + "," +endTimestamp+ ") ");
            sb.append("First frame starts at time : " + inputFrameList.getFirst().getStart());
            sb.append(" Last frame ends at time : " + inputFrameList.getLast().getEnd());
            throw new LogicError(sb.toString()); //$NON-NLS-1$
        }
        return Collections.unmodifiableList(outFramesList);
    }

    /**
     * Requires 0 <= startIndex < endIndex.
     */
    private static void validateIndices(int startIndex, int endIndex) throws LogicError {
        if (startIndex < 0) {
            throw new LogicError("startIndex : " + startIndex + " must be a greater than or equal to 0 "); //$NON-NLS-1$ //$NON-NLS-2$
        }

        if (endIndex < 0) {
            throw new LogicError("endIndex : " + endIndex + " must be a greater than or equal to 0 "); //$NON-NLS-1$ //$NON-NLS-2$
        }

        if (startIndex > endIndex) {
            throw new LogicError("startIndex : " + startIndex + " must be less than the endIndex : " + endIndex); //$NON-NLS-1$ //$NON-NLS-2$
        }
        if (startIndex == endIndex) {
            throw new LogicError("startIndex : " + startIndex + " cannot be same as the endIndex : " + endIndex); //$NON-NLS-1$ //$NON-NLS-2$
        }
    }

    private int validateWindowSize(int slidingWinSize) throws LogicError {
        // Example: 10 frames allow window sizes 1 to 4. With fewer than 4 frames, every window
        // size is rejected.
        int maxWindowSize = Integer.max(1, mNumBins / 2 - 1);
        if (slidingWinSize <= 0) {
            throw new LogicError("Error: Invalid sliding window size : " + slidingWinSize //$NON-NLS-1$
                    + ", it must be a positive integer, and maximum acceptable window size is : " + maxWindowSize); //$NON-NLS-1$
        }

        if (slidingWinSize >= mNumBins / 2) {
            throw new LogicError("Error: Sliding window size : " + slidingWinSize //$NON-NLS-1$
                    + " is too large , it must be less than half of maximum number of frames to process : " + mNumBins //$NON-NLS-1$
                    + " Maximum acceptable window size is : " + maxWindowSize); //$NON-NLS-1$
        }
        return slidingWinSize;
    }
  
    private static void validateDataList(@NonNull List<double @NonNull []> dataList) throws LogicError {
        if (dataList.isEmpty()) {
            throw new LogicError("Error: An attempt to bin a zero length series"); //$NON-NLS-1$
        }
        for (double[] data : dataList) {
            if (data.length == 0) {
                throw new LogicError("Error: There is no data associated with one of the frames in frame range"); //$NON-NLS-1$
            }
        }
    }

    /**
     * Method to per frame binning on the series data that has been added.
     * @param title name of the title to be associated with the Column List.
     * @return partial column list describing data bucketed into frames with their corresponding metadata. 
     * @throws LogicError, if there are inconsistencies with the data 
     */
    public @NonNull PartialColumnList doBinningPerFrame(@NonNull String title) throws LogicError {
        if (mSeriesData.isEmpty()) {
            throw new LogicError("Error: There is no series data to process"); //$NON-NLS-1$
        }

        // The other series already match the first in length, so checking the first against the
        // kept frame count covers them all.
        int length = mSeriesData.getFirst().size();
        if (length != mNumBins) {
            throw new LogicError(String.format(
                    "Error: Length of data array (%d) does not match with total number of frames (%d) tobe considered in the report", //$NON-NLS-1$
                    length, mNumBins));
        }

        mPerFrameSeries.clear();
        for (@NonNull
        List<double @NonNull []> dataList : mSeriesData) {
            // Appends to mPerFrameSeries, whose index i lines up with mNames index i.
            double[] binnedData = binSeries(dataList);
            mPerFrameSeries.add(binnedData);
        }

        @NonNull
        PartialColumnList out_PartialData = new PartialColumnList(title);
        out_PartialData.setFrames(mFramesToProcess);
        out_PartialData.setStartFrameIndex(mStartFrameIndex);

        for (int i = 0; i < mPerFrameSeries.size(); i++) {
            out_PartialData.addColumn(mNames.get(i), mPerFrameSeries.get(i));
        }

        return out_PartialData;
    }

    private double[] binSeries(@NonNull List<double @NonNull []> dataList) {
        double[] outputArray = new double[mNumBins];
        Arrays.fill(outputArray, 0);

        int count = 0;
        // The list length equals mNumBins, so count never runs past outputArray.
        for (double[] data : dataList) {
            // getAsDouble cannot fail because empty per-frame arrays were rejected in
            // addSeriesData.
            outputArray[count] = Arrays.stream(data).average().getAsDouble();
            count++;
        }

        // Smoothing comes before rounding, so every sliding-window sum uses the unrounded frame
        // averages.
        outputArray = applySlidingWindowAveraging(outputArray, mSlidingWindowSize);
        outputArray = roundArrayDownToTwoDP(outputArray);
        return outputArray;
    }

    private static double[] roundArrayDownToTwoDP(double @NonNull [] in) {
        double[] out = new double[in.length];
        for (int i = 0; i < in.length; i++) {
            out[i] = roundDoubleToTwoDP(in[i]);
        }

        return out;
    }

    private static double roundDoubleToTwoDP(double in) {
        BigDecimal bd = new BigDecimal(in);
        // FLOOR rounds toward negative infinity: 1.239 gives 1.23 and -1.231 gives -1.24.
        // BigDecimal(double) keeps the exact binary value, so 0.29 (stored just below 0.29) gives
        // 0.28. NaN or infinite inputs throw NumberFormatException.
        bd = bd.setScale(2, RoundingMode.FLOOR);
        return bd.doubleValue();
    }
}
