/*
 * Backs a wizard step that builds a BarmanConfiguration for DWT PC sampling from a chosen core, a
 * clock frequency typed as text, a sampling interval and a target name. These inputs are writable
 * observables. Two ComputedValues derive from them a status for the frequency text and the
 * configuration itself, which stays null until the core, a positive frequency and an interval are
 * all set. When the observed XML supplier changes, handleBarmanXmlChanged parses the XML and
 * copies the values it finds into the inputs, which recomputes both derived values.
 */
package com.belbelio.streamline.databrowser.trace_dump_import.wizard.viewmodel;

import com.belbelio.databinding.wizard.BindableWizardStep;
import com.belbelio.streamline.barman.v1.BarmanHeaderDataV1;
import com.belbelio.streamline.barmancfg.BarmanGenerator;
import com.belbelio.streamline.barmancfg.configuration.BarmanConfiguration;
import com.belbelio.streamline.barmancfg.configuration.BarmanProcessorConfiguration;
import com.belbelio.streamline.barmancfg.configuration.DWTConfiguration;
import com.belbelio.streamline.barmancfg.configuration.DataStorageBackend;
import com.belbelio.streamline.barmancfg.configuration.DefaultConfigSettings;
import com.belbelio.streamline.barmancfg.xml.BarmanConfigurationXML;
import com.belbelio.streamline.common.xml.pmus.ProcessorPmu;
import com.belbelio.streamline.common.xml.pmus.ProcessorPmu.ArchitectureProfile;
import com.belbelio.streamline.databrowser.trace_dump_import.wizard.TraceDumpImportMessages;
import com.belbelio.streamline.dwt.DWTUtils;
import com.belbelio.utils.NullChecking;
import com.belbelio.utils.numbers.UnsignedLong;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.eclipse.core.databinding.observable.value.ComputedValue;
import org.eclipse.core.databinding.observable.value.IObservableValue;
import org.eclipse.core.databinding.observable.value.WritableValue;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

public class GenerateDwtBarmanConfigVM extends BindableWizardStep {
    /**
     * Boxes the DWT sampling intervals from DWTUtils, in their original order, for use as choice
     * values.
     */
    public static @NonNull Integer @NonNull [] getDwtValues() {
        return IntStream.of(DWTUtils.VALID_PC_SAMPLING_INTERVALS).boxed().toArray(Integer[]::new);
    }

    /**
     * Asks the generator for processor PMUs restricted to the M7 and M8 class profiles. The result
     * is kept in pmusByCpuid and passed to the XML parser.
     */
    private static @NonNull Map<@NonNull Integer, ProcessorPmu> getDwtProcessors() throws IOException {
        Set<ArchitectureProfile> allowedArchitectureProfiles = new HashSet<>();
        Collections.addAll(allowedArchitectureProfiles,
                new ArchitectureProfile[] { ArchitectureProfile.M7_CLASS, ArchitectureProfile.M8_CLASS });
        return BarmanGenerator.getProcessorPmuConfigurations(null, null, allowedArchitectureProfiles);
    }

    /**
     * Accepts digits followed by an optional k, M or G and an optional Hz, with spaces or tabs
     * around each part. Decimals and a lowercase m or g do not match. Group 1 is the number and
     * group 2 the prefix.
     */
    private static final Pattern PATTERN_FREQUENCY = Pattern.compile("^[ \\t]*(\\d+)[ \\t]*(k|M|G)?[ \\t]*(Hz)?[ \\t]*$");

    private final @NonNull IObservableValue<@Nullable BarmanConfiguration> propertyBarmanConfig;
    private final @NonNull IObservableValue<@NonNull String> propertyClockFrequency;
    private final @NonNull IObservableValue<@NonNull String> propertyTargetName;
    private final @NonNull IObservableValue<@NonNull String> propertyCore;
    private final @NonNull IObservableValue<@Nullable Integer> propertyDwtSamplingInterval;
    private final @NonNull String @NonNull [] cores;
    private final @NonNull IObservableValue<@NonNull Boolean> propertyCanFinish;
    private final @NonNull IObservableValue<@NonNull Boolean> propertyCanMoveToNextStep;
    private final @NonNull IObservableValue<@NonNull IStatus> propertyClockFrequencyIsValid;
    private final @NonNull Map<@NonNull Integer, ProcessorPmu> pmusByCpuid;
    private final @NonNull Map<@NonNull String, ProcessorPmu> pmusByName;
    /**
     * Set only by handleBarmanXmlChanged, and false until an XML has parsed.
     */
    private boolean xmlLacksClock;

