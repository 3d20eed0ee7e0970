/*
 * Builds a map from counter name to the chart and series names that counter may appear under, by
 * reading JSON alias files in a fixed order during initialise. Each later file's entry for a
 * counter replaces the earlier entry whole. getChartNames and getSeriesNames then look up that map
 * by the identifier's name field. The GPU-specific file is read only if GpuTypeProvider already
 * knows the GPU. Read failures become warnings and never stop the run.
 */
package com.belbelio.streamline.performanceadvisor.capturedata;

import com.belbelio.streamline.performanceadvisor.Application;
import com.belbelio.streamline.performanceadvisor.common.ProblemList;
import com.belbelio.streamline.performanceadvisor.counterseries.CounterIdentifier;
import com.belbelio.streamline.performanceadvisor.io.UserProvidedPath;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

/**
 * The chart and series names under which each counter can appear in a capture. The built-in
 * aliases come from counter_aliases.json beside this class, then from
 * counter_aliases_&lt;gpu&gt;.json for the capture's GPU, then from every .json file in the user's
 * alias directory; a later file replaces the aliases of the counters it names. Each file maps a
 * counter name to {"charts": [...], "series": [...]}.
 */
public class CounterNamesProvider extends Provider {

    /**
     * Base name of the bundled alias resources. For a GPU file name such as x_y_1, the GPU file is
     * counter_aliases_x_y_1.json.
     */
    private static final String BUILT_IN = "counter_aliases"; //$NON-NLS-1$

    /** The aliases of one counter, as stored in the files. */
    private static final class Aliases {
        /**
         * A counter entry that omits one of the keys keeps an empty list here; the getters still
         * guard against null.
         */
        List<String> charts = new ArrayList<>();
        List<String> series = new ArrayList<>();
    }

    /**
     * Gson needs this full generic type to read a file as a map from counter name to Aliases, not
     * to untyped maps.
     */
    private static final Type FILE_TYPE = new TypeToken<Map<String, Aliases>>() { }.getType();

    private final GpuTypeProvider gpuTypeProvider;
    private final UserProvidedPath customDirectory;
    /**
     * putAll replaces whole entries, so one counter's charts and series are never merged across
     * files.
     */
    private final Map<String, Aliases> aliases = new HashMap<>();
    private final Gson gson = new Gson();

    public CounterNamesProvider(CaptureData _captureData, GpuTypeProvider _gpuTypeProvider,
            UserProvidedPath _customDirectory) {
        super(_captureData);
        this.gpuTypeProvider = _gpuTypeProvider;
        this.customDirectory = _customDirectory;
    }

    @Override
    public ProblemList initialise() {
        ProblemList problems = new ProblemList();
        // Clearing first means a repeated initialise starts again from the bundled files instead
        // of keeping entries from an earlier run.
        aliases.clear();
        loadResource(BUILT_IN + ".json", problems); //$NON-NLS-1$
        // Read after the general file so that its entries win for the same counter.
        if (gpuTypeProvider.isKnown()) {
            loadResource(BUILT_IN + "_" + gpuTypeProvider.getGpuFileName() + ".json", problems); //$NON-NLS-1$ //$NON-NLS-2$
        }
        if (customDirectory != null) {
            // Files.list does not descend into subdirectories and holds the directory open until
            // closed, hence the try-with-resources.
            try (Stream<Path> files = Files.list(customDirectory.getAdjustedPath())) {
                // Sorting by path makes the load order repeatable, and the order decides which
                // file wins for a counter. If a.json and b.json both name a counter, b.json's
                // entry stands.
                files.filter(f -> f.toString().endsWith(".json")).sorted().forEach(f -> { //$NON-NLS-1$
                    try (Reader reader = Files.newBufferedReader(f, StandardCharsets.UTF_8)) {
                        load(reader);
                        Application.LOG.fine(() -> "Counter aliases read from " + f); //$NON-NLS-1$
                    } catch (IOException | JsonParseException e) {
                        problems.addWarning("Counter alias file " + f.getFileName() + " could not be read: " + e.getMessage(),
                                "Check the file is valid JSON.");
                    }
                });
            } catch (IOException e) {
                problems.addWarning("Counter alias directory " + customDirectory.getUserProvidedPath() + " could not be read.",
                        "Check the directory exists and can be read.");
            }
        }
        return problems;
    }

    private void loadResource(String _name, ProblemList _problems) {
        try (InputStream in = CounterNamesProvider.class.getResourceAsStream(_name)) {
            // A resource that is not bundled, such as one for a GPU without its own file, is
            // skipped without a warning.
            if (in != null) {
                load(new InputStreamReader(in, StandardCharsets.UTF_8));
            }
        } catch (IOException | JsonParseException e) {
            _problems.addWarning("Built-in counter aliases " + _name + " could not be read.", ""); //$NON-NLS-1$
        }
    }

    private void load(Reader _reader) {
        // An empty input makes Gson return null, which is ignored so the map is left unchanged.
        Map<String, Aliases> read = gson.fromJson(_reader, FILE_TYPE);
        if (read != null) {
            aliases.putAll(read);
        }
    }

    @Override
    public void execute() {
        // the aliases are read in initialise
    }

    public String[] getChartNames(CounterIdentifier _id) {
        // A counter with no entry, or an entry with a null list, gives an empty array rather than
        // null.
        Aliases found = aliases.get(_id.name);
        if (found == null || found.charts == null) {
            return new String[0];
        }
        return found.charts.toArray(new String[0]);
    }

    public String[] getSeriesNames(CounterIdentifier _id) {
        Aliases found = aliases.get(_id.name);
        if (found == null || found.series == null) {
            return new String[0];
        }
        return found.series.toArray(new String[0]);
    }
}
