/*
 * Runs as a background analysis thread that turns a capture's annotation records and its saved
 * bookmarks into files under "annotate": a binary event log, string and image ID maps, a
 * string-annotation map, marker output and channels.xml. Bookmarks are fed through the same
 * per-record handler first, then each record from the reader until it returns null or the thread
 * is interrupted. The handler keeps shared state between records: the open string channels per
 * thread, a queue of thread exit times that closes those channels, and colour rotation counters.
 * Visual annotations go to one AnnotateVisual worker per process through a blocking queue. The
 * finally block ends those workers, closes the ID caches, writes end records for channels still
 * open, writes channels.xml, and closes the log last.
 */
package com.belbelio.streamline.analysis.processor.annotate;

import com.belbelio.streamline.analysis.AnalysisBase;
import com.belbelio.streamline.analysis.AnalysisMessages;
import com.belbelio.streamline.analysis.database.ChannelsWriter;
import com.belbelio.streamline.analysis.database.api.annotations.IAnalysisAnnotationsPerChannelReader;
import com.belbelio.streamline.analysis.database.api.annotations.IAnalysisAnnotationsReader;
import com.belbelio.streamline.analysis.model.AnnotationDataStructure;
import com.belbelio.streamline.analysis.model.AnnotationType;
import com.belbelio.streamline.analysis.model.values.VisualAnnotationValue;
import com.belbelio.streamline.analysis.processor.ExitTime;
import com.belbelio.streamline.analysis.session.SessionProcessor;
import com.belbelio.streamline.analysis.session.SessionSettings;
import com.belbelio.streamline.common.analysis.model.AnnotationColour;
import com.belbelio.streamline.common.utility.io.CommonFileUtils;
import com.belbelio.streamline.common.utility.io.FilePath;
import com.belbelio.eclipse.toolkit.utility.io.LittleEndianDataOutputStream;
import com.belbelio.streamline.model.warnings.WarningItem;
import com.belbelio.streamline.model.warnings.Warnings.WarningSeverity;
import com.belbelio.streamline.model.warnings.Warnings.WarningType;
import com.belbelio.streamline.model.capture.Bookmark;
import com.belbelio.streamline.report.model.uids.AbstractPerVmId;
import com.belbelio.streamline.report.model.uids.IUniqueIds;
import com.belbelio.streamline.report.model.uids.UniqueProcess;
import com.belbelio.streamline.report.model.uids.UniqueThread;
import com.belbelio.streamline.utility.RGBUtils;
import com.belbelio.eclipse.toolkit.utility.io.ImageUtils;
import com.belbelio.utils.NullChecking;
import com.belbelio.utils.function.Throwing;

import gnu.trove.iterator.TIntIterator;
import gnu.trove.map.TIntObjectMap;
import gnu.trove.map.TLongIntMap;
import gnu.trove.map.hash.TIntObjectHashMap;
import gnu.trove.map.hash.TLongIntHashMap;
import gnu.trove.set.hash.TIntHashSet;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Queue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.stream.Stream;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Process the annotations stream file.
 */
public class Annotate extends AnalysisBase {
	/**
	 * Ends every channel still open on the thread by writing a STRING record with message ID 0,
	 * which process() also treats as the end of a channel. Each channel is removed from the
	 * thread's set, so the set is left empty. A thread with no set is skipped.
	 */
	private static void updateLoggingWithTerminateMarker(LittleEndianDataOutputStream logs,
			Map<UniqueThread, TIntHashSet> activeChannels, UniqueThread thread, long timestamp) throws IOException {
		TIntHashSet set = activeChannels.get(thread);
		if (set != null) {
			for (TIntIterator itr = set.iterator(); itr.hasNext();) {
				int channel = itr.next();
				write(logs, timestamp, AnnotationType.STRING, thread.uid, 0, channel, -1);
				itr.remove();
			}
		}
	}

