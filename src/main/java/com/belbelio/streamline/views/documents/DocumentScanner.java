/*
 * Keeps one shared list of watched folders and a daemon thread that lists the .apc and .apd files
 * in them, turning them into a sorted list of AnalysisDocument entries for registered listeners.
 * The watch set is saved as XML in the plugin preference store. Every change bumps a serial number
 * and wakes the scanner, and a scan result is applied only if no change happened while it ran.
 * Placeholder documents are merged into each result, and while any exist a second thread advances
 * a busy-spinner index about every 100 ms and asks listeners to redraw. Both threads and the saved
 * watch set start lazily, on the first listener registration or getWatchSet call, and only when
 * not headless.
 */
package com.belbelio.streamline.views.documents;

import com.belbelio.eclipse.toolkit.plugin.ToolkitPlugin;
import com.belbelio.streamline.common.utility.WorkspaceUtils;
import com.belbelio.eclipse.toolkit.utility.io.FileUtils;
import com.belbelio.eclipse.toolkit.utility.io.XMLGenerator;
import com.belbelio.eclipse.toolkit.utility.io.XMLParser;
import com.belbelio.streamline.application.StreamlinePlugin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.jface.preference.IPreferenceStore;

/**
 * Acts as the scanner thread's body and as its own filename filter for listFiles.
 */
public class DocumentScanner implements Runnable, FilenameFilter {

	/**
	 * The only instance, since the constructor is private.
	 */
	public static final DocumentScanner INSTANCE = new DocumentScanner();

	private static final String PREF_KEY = "DocumentScanner.WatchSet";
	private static final String TAG_WATCH_LIST = "watch_list";
	private static final String TAG_WATCH = "watch";
	private static final String ATTR_PATH = "path";

	/**
	 * Folders whose direct children are listed on each scan; subfolders are not searched.
	 */
	private Set<File> mWatchSet = new HashSet<File>();
	/**
	 * Documents shown in every published list whether or not a matching file exists yet.
	 */
	private Set<AnalysisDocument> mPlaceholders = new HashSet<AnalysisDocument>();

	/**
	 * Last published sorted list; it is replaced as a whole, and callers only ever get copies.
	 */
	private List<AnalysisDocument> mDocuments = new ArrayList<AnalysisDocument>();

	private Set<DocumentScanListener> mListeners = new HashSet<DocumentScanListener>();
	/**
	 * Raised on every update() call; the scanner compares it with the value taken before a scan to
	 * detect that the scan is out of date.
	 */
	private int mSerialNumber;

	private Thread mScannerThread;

	private int mBusyIndex;
	private Thread mSpinnerThread;
	/**
	 * Guarded by mBusyLock, which the spinner thread waits on.
	 */
	boolean mBusyEnabled;
	Object mBusyLock = new Object();

	/**
	 * Stays false until load finishes, so save() cannot overwrite the stored set with an empty
	 * one.
	 */
	private boolean mLoaded;

	private DocumentScanner() {
	}

	/**
	 * Safe to call repeatedly: each thread is created only while its field is null, and load()
	 * runs once. When headless nothing starts, so the watch set stays empty and no scanning
	 * happens.
	 */
	private synchronized void startup() {
		if (!WorkspaceUtils.isHeadless()) {
			final String threadName = getClass().getSimpleName();
			if (mScannerThread == null) {
				mScannerThread = new Thread(this, threadName);
				mScannerThread.setDaemon(true);
				mScannerThread.start();
			}

			if (mSpinnerThread == null) {
				mSpinnerThread = new Thread(new Runnable() {

					@Override
					public void run() {
						try {
							// When busy, the 100 ms wait times out and the index advances; when
							// idle, it waits until setBusyEnabled notifies. An interrupt ends the
							// thread.
							while (true) {
								synchronized (mBusyLock) {
									if (mBusyEnabled) {
										mBusyLock.wait(100);
									} else {
										mBusyLock.wait();
									}
								}
								incrementBusyIndex();
							}
						} catch (InterruptedException ie) {
						}
					}

				}, threadName + " Spinner");
				mSpinnerThread.setDaemon(true);
				mSpinnerThread.start();
			}

			load();
		}
	}

	/**
	 * Notifies only on a real change, and redraws outside mBusyLock.
	 */
	private void setBusyEnabled(boolean enabled) {
		boolean issueRedraw = false;
		synchronized (mBusyLock) {
			if (enabled != mBusyEnabled) {
				mBusyEnabled = enabled;
				mBusyLock.notify();
				issueRedraw = true;
			}
		}
		if (issueRedraw) {
			notifyToRedrawDocuments();
		}
	}

