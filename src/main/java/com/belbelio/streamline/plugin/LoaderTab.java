/*
 * Shows load progress for an analysis editor while the analysis is built on a background thread,
 * then hands the result to the editor. The constructor loads the optional state file, lays out a
 * label, a bar and a percentage, and starts a thread that runs run(). run builds an Analysis with
 * this tab as its progress monitor. The monitor callbacks come from that thread: they store task
 * text and work counts, and mUpdatePending folds their refresh requests into one UI-thread update
 * at a time. Disposing the tab sets the cancel flag, and failure or cancellation hides the
 * progress widgets so paintControl draws a message over a faint logo.
 */
package com.belbelio.streamline.plugin;

import com.belbelio.streamline.utility.io.ProgressTracker;
import com.belbelio.eclipse.toolkit.utility.task.UITask;
import com.belbelio.eclipse.toolkit.utility.text.TextMeasurer;
import com.belbelio.streamline.widget.Colors;
import com.belbelio.streamline.widget.Fonts;
import com.belbelio.streamline.model.Analysis;
import com.belbelio.streamline.model.StateFile;
import com.belbelio.streamline.application.StreamlinePlugin;

import java.lang.reflect.InvocationTargetException;
import java.text.NumberFormat;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.ui.PlatformUI;

@SuppressWarnings({ })
public class LoaderTab extends Composite implements IProgressMonitor, Runnable, DisposeListener, PaintListener {

	AnalysisEditor mEditor;
	// Null while loading normally; set by setMessage on cancel or error, which tells paintControl
	// to draw the warning icon and this text.
	String mMsg;
	private String mTaskText;
	private String mSubTaskText;
	private int mTotalWork;
	private int mFinishedWork;
	// Volatile because widgetDisposed writes it on the UI thread while isCanceled is read from the
	// loader thread.
	private volatile boolean mCanceled;
	Label mProgressLabel;
	ProgressBar mProgressBar;
	Label mProgressPercentage;
	private NumberFormat mFormatter;
	// True while a UI-thread refresh is queued and has not started yet; guarded by this object's
	// monitor.
	boolean mUpdatePending;
	// Null when the state file could not be loaded; it is still passed to Analysis, and
	// paintControl then picks the plain logo.
	private StateFile mStateFile;

	public LoaderTab(AnalysisEditor editor) {
		// Double-buffered so the logo and message drawn in paintControl repaint as one frame.
		super(editor.getContainer(), SWT.DOUBLE_BUFFERED);
		setBackground(com.belbelio.streamline.widget.Colors.getSystemWhite());
		GridLayoutFactory.swtDefaults().numColumns(2).applyTo(this);

		PlatformUI.getWorkbench().getHelpSystem().setHelp(this, "com.belbelio.streamline.load_progress");

		addDisposeListener(this);
		addPaintListener(this);

		mEditor = editor;
		mStateFile = new StateFile();
		try {
			// Loaded with its own ProgressTracker rather than this tab, before any progress
			// widgets exist.
			mStateFile.load(mEditor.getEditorInput(), new ProgressTracker());
		} catch (Exception e) {
			// Any failure while loading the state file is absorbed and the tab proceeds without
			// it.
			mStateFile = null;
		}

		mFormatter = NumberFormat.getInstance();
		// One fixed decimal place, so 42 is shown as "42.0%".
		mFormatter.setMinimumFractionDigits(1);
		mFormatter.setMaximumFractionDigits(1);

		mProgressLabel = new Label(this, SWT.LEFT);
		mProgressLabel.setBackground(com.belbelio.streamline.widget.Colors.getSystemWhite());
		GridDataFactory.fillDefaults().span(2, 1).grab(true, false).applyTo(mProgressLabel);

		mProgressBar = new ProgressBar(this, SWT.SMOOTH | SWT.H_SCROLL);
		mProgressBar.setBackground(com.belbelio.streamline.widget.Colors.getSystemWhite());
		GridDataFactory.fillDefaults().grab(true, false).applyTo(mProgressBar);

		mProgressPercentage = new Label(this, SWT.LEFT);
		mProgressPercentage.setBackground(com.belbelio.streamline.widget.Colors.getSystemWhite());
		// Sizes the label for the widest text it can hold, "100.0%", and fixes that width as its
		// hint so the bar does not change width as the number grows.
		adjustPercentageText(100.0);
		Point size = mProgressPercentage.computeSize(SWT.DEFAULT, SWT.DEFAULT);
		GridDataFactory.swtDefaults().hint(size.x, SWT.DEFAULT).applyTo(mProgressPercentage);
		
		// Started last so all widgets exist before the first progress callback can try to update
		// them.
		Thread t = new Thread(this, "Load " + AnalysisEditor.getInputName(mEditor.getEditorInput()));
		t.start();
	}

