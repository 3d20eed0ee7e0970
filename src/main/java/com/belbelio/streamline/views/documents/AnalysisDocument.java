/*
 * Represents one capture or analysis on disk as an entry in the documents list, with metadata read
 * from the file when constructed. A name ending in .apd is treated as an analysis read through a
 * StateFile; anything else is treated as a capture directory whose session.xml and captured.xml
 * supply target, sample rate and validity. Documents built with a StopHandler are placeholders for
 * a capture still running: they are registered with DocumentScanner and take progress updates.
 * convertPlaceholderToFinal re-reads the file and, for a valid analysis, reopens it on the UI
 * thread. Equality, hashing and ordering all go by the absolute file path.
 */
package com.belbelio.streamline.views.documents;

import com.belbelio.eclipse.toolkit.utility.io.FilePath;
import com.belbelio.streamline.utility.io.ProgressTracker;
import com.belbelio.eclipse.toolkit.utility.io.XMLParser;
import com.belbelio.utils.text.NumericStringComparator;
import com.belbelio.streamline.analysis.gator.GatorCapturedRawXML;
import com.belbelio.streamline.analysis.model.CounterRecord;
import com.belbelio.streamline.model.StateFile;
import com.belbelio.streamline.model.session.SampleRate;
import com.belbelio.streamline.model.session.Session;
import com.belbelio.streamline.plugin.AnalysisInput;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;

import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;

public class AnalysisDocument implements Runnable, Comparable<AnalysisDocument>
{	
	private File mFile;
	/**
	 * -1 means unknown; validate resets it to -1 before every read.
	 */
	private long mCreatedOn = -1;
	/**
	 * -1 until read; a capture whose captured.xml parses sets it to 0.
	 */
	private double mDuration = -1;
	private SampleRate mSampleRate = SampleRate.DEFAULT;
	private int mResolution;
	private boolean mEBS;
	private int mVersion;
	/**
	 * Non-null only for a placeholder; isPlaceholder tests just this field.
	 */
	private StopHandler mStopHandler;
	private boolean mHasBeenStopped;
	/**
	 * Percentage up to 100, read and written under this object's lock together with
	 * mProgressMonitor.
	 */
	private double mPercentComplete;
	private ProgressMonitor mProgressMonitor;
	private boolean mValid;
	private String mInvalidReason;
	private String mTargetDescription = "";
	private double mScrollPosition = -1;
	
	public AnalysisDocument(final File file) {
		this(file,null);
	}
	
	public AnalysisDocument(final File file, final StopHandler handler) {
		// Stored absolute so equals and hashCode agree for relative and absolute paths naming the
		// same file.
		mFile = file.getAbsoluteFile();
		mStopHandler = handler;
		if(mStopHandler != null) {
			validate();
			// Placeholders are registered only after validation; convertPlaceholderToFinal removes
			// them again.
			DocumentScanner.INSTANCE.addPlaceholder(this);
		}
		else {
			validate();
		}
	}
		
	public synchronized double getProgress() {
		return mPercentComplete;
	}
	
	public synchronized void setProgress(final double progress) {
		// Notifies only when the new value is at least 0.1 above the stored one. For example,
		// 10.05 after 10.0 is stored silently, and steady steps of 0.05 never notify.
		final boolean checkForSignificantUpdate = (progress - mPercentComplete) >= 0.1; 
		mPercentComplete = progress;
		/* In order to guarantee that the value 100% is eventually observed, assume
		 * that if progress >= 99.9 that it's 100%.
		 */
		if(mPercentComplete >= 99.9) {
			mPercentComplete = 100.0d;
		}
		if(mProgressMonitor != null && checkForSignificantUpdate) {
			mProgressMonitor.progressUpdated();
		}
	}
	
	public synchronized void setProgressMonitor(final ProgressMonitor monitor) {
		mProgressMonitor = monitor;
	}
	
	public File getFile() {
		return mFile;
	}
	
	public String getExtension() {
		return isAnalysis() ? ".apd" : ".apc";
	}
	
	public boolean hasBeenStopped() {
		return mHasBeenStopped;
	}
	
	public void setHasBeenStopped(final boolean yes) {
		mHasBeenStopped = yes;
	}
	
	public boolean isPlaceholder() {
		if(mStopHandler != null) {
			return true;
		}
		else {
			return false;
		}
	}
	
	/**
	 * Does nothing unless this is a placeholder; otherwise marks the document stopped before
	 * asking the handler to discard or stop.
	 */
	public void stop(final boolean discard) {
		if(mStopHandler != null) {
			mHasBeenStopped = true;
			if(discard) {
				mStopHandler.discard();
			}
			else {
				mStopHandler.stop();
			}
		}
	}
	
	public ProgressMonitor getProgressMonitor() {
		return mProgressMonitor;
	}
	
	public boolean canRead() {
		return mValid;
	}
	
	public String invalidReason() {
		return mInvalidReason;
	}
	
	public boolean isAnalysis() {
		// The check ignores case, so FILE.APD also counts as an analysis.
		return mFile.getName().toLowerCase().endsWith(".apd");
	}
	
	public double getDuration() {
		return mDuration;
	}
	
	public long getCreatedOn() {
		return mCreatedOn;
	}
	
