/*
 * Maps a capture folder to the layout of its db directory and builds the readers and writers for
 * each part of it. Every path helper except getCorePath starts from getPath, so all tables sit
 * under "<folder>/db". A database is valid when the state tag in db/state.xml has a version
 * attribute equal to CURRENT_VERSION and has a community_edition attribute exactly when the
 * gatekeeper reports that license. checkVersion relies on that test to decide whether to wipe an
 * existing db directory. Several reader factories open the state reader on a best-effort basis and
 * pass null when that fails.
 */
package com.belbelio.streamline.analysis.database;

import com.belbelio.eclipse.toolkit.utility.io.FileUtils;
import com.belbelio.eclipse.toolkit.utility.io.XMLParser;
import com.belbelio.streamline.analysis.model.CoreRecord;
import com.belbelio.streamline.analysis.model.CounterRecord;
import com.belbelio.streamline.gatekeeper.Gatekeeper;
import com.belbelio.streamline.model.annotation.AnnotationDataStructure;

import gnu.trove.TIntObjectHashMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;

public class Database {
	/**
	 * Appended to the capture folder. For example, "/tmp/cap" becomes "/tmp/cap/db", and paths
	 * such as "/tmp/cap/db/counters" are built on top of that.
	 */
	public static final String PATH = "/db";
	/**
	 * Upper bound on how many coreN.db tables DatabaseInputMerge probes for in one folder.
	 */
	public static final int CORE_LIMIT = 1024;
	public static final int SOURCE_CPU = 0;
	public static final int SOURCE_GPU_VERTEX = 1;
	public static final int SOURCE_GPU_FRAGMENT = 2;
	public static final int SOURCE_GPU_COMPUTE = 3;
	public static final String STATE_FILE = "state.xml";
	public static final String CORES_FILE = "cores.xml";
	public static final String CHANNELS_FILE = "channels.xml";

	public static final int COOKIE_IDLE = 0;
	public static final int COOKIE_KERNEL = -1;
	public static final int COOKIE_UNRESOLVED = -2;
	public static final int COOKIE_DISCARD = -3;

	/**
	 * Must equal the version attribute in state.xml for isValid to pass. Any other value makes
	 * checkVersion delete the whole db directory.
	 */
	protected static final int CURRENT_VERSION = 20130529;

	public static String getPath(String folder) {
		return folder + PATH;
	}

	protected static String getAnnotatePath(String folder) {
		return getPath(folder) + "/annotate";
	}

	protected static String getCountersPath(String folder) {
		return getPath(folder) + "/counters";
	}

	protected static String getEventsPath(String folder, String type) {
		return getPath(folder) + "/events/" + type;
	}

	protected static String getIdentifiersPath(String folder) {
		return getPath(folder) + "/identifiers";
	}

	public static String getImagePath(String folder, String type) {
		return getPath(folder) + "/images/" + type;
	}

	protected static String getPresentationPath(String folder) {
		return getPath(folder) + "/presentation.xml";
	}

	protected static String getRenamePath(String folder, String type) {
		return getPath(folder) + "/rename/" + type;
	}

	protected static String getSamplesPath(String folder, String client) {
		return getPath(folder) + "/samples/" + client;
	}

	/**
	 * Unlike the other helpers, this takes the folder as given, without adding "/db". For example,
	 * ("x/counters/c", 2) gives "x/counters/c/core2", and DatabaseInputMerge then appends ".db" to
	 * it.
	 */
	protected static String getCorePath(String folder, int core) {
		return folder + String.format("/core%d", core);
	}

