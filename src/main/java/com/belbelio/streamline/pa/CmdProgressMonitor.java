package com.belbelio.streamline.pa;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Shows the progress of loading a capture as a percentage on the console, when progress output
 * was asked for; otherwise it only tracks cancellation.
 */
public class CmdProgressMonitor implements IProgressMonitor {

	private final boolean show;
	private volatile boolean cancelled = false;
	private double totalWork = 0;
	private double worked = 0;
	private int lastPercent = -1;

	public CmdProgressMonitor(boolean _show) {
		this.show = _show;
	}

	@Override
	public void beginTask(String _name, int _totalWork) {
		totalWork = _totalWork;
		worked = 0;
		lastPercent = -1;
	}

	@Override
	public void done() {
		if (show && lastPercent >= 0) {
			System.out.println();
		}
		lastPercent = -1;
	}

	@Override
	public void internalWorked(double _work) {
		worked += _work;
		if (show && totalWork > 0) {
			int percent = (int) Math.min(100, 100.0 * worked / totalWork);
			if (percent != lastPercent) {
				lastPercent = percent;
				System.out.print("\r" + percent + "%"); //$NON-NLS-1$ //$NON-NLS-2$
				System.out.flush();
			}
		}
	}

	@Override
	public boolean isCanceled() {
		return cancelled;
	}

	@Override
	public void setCanceled(boolean _value) {
		cancelled = _value;
	}

	@Override
	public void setTaskName(String _name) {
		// the task name is not shown on the console
	}

	@Override
	public void subTask(String _name) {
		// sub-tasks are not shown on the console
	}

	@Override
	public void worked(int _work) {
		internalWorked(_work);
	}
}
