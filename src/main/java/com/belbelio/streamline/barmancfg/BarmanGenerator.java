package com.belbelio.streamline.barmancfg;

import com.belbelio.streamline.barmancfg.configuration.BarmanConfiguration;
import com.belbelio.streamline.barmancfg.gen.BaseGenerator;
import com.belbelio.streamline.barmancfg.xml.BarmanConfigurationXML;
import com.belbelio.streamline.common.xml.pmus.EventsAndPmusXml;
import com.belbelio.streamline.common.xml.pmus.ProcessorPmu;
import com.belbelio.streamline.common.xml.pmus.ProcessorPmu.ArchitectureProfile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Generates the sources of the bare-metal agent from a barman configuration: each source template
 * shipped beside this class is copied to the output folder with its tokens replaced.
 */
public class BarmanGenerator extends BaseGenerator {
    /** The source templates, in the templates folder beside this class. */
    private static final @NonNull String @NonNull [] TEMPLATES = { "barman.h", "barman.c", "barman-custom-counters.h",
            "barman-custom-counters.c" };
    private static final String TEMPLATE_FOLDER = "templates/";
    private static final String BUILT_IN_PMUS_XML = "pmus.xml";
    private static final String BUILT_IN_EVENTS_XML = "events.xml";

    /**
     * The processors described by the pmus and events XML files, by CPU id, keeping only those of
     * the allowed profiles. A null path takes the file shipped beside this class; a null profile
     * set allows every profile.
     */
    public static @NonNull Map<@NonNull Integer, ProcessorPmu> getProcessorPmuConfigurations(@Nullable String pmusXmlPath,
            @Nullable String eventsXmlPath, @Nullable Set<ArchitectureProfile> allowedArchitectureProfiles)
            throws IOException {
        final Map<Integer, ProcessorPmu> all;
        try (InputStream pmus = open(pmusXmlPath, BUILT_IN_PMUS_XML);
                InputStream events = open(eventsXmlPath, BUILT_IN_EVENTS_XML)) {
            all = EventsAndPmusXml.load(pmus, events);
        }
        final Map<@NonNull Integer, ProcessorPmu> result = new TreeMap<>();
        for (Map.Entry<Integer, ProcessorPmu> entry : all.entrySet()) {
            if (allowedArchitectureProfiles == null
                    || allowedArchitectureProfiles.contains(entry.getValue().getProfile())) {
                result.put(entry.getKey(), entry.getValue());
            }
        }
        return result;
    }

    /**
     * Writes the agent's sources for the configuration file into outDir. An events or pmus path
     * given here takes precedence over the one the configuration names; without either, the files
     * shipped with the program are used. Warnings about the configuration go to standard error.
     */
    public static void generateAgent(@NonNull File config, @Nullable String eventsXml, @Nullable String pmusXml,
            @NonNull File outDir) throws Exception {
        final BarmanConfigurationXML.EventsAndPmusXmlPaths paths = BarmanConfigurationXML
                .getEventsAndPmusXmlPaths(config.getPath());
        final String pmusPath = pmusXml != null ? pmusXml : resolve(config, paths.pmusXmlPath);
        final String eventsPath = eventsXml != null ? eventsXml : resolve(config, paths.eventsXmlPath);
        final Map<@NonNull Integer, ProcessorPmu> pmus = getProcessorPmuConfigurations(pmusPath, eventsPath, null);
        final BarmanConfiguration configuration;
        try (InputStream stream = new FileInputStream(config)) {
            configuration = BarmanConfigurationXML.parse(stream, pmus, warning -> System.err.println(warning));
        }
        if (!outDir.isDirectory() && !outDir.mkdirs()) {
            throw new IOException("Unable to create " + outDir.getAbsolutePath());
        }
        new BarmanGenerator().writeSources(configuration, outDir);
    }

    public static @Nullable String resolve(@NonNull File config, @Nullable String path) {
        if (path == null || new File(path).isAbsolute()) {
            return path;
        }
        final File parent = config.getAbsoluteFile().getParentFile();
        return new File(parent, path).getPath();
    }

    private static @NonNull InputStream open(@Nullable String path, @NonNull String builtIn) throws IOException {
        if (path != null) {
            return new FileInputStream(path);
        }
        final InputStream stream = BarmanGenerator.class.getResourceAsStream(builtIn);
        if (stream == null) {
            throw new FileNotFoundException(builtIn);
        }
        return stream;
    }

    private void writeSources(@NonNull BarmanConfiguration configuration, @NonNull File outDir) throws IOException {
        for (String template : TEMPLATES) {
            final String text;
            try (InputStream stream = open(null, TEMPLATE_FOLDER + template)) {
                text = tokenReplaceStream(configuration, stream);
            }
            try (Writer writer = new OutputStreamWriter(Files.newOutputStream(new File(outDir, template).toPath()),
                    StandardCharsets.UTF_8)) {
                writer.write(text);
            }
        }
    }
}