	public SampleRate getSampleRate() {
		return mSampleRate;
	}
	
	public int getResolution() {
		return mResolution;
	}
	
	public boolean usesEBS() {
		return mEBS;
	}
	
	public int getVersion() {
		return mVersion;
	}
	
	public double getScrollPosition() {
		return mScrollPosition;
	}
	
	public void setScrollPosition(final double value) {
		mScrollPosition = value;
	}
	
	@Override
	public String toString() {
		return FilePath.getLeafName(mFile.getName(),false);
	}
	
	public String getTargetDescription() {
		return mTargetDescription;
	}

	@Override
	public int hashCode() {
		return mFile.hashCode();
	}

	@Override
	public boolean equals(Object other) {
		if(this == other) {
			return true;
		}
		
		if(other instanceof AnalysisDocument) {
			return mFile.equals(((AnalysisDocument)other).mFile);
		}

		return false;
	}

	
	/**
	 * Invalid documents are ignored. A valid analysis opens in the editor, reusing one already
	 * showing the same input and id, while a capture goes to the analyze dialog. Failures are
	 * shown through the error widget rather than thrown.
	 */
	public void open() {
		try {
			if(mValid) {
				if(isAnalysis()) {
					final AnalysisInput input = new AnalysisInput(mFile);
					final IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
					page.openEditor(input, "com.belbelio.streamline.editor.apd",true,IWorkbenchPage.MATCH_INPUT | IWorkbenchPage.MATCH_ID);
				}
				else {
					AnalyzeDialog.analyze(mFile.getPath());
				}
			}
		}
		catch(Exception e) {
			com.belbelio.streamline.widget.Error.show(e);
		}
	}
	
	public void convertPlaceholderToFinal() {
		if(mStopHandler != null) {
			validate();
			DocumentScanner.INSTANCE.removePlaceholder(this);
			// Runs run on the UI thread and waits for it to finish.
			if(mValid && isAnalysis() && PlatformUI.isWorkbenchRunning()) {
				Display.getDefault().syncExec(this);
			}
		}
	}

	public void run() {
		// Asks the view, if it can be shown, to close editors for this document before opening it
		// afresh.
		final DocumentsView view = DocumentsView.showView();
		if(view != null) {
			final ArrayList<AnalysisDocument> documents = new ArrayList<AnalysisDocument>();
			documents.add(this);
			view.closeEditors(documents);
		}
		open();
	}
	
	/**
	 * Creation time, duration and validity are reset first, so any failure while reading leaves
	 * the document unreadable with unknown times. Exceptions are swallowed, and fields such as
	 * sample rate keep their earlier values.
	 */
	private void validate() {
		String address = null;
		String name = null;
		mCreatedOn = -1;
		mDuration = -1;
		mValid = false;
	
		if(isAnalysis()) {
			final StateFile state = new StateFile();
			try {
				state.load(mFile,new ProgressTracker());
				mCreatedOn = state.getCreated();
				mDuration = state.getTime();
				mSampleRate = state.getSampleRate();
				mResolution = state.getResolution();
				mEBS = state.hasEBS();
				mVersion = 0;
				address = state.getTargetAddress();
				name = state.getTargetName();
				mValid = state.isValid();
				if(!mValid) {
					mInvalidReason = state.invalidReason();
				}
			}
			catch(final Exception e) {
				// nothing to do
			}
		}
		else {
			// Try to fetch the target info
			try {
				Session session;
				try {
					// A capture without session.xml falls back to a default Session, so the sample
					// rate and target lookup still run.
					session = new Session(new File(mFile,"session.xml"),false);
				}
				catch(FileNotFoundException exception) {
					session = new Session();
				}
				mSampleRate = session.getSampleRate();
				address = session.getTargetAddressText();
			}
			catch(final Exception e) {
				// Nothing to do
			}
			// Try to fetch the captured data
			try {
				final GatorCapturedRawXML capture = new GatorCapturedRawXML(XMLParser.create(new File(mFile,"captured.xml")));
				mCreatedOn = capture.getCreated();
				mDuration = 0;
				mVersion = capture.getProtocolVersion();
				// A capture is valid only when captured.xml parses and reports no error.
				mValid = capture.getError() == null;
				if(!mValid) {
					mInvalidReason = capture.getError();
				}
				name = capture.getName();
				// Event-based sampling is flagged as soon as any counter has a positive event
				// count.
				for(final CounterRecord counter : capture.getCounterList()) {
					if(counter.getEventCount() > 0) {
						mEBS = true;
						break;
					}
				}
			}
			catch(Exception e) {
				// Nothing to do
			}
		}
		// Joins address and name. Address A with name B gives "A - B", either one alone appears
		// without the separator, and neither gives an empty string.
		mTargetDescription = "";
		if(address != null) {
			mTargetDescription = address;
		}
		if(name != null && !name.isEmpty()) {
			if(!mTargetDescription.isEmpty()) {
				mTargetDescription += " - ";
			}
			mTargetDescription += name;
		}
	}

	@Override
	public int compareTo(AnalysisDocument that) {
		// Sorts documents by full path through the caseless string comparison.
		return NumericStringComparator.caselessCompareStrings(mFile.getPath(),that.mFile.getPath());
	}
}
