package com.belbelio.streamline.analysis.model;

import com.belbelio.eclipse.toolkit.utility.io.XMLParser;
import com.belbelio.streamline.analysis.live.LiveGator;
import com.belbelio.streamline.common.model.counters.CounterRecord;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;
import org.eclipse.swt.graphics.RGB;

/**
 * Helpers for counter records made while analysing: their series colour, which records do not
 * carry themselves, and the records of the CPU activity charts.
 */
public final class CounterRecordUtils {
    private static final @NonNull String CPU_ACTIVITY_PREFIX = "Linux_Activity_"; //$NON-NLS-1$

    /** Colours given to records, by record */
    private static final @NonNull Map<CounterRecord, RGB> COLORS = Collections.synchronizedMap(new WeakHashMap<>());

    private CounterRecordUtils() {
    }

    /**
     * The colour given to the record, or null when it has none.
     */
    public static @Nullable RGB getColorRGB(@NonNull CounterRecord _record) {
        return COLORS.get(_record);
    }

    public static void setColor(@NonNull CounterRecord _record, @Nullable RGB _color) {
        if (_color == null) {
            COLORS.remove(_record);
        } else {
            COLORS.put(_record, _color);
        }
    }

    /**
     * A per-core CPU activity chart series named _name ("User", "System"), counted in
     * LiveGator.ACTIVITY_SCALE for a whole bin and shown as a percentage.
     */
    public static @NonNull CounterRecord createCPUActivityCounterRecord(@NonNull String _name,
            @NonNull String _description, int _numCores, @NonNull RGB _color, int _key) {
        String xml = "<counter counter=\"" + escape(CPU_ACTIVITY_PREFIX + _name) + "\" key=\"" + _key //$NON-NLS-1$ //$NON-NLS-2$
                + "\" title=\"CPU Activity\" name=\"" + escape(_name) + "\" description=\"" + escape(_description) //$NON-NLS-1$ //$NON-NLS-2$
                + "\" class=\"absolute\" display=\"average\" per_cpu=\"yes\" percentage=\"yes\" cores=\"" + _numCores //$NON-NLS-1$
                + "\" multiplier=\"" + LiveGator.ACTIVITY_MULTIPLIER + "\"/>"; //$NON-NLS-1$ //$NON-NLS-2$
        try (XMLParser in = XMLParser.create(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)))) {
            in.nextTag();
            CounterRecord record = new CounterRecord(in);
            setColor(record, _color);
            return record;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static @NonNull String escape(@NonNull String _text) {
        return _text.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
    }
}