    public GenerateDwtBarmanConfigVM(@NonNull String defaultDescription,
            @NonNull IObservableValue<@NonNull Supplier<@Nullable InputStream>> barmanXmlSupplier,
            @NonNull IObservableValue<@NonNull Boolean> canFinish) throws IOException {
        this.pmusByCpuid = getDwtProcessors();
        // Collectors.toMap throws IllegalStateException if two PMUs share a core name, which makes
        // the constructor fail.
        this.pmusByName = pmusByCpuid.values().stream().collect(Collectors.toMap(ProcessorPmu::getCoreName, Function.identity()));
        // Core names come in the map's key-set order, not sorted.
        this.cores = pmusByName.keySet().toArray(new String[] { });
        @NonNull
        DefaultConfigSettings configSettings = new DefaultConfigSettings();
        // Starts false, and no code in this class changes it.
        this.propertyCanMoveToNextStep = new WritableValue(Boolean.FALSE, Boolean.class);
        this.propertyClockFrequency = new WritableValue("", String.class);
        this.propertyDwtSamplingInterval = new WritableValue(null, Integer.class);
        this.propertyTargetName = new WritableValue(defaultDescription, String.class);
        this.propertyCore = new WritableValue("", String.class);
        // ComputedValue tracks the observables read while computing, so this status is recomputed
        // whenever the clock text changes. Text that does not parse and a value of 0 both give the
        // error status.
        this.propertyClockFrequencyIsValid =
                ComputedValue.create(() -> {
                    if (parseClockFrequency() > 0) {
                        return Status.OK_STATUS;
                    } else {
                        return new Status(IStatus.ERROR, "com.belbelio.streamline",
                                TraceDumpImportMessages.GenerateITMBarmanConfigPage_invalidClockFrequency);
                    }
                });
        // Recomputes when the core, frequency text or interval changes. Once those three are
        // valid, the target name also becomes a dependency, because it is read only in that
        // branch.
        this.propertyBarmanConfig = ComputedValue.create(() -> {
            // Everything needs to be defined, and the frequency valid
            // Otherwise, don't try to generate anything
            final @Nullable ProcessorPmu pmu = pmusByName.get(propertyCore.getValue());
            final long clockFrequency = parseClockFrequency();
            final @Nullable Integer dwtSamplingInterval = propertyDwtSamplingInterval.getValue();
            // pmusByName.get returns null for the initial empty core or for a name that is not
            // offered, which keeps the result null.
            if ((pmu != null) && (clockFrequency > 0) && (dwtSamplingInterval != null)) {
                DWTConfiguration dwtConfiguration = new DWTConfiguration(dwtSamplingInterval);
                BarmanProcessorConfiguration processorConfig = new BarmanProcessorConfiguration(pmu, null,
                        Collections.emptySet());
                List<@NonNull BarmanProcessorConfiguration> processors = Collections.singletonList(processorConfig);
                String targetName = propertyTargetName.getValue();
                BarmanHeaderDataV1.ClockInfo clockInfo = new BarmanHeaderDataV1.ClockInfo(0, 1000000000, clockFrequency, 0);
                BarmanConfiguration barmanConfig = new BarmanConfiguration(null, null,
                        DataStorageBackend.ITM_INTERFACE, configSettings, processors, null, null, null, dwtConfiguration,
                        null, targetName, clockInfo);
                return barmanConfig;
            } else {
                return null;
            }
        });
        this.propertyCanFinish = canFinish;
        // Each change calls the new supplier once to get a fresh stream, which the handler closes.
        barmanXmlSupplier.addValueChangeListener(e -> handleBarmanXmlChanged(e.getObservableValue().getValue().get()));
    }

    public @NonNull IObservableValue<@NonNull Boolean> canFinish() {
        return propertyCanFinish;
    }