	/**
	 * Record layout: 8-byte timestamp, 2-byte type ordinal, 4-byte utid and 4-byte message ID,
	 * then a 4-byte channel only for STRING or a 4-byte image ID only for VISUAL. A STRING record
	 * is therefore 8+2+4+4+4 = 22 bytes, while a BOOKMARK record stops at 18.
	 */
	private static void write(LittleEndianDataOutputStream logs, long timestamp, AnnotationType type, int utid,
			int messageID, int channel, int imageID) throws IOException {
		logs.writeLELong(timestamp);
		logs.writeLEShort(type.getOrdinal());
		logs.writeLEInt(utid);
		logs.writeLEInt(messageID);
		if (type == AnnotationType.STRING) {
			logs.writeLEInt(channel);
		} else if (type == AnnotationType.VISUAL) {
			logs.writeLEInt(imageID);
		}
	}

	private final IUniqueIds mIUniqueIds;
	private final AnnotateMarker mAnnotateMarker;
	private final @NonNull IAnalysisAnnotationsReader mAnnotateReader;
	private final long mDuration;

	private final @NonNull String mInputPath;
	private final @NonNull String mOutputPath;
	private final @NonNull SessionSettings mSettings;
	private final long mTimebase;

	private final @NonNull AnnotateCache mImages;
	private final @NonNull AnnotateCache mMessages;
	private final @NonNull List<AnnotateVisual> mAnnotateVisuals;

	/**
	 * Per utid, maps a packed (group, channel) key to the last rotation index, 0 to 3. freeProcess
	 * drops a thread's entry when that thread exits.
	 */
	private final @NonNull TIntObjectMap<TLongIntMap> stringColourRotationCounter = new TIntObjectHashMap<>(10, 0.5f, 0);
	/**
	 * Shared by all threads, unlike the per-channel string counters.
	 */
	private int markerColourRotationCounter = 0;
	private int visualColourRotationCounter = 0;
	/**
	 * Makes sure the images directory is created at most once per run.
	 */
	private boolean mAnnotateCreatedPath = false;

	/**
	 * Create the annotation processor, set up its output directories and start
	 * it.
	 */
	public Annotate(SessionSettings settings, @NonNull SessionProcessor sp,
			@NonNull IAnalysisAnnotationsReader annotateReader, AnnotateMarker annotateMarker, IUniqueIds uniqueID)
			throws IOException {
		super(sp);

		// Set up parameters.
		mDuration = settings.getDurationInNanosecs();
		mAnnotateReader = annotateReader;
		mAnnotateMarker = annotateMarker;
		mIUniqueIds = uniqueID;
		progress(0);

		mSettings = settings;
		mInputPath = settings.getInputPath();
		mOutputPath = settings.getOutputPath();
		mTimebase = settings.getNanosecondsPerDensestBin();

		/* Create directory. */
		CommonFileUtils.makeDirectory(mOutputPath, "annotate");
		CommonFileUtils.makeDirectory(mOutputPath, "annotate/log");
		CommonFileUtils.makeDirectory(mOutputPath, "annotate/map");
		CommonFileUtils.makeDirectory(mOutputPath, "annotate/visual");
		CommonFileUtils.makeDirectory(mOutputPath, "annotate/images");
		CommonFileUtils.makeDirectory(mOutputPath, "annotate/thumbnails");

		mAnnotateVisuals = new ArrayList<>();
		mImages = new AnnotateCache(mOutputPath, "annotate/map/images.bin");
		mMessages = new AnnotateCache(mOutputPath, "annotate/map/strings.bin");

		this.setName("Annotate", settings.getInputPath(), settings.getOutputPath());
		this.setPriorityLower();
		// Started last, so every field is assigned before process() can run.
		start();
	}

	/** Close. */
	@Override
	public void close() {
		super.close();

		for (AnnotateVisual av : mAnnotateVisuals) {
			// Waits for each visual worker after the base close.
			av.join();
		}
		mAnnotateVisuals.clear();
	}

	/** Interrupt. */
	@Override
	public void interrupt() {
		super.interrupt();

		for (AnnotateVisual av : mAnnotateVisuals) {
			// Passes the interrupt on so the visual workers stop as well.
			av.interrupt();
		}
	}

	/**
	 * Retrieve / create message.
	 */
	protected int getMessage(String text, int color) throws IOException {
		// The ID is keyed on both the text and the colour.
		return mMessages.getID(text, color);
	}

