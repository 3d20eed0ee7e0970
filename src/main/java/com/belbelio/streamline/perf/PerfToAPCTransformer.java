/*
 * Converts a perf data file into an APC capture: a binary frame stream plus session.xml,
 * captured.xml and counters.xml. A transformer wraps an IDataFile and a parsed EventsXml, which
 * create opens from a file and a provider. writeTo validates the input, derives PMU names,
 * attribute keys and event names, then walks every record twice. The first pass feeds the
 * cluster/core map, statistics and comm entry builders. The second pass writes the kept records
 * into size-capped frames and notes which attribute ids produced samples, which decides the
 * counters written and the warnings placed in counters.xml.
 */
package com.belbelio.streamline.perf;

import com.belbelio.streamline.analysis.gator.BacktraceProcessing;
import com.belbelio.streamline.capture.builder.apc.APCFrameBuilder;
import com.belbelio.eclipse.toolkit.utility.io.Compression;
import com.belbelio.streamline.common.utility.io.XMLGenerator;
import com.belbelio.streamline.perf.apc.EventsXml;
import com.belbelio.streamline.perf.data_file.DataFile;
import com.belbelio.streamline.perf.data_file.HeaderFlags;
import com.belbelio.streamline.perf.data_file.IDataFile;
import com.belbelio.streamline.perf.data_file.header_flag_values.EventDescription;
import com.belbelio.streamline.perf.data_file.header_flag_values.PmuMapping;
import com.belbelio.streamline.perf.data_file.header_flag_values.TracingData;
import com.belbelio.streamline.perf.misc.IEventsXMLProvider;
import com.belbelio.streamline.perf.misc.IParallelEventRecordProcessor;
import com.belbelio.streamline.perf.misc.IdToAttributeMap;
import com.belbelio.streamline.perf.records.EventAndPmuNames;
import com.belbelio.streamline.perf.records.EventAttribute;
import com.belbelio.streamline.perf.records.ReadFormat;
import com.belbelio.streamline.perf.records.RecordBlob;
import com.belbelio.streamline.perf.transform.CapturedCounter;
import com.belbelio.streamline.perf.transform.CapturedCounters;
import com.belbelio.streamline.perf.transform.ClusterCoreMapping;
import com.belbelio.streamline.perf.transform.CommEntry;
import com.belbelio.streamline.perf.transform.IPerfTransformMonitor;
import com.belbelio.streamline.protocol.capture.apc.io.APCCaptureFrameWriter;
import com.belbelio.streamline.protocol.capture.apc.io.IAPCCaptureFrameWriter;
import com.belbelio.utils.NullChecking;

import gnu.trove.map.TIntObjectMap;
import gnu.trove.map.TObjectIntMap;
import gnu.trove.map.hash.TIntObjectHashMap;
import gnu.trove.map.hash.TObjectIntHashMap;
import gnu.trove.set.TLongSet;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.IntFunction;
import java.util.function.ToIntFunction;
import java.util.stream.Collectors;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

//CHECKSTYLE:OFF
public class PerfToAPCTransformer implements Closeable {

	/**
	 * Collects, in one pass over the records, the earliest and latest sample timestamps and a
	 * count of records per attribute id; finish wraps them with a fixed rate of 1000 into a
	 * Statistics object.
	 */
	private static class StatsBuilder implements IParallelEventRecordProcessor<Statistics> {
		private final @NonNull IDataFile dataFile;
		/**
		 * Keyed by attribute id; each record whose sample id carries an id adds one to that id's
		 * count, starting from zero the first time the id is seen.
		 */
		private final @NonNull Map<Long, Long> eventCounters = new HashMap<>();
		private final long idBits;
		/**
		 * Index 0 holds the smallest time seen and index 1 the largest; they start at the opposite
		 * extremes so the first timed record sets both, and they keep those extremes if no record
		 * carries a time.
		 */
		private final long @NonNull [] result = { Long.MAX_VALUE, Long.MIN_VALUE };
		private final RecordBlob.@NonNull IIdToAttributeMap attributesById;

		public StatsBuilder(@NonNull IDataFile dataFile, long idBits,
				RecordBlob.@NonNull IIdToAttributeMap attributesById) {
			this.dataFile = dataFile;
			this.idBits = idBits;
			this.attributesById = attributesById;
		}

		@Override
		public @NonNull Statistics finish() {
			return new Statistics(result[0], result[1], 1000L, eventCounters);
		}

		@Override
		public void process(@NonNull RecordBlob r) throws InvalidPerfDataException, IOException, InterruptedException {
			// Records without a time or without an attribute id are still accepted; they just
			// leave the matching statistic unchanged.
			RecordBlob.SampleId sampleId = r.parseSampleId(dataFile.getByteOrder(), idBits, attributesById);
			Long time = sampleId.time;
			if (time != null) {
				result[0] = Math.min(result[0], time);
				result[1] = Math.max(result[1], time);
			}
			Long id = sampleId.getAttributeId();
			if (id != null) {
				Long oldValue = eventCounters.get(id);
				eventCounters.put(id, (oldValue != null ? oldValue : 0) + 1);
			}
		}
	}