	synchronized void incrementBusyIndex() {
		// Wraps the index into 0..count-1; with 8 images, index 7 becomes 0.
		mBusyIndex = ++mBusyIndex % ToolkitPlugin.getBusyImageCount();
		notifyToRedrawDocuments();
	}

	public synchronized void notifyToRedrawDocuments() {
		for (DocumentScanListener listener : mListeners) {
			listener.redrawDocuments();
		}
	}

	public synchronized int getBusyIndex() {
		return mBusyIndex;
	}

	private synchronized void load() {
		if (!mLoaded) {
			Set<File> list = new HashSet<File>();

			XMLParser in = null;

			try {
				// Add the default storage location per platform
				list.add(new File(StreamlinePlugin.getDefaultDocumentPath()));

				// The default is the platform document folder, so when nothing is stored getString
				// yields that folder; the list is then cleared so that only parsed entries count.
				IPreferenceStore prefs = StreamlinePlugin.getPreferences();
				// Ensure something is there so we have a valid pref
				prefs.setDefault(PREF_KEY, createPreferenceString(list));

				// clear out the temp list for the (possible) disk entries
				list.clear();

				String value = prefs.getString(PREF_KEY);
				in = new XMLParser(new ByteArrayInputStream(value.getBytes("UTF-8")));
				String tag = null;
				while ((tag = in.nextTag()) != null) {
					if (TAG_WATCH_LIST.equals(tag)) {
						String marker = in.getMarker();

						// Inside watch_list, only watch elements with a path attribute add a
						// folder; other tags are skipped.
						while ((tag = in.nextTag(marker)) != null) {
							if (TAG_WATCH.equals(tag)) {
								String path = in.getAttribute(ATTR_PATH);
								if (path != null) {
									list.add(new File(path));
								}
							}
							in.skip();
						}
					} else {
						in.skip();
					}
				}
			} catch (Exception ex) {
				// Folders parsed before a failure are still applied, and mLoaded is set anyway, so
				// loading is not retried.
				StreamlinePlugin.error(ex);
			} finally {
				FileUtils.ignoredClose(in);
			}

			setWatchSet(list);

			mLoaded = true;
		}
	}

	/**
	 * Does nothing before load() has run.
	 */
	public synchronized void save() {
		if (mLoaded) {
			StreamlinePlugin.getPreferences().setValue(PREF_KEY, createPreferenceString(mWatchSet));
		}
	}

	/**
	 * Interrupts and joins each thread, then clears its field so startup() can create it again;
	 * load() will not run a second time.
	 */
	public void stop() {
		stopThread(mScannerThread);
		mScannerThread = null;
		stopThread(mSpinnerThread);
		mSpinnerThread = null;
	}

	private void stopThread(Thread thread) {
		if (thread != null) {
			thread.interrupt();
			try {
				thread.join();
			} catch (InterruptedException ie) {
			}
		}
	}

	/**
	 * Writes one empty watch element per folder, holding its absolute path, inside a single
	 * watch_list element. On any error it logs and returns an empty string.
	 */
	private String createPreferenceString(Set<File> set) {
		try {
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			XMLGenerator xml = new XMLGenerator(stream);
			xml.startDocument();
			xml.startTag(TAG_WATCH_LIST);
			for (File file : set) {
				xml.startEmptyTag(TAG_WATCH);
				xml.addAttribute(ATTR_PATH, file.getAbsolutePath());
			}
			xml.endTag();
			xml.endDocument();
			xml.close();
			return stream.toString("UTF-8");
		} catch (Exception ex) {
			StreamlinePlugin.error(ex);
			return "";
		}
	}

	/**
	 * Registering a listener is what starts the threads and loads the watch set.
	 */
	public synchronized void addDocumentScanListener(DocumentScanListener listener) {
		startup();

		mListeners.add(listener);
	}

	public synchronized void removeDocumentScanListener(DocumentScanListener listener) {
		mListeners.remove(listener);
	}

	public synchronized Set<File> getWatchSet() {
		startup();

		// A copy, so the scanner can iterate it without holding the lock.
		return new HashSet<File>(mWatchSet);
	}

	/**
	 * A document file name ending in .apd or .apc (any case) is replaced by its folder, so
	 * /a/b/x.APD watches /a/b. A rescan is triggered only for a folder not already watched.
	 */
	public void addToWatchSet(File location) {
		if (location == null) {
			return;
		}
		location = location.getAbsoluteFile();
		String name = location.getName().toLowerCase();
		if (name.endsWith(".apd") || name.endsWith(".apc")) {
			location = location.getParentFile();
		}

		synchronized (this) {
			if (!mWatchSet.contains(location)) {
				mWatchSet.add(location);
				update();
			}
		}
	}