	// Many callbacks in a row queue only one UI task: later calls return early until that task
	// starts.
	public synchronized void updateProgressFromAnyThread() {
		if (!mUpdatePending) {
			mUpdatePending = true;
			UITask.callOnUIThread(new Runnable() {
				@Override
				public void run() {
					synchronized (LoaderTab.this) {
						// Cleared before updateProgress reads the fields, so a callback arriving
						// during the update queues a fresh refresh and its value is not lost.
						mUpdatePending = false;
					}
					updateProgress();
				}
			});
		}
	}

	public void updateProgress() {
		if (!isDisposed()) {
			final String taskName = mTaskText;
			String computedText = taskName;
			// The subtask is appended only when it is non-blank and differs from the task, e.g.
			// "Loading: Reading files".
			if (mSubTaskText != null && mSubTaskText.trim().length() != 0 && !mTaskText.equals(mSubTaskText)) {
				computedText += ": " + mSubTaskText;
			}

			mProgressLabel.setText(computedText);

			mProgressBar.setMaximum(mTotalWork);
			mProgressBar.setSelection(mFinishedWork);

			double percent = 0.0;
			if (mTotalWork > 0) {
				percent = (100.0 * mFinishedWork) / mTotalWork;
				// Capped so the label never reads 100% before loading ends: 1000 of 1000 gives
				// 100.0, shown as 99.9%.
				if (percent > 99.9) {
					percent = 99.9;
				}
			}
			adjustPercentageText(percent);
		}
	}

	private void adjustPercentageText(double percent) {
		mProgressPercentage.setText(mFormatter.format(percent) + '%');
	}

	@Override
	public void run() {
		UITask.callOnUIThread(new Runnable() {
			@Override
			public void run() {
				mEditor.showBusy(true);
			}
		});
		try {
			// Without a license the load stops here, and the gatekeeper's failure text reaches the
			// user through the generic error branch below.
			if (!mEditor.getGatekeeper().hasAnyLicense()) {
				throw new Exception(mEditor.getGatekeeper().getFailure());
			}
			// Blocks this thread for the whole load and reports progress through this tab's
			// IProgressMonitor methods.
			Analysis analysis = new Analysis(mEditor.getEditorInput(), this, mStateFile);
			UITask.callOnUIThread(new SetAnalysis(analysis));
		} catch (InterruptedException e) {
			// An interruption is shown as cancellation rather than as an error.
			setMessage(LoaderTab_LS.CANCELED, LoaderTab_LS.CANCELED_TEXT);
		} catch (final Throwable e) {
			Throwable ex = e;
        	if (ex instanceof InvocationTargetException) {
        		// Unwraps reflective call failures so the message shown is the underlying cause's.
        		ex = ((InvocationTargetException)ex).getCause();
        	}
			// Falls back to toString when the exception has no message, so the text is never null.
			setMessage(LoaderTab_LS.ERROR, ex.getLocalizedMessage() != null ? ex.getLocalizedMessage() : ex.toString());
		}
		// Runs after both success and failure, so the busy indicator is always cleared.
		UITask.callOnUIThread(new Runnable() {
			@Override
			public void run() {
				mEditor.showBusy(false);
			}
		});
	}

	/**
	 * Hands the loaded analysis to the editor; run on the UI thread.
	 */
	private class SetAnalysis implements Runnable {
		
		private Analysis mAnalysis;
		
		SetAnalysis(Analysis analysis) {
			mAnalysis = analysis;
		}
		
		@Override
		public void run() {
			mEditor.setAnalysis(mAnalysis);
		}
	}
	