	/**
	 * Support for compressing blocks that are multiples of 8 bytes.
	 */
	private static byte @NonNull [] compressPerfRecord(@NonNull RecordBlob record) throws IOException {
		// Precondition: the record length is a multiple of 8, otherwise an AssertionError is
		// thrown. Each 8-byte group is read as a little-endian long, e.g. bytes 01 02 00 00 00 00
		// 00 00 give 0x0201 = 513, and the longs are packed one after another.
		final byte @NonNull [] data = record.getBytes();
		if ((data.length & 7) != 0) {
			throw new AssertionError();
		}
		ByteArrayOutputStream result = new ByteArrayOutputStream();
		for (int i = 0; i < data.length; i += 8) {
			// Masking each byte with 0xFFL stops sign extension, so a byte 0x80 contributes 128
			// instead of a negative value that would set all the higher bits.
			long l = (data[i + 0] & 0xFFL) | (data[i + 1] & 0xFFL) << 8 | (data[i + 2] & 0xFFL) << 16
					| (data[i + 3] & 0xFFL) << 24 | (data[i + 4] & 0xFFL) << 32 | (data[i + 5] & 0xFFL) << 40
					| (data[i + 6] & 0xFFL) << 48 | (data[i + 7] & 0xFFL) << 56;
			Compression.packInt(l, result);
		}
		return NullChecking.neverNull(result.toByteArray());
	}

	/**
	 * Only captured.xml consults this check; counters.xml still lists every counter.
	 */
	private static boolean isExcludedCounter(@NonNull CapturedCounter counter) {
		EventAttribute attr = counter.getEventAttribute();
		// Exclude PERF_TYPE_SOFTWARE:PERF_COUNT_SW_CPU_CLOCK
		if (attr.getType() == 1L && attr.getConfig() == 0L) {
			return true;
		}
		// Exclude PERF_TYPE_SOFTWARE:PERF_COUNT_SW_DUMMY
		if (attr.getType() == 1 && attr.getConfig() == 9L) {
			return true;
		}
		return false;
	}

	/**
	 * Write captured.xml.
	 */
	private static void writeCapturedXml(@NonNull OutputStream outputStream, @NonNull String name, int cores,
			long sampleRate, @NonNull CapturedCounters capturedCounters, @NonNull Set<CapturedCounter> countersWithoutSamples) throws FileNotFoundException, IOException {
		// The generator is closed by try-with-resources even when writing fails.
		try (XMLGenerator capturedXml = new XMLGenerator(outputStream)) {
			capturedXml.startDocument();
			capturedXml.startTag("captured");
			capturedXml.addAttribute("version", 1);
			// Creation time in whole seconds, truncated by integer division, e.g. 5,999 ms becomes
			// 5.
			capturedXml.addAttribute("created", System.currentTimeMillis() / 1000);
			capturedXml.addAttribute("type", "Perf");
			capturedXml.addAttribute("protocol", 900);
			capturedXml.addAttribute("backtrace_processing", BacktraceProcessing.NONE.toString());
			capturedXml.addAttribute("is_perf_import", "yes");
			capturedXml.startEmptyTag("target");
			capturedXml.addAttribute("name", name);
			capturedXml.addAttribute("sample_rate", sampleRate);
			capturedXml.addAttribute("cores", cores);
			capturedXml.startTag("counters");
			for (CapturedCounter counter : capturedCounters.getMappings().values()) {
				// A counter is written only when it produced samples and is not one of the
				// excluded software events.
				if (!countersWithoutSamples.contains(counter) && !isExcludedCounter(counter)) {
					counter.writeCapturedXml(capturedXml);
				}
			}
			capturedXml.endTag(); // counters
			capturedXml.endTag(); // captured
			capturedXml.endDocument();
		}
	}

	private static void writeCommEntries(@NonNull IAPCCaptureFrameWriter frameWriter,
			@NonNull List<CommEntry> commEntries) throws IOException {
		// Frame code 11 starts with a packed 0, then each comm entry adds a packed 5, pid, tid and
		// two C strings for image and comm; an empty list still yields a frame holding just the
		// leading 0.
		APCFrameBuilder frameBuilder = new APCFrameBuilder(11);
		frameBuilder.writePacked32(0);
		for (final CommEntry entry : commEntries) {
			frameBuilder.writePacked32(5);
			frameBuilder.writePacked32(entry.getPid());
			frameBuilder.writePacked32(entry.getTid());
			frameBuilder.writeCString(entry.getImage());
			frameBuilder.writeCString(entry.getComm());
		}
		frameWriter.writeFrame(frameBuilder.getData());
	}

