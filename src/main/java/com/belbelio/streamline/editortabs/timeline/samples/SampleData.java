/*
 * Keeps a selection, a scale and a sample set, and turns the sample records found at the
 * selection's start into Sample rows while summing their counts. Either update overload replaces
 * all three inputs: one looks the set up on an Analysis by scale, and the other takes the set
 * directly. getSamples must run before totalSamples, which only reports the sum from the most
 * recent getSamples call.
 */
package com.belbelio.streamline.editortabs.timeline.samples;

import com.belbelio.streamline.editortabs.timeline.CSMSelection;
import com.belbelio.streamline.model.Analysis;
import com.belbelio.streamline.model.Samples;
import com.belbelio.streamline.model.SamplesData;

import java.util.ArrayList;

public class SampleData {

    private CSMSelection mSelection;
    private int mScale;

    private Samples mSamples;
    private long mTotalSamples = 0;

    public SampleData(Analysis analysis, int scale, CSMSelection selection) {
        update(analysis, scale, selection);
    }

    public ArrayList<Sample> getSamples(int upperBounds) {
        ArrayList<Sample> samples = new ArrayList<Sample>();
        ArrayList<SamplesData> samplesData = new ArrayList<SamplesData>();
        // Cleared first, so an early empty return also leaves the total at zero.
        mTotalSamples = 0;

        if (mSelection.start() < 0 || mSelection.start() >= upperBounds || mSamples == null) {
            return samples;
        }

        // Only the records at the selection's start index are read; the selection's other bounds
        // play no part here.
        samplesData = mSamples.getData(mSelection.start());

        for (SamplesData data : samplesData) {
            Sample sample = new Sample(data.getTotalSamples(), data.getName());
            samples.add(sample);
            mTotalSamples += data.getTotalSamples();
        }

        return samples;
    }

    public void update(Analysis analysis, int scale, CSMSelection selection) {

        mSelection = selection;
        mScale = scale;

        mSamples = analysis.getSamples(mScale);
    }

    public void update(Samples samples, int scale, CSMSelection selection) {

        mSelection = selection;
        mScale = scale;

        mSamples = samples;
    }

    public long totalSamples() {
        return mTotalSamples;
    }

    public ArrayList<SamplesData> getSamplesData() {
        return mSamples.getData(mSelection.start());
    }
}