	/**
	 * Returns true only when the state tag is found and both the license check and the version
	 * check pass. A missing state.xml, a parse error or a file with no state tag all end in false,
	 * because the exception is swallowed and the loop falls through.
	 */
	public static boolean isValid(String folderName, Gatekeeper gatekeeper) {
		folderName = getPath(folderName);
		XMLParser xml = null;
		try {
			xml = XMLParser.create(new File(folderName, STATE_FILE));
			String tag;
			while ((tag = xml.nextTag()) != null) {
				if ("state".equals(tag)) {
					boolean community = xml.hasAttribute("community_edition");
					int version = xml.getIntegerAttribute("version", 0);
					return (community == gatekeeper.hasCommunityEditionLicense()) &&
							(version == CURRENT_VERSION);
				}
				// Tags other than state are skipped, and the scan moves on to the next tag.
				xml.skip();
			}
		} catch (Exception err) {
		} finally {
			// Runs on every exit, including the early return from inside the loop, so the parser
			// is always closed.
			FileUtils.ignoredClose(xml);
		}

		return false;
	}

	/**
	 * Returns null both when the database fails isValid and when the state cannot be read, so
	 * callers cannot tell the two cases apart.
	 */
	public static String getName(String folderName, Gatekeeper gatekeeper) {
		if (!isValid(folderName, gatekeeper)) {
			return null;
		}

		try {
			StateReader stateReader = createStateReader(folderName);
			return stateReader.getName();
		} catch (Exception err) {
			return null;
		}
	}

	/**
	 * Returns true only for an existing db directory that is valid and was not asked to be
	 * deleted. An invalid or force-deleted database is wiped, recreated empty and reported as
	 * false. A missing db returns false without creating anything.
	 */
	public static boolean checkVersion(String folder,
			boolean deleteExistingDataDir, Gatekeeper gatekeeper) {
		File db = new File(Database.getPath(folder));
		if (db.exists() && db.isDirectory()) {
			if (!Database.isValid(folder, gatekeeper) || deleteExistingDataDir) {
				// Wipe out the database
				FileUtils.deleteDirectory(db);
				// Recreates the directory empty, so writers created afterwards find the db root
				// already there.
				db.mkdirs();
				return false;
			}
			return true;
		}
		return false;
	}

	public static AnnotateReader createAnnotateReader(String folder)
			throws IOException {
		StateReader stateReader = null;
		// If state cannot be read, the AnnotateReader still gets built, with a null state reader.
		try {
			stateReader = createStateReader(folder);
		} catch (Exception e) {
			// ignore
		}

		return new AnnotateReader(getAnnotatePath(folder), stateReader);
	}

	public static AnnotateWriter createAnnotateWriter(String folder,
			int coreCount) throws IOException {
		return new AnnotateWriter(getAnnotatePath(folder), coreCount);
	}

	public static ApplicationsReader createApplicationsReader(String folder)
			throws IOException {
		return new ApplicationsReader(getPath(folder));
	}

	public static ApplicationsWriter createApplicationsWriter(String folder) {
		return new ApplicationsWriter(getPath(folder));
	}

	public static CookiesReader createCookiesReader(String folder)
			throws IOException {
		return new CookiesReader(getPath(folder));
	}

	public static CookiesWriter createCookiesWriter(String folder) {
		return new CookiesWriter(getPath(folder));
	}

	public static CounterReader createCounterReader(String folder, String file)
			throws IOException {
		// Unlike the annotate, events and samples factories, this one does not guard
		// createStateReader, so a missing state.xml surfaces as an IOException.
		return new CounterReader(getCountersPath(folder) + "/" + file,
				createStateReader(folder));
	}

	public static CounterWriter createCounterWriter(String folder, int cores,
			CounterRecord counter) throws IOException {
		// Each counter gets its own directory under counters, named by counter.getCounter().
		// CounterWriter then creates one coreN.db table per core inside it.
		return new CounterWriter(
				getCountersPath(folder) + "/" + counter.getCounter(),
				cores, counter);
	}

	public static EventsReader createEventsReader(String folder, String event)
			throws IOException {
		StateReader stateReader = null;
		try {
			stateReader = createStateReader(folder);
		} catch (Exception e) {
			// ignore
		}

		return new EventsReader(getEventsPath(folder, event), stateReader);
	}

	public static EventsWriter createEventsWriter(String folder, String event,
			int coreCount, String description) throws IOException {
		return new EventsWriter(getEventsPath(folder, event), coreCount, description);
	}