	private static void writeCountersXml(@NonNull OutputStream outputStream, @NonNull EventsXml eventsXml,
			@NonNull ClusterCoreMapping clusterCoreMap, @NonNull CapturedCounters capturedCounters, @NonNull Map<String, String> warningMessages) throws FileNotFoundException, IOException {
		try (XMLGenerator counterXml = new XMLGenerator(outputStream)) {
			counterXml.startDocument();
			counterXml.startTag("counters");
			for (CapturedCounter counter : capturedCounters.getMappings().values()) {
				counter.writeCountersXml(counterXml);
			}
			// Clusters, write only if all clusters are present. The clusters are determined by
			// name, from the events.xml
			int numClusters = clusterCoreMap.getClusterCount();
			String[] names = new String[numClusters];
			// Cluster output needs more than one cluster, so a single-cluster map goes straight to
			// the missing-cluster warning.
			boolean writeClusters = (numClusters > 1);
			// Stops at the first cluster whose name cannot be resolved from events.xml, e.g. with
			// three clusters and no name for cluster 1, writeClusters becomes false and neither
			// cluster nor cpu elements are written.
			for (int i = 0; writeClusters && i < numClusters; i++) {
				String name = clusterCoreMap.getClusterName(eventsXml, i);
				if (name != null) {
					names[i] = name;
				} else {
					writeClusters = false;
				}
			}
			if (writeClusters) {
				for (int i = 0; i < numClusters; i++) {
					counterXml.startEmptyTag("cluster");
					counterXml.addAttribute("id", i);
					counterXml.addAttribute("name", clusterCoreMap.getClusterName(eventsXml, i));
				}
				// Each core gets a cpu element pointing at its cluster index.
				for (int core : clusterCoreMap.getCoreToClusterMap().keys()) {
					int cluster = clusterCoreMap.getCoreToClusterMap().get(core);
					counterXml.startEmptyTag("cpu");
					counterXml.addAttribute("id", core);
					counterXml.addAttribute("cluster", cluster);
				}
			} else {
				// Added before the loop below, so this warning is written alongside any warnings
				// gathered earlier in writeTo.
				warningMessages.put(NullChecking.neverNull(PerfMessages.MISSING_CLUSTER_MAP_TITLE), NullChecking.neverNull(PerfMessages.MISSING_CLUSTER_MAP_MESSAGE));
			}
			for (Map.Entry<String, String> warning : warningMessages.entrySet()) {
				// Each warning becomes its own other_warnings element whose text is the title, a
				// newline, the message and a trailing "|".
				counterXml.startTag("other_warnings");
				counterXml.addText(warning.getKey() + "\n" + warning.getValue() + "|");
				counterXml.endTag();
			}
			counterXml.endTag(); // counters
			counterXml.endDocument();
		}
	}

	private static void writeEventsXml(@NonNull File apcDirectory, @NonNull IEventsXMLProvider eventsXmlProvider)
			throws FileNotFoundException, IOException {
		// Copies events.xml from the provider in 1 MiB chunks; read returns -1 at end of stream,
		// which ends the loop.
		byte[] buffer = new byte[1024 * 1024];
		int bytesRead = 0;
		try (InputStream inputStream = eventsXmlProvider.getEventsXmlInputStream();
				FileOutputStream outputStream = new FileOutputStream(new File(apcDirectory, "events.xml"));) {
			while ((bytesRead = inputStream.read(buffer)) >= 0) {
				outputStream.write(buffer, 0, bytesRead);
			}
		}
	}

	private static void writePerfAttributeKeys(@NonNull IAPCCaptureFrameWriter frameWriter,
			@NonNull ToIntFunction<@NonNull EventAttribute> keys,
			@NonNull Map<@NonNull EventAttribute, @NonNull TLongSet> attributes) throws IOException {
		// Frame code 11 with a packed 0, then for each attribute with ids a packed 2, the id count
		// and each id paired with the attribute's key, e.g. ids {40, 41} with key 16 give 2, 2,
		// 40, 16, 41, 16.
		APCFrameBuilder frameBuilder = new APCFrameBuilder(11);
		frameBuilder.writePacked32(0);
		for (Map.Entry<@NonNull EventAttribute, @NonNull TLongSet> entry : attributes.entrySet()) {
			int key = keys.applyAsInt(entry.getKey());
			long[] ids = entry.getValue().toArray();
			// Attributes with no ids add nothing, so if none have ids the frame holds only the
			// leading 0.
			if (ids.length > 0) {
				frameBuilder.writePacked32(2);
				frameBuilder.writePacked32(ids.length);
				for (long id : ids) {
					frameBuilder.writePacked64(id);
					frameBuilder.writePacked32(key);
				}
			}
		}
		frameWriter.writeFrame(frameBuilder.getData());
	}

	private static void writePerfAttributes(@NonNull IAPCCaptureFrameWriter frameWriter,
			@NonNull ToIntFunction<@NonNull EventAttribute> keys,
			@NonNull Collection<@NonNull EventAttribute> attributes) throws IOException {
		// Frame code 11 with a packed 0, then for each attribute a packed 1, the attribute's own
		// serialized form and its key; the key function must be the same one used for the key
		// frame and CapturedCounters so ids and names line up.
		APCFrameBuilder frameBuilder = new APCFrameBuilder(11);
		frameBuilder.writePacked32(0);
		for (EventAttribute attr : attributes) {
			int key = keys.applyAsInt(attr);
			frameBuilder.writePacked32(1);
			attr.write(frameBuilder.asDataOutput());
			frameBuilder.writePacked32(key);
		}
		frameWriter.writeFrame(frameBuilder.getData());
	}