	public synchronized void setWatchSet(Collection<File> watchList) {
		mWatchSet.clear();
		mWatchSet.addAll(watchList);
		update();
	}

	/**
	 * Wakes the scanner thread, which waits on this object's monitor in waitForUpdate.
	 */
	public synchronized void update() {
		mSerialNumber++;
		notify();
	}

	/**
	 * The check and the wait hold the same lock, so a notify cannot slip in between them. If
	 * nothing changes, the timeout still forces a rescan each minute.
	 */
	private synchronized void waitForUpdate(long lastSerialNumberSeen) throws InterruptedException {
		if (mSerialNumber == lastSerialNumberSeen) {
			wait(60 * 1000); // wait up to 1 minute
		}
	}

	private synchronized long getSerialNumber() {
		return mSerialNumber;
	}

	@Override
	public void run() {
		try {
			while (true) {
				// Taken before listing; a change during the scan makes the result be discarded,
				// and waitForUpdate then returns at once, so the scan is repeated.
				long serialNumber = getSerialNumber();
				List<File> all = new ArrayList<File>();
				try {
					for (File dir : getWatchSet()) {
						File[] files = dir.listFiles(this);
						// listFiles returns null for a missing or unreadable folder, which is
						// skipped.
						if (files != null) {
							for (File file : files) {
								all.add(file.getAbsoluteFile());
							}
						}
					}
					update(all, serialNumber);
				} catch (Exception ex) {
					// log and try again after something new happens
					StreamlinePlugin.error(ex);
				}
				waitForUpdate(serialNumber);
			}
		} catch (InterruptedException ignored) {
		}
	}

	@Override
	public boolean accept(File dir, String name) {
		// Matches the same extensions as addToWatchSet, ignoring case.
		name = name.toLowerCase();
		if (name.endsWith(".apc")) {
			return true;
		} else if (name.endsWith(".apd")) {
			return true;
		}
		return false;
	}

	public synchronized List<AnalysisDocument> getDocuments() {
		return new ArrayList<AnalysisDocument>(mDocuments);
	}

	/**
	 * Publishes only when the list differs in size, order, equality or placeholder status, or, for
	 * real documents, in readability, creation time, duration or file name.
	 */
	private synchronized void update(List<File> files, long serialNumber) {
		if (mSerialNumber == serialNumber) {
			// Placeholders go in first, and a scanned file equal to a placeholder is left out, so
			// the placeholder entry is kept.
			List<AnalysisDocument> docs = new ArrayList<AnalysisDocument>(mPlaceholders);

			for (File file : files) {
				AnalysisDocument doc = new AnalysisDocument(file);
				if (!mPlaceholders.contains(doc)) {
					docs.add(doc);
				}
			}

			Collections.sort(docs);

			int size = mDocuments.size();
			boolean changed = size != docs.size();
			if (!changed) {
				for (int i = 0; i < size; i++) {
					AnalysisDocument left = mDocuments.get(i);
					AnalysisDocument right = docs.get(i);
					if (!left.equals(right)) {
						changed = true;
						break;
					}
					if (left.isPlaceholder() != right.isPlaceholder()) {
						changed = true;
						break;
					}
					if (!left.isPlaceholder() && (left.canRead() != right.canRead()
							|| (left.getCreatedOn() != right.getCreatedOn())
							|| (left.getDuration() != right.getDuration())
							|| !left.getFile().getName().equals(right.getFile().getName()))) {
						changed = true;
						break;
					}
				}
			}
			if (changed) {
				mDocuments = docs;
				// Listeners receive a copy, not the internal list.
				docs = getDocuments();

				for (DocumentScanListener listener : mListeners) {
					listener.documentListUpdated(docs);
				}
			}

			// Runs even when nothing changed, so the spinner stops once the last placeholder is
			// gone.
			setBusyEnabled(!mPlaceholders.isEmpty());
		}
	}

	/**
	 * Watches the placeholder's folder and shows the view, so the entry appears after the next
	 * scan.
	 */
	public synchronized void addPlaceholder(AnalysisDocument placeholder) {
		mPlaceholders.add(placeholder);

		addToWatchSet(placeholder.getFile());

		DocumentsView.makeVisible();

		update();
	}

	public synchronized void removePlaceholder(AnalysisDocument placeholder) {
		mPlaceholders.remove(placeholder);

		update();
		// update() only wakes the scanner, so a redraw is requested now rather than after the next
		// scan.
		notifyToRedrawDocuments();
	}
}