	/** Main thread. */
	@Override
	protected void process() {
		String logPath = mOutputPath + "/annotate/log";
		AnnotateString stringAnnotate = null;
		@NonNull
		Map<UniqueProcess, BlockingQueue<VisualAnnotationValue>> visualQueues = new HashMap<>();
		@NonNull
		Map<UniqueThread, TIntHashSet> activeChannels = new HashMap<>();
		LittleEndianDataOutputStream logs = null;
		// freeProcess only looks at the head of this queue, so the head must be the earliest
		// pending exit.
		Queue<ExitTime> exitTimes = new PriorityQueue<>();
		AnnotationDataStructure annotations = new AnnotationDataStructure();

		try {
			stringAnnotate = new AnnotateString(mSettings, logPath);
			logs = new LittleEndianDataOutputStream(mOutputPath + "/annotate/log/logging.bin");
			// Bookmarks go through before any stream record.
			insertLiveBookmarksIntoTheAnnotateQueue(annotations, exitTimes, stringAnnotate, activeChannels, logs,
					visualQueues, mInputPath);

			IAnalysisAnnotationsPerChannelReader.Value basicAnnotationValue;
			while (!isInterrupted() && (basicAnnotationValue = mAnnotateReader.read()) != null) {
				process(annotations, exitTimes, stringAnnotate, activeChannels, logs, visualQueues, basicAnnotationValue);
			}
			// After the last record, closes channels for threads that exited before the end of the
			// capture.
			freeProcess(mDuration, exitTimes, stringAnnotate, activeChannels, logs);
		} catch (InterruptedException e) {
			// Interrupted: finish up below.
		} catch (Exception e) {
			error(e);
		} finally {
			progress(100);
			CommonFileUtils.ignoredClose(mAnnotateReader);
			// Each visual queue gets a value with timestamp Long.MAX_VALUE and colour -1 before
			// its worker is joined.
			visualQueues.values().forEach(x -> x.add(new VisualAnnotationValue(Long.MAX_VALUE, -1, null, null)));
			for (AnnotateVisual av : mAnnotateVisuals) {
				av.join();
			}

			/** Output image links. */
			try {
				mImages.close();
			} catch (Exception e) {
				error(e);
			}

			/** Output message links. */
			try {
				mMessages.close();
			} catch (Exception e) {
				error(e);
			}

			/** Generate string annotation links. */
			if (stringAnnotate != null) {
				try {
					// The duration is passed in ticks: for example, 1,000,000,000 ns at 1,000,000
					// ns per bin gives 1000.
					stringAnnotate.close((int) (mDuration / mTimebase));
				} catch (Exception e) {
					error(e);
				}
			}

			/** Terminate channels still active and write the channel names. */
			try {
				// Effectively final copy for the lambda. If the log failed to open, no record was
				// processed, so activeChannels is empty and the null stream is never used.
				LittleEndianDataOutputStream logStream = logs;
				Throwing.forEach(activeChannels.keySet(), thread -> {
						long time = thread.getNonUid().getEndTime();
						// Channels still open end at the thread's end time, capped at the capture
						// duration.
						updateLoggingWithTerminateMarker(logStream, activeChannels, thread,
								Math.min(time, mDuration));
					});
				ChannelsWriter.write(new File(new File(mOutputPath, "annotate"), "channels.xml"), annotations);
			} catch (IOException e) {
				error(e);
			}

			/** Close logging. */
			if (logs != null) {
				try {
					// Closed last, because the end records above are written to this stream.
					logs.close();
				} catch (Exception e) {
					error(e);
				}
			}
		}
	}

	/**
	 * Picks the first idle thread of the VM in sorted order. If there is none, it picks the first
	 * sorted thread of the VM's kernel process. It returns null when neither exists.
	 */
	private @Nullable UniqueThread findIdleOrKernelThreadFor(long vmUID) {
		// Try to find an idle thread
		UniqueThread idleThread = mIUniqueIds.getIdleThreads().filter(t -> t.getVmUID() == vmUID).sorted().findFirst()
				.orElse(null);
		if (idleThread != null) {
			return idleThread;
		}

		UniqueProcess kernelProcess = mIUniqueIds.getKernelProcess(vmUID).orElse(null);
		if (kernelProcess == null) {
			return null;
		}

		Stream<UniqueThread> kernelThreads = mIUniqueIds.getThreadsOf(kernelProcess);
		return kernelThreads.sorted().findFirst().orElse(null);
	}