	private static void writePerfRecord(@NonNull APCFrameBuilder frameBuilder, @NonNull IDataFile dataFile, long idBits,
			RecordBlob.@NonNull IIdToAttributeMap attributesById, @NonNull RecordBlob record)
			throws IOException, InvalidPerfDataException {
		// Only record types below 64 are written; other records leave the frame builder untouched.
		if (record.getHeader().getType() < 64) {
			RecordBlob.SampleId sampleId = record.parseSampleId(dataFile.getByteOrder(), idBits, attributesById);
			// A sample id without a CPU falls back to core 0.
			int core = sampleId.cpu != null ? sampleId.cpu : 0;
			frameBuilder.writePacked32(core);
			final byte @NonNull [] recordData = compressPerfRecord(record);
			// The compressed length is written as a fixed-width int ahead of the packed bytes, so
			// a reader knows where this record ends; it is not the original record size.
			frameBuilder.asDataOutput().writeInt(recordData.length);
			frameBuilder.write(recordData);
		}
	}

	/**
	 * Write session.xml.
	 */
	private static void writeSessionXml(@NonNull OutputStream outputStream, @Nullable String targetAddress)
			throws FileNotFoundException, IOException {
		try (XMLGenerator sessionXml = new XMLGenerator(outputStream)) {
			sessionXml.startDocument();
			sessionXml.startTag("session");
			sessionXml.addAttribute("version", 1);
			sessionXml.addAttribute("call_stack_unwinding", "yes");
			sessionXml.addAttribute("parse_debug_info", "yes");
			sessionXml.addAttribute("high_resolution", "no");
			sessionXml.addAttribute("buffer_mode", "streaming");
			sessionXml.addAttribute("sample_rate", "normal");
			// The host name from the perf header serves as the target address, or "unknown" when
			// the header lacks it.
			sessionXml.addAttribute("target_address", (targetAddress != null) ? targetAddress : "unknown");
			sessionXml.addAttribute("live_rate", 100);
			sessionXml.addAttribute("mali_timeline_layer_driver", "auto");
			sessionXml.endTag(); // session
			sessionXml.endDocument();
		}
	}

	private static void writeSummaryFrame(@NonNull IAPCCaptureFrameWriter frameWriter, long timestamp)
			throws IOException {
		// Summary frame code 1: a packed 1, a fixed test string, the earliest timestamp twice, a
		// zero, "nosync" and two empty strings.
		APCFrameBuilder frameBuilder = new APCFrameBuilder(1);
		frameBuilder.writePacked32(1);
		frameBuilder.writeString("1\n2\r\n3\r4\n\r5"); // invalid characters check
		frameBuilder.writePacked64(timestamp);
		frameBuilder.writePacked64(timestamp);
		frameBuilder.writePacked64(0L);
		frameBuilder.writeString("nosync");
		frameBuilder.writeString("");
		frameBuilder.writeString("");
		frameWriter.writeFrame(frameBuilder.getData());
	}

	private static void writeTracepointFormat(int code, @NonNull APCFrameBuilder frameBuilder,
			TracingData.@Nullable FileRecord event) throws IOException {
		// A null file or one with empty contents is skipped entirely, so neither its code nor its
		// string is written.
		if (event != null && !event.getContents().isEmpty()) {
			frameBuilder.writePacked32(code);
			frameBuilder.writeCString(event.getContents());
		}
	}

	private static void writeTracepointFormats(@NonNull IAPCCaptureFrameWriter frameWriter,
			@NonNull TracingData tracingData) throws IOException {
		// All formats share one code-11 frame with a leading packed 0: kallsyms under 9, the page
		// header under 11, the event header under 12, then every tracepoint and ftrace format
		// under 3, in that order.
		APCFrameBuilder frameBuilder = new APCFrameBuilder(11);
		frameBuilder.writePacked32(0);
		writeTracepointFormat(9, frameBuilder, tracingData.getKallsyms());
		writeTracepointFormat(11, frameBuilder,
				tracingData.getHeaderPage().getFile());
		writeTracepointFormat(12, frameBuilder,
				tracingData.getHeaderEvent().getFile());
		for (TracingData.TracepointRecord tracepoint : tracingData.getEventRecords()) {
			for (TracingData.FileRecord event : tracepoint.getEvents()) {
				writeTracepointFormat(3, frameBuilder, event);
			}
		}
		for (TracingData.FileRecord ftrace : tracingData.getFtraceRecords()) {
			writeTracepointFormat(3, frameBuilder, ftrace);
		}
		frameWriter.writeFrame(frameBuilder.getData());
	}

	public static @NonNull PerfToAPCTransformer create(@NonNull File inputFile,
			@NonNull IEventsXMLProvider exProvider) throws IOException, InvalidPerfDataException {
		// The events stream is closed when create returns, so EventsXml has to read what it needs
		// during construction.
		try (InputStream eventsStream = exProvider.getEventsXmlInputStream()) {
			DataFile dataFile = new DataFile(inputFile);
			// If construction fails, e.g. when validateSampleType throws, the data file is closed
			// before rethrowing; on success the transformer owns it and close releases it.
			try {
				return new PerfToAPCTransformer(dataFile, new EventsXml(eventsStream));
			} catch (Throwable t) {
				dataFile.close();
				throw t;
			}
		}
	}

