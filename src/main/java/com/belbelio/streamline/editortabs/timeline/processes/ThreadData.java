/*
 * Holds a thread's data as five int arrays, each reachable through a public field and a getter and
 * setter pair. Setters keep the caller's array reference without copying. The no-argument
 * constructor starts every array empty, so the getters return non-null arrays until something sets
 * null.
 */
package com.belbelio.streamline.editortabs.timeline.processes;

public class ThreadData {
	public int[]	mProcessData;
	public int[]	mReasonData;
	public int[]	mCpuData;
	public int[]	mClusterData;

	public int[]	mClusterBasedCoreData;

	public ThreadData() {
		setProcessData(new int[0]);
		setReasonData(new int[0]);
		setCpuData(new int[0]);
		setClusterData(new int[0]);
		setClusterBasedCoreData(new int[0]);
	}

	/**
	 * Stores the given arrays through the same setters, without checks.
	 */
	public ThreadData(int[] processData, int[] reasonData, int[] cpuData, int[] clusterData, int[] clusterBasedCoreData) {
		setProcessData(processData);
		setReasonData(reasonData);
		setCpuData(cpuData);
		setClusterData(clusterData);
		setClusterBasedCoreData(clusterBasedCoreData);
	}

	public int[] getProcessData() {
		return mProcessData;
	}

	public void setProcessData(int[] processData) {
		this.mProcessData = processData;
	}

	public int[] getReasonData() {
		return mReasonData;
	}

	public void setReasonData(int[] reasonData) {
		this.mReasonData = reasonData;
	}

	public int[] getCpuData() {
		return mCpuData;
	}

	public void setCpuData(int[] cpuData) {
		this.mCpuData = cpuData;
	}

	public int[] getClusterData() {
		return mClusterData;
	}

	public void setClusterData(int[] clusterData) {
		this.mClusterData = clusterData;
	}

	public int[] getClusterBasedCoreData() {
		return mClusterBasedCoreData;
	}

	public void setClusterBasedCoreData(int[] clusterBasedCoreData) {
		this.mClusterBasedCoreData = clusterBasedCoreData;
	}
}