	/**
	 * Handles each queued exit strictly earlier than time. It removes the thread's string
	 * annotations at the exit tick, resets its colour rotation and ends its open channels. For
	 * example, with time 500 and exits at 300 and 500, only the exit at 300 is handled.
	 */
	private void freeProcess(long time, Queue<ExitTime> exitTimes, AnnotateString stringAnnotate,
			Map<UniqueThread, TIntHashSet> activeChannels, LittleEndianDataOutputStream logs) throws Exception {
		ExitTime element;
		while ((element = exitTimes.peek()) != null && element.mTime < time) {
			ExitTime exitTime = exitTimes.remove();
			long tick = getTick(exitTime.mTime);
			stringAnnotate.remove(tick, exitTime.mUtid);
			stringColourRotationCounter.remove(exitTime.mUtid.uid);
			// Write terminate markers for the exited thread's active channels
			updateLoggingWithTerminateMarker(logs, activeChannels, exitTime.mUtid, exitTime.mTime);
		}
	}

	/**
	 * Integer division: 2,500,000 ns at 1,000,000 ns per bin gives tick 2.
	 */
	private long getTick(long timestamp) {
		return timestamp / mSettings.getNanosecondsPerDensestBin();
	}

	/**
	 * Feed the capture's bookmarks through the annotation pipeline as bookmark
	 * annotations.
	 */
	private void insertLiveBookmarksIntoTheAnnotateQueue(@NonNull AnnotationDataStructure annotations,
			@NonNull Queue<ExitTime> exitTimes, @NonNull AnnotateString stringAnnotate,
			@NonNull Map<UniqueThread, TIntHashSet> activeChannels, @NonNull LittleEndianDataOutputStream logs,
			@NonNull Map<UniqueProcess, BlockingQueue<VisualAnnotationValue>> visualQueues, @NonNull String capturePath)
			throws Exception {
		List<Bookmark> list = Bookmark.load(new File(capturePath, "bookmarks.xml"));
		// All bookmarks are assigned to this one thread. If no thread exists, they are skipped.
		UniqueThread kernelThread = mIUniqueIds.getAnyThread();
		if (kernelThread == null) {
			return;
		}

		for (Bookmark bookmark : list) {
			long timestampFromGator = bookmark.getTimestamp();
			// Bookmarks use group and channel 0, the title or an empty string as text, and the
			// bookmark's RGB as the colour.
			IAnalysisAnnotationsPerChannelReader.Value bookmarkValue = new IAnalysisAnnotationsPerChannelReader.Value(kernelThread.getVmUID(),
					AnnotationType.BOOKMARK,
					kernelThread.uid, timestampFromGator,
					0, null, 0, null, NullChecking.neverNullOr(bookmark.getTitle(), ""),
					RGBUtils.toInt(bookmark.getRGB()), null);

			process(annotations, exitTimes, stringAnnotate, activeChannels, logs, visualQueues, bookmarkValue);
		}
	}

	/**
	 * DEFAULT and RGB colours pass through unchanged, and TEMPLATE_n maps to cyclic colour n.
	 * ROTATE picks the next cyclic colour for string, visual and bookmark types, and keeps the
	 * given colour for the other types.
	 */
	private int mapColour(@NonNull AnnotationType type, int utid, int mappedGroup, int mappedChannel, int colour) {
		AnnotationColour.AnnotationColourClassification colourClassification = AnnotationColour.classify(colour);
		switch (colourClassification) {
		case DEFAULT:
		case RGB:
			return colour;
		case ROTATE: {
			switch (type) {
			case CHANNEL_NAME:
			case GROUP_NAME:
			case ERROR:
			case OPENCL:
				return colour;
			case STRING:
			case STRING_PUSH:
			case STRING_POP:
			case STRING_ASYNC: {
				// Keyed on the record's own utid, which can be -1 for records without a thread.
				TLongIntMap o = stringColourRotationCounter.get(utid);
				if (o == null) {
					o = new TLongIntHashMap(10, 0.5f, 0L, 0);
					stringColourRotationCounter.put(utid, o);
				}
				// Group goes in the high 32 bits and channel in the low 32. The masks stop sign
				// extension, so group 1 with channel -1 gives 0x00000001FFFFFFFF.
				long key = ((mappedGroup & 0xFFFFFFFFL) << 32) | (mappedChannel & 0xFFFFFFFFL);
				// Puts 0 on a key's first use and otherwise adds 1, so successive uses give 0, 1,
				// 2, 3, then 4 % 4 = 0. Storing the wrapped value keeps the count in the range 0
				// to 3.
				int result = o.adjustOrPutValue(key, 1, 0) % 4;
				o.put(key, result);
				return AnnotateVisual.getCyclicColor(result);
			}
			case VISUAL:
				// Incremented before use, so the first visual annotation gets cyclic colour 1 and
				// the fourth gets 0.
				visualColourRotationCounter = (visualColourRotationCounter + 1) % 4;
				return AnnotateVisual.getCyclicColor(visualColourRotationCounter);
			case BOOKMARK:
				markerColourRotationCounter = (markerColourRotationCounter + 1) % 4;
				return AnnotateVisual.getCyclicColor(markerColourRotationCounter);
			default:
				throw new AssertionError(type);
			}
		}
		case TEMPLATE_0:
			return AnnotateVisual.getCyclicColor(0);
		case TEMPLATE_1:
			return AnnotateVisual.getCyclicColor(1);
		case TEMPLATE_2:
			return AnnotateVisual.getCyclicColor(2);
		case TEMPLATE_3:
			return AnnotateVisual.getCyclicColor(3);
		default:
			throw new AssertionError(colourClassification);
		}
	}