	/**
	 * Byte threshold for flushing a record frame; it is checked after each record, so a frame can
	 * exceed it by up to one record.
	 */
	private static final int FRAME_BUILDER_SIZE_LIMIT = 64 * 1024;
	private final @NonNull EventsXml eventsXml;
	private final @NonNull IDataFile dataFile;
	/**
	 * Sample type bits shared by all attributes, or null when validateSampleType finds none;
	 * validate rejects the null case before writeTo unwraps it.
	 */
	private final @Nullable Long sharedSampleTypeBits;
	/**
	 * Keyed by warning title, so a later warning with the same title replaces the earlier message;
	 * the entries are written into counters.xml at the end of writeTo.
	 */
	private final @NonNull Map<String, String> warningMessages = new HashMap<>();

	public PerfToAPCTransformer(@NonNull IDataFile inputFile, @NonNull EventsXml eventsXml)
			throws InvalidPerfDataException {
		this.eventsXml = eventsXml;
		this.dataFile = inputFile;
		this.sharedSampleTypeBits = EventAttribute.validateSampleType(this.dataFile.getAttributes().keySet());
	}

	/**
	 * Checks run in order and the first failure throws: tracepoint attributes without a tracing
	 * data header, no shared sample type bits, then per attribute the 0x4 bit, the sample_id_all
	 * flag and a way to derive counts.
	 */
	public void validate() throws InvalidPerfDataException, IOException {
		// Tracepoint events require tracing data
		if (!dataFile.isHeaderFlagSet(HeaderFlags.HEADER_TRACING_DATA)) {
			for (EventAttribute attribute : this.dataFile.getAttributes().keySet()) {
				if (attribute.getType() == 2) {
					throw new InvalidPerfDataException(InvalidPerfDataException.Reason.MISSING_HEADER_TRACING_DATA);
				}
			}
		}
		// Must have valid sharedSampleTypeBits.
		if (sharedSampleTypeBits == null) {
			throw new InvalidPerfDataException(InvalidPerfDataException.Reason.CANNOT_DECODE_ID);
		}
		for (EventAttribute attr : this.dataFile.getAttributes().keySet()) {
			// Check for required cmdline argument -T
			if ((attr.getSampleType() & 0x4L) == 0) {
				throw new InvalidPerfDataException(InvalidPerfDataException.Reason.MISSING_CMDLINE_ARG_T);
			}
			// Must have sample_id_all.
			if (!attr.isFlagSet(EventAttribute.Flags.SAMPLE_ID_ALL)) {
				throw new InvalidPerfDataException(InvalidPerfDataException.Reason.NO_SAMPLE_ID_ALL);
			}
			// Every event must have PERF_SAMPLE_READ, a frequency with PERF_SAMPLE_PERIOD,
			// or a fixed sample period
			boolean isSampleReadAvailable = ((attr.getSampleType() & 0x10L) != 0)
					|| attr.getType() == 2;
			boolean isFreqAndPeriodAvailable = attr.isFlagSet(EventAttribute.Flags.FREQ)
					&& ((attr.getSampleType() & 0x100L) != 0);
			boolean isEBS = !attr.isFlagSet(EventAttribute.Flags.FREQ) && attr.getSampleFreqOrPeriod() != 0;
			// An attribute with FREQ set, no 0x100 bit, no 0x10 bit and a type other than 2 fails;
			// with FREQ clear and a nonzero period such as 1000 it passes as a fixed period; type
			// 2 always passes this check.
			if (!isSampleReadAvailable && !isFreqAndPeriodAvailable && !isEBS) {
				throw new InvalidPerfDataException(InvalidPerfDataException.Reason.NO_SAMPLE_TYPE_READ_OR_FREQ_PERIOD);
			}
		}
	}

	public void writeTo(@NonNull File apcDirectory, @NonNull IPerfTransformMonitor monitor)
			throws IOException, InvalidPerfDataException, InterruptedException {
		// Only the last path element is created, so a missing parent makes mkdir fail and raises
		// the IOException; an existing directory is reused and its three XML files are truncated
		// when opened.
		if (!apcDirectory.exists()) {
			if (!apcDirectory.mkdir()) {
				throw new IOException("Could not make output directory " + apcDirectory);
			}
		}
		// The frame writer and the three streams are closed in reverse order after writing, even
		// on failure.
		try (APCCaptureFrameWriter frameWriter = new APCCaptureFrameWriter(apcDirectory);
				FileOutputStream sessionXml = new FileOutputStream(new File(apcDirectory, "session.xml"));
				FileOutputStream capturedXml = new FileOutputStream(new File(apcDirectory, "captured.xml"));
				FileOutputStream countersXml = new FileOutputStream(new File(apcDirectory, "counters.xml"));) {
			writeTo(frameWriter, sessionXml, capturedXml, countersXml, monitor);
		}
	}

