package com.belbelio.streamline.model;

import gnu.trove.TObjectIntHashMap;

/**
 * model class for the contents of samples
 */
public class SamplesData implements Comparable<SamplesData> {
    
    /** name of the samples */
    private String mName;
    
    /** data */
    private TObjectIntHashMap<CallPath> mData = new TObjectIntHashMap<CallPath>();
    
    /** number of samples */
    private long mTotal;
    
    /**
     * Constructor
     * 
     * @param callPath call path
     * @param samples number of samples
     */
    public SamplesData(CallPath callPath, int samples) {
        // The name comes from the first call path's function. Samples only adds later call paths
        // of that same function.
        mName = callPath.getFunction().getName();
        add(callPath, samples);
    }
    
    /**
     * Adds the given call path and number of samples
     * 
     * @param callPath call path
     * @param samples number of samples
     */
    public void add(CallPath callPath, int samples) {
        mData.put(callPath, samples);
        // The total is a long so that summing many int counts cannot overflow.
        mTotal += samples;
    }
    
    /**
     * Gets the samples name
     * 
     * @return samples name
     */
    public String getName() {
        return mName;
    }
    
    /**
     * Gets the samples data
     * 
     * @return samples data
     */
    public TObjectIntHashMap<CallPath> getData() {
        return mData;
    }
    
    /**
     * Gets the total number of samples
     * 
     * @return total samples
     */
    public long getTotalSamples() {
        return mTotal;
    }

    /**
     * Larger totals sort first, and equal totals fall back to ascending name. Equal totals and
     * names compare as 0.
     */
    @Override
    public int compareTo(SamplesData o) {
        if (mTotal > o.mTotal) {
            return -1;
        } else if (mTotal < o.mTotal) {
            return 1;
        } else {
            return mName.compareTo(o.mName);
        }
    }

}