    @Override
    public @NonNull IObservableValue<@NonNull Boolean> canMoveToNextStep() {
        return propertyCanMoveToNextStep;
    }

    public @NonNull String @NonNull [] getCores() {
        return cores;
    }

    public @NonNull IObservableValue<String> getPropertyClockFrequency() {
        return propertyClockFrequency;
    }

    public @NonNull IObservableValue<String> getPropertyCore() {
        return propertyCore;
    }

    public IObservableValue<@Nullable Integer> getPropertyDwtSamplingInterval() {
        return propertyDwtSamplingInterval;
    }

    public @NonNull IObservableValue<String> getPropertyTargetName() {
        return propertyTargetName;
    }

    public @NonNull IObservableValue<@NonNull IStatus> getPropertyClockFrequencyStatus() {
        return propertyClockFrequencyIsValid;
    }

    /**
     * Returns the frequency in hertz, or -1 when the text does not parse. Example: 48 MHz gives
     * number 48 and prefix M, so 48 * 1000000 = 48000000. Likewise 100 kHz gives 100000, 12 Hz
     * gives 12, and 0 gives 0, which callers treat as invalid.
     */
    private long parseClockFrequency() {
        Matcher matcher = PATTERN_FREQUENCY.matcher(propertyClockFrequency.getValue());
        if (!matcher.matches()) {
            return -1;
        }
        final @NonNull String numberString = NullChecking.neverNull(matcher.group(1));
        final @Nullable String suffixString = matcher.group(2);
        long multiplier;
        if ((suffixString == null) || suffixString.equalsIgnoreCase("Hz")) {
            multiplier = 1;
        } else if (suffixString.equals("k")) {
            multiplier = 1000;
        } else if (suffixString.equals("M")) {
            multiplier = 1000000;
        } else if (suffixString.equals("G")) {
            multiplier = 1000000000;
        } else {
            return -1;
        }
        try {
            // If UnsignedLong cannot parse the digits, the method returns -1 instead of throwing.
            return UnsignedLong.valueOf(numberString).multiply(multiplier).longValue();
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    public @NonNull IObservableValue<@Nullable BarmanConfiguration> getBarmanConfig() {
        return propertyBarmanConfig;
    }

    /** Whether the last barman XML read asks for DWT PC samples but gives no clock to time them */
    public boolean xmlLacksClock() {
        return xmlLacksClock;
    }

    /**
     * A null stream leaves everything unchanged, and on a parse error the fields keep their
     * values. Otherwise each value the XML supplies overwrites the matching input, and the rest
     * keep theirs.
     */
    private void handleBarmanXmlChanged(@Nullable InputStream xmlStream) {
        if (xmlStream == null) {
            return;
        }
        final @NonNull BarmanConfiguration config;
        try {
            config = BarmanConfigurationXML.parse(xmlStream, this.pmusByCpuid, null);
        } catch (IOException e) {
            // Keep the current values if the configuration cannot be parsed
            try {
                xmlStream.close();
            } catch (IOException ignored) {
            }
            return;
        }
        // Assigned before the setters below, so any listeners they trigger already see the value
        // for this XML.
        xmlLacksClock = config.getDWTConfiguration() != null && config.getClockInfo() == null;
        NullChecking.consumeIfNonNull(config.getTargetName(), propertyTargetName::setValue);
        NullChecking.consumeIfNonNull(config.getClockInfo(),
                c -> propertyClockFrequency.setValue(String.valueOf(c.getFrequencyHz())));
        NullChecking.consumeIfNonNull(config.getDWTConfiguration(),
                d -> propertyDwtSamplingInterval.setValue(d.getPCSamplingPeriod()));
        // The core is set only when the XML names exactly one processor and its core is among
        // those offered; otherwise the current choice stays.
        Optional.ofNullable(config.getProcessors())
                .filter(p -> p.size() == 1)
                .map(p -> p.get(0).getProcessorPmu().getCoreName())
                .filter(pmusByName.keySet()::contains)
                .ifPresent(propertyCore::setValue);
        try {
            // This close covers the successful path; the parse-error path closes the stream
            // itself.
            xmlStream.close();
        } catch (IOException e) {
        }
    }
}