	private void setMessage(final String title, final String msg) {
		UITask.callOnUIThread(new Runnable() {
			@Override
			public void run() {
				mEditor.setLoadTitle(title);
				// Set even when the tab is disposed; widgets are hidden and the tab repainted only
				// while it still exists.
				mMsg = msg;
				if (!isDisposed()) {
					mProgressBar.setVisible(false);
					mProgressLabel.setVisible(false);
					mProgressPercentage.setVisible(false);
					redraw();
				}
			}
		});
	}

	@Override
	public void widgetDisposed(DisposeEvent e) {
		// Closing the tab cancels the load still running on the background thread.
		setCanceled(true);
	}

	@Override
	public void paintControl(PaintEvent pe) {
		GC gc = pe.gc;
		
		// Recompute x, y, width, height
		Rectangle pb = mProgressBar.getBounds();
		// The logo area starts 5 pixels below the progress bar, and the same inset is taken from
		// every side.
		int dist = pb.y + pb.height + 5;
		Rectangle bounds = getClientArea();
		bounds.x += dist;
		bounds.y += dist;
		bounds.width -= 2*dist;
		// With the bar at y=30, height 20 and a client area of 800x600, dist is 55 and the logo
		// area becomes 690x490 at (55,55).
		bounds.height -= 2*dist;

		// Skips the logo when the remaining area is 10 pixels or less in either direction.
		if (bounds.width > 10 && bounds.height > 10) {
			// Draw the ARM logo
			Image logo = StreamlinePlugin.getImage((mStateFile != null && mStateFile.hasMali()) ? "ARMwithMaliLogo.png" : "ARMLogo.png");
			Rectangle lBounds = logo.getBounds();
			
			int w = lBounds.width;
			int h = lBounds.height;
			if (bounds.width < lBounds.width || bounds.height < lBounds.height) {
				// Logo is too large for view
				double mult = Math.min((double)bounds.width / lBounds.width, (double)bounds.height / lBounds.height);
				w = (int) (lBounds.width * mult);
				h = (int) (lBounds.height * mult);
			}

			// Drawn at 36 of 255 opacity as a faint background, then opacity is restored for the
			// message.
			gc.setAlpha(36);
			gc.drawImage(logo, 0, 0, lBounds.width, lBounds.height, bounds.x + (bounds.width - w) / 2, bounds.y + (bounds.height - h) / 2, w, h);
			gc.setAlpha(0xFF);
		}
		
		// Draw message if in unhappy state
		if (mMsg != null) {
			// Reuses the hidden progress label's bounds to place the icon and text.
			bounds = mProgressLabel.getBounds();
			Image bad = StreamlinePlugin.getImage("Bad.png");
			gc.drawImage(bad, bounds.x, bounds.y);
			Rectangle bbBounds = bad.getBounds();
			bounds.x += bbBounds.width + 5;
			// Text starts 5 pixels right of the icon, raised from the icon's vertical middle by
			// one line height of the standout font.
			bounds.y += bbBounds.height/2 - TextMeasurer.getHeight(Fonts.getNormalStandout());
			gc.setForeground(Colors.getSystemDarkRed());
			gc.setFont(Fonts.getNormalStandout());
			gc.drawText(mMsg, bounds.x, bounds.y, true);
		}
	}

	// //////////////////////////////////////////////////////////////////////////////////
	// IProgressMonitor methods
	// //////////////////////////////////////////////////////////////////////////////////
	@Override
	public void beginTask(String name, int totalWork) {
		mTaskText = name;
		mTotalWork = totalWork;
		updateProgressFromAnyThread();
	}

	@Override
	public void setTaskName(String name) {
		mTaskText = name;
		updateProgressFromAnyThread();
	}

	@Override
	public void subTask(String name) {
		mSubTaskText = name;
		updateProgressFromAnyThread();
	}

	@Override
	public void worked(int work) {
		// Accumulates, since worked reports an increment and not a total.
		mFinishedWork += work;
		updateProgressFromAnyThread();
	}

	@Override
	public void internalWorked(double work) {
	}

	@Override
	public boolean isCanceled() {
		return mCanceled;
	}

	@Override
	public void setCanceled(boolean value) {
		mCanceled = value;
	}

	@Override
	public void done() {
		updateProgressFromAnyThread();
	}
}