	public static EventsChart createEventsChart(String folder, String event,
			int coreCount, String title, String[] names,
			String[] descriptions, int[] colors, boolean[] excludes,
			int[][] ids) {
		return new EventsChart(getEventsPath(folder, event), coreCount, title,
				names, descriptions, colors, excludes, ids);
	}

	public static EventsChart createEventsChart(String folder,
			String source, int coreCount) throws IOException {
		// This overload hands EventsChart the capture folder as well as the events path. The other
		// overload passes only the events path plus explicit chart data.
		return new EventsChart(folder, getEventsPath(folder, source), coreCount);
	}

	public static boolean hasSamples(String folder, String source) {
		// Only checks that the samples path exists, without opening or validating it.
		return new File(getSamplesPath(folder, source)).exists();
	}

	public static SamplesReader createSamplesReader(String folder, String source)
			throws IOException {
		// Both the cookies reader and the state reader are optional here. If either fails to open,
		// null is passed in its place.
		CookiesReader cookiesReader = null;
		try {
			cookiesReader = createCookiesReader(folder);
		} catch (Exception err) {
			// ignore
		}

		StateReader stateReader = null;
		try {
			stateReader = createStateReader(folder);
		} catch (Exception e) {
			// ignore
		}

		return new SamplesReader(getSamplesPath(folder, source), cookiesReader, stateReader);
	}

	public static SamplesWriter createSamplesWriter(String folder, String source,
			int coreCount) throws IOException {
		return new SamplesWriter(getSamplesPath(folder, source), coreCount);
	}

	public static StateReader createStateReader(String folder)
			throws IOException {
		return new StateReader(getPath(folder));
	}

	/**
	 * Builds a state reader from an inclusive time range alone, without reading any folder.
	 */
	public static StateReader createStateReader(long startInclusive,
			long endInclusive) {
		return new StateReader(startInclusive, endInclusive);
	}

	public static StateWriter createStateWriter(String folder,
			long captureStart, long startInclusive, long endInclusive,
			String name, String eventsCounter, Gatekeeper gatekeeper)
			throws IOException {
		return new StateWriter(getPath(folder), captureStart, startInclusive,
							   endInclusive, name, eventsCounter, gatekeeper);
	}

	public static CoresWriter createCoresWriter(String folder,
			TIntObjectHashMap<CoreRecord> cores) throws IOException {
		return new CoresWriter(getPath(folder), cores);
	}

	public static ChannelsWriter createChannelsWriter(String folder,
			AnnotationDataStructure channel) throws IOException {
		return new ChannelsWriter(getPath(folder), channel);
	}

	/**
	 * Returns the core count recorded by the events reader for one event type. A
	 * FileNotFoundException gives the default of 1, while other IOExceptions propagate. The reader
	 * is closed in finally on both paths.
	 */
	public static int getCoreCount(String folder, String event)
			throws IOException {
		EventsReader eventsReader = null;
		try {
			eventsReader = createEventsReader(folder, event);
			return eventsReader.getCoreCount();
		} catch (FileNotFoundException err) {
			// ignore
		} finally {
			if (eventsReader != null) {
				eventsReader.close();
			}
		}

		return 1;
	}

	public static int getCoreCount(String folder) throws IOException {
		// Passing "" yields the ".../db/events/" directory itself. Only its subdirectories are
		// treated as event types.
		File eventsPath = new File(getEventsPath(folder, ""));
		String[] eventsList = eventsPath.list(new FilenameFilter() {
			public boolean accept(File dir, String name) {
				return new File(dir, name).isDirectory();
			}
		});

		// Starts at 1 and keeps the largest per-event count. If the events directory is missing,
		// list returns null and the result stays 1.
		int coreCount = 1;
		if (eventsList != null) {
			for (String event : eventsList) {
				int eventCount = getCoreCount(folder, event);
				if (eventCount > coreCount) {
					coreCount = eventCount;
				}
			}
		}

		return coreCount;
	}
}