	public void writeTo(@NonNull IAPCCaptureFrameWriter frameWriter, @NonNull OutputStream sessionXml,
			@NonNull OutputStream capturedXml, @NonNull OutputStream counterXml, @NonNull IPerfTransformMonitor monitor)
			throws IOException, InvalidPerfDataException, InterruptedException {
		// Each stage reports progress before it starts; the two record passes set the total to the
		// record count and tick once per record.
		monitor.setProgress(IPerfTransformMonitor.ProgressStage.VALIDATING_INPUT, 1);
		validate();
		// validate has already thrown if the shared bits were null.
		long idBits = NullChecking.neverNull(sharedSampleTypeBits);
		monitor.setProgress(IPerfTransformMonitor.ProgressStage.MAPPING_ATTRIBUTES_TO_IDS, 1);
		RecordBlob.IIdToAttributeMap attributesById = new IdToAttributeMap(dataFile.getAttributes());
		IntFunction<@NonNull String> pmuNames = getPmuNames();
		// Keys are computed once and shared by the attribute frame, the key frame and
		// CapturedCounters so all three agree; another getKeys call would build a separate map.
		ToIntFunction<@NonNull EventAttribute> keys = getKeys();
		Map<@NonNull EventAttribute, @NonNull String> attributeNames = getAttributeNames(pmuNames);
		monitor.setProgress(IPerfTransformMonitor.ProgressStage.COUNT_EVENT_RECORDS, 1);
		long numberOfRecords = dataFile.getNumberOfRecords();
		monitor.setProgress(IPerfTransformMonitor.ProgressStage.EXAMINE_RECORDS, numberOfRecords);
		ClusterCoreMapping.ClusterCoreMappingBuilder clusterCoreMapBuilder = new ClusterCoreMapping.ClusterCoreMappingBuilder(
				dataFile, idBits, attributesById, pmuNames);
		CommEntry.CommEntryBuilder commEntriesBuilder = new CommEntry.CommEntryBuilder(dataFile, idBits, attributesById);
		StatsBuilder statsBuilder = new StatsBuilder(dataFile, idBits, attributesById);
		// First pass: each record goes to all three builders in this order, and their results are
		// read only after the pass, through finish.
		dataFile.processRecords(r -> {
			clusterCoreMapBuilder.process(r);
			statsBuilder.process(r);
			commEntriesBuilder.process(r);
			monitor.incProgress();
		});
		ClusterCoreMapping clusterCoreMap = clusterCoreMapBuilder.finish();
		Statistics stats = statsBuilder.finish();
		List<CommEntry> commEntries = commEntriesBuilder.finish();
		CapturedCounters capturedCounters = new CapturedCounters(monitor, pmuNames, attributeNames.entrySet(), keys,
				eventsXml, clusterCoreMap);
		monitor.setProgress(IPerfTransformMonitor.ProgressStage.PARSING_TRACING_DATA, 1);
		TracingData tracingData = dataFile.getHeaderFlagValue(HeaderFlags.HEADER_TRACING_DATA);
		monitor.setProgress(IPerfTransformMonitor.ProgressStage.WRITING_APC, numberOfRecords);
		// Collects attribute ids seen in sample and read records; it may hold null when a sample
		// has no attribute id.
		final Set<@Nullable Long> attributeIdsWithSamples = new HashSet<>();
		// Output APC frames
		writeSummaryFrame(frameWriter, stats.getEarliestTimestamp());
		writePerfAttributes(frameWriter, keys, dataFile.getAttributes().keySet());
		writePerfAttributeKeys(frameWriter, keys, dataFile.getAttributes());
		if (tracingData != null) {
			writeTracepointFormats(frameWriter, tracingData);
		}
		writeCommEntries(frameWriter, commEntries);
		// The one-element array lets the lambda replace the builder; null means no frame is open,
		// and the next kept record starts a new code-12 builder.
		final APCFrameBuilder @NonNull[] frameBuilder = new APCFrameBuilder[1];
		dataFile.processRecords(record -> {
			monitor.incProgress();
			if (!removePerfRecord(record, idBits, attributesById)) {
				if (frameBuilder[0] == null) {
					frameBuilder[0] = new APCFrameBuilder(12);
				}
				writePerfRecord(NullChecking.neverNull(frameBuilder[0]), dataFile, idBits, attributesById, record);
				// A builder at 65,000 bytes that receives a 1,000-byte record is flushed at 66,000
				// bytes, and the following record opens a new frame.
				if (frameBuilder[0].size() > FRAME_BUILDER_SIZE_LIMIT) {
					frameWriter.writeFrame(frameBuilder[0].getData());
					frameBuilder[0] = null;
				}
				// For type 9, every id in the read format counts as sampled; without a read
				// format, the attribute's own id counts only when the 0x100 bit is set or a
				// nonzero fixed period is configured.
				if (record.getHeader().getType() == 9) {
					RecordBlob.SampleRecord sample = record.parseSampleRecord(dataFile.getByteOrder(), idBits,
							attributesById);
					EventAttribute attribute = sample.attribute;
					Long attributeId = sample.getAttributeId();
					ReadFormat readFormat = sample.getReadFormat();
					if (readFormat != null) {
						for (long id : readFormat.getIds()) {
							attributeIdsWithSamples.add(id);
						}
					} else if (attribute != null && (((attribute.getSampleType() & 0x100L) != 0)
							|| (attribute.getSampleFreqOrPeriod() != 0))) {
						attributeIdsWithSamples.add(attributeId);
					}
				} else if (record.getHeader().getType() == 8) {
					// For type 8, the payload after its first 8 bytes is decoded with the
					// attribute's read format, and every id in it counts as sampled; records with
					// no matching attribute are ignored.
					RecordBlob.SampleId id = record.parseSampleId(dataFile.getByteOrder(), idBits, attributesById);
					EventAttribute attribute = id.attribute;
					if (attribute != null) {
						ByteBuffer buffer = dataFile.createByteBuffer(record.getPayload());
						buffer.position(8); // skip reported pid/tid
						ReadFormat readFormat = new ReadFormat(id.getAttributeId(), attribute.getReadFormat(),
								buffer::getLong);
						for (long readId : readFormat.getIds()) {
							attributeIdsWithSamples.add(readId);
						}
					}
				}
			}
		});
		// Flushes the last partial frame; if no record was kept, no record frame is written at
		// all.
		if (frameBuilder[0] != null) {
			frameWriter.writeFrame(frameBuilder[0].getData());
		}
		// Has to run before writeCapturedXml, which needs the returned set, and before
		// writeCountersXml, which writes the warning it may add.
		Set<CapturedCounter> countersWithoutSamples = addUnusedCounterWarnings(capturedCounters, attributesById, attributeIdsWithSamples);
		writeSessionXml(sessionXml, dataFile.getHeaderFlagValue(HeaderFlags.HEADER_HOSTNAME));
		writeCapturedXml(capturedXml, dataFile.getTargetName(), clusterCoreMap.getCoreCount(), stats.getSampleRate(),
				capturedCounters, countersWithoutSamples);
		writeCountersXml(counterXml, eventsXml, clusterCoreMap, capturedCounters, warningMessages);
	}