	/**
	 * Handles one record. It returns false only for a string, visual or bookmark record timed
	 * after the capture duration, and true otherwise, including for dropped records. Exits earlier
	 * than this record are handled first, so their channels close in time order.
	 */
	private boolean process(@NonNull AnnotationDataStructure annotations, @NonNull Queue<ExitTime> exitTimes,
			@NonNull AnnotateString stringAnnotate, @NonNull Map<UniqueThread, TIntHashSet> activeChannels,
			@NonNull LittleEndianDataOutputStream logs,
			@NonNull Map<UniqueProcess, BlockingQueue<VisualAnnotationValue>> visualQueues,
			IAnalysisAnnotationsPerChannelReader.@NonNull Value annotationValue) throws Exception {
		// Free annotate.
		freeProcess(annotationValue.timestamp, exitTimes, stringAnnotate, activeChannels, logs);
		long timestampFromGator = annotationValue.timestamp;
		UniqueThread thread = mIUniqueIds.findThread(annotationValue.utid).orElse(null);

		// Move annotations which have no thread to kernel or idle thread.
		if (thread == null && annotationValue.utid == -1) {
			// A utid of -1 means the record has no thread, so it is given to an idle or kernel
			// thread of its VM.
			thread = findIdleOrKernelThreadFor(annotationValue.vmUID);
		}

		// Drop all other annotations.
		if (thread == null) {
			// With assertions disabled, the record is silently dropped.
			assert false;
			return true;
		}

		@NonNull
		AbstractPerVmId.PerVmNonUniqueTid nntid = (AbstractPerVmId.PerVmNonUniqueTid) thread.nonUid.getId();
		int utid = thread.uid;

		// String, visual and bookmark annotations.
		if (annotationValue.type == AnnotationType.STRING || annotationValue.type == AnnotationType.VISUAL
				|| annotationValue.type == AnnotationType.BOOKMARK) {

			long time = timestampFromGator;
			// Negative times are skipped. Times beyond the duration return false.
			if (time < 0) {
				return true;
			}
			if (time > mDuration) {
				return false;
			}

			long tick = getTick(timestampFromGator);

			String text = annotationValue.text;
			int mappedChannel = annotationValue.mappedChannel;
			@Nullable
			Integer originalChannel = annotationValue.originalChannel;
			byte[] visualData = annotationValue.visualData;
			int color = mapColour(annotationValue.type, annotationValue.utid, annotationValue.mappedGroup,
					annotationValue.mappedChannel, annotationValue.colour);

			// set progress for GUI update.
			progress((int) (100 * time / mDuration));

			// update image.
			String imageName = null;
			// Names the image from the VM, the padded thread ID, the padded time and the data's
			// extension. For example, VM 2, thread 42 and time 1234 give "2_00042_00001234"
			// followed by the extension.
			if (visualData != null) {
				// Update image name.
				imageName = String.format("%d_%05d_%08d%s", nntid.vmUID, nntid.id, time,
						ImageUtils.getImageDataExtension(visualData));
				if (!mAnnotateCreatedPath) {
					(new File(mOutputPath, "annotate/images")).mkdir();
					mAnnotateCreatedPath = true;
				}
				// If the write fails, the name becomes null, so no image ID or worker entry refers
				// to the file.
				try (OutputStream out = new BufferedOutputStream(
						new FileOutputStream(mOutputPath + "/annotate/images/" + imageName))) {
					out.write(visualData);
				} catch (IOException e) {
					// Ignore image writing error; continue without the image.
					imageName = null;
				}
			}

			// Replace possible extension .gz with nothing.
			String image = FilePath.getLeafName(imageName);
			// The image ID map stores the name without ".gz", so "a.png.gz" becomes "a.png", while
			// the file on disk and the visual worker keep the full name.
			if (image != null && image.endsWith(".gz")) {
				image = image.substring(0, image.length() - 3);
			}

			if (annotationValue.type == AnnotationType.VISUAL) {
				// handle visual annotate.

				UniqueProcess upid = thread.process;
				// One queue and one worker per process, created on first use.
				BlockingQueue<VisualAnnotationValue> annotationValues = visualQueues.get(upid);
				if (annotationValues == null) {
					annotationValues = new LinkedBlockingQueue<>();
					mAnnotateVisuals.add(new AnnotateVisual(mInputPath, mOutputPath, upid, this, mDuration, annotationValues));
					visualQueues.put(upid, annotationValues);
				}
				// put can block. An InterruptedException here ends the main loop through the
				// interrupted catch in process().
				annotationValues.put(new VisualAnnotationValue(time, color, text, imageName));
			}

			// Write to map.
			int messageID = getMessage(text, color);
			// When there is no visual data, the image is null and gets whatever ID the cache gives
			// null.
			int imageID = mImages.getID(image);

			// Output to logging.
			write(logs, time, annotationValue.type, utid, messageID, mappedChannel, imageID);
			// Bookmarks also go to the marker output.
			if (annotationValue.type == AnnotationType.BOOKMARK) {
				// Write annotation marker (bookmarks).
				mAnnotateMarker.write(time, color, text);
			} else if (annotationValue.type == AnnotationType.STRING) {
				// Start of string annotation.
				annotations.weakLink(utid, mappedChannel, 0, originalChannel);
				// Write string annotation ID map.
				stringAnnotate.write(tick, thread, messageID, mappedChannel);
				// A message ID above 0 opens or keeps the channel, and 0 ends it. A thread's exit
				// time is queued only when it first gets a set, so at most once per thread,
				// because the set stays in the map even after it empties.
				if (messageID > 0) {
					// Track this channel as active on the thread
					activeChannels.computeIfAbsent(thread, t -> {
						exitTimes.add(new ExitTime(t.getNonUid().getEndTime(), t));
						return new TIntHashSet();
					}).add(mappedChannel);
				} else {
					// ends of string annotation.
					TIntHashSet set = activeChannels.get(thread);
					if (set != null) {
						set.remove(mappedChannel);
					}
				}
			}
		} else if (annotationValue.type == AnnotationType.ERROR) {
			// print error instead of dump (The UTID of the process causing the
			// error)
			String text = annotationValue.text;
			// Error records become warnings that carry the thread and the timestamp.
			String errorMessage = String.format("utid=%d @%d: %s", utid, timestampFromGator, text);
			WarningItem item = new WarningItem(WarningType.ANNOTATE, WarningSeverity.MEDIUM, AnalysisMessages.ANNOTATE_ERROR, errorMessage);
			warning(item);
		} else if (annotationValue.type == AnnotationType.CHANNEL_NAME) {
			// channel name
			annotations.addChannelName(utid, annotationValue.mappedChannel, annotationValue.mappedGroup,
					annotationValue.text, annotationValue.originalGroup, annotationValue.originalChannel);
		} else if (annotationValue.type == AnnotationType.GROUP_NAME) {
			// group name
			annotations.addGroupName(utid, annotationValue.mappedGroup, annotationValue.text,
					annotationValue.originalGroup);
		} else {
			// AssertionError is not an Exception, so it escapes the general catch in process() and
			// propagates after the finally block runs.
			throw new AssertionError(annotationValue.type);
		}
		return true;
	}
}