	private void addCountersWarning(@NonNull String title, @NonNull String message, @NonNull Set<CapturedCounter> countersWithoutSamples) {
		// Counters are reduced to unique display titles and sorted; names are joined with ", "
		// except before the last, which gets " " + PerfMessages.AND + " ", e.g. c, a, b give "a,
		// b" then AND then "c", and a single title stands alone.
		List<String> sortedNames = new ArrayList<>(countersWithoutSamples.stream().map(v -> v.getDisplayTitle()).collect(Collectors.toSet()));
		sortedNames.sort((a, b) -> a.compareTo(b));
		StringBuilder counterNames = new StringBuilder();
		for (int i = 0; i < sortedNames.size(); i++) {
			if (i > 0) {
				if (i < sortedNames.size() - 1) {
					counterNames.append(", ");
				} else {
					counterNames.append(" " + PerfMessages.AND + " ");
				}
			}
			counterNames.append(sortedNames.get(i));
		}
		// The joined names are the first argument to MessageFormat.format, so they appear where
		// the message has {0}.
		addWarning(title, NullChecking.neverNull(MessageFormat.format(message, counterNames)));
	}

	private @NonNull Set<CapturedCounter> addUnusedCounterWarnings(@NonNull CapturedCounters capturedCounters, RecordBlob.@NonNull IIdToAttributeMap attributesById,
			@NonNull Set<@Nullable Long> attributeIdsWithSamples) throws InvalidPerfDataException {
		// Find counters that have no associated samples
		Map<EventAttribute, CapturedCounter> map = capturedCounters.getMappings();
		// Starts from every counter and removes each one whose attribute produced a sampled id;
		// removing a counter that is not in the set changes nothing.
		Set<CapturedCounter> countersWithoutSamples = new HashSet<>(map.values());
		for (Long id : attributeIdsWithSamples) {
			EventAttribute event = attributesById.getEventAttributeById(id);
			countersWithoutSamples.remove(map.get(event));
		}
		// Tracepoint counters that sample raw data are not reported as missing samples.
		for (EventAttribute event : map.keySet()) {
			if (event.getType() == 2 && ((event.getSampleType() & 0x400L) != 0)) {
				countersWithoutSamples.remove(map.get(event));
			}
		}
		// The warning is added only when some counter is left; the returned set also keeps those
		// counters out of captured.xml.
		if (!countersWithoutSamples.isEmpty()) {
			addCountersWarning(NullChecking.neverNull(PerfMessages.COUNTERS_WITHOUT_SAMPLES_TITLE), NullChecking.neverNull(PerfMessages.COUNTERS_WITHOUT_SAMPLES_MESSAGE), countersWithoutSamples);
		}
		return countersWithoutSamples;
	}

	private void addWarning(@NonNull String title, @NonNull String message) {
		// A warning with an existing title overwrites the earlier message.
		warningMessages.put(title, message);
	}

	/**
	 * Determine if the Perf record should be removed from the APC stream.
	 */
	private boolean removePerfRecord(@NonNull RecordBlob r, long idBits,
			RecordBlob.@NonNull IIdToAttributeMap attributesById) throws InvalidPerfDataException {
		// For type 7, four 4-byte ints are skipped and the 8-byte time at offset 16 is read; a
		// time of 0 drops the record.
		if (r.getHeader().getType() == 7) {
			ByteBuffer buffer = dataFile.createByteBuffer(r.getPayload());
			buffer.getInt();
			buffer.getInt();
			buffer.getInt();
			buffer.getInt();
			long time = buffer.getLong();
			if (time == 0) {
				return true;
			}
		} else if (r.getHeader().getType() == 3) {
			RecordBlob.SampleId id = r.parseSampleId(dataFile.getByteOrder(), idBits, attributesById);
			// A missing time becomes Long.MIN_VALUE, so only an explicit zero time drops the
			// record by time; otherwise the record is dropped when no attribute matched its id.
			long timestamp = id.time != null ? id.time.longValue() : Long.MIN_VALUE;
			if (timestamp == 0) {
				return true;
			} else if (id.attribute == null) {
				return true;
			}
		}
		// Records of every other type are kept.
		return false;
	}

	/**
	 * Name precedence: event descriptions first, simpleperf entries overwrite them, and the lookup
	 * table fills only attributes still unnamed, so every attribute ends up with a name.
	 */
	private @NonNull Map<@NonNull EventAttribute, @NonNull String> getAttributeNames(@NonNull IntFunction<@NonNull String> pmuNames)
			throws IOException {
		Set<@NonNull EventAttribute> attributes = this.dataFile.getAttributes().keySet();
		Map<@NonNull EventAttribute, @NonNull String> result = new HashMap<>();
		// From perf header, event description
		List<@NonNull EventDescription> eventDescriptions = dataFile.getHeaderFlagValue(HeaderFlags.HEADER_EVENT_DESC);
		if (eventDescriptions != null) {
			eventDescriptions.stream().filter(e -> attributes.contains(e.getAttr()))
					.forEach(e -> result.put(e.getAttr(), e.getName()));
		}
		// From perf header, simple perf info
		Map<@NonNull String, @NonNull String> simplePerfMeta = dataFile
				.getHeaderFlagValue(HeaderFlags.HEADER_SIMPLEPERF_META_INFO);
		if (simplePerfMeta != null) {
			String eventTypeInfo = simplePerfMeta.get("event_type_info");
			if (eventTypeInfo != null) {
				try {
					Map<EventAndPmuNames.TypeAndConfig, @NonNull String> typeConfigMap = new HashMap<>();
					// Each line must be name,type,config, e.g. "cycles,0,0" maps type 0, config 0
					// to "cycles"; a wrong part count or an unparsable number
					// (NumberFormatException is an IllegalArgumentException) becomes
					// BAD_META_INFO_EVENT_TYPE_INFO, and split drops a trailing empty line.
					for (String line : eventTypeInfo.split("\n")) {
						@NonNull String[] parts = line.split(",");
						if (parts.length != 3) {
							throw new IllegalArgumentException();
						}
						String name = parts[0];
						int type = Integer.parseUnsignedInt(parts[1]);
						long config = Long.parseUnsignedLong(parts[2]);
						typeConfigMap.put(new EventAndPmuNames.TypeAndConfig(type, config), name);
					}
					attributes.stream().forEach(a -> {
						String name = typeConfigMap.get(a.getTypeAndConfig());
						if (name != null) {
							result.put(a, name);
						}
					});
				} catch (IllegalArgumentException e) {
					throw new InvalidPerfDataException(InvalidPerfDataException.Reason.BAD_META_INFO_EVENT_TYPE_INFO);
				}
			}
		}
		// From lookup table, mapped to best fit processor type
		String arch = dataFile.getHeaderFlagValue(HeaderFlags.HEADER_ARCH);
		// The lookup uses the arch header value, which may be null, together with the PMU name
		// function.
		attributes.stream().filter(a -> !result.containsKey(a)).forEach(
				a -> result.put(a, EventAndPmuNames.getEventName(a.getTypeAndConfig(), arch, pmuNames)));
		return result;
	}

	private @NonNull IntFunction<@NonNull String> getPmuNames() throws IOException {
		// Find PMU type to PMU name mappings as currently listed in the perf header.
		// This should contain all the mappings we might need.
		List<@NonNull PmuMapping> pmuMappings = dataFile.getHeaderFlagValue(HeaderFlags.HEADER_PMU_MAPPINGS);
		TIntObjectMap<String> map = new TIntObjectHashMap<>();
		if (pmuMappings != null) {
			for (PmuMapping pmu : pmuMappings) {
				// A repeated type with the same name is accepted; a different name throws an
				// IOException naming both.
				String prev = map.put(pmu.getType(), pmu.getName());
				if (prev != null && !prev.equals(pmu.getName())) {
					throw new IOException(
							"Conflicting names '" + prev + "' and '" + pmu.getName() + "' for type " + pmu.getType());
				}
			}
		}
		// The header mapping takes priority, and types it lacks fall back to
		// EventAndPmuNames.getPmuName.
		return (pmuType) -> {
			String name = map.get(pmuType);
			if (name != null) {
				return name;
			} else {
				return EventAndPmuNames.getPmuName(pmuType);
			}
		};
	}

	/**
	 * Keys start at 16 and rise by one per attribute in key-set iteration order, e.g. three
	 * attributes get 16, 17 and 18; an attribute missing from the map yields the map's no-entry
	 * value.
	 */
	private @NonNull ToIntFunction<@NonNull EventAttribute> getKeys() {
		// Key is used to define an index in the APC frame output, used later to pair
		// events with event names.
		int key = 16;
		TObjectIntMap<EventAttribute> map = new TObjectIntHashMap<>();
		for (@NonNull EventAttribute entry : dataFile.getAttributes().keySet()) {
			map.put(entry, key++);
		}
		return map::get;
	}

	@Override
	public void close() throws IOException {
		// Closes only the data file; the streams given to writeTo are closed by their callers or
		// by the File overload.
		dataFile.close();
	}
}
