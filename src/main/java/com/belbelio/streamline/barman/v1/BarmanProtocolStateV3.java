/*
 * Holds per-core decoding state for a protocol stream and saves or restores it as XML: each core's
 * last active task, last task-switch reason and counter values, plus the last timestamp. Each
 * per-core table is a CopyOnFirstWriteArray, so clone() and the XML constructor start from an
 * earlier state by sharing its arrays, and a table is copied only when a write changes it. A
 * derived state starts with every table unmodified, so write() always emits the timestamp but
 * emits tables only where they changed. The XML constructor rebuilds a state by applying that
 * output on top of the state it was written after.
 */
package com.belbelio.streamline.barman.v1;

import com.belbelio.streamline.analysis.gator.IProtocolState;
import com.belbelio.streamline.barman.BarmanDataError;
import com.belbelio.streamline.barman.v1.BarmanTaskSwitchRecordV1.Reason;
import com.belbelio.streamline.common.utility.io.XMLGenerator;
import com.belbelio.streamline.common.utility.io.XMLParser;
import com.belbelio.utils.NullChecking;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

public class BarmanProtocolStateV3 implements IProtocolState, Cloneable {
    @FunctionalInterface
    private interface IArrayCloner<T> {
        T[] clone(T[] object);
    }

    /**
     * Array shared between states that copies itself before its first changing write. owned tells
     * whether this instance alone may write into array, and modified records whether any write
     * since construction changed a value.
     */
    private static class CopyOnFirstWriteArray<T> {
        private T[] array;
        private final @NonNull IArrayCloner<T> cloner;
        private boolean modified;
        private boolean owned;

        /**
         * Shares that's array without copying and starts unmodified. Clearing that.owned makes the
         * source copy too before its next change, so a write through either side never shows up in
         * the other.
         */
        public CopyOnFirstWriteArray(@NonNull CopyOnFirstWriteArray<T> that) {
            this.array = that.array;
            this.cloner = that.cloner;
            this.modified = false;
            that.owned = false;
        }

        /**
         * Fills the given array in place and keeps it as the backing store. owned is left false,
         * so even here the first changing write works on a clone.
         */
        public CopyOnFirstWriteArray(T[] array, T fill, @NonNull IArrayCloner<T> cloner) {
            this.array = array;
            this.cloner = cloner;
            this.modified = false;
            Arrays.fill(array, fill);
        }

        public T get(int index) {
            return array[index];
        }

        public boolean isModified() {
            return modified;
        }

        public int length() {
            return array.length;
        }

        /**
         * Writing a value equal to the current one does nothing and does not mark the array
         * modified. A changing write clones while the array is shared; later writes go into the
         * private copy.
         */
        public void set(int index, T value) {
            if (!NullChecking.equalsNullable(array[index], value)) {
                if (!owned) {
                    owned = true;
                    array = cloner.clone(array);
                }
                modified = true;
                array[index] = value;
            }
        }

        public Stream<T> stream() {
            return Arrays.stream(array);
        }
    }

    private static final String ATTR_CORE = "core";

    private static final String COUNTER_SEPARATOR = ",";

    private static final String TAG_COUNTER_VALUES = "counter_values";

    private static final String TAG_COUNTER_VALUESS = "counter_valuess";

    private static final String TAG_TASK = "task";

    private static final String TAG_TASK_SWITCH_REASON = "task_switch_reason";

    private static final String TAG_TASK_SWITCH_REASONS = "task_switch_reasons";

    private static final String TAG_TASKS = "tasks";

    private static final String TAG_TIMESTAMP = "timestamp";



    /**
     * Task id per core, indexed by core number and starting at defaultTaskId.
     */
    private final @NonNull CopyOnFirstWriteArray<Integer> lastActiveTaskPerCore;

    /**
     * One counter array per core, each as long as that core's PMU counter count and starting at
     * zero.
     */
    private final @NonNull List<@NonNull CopyOnFirstWriteArray<Long>> lastCounterValuesPerCore;

    /**
     * Reason of each core's last task switch, starting at PREEMPTED.
     */
    private final @NonNull CopyOnFirstWriteArray<Reason> lastTaskSwitchReasonPerCore;

    private long lastTimestamp;

    /**
     * Number of cores, taken from the length of the PMU settings array.
     */
    private final int numCores;

    /**
     * Builds the starting state: numCores comes from pmuSettings.length, and each core's counter
     * array gets getNumCounters() slots of 0L. All tables start unmodified, so a write() straight
     * after emits only the timestamp and an empty counter list.
     */
    public BarmanProtocolStateV3(BarmanHeaderDataV1.@NonNull PmuSettings @NonNull [] pmuSettings, int defaultTaskId) {
        this.numCores = pmuSettings.length;
        lastCounterValuesPerCore = new ArrayList<>(numCores);
        for (int i = 0; i < numCores; i++) {
            lastCounterValuesPerCore.add(new CopyOnFirstWriteArray<>(new Long[pmuSettings[i].getNumCounters()], 0L,
                    Long[]::clone));
        }
        lastActiveTaskPerCore = new CopyOnFirstWriteArray<>(new Integer[numCores], defaultTaskId, Integer[]::clone);
        lastTaskSwitchReasonPerCore = new CopyOnFirstWriteArray<>(new Reason[numCores], Reason.PREEMPTED,
                Reason[]::clone);
    }

    /**
     * Shares every table of previousState copy-on-write and copies the timestamp; the new tables
     * start unmodified, so only changes made through this state count for write().
     */
    private BarmanProtocolStateV3(@NonNull BarmanProtocolStateV3 previousState) {
        this.numCores = previousState.numCores;
        this.lastTimestamp = previousState.lastTimestamp;
        lastCounterValuesPerCore = new ArrayList<>(previousState.lastCounterValuesPerCore.size());
        for (CopyOnFirstWriteArray<Long> previousValue : previousState.lastCounterValuesPerCore) {
            lastCounterValuesPerCore.add(new CopyOnFirstWriteArray<>(previousValue));
        }
        lastActiveTaskPerCore = new CopyOnFirstWriteArray<>(previousState.lastActiveTaskPerCore);
        lastTaskSwitchReasonPerCore = new CopyOnFirstWriteArray<>(previousState.lastTaskSwitchReasonPerCore);
    }

    /**
     * Restores a state from XML written by write(). It starts from previousState and applies each
     * entry found, so tables absent from the XML keep previousState's values. Unknown tags are
     * skipped at both levels.
     */
    public BarmanProtocolStateV3(@NonNull BarmanProtocolStateV3 previousState, XMLParser xml) throws IOException {
        this(previousState);
        try {
            String marker = xml.getMarker();
            @Nullable String tag;
            // nextTag(marker) yields the child tags of the current element until it returns null.
            while ((tag = xml.nextTag(marker)) != null) {
                switch (tag) {
                    case TAG_TASKS:
                        String marker_tasks = xml.getMarker();
                        while ((tag = xml.nextTag(marker_tasks)) != null) {
                            switch (tag) {
                                case TAG_TASK:
                                    int core = xml.getIntegerAttribute(ATTR_CORE);
                                    int task = Integer.parseInt(xml.getText());
                                    // The table is marked modified only when this value differs
                                    // from the one taken over from previousState.
                                    setLastActiveTaskPerCore(core, task);
                                    break;
                                default:
                                    xml.skip();
                                    break;
                            }
                        }
                        break;
                    case TAG_TASK_SWITCH_REASONS:
                        String marker_task_switch_reasons = xml.getMarker();
                        while ((tag = xml.nextTag(marker_task_switch_reasons)) != null) {
                            switch (tag) {
                                case TAG_TASK_SWITCH_REASON:
                                    int core = xml.getIntegerAttribute(ATTR_CORE);
                                    // The text is the reason's protocol byte, as write() stores
                                    // it.
                                    Reason reason = Reason.findReason(Byte.parseByte(xml.getText()));
                                    setLastTaskSwitchReasonPerCore(core, reason);
                                    break;
                                default:
                                    xml.skip();
                                    break;
                            }
                        }
                        break;
                    case TAG_COUNTER_VALUESS:
                        String marker_counter_valuess = xml.getMarker();
                        while ((tag = xml.nextTag(marker_counter_valuess)) != null) {
                            switch (tag) {
                                case TAG_COUNTER_VALUES:
                                    int core = xml.getIntegerAttribute(ATTR_CORE);
                                    String text = xml.getText();
                                    final long @NonNull [] counterValues;
                                    // Empty text means no counters for this core; splitting it
                                    // would give one empty token that parseLong rejects.
                                    if (!text.isEmpty()) {
                                        counterValues = Stream.of(text.split(COUNTER_SEPARATOR))
                                                .mapToLong(Long::parseLong).toArray();
                                    } else {
                                        counterValues = new long[0];
                                    }
                                    // Values are applied by position: the text 5,0,9 sets counters
                                    // 0, 1 and 2 of that core, and any counters beyond the list
                                    // keep their previous values.
                                    for (int i = 0; i < counterValues.length; i++) {
                                        setLastCounterValuesPerCore(core, i, counterValues[i]);
                                    }
                                    break;
                                default:
                                    xml.skip();
                                    break;
                            }
                        }
                        break;
                    case TAG_TIMESTAMP:
                        lastTimestamp = Long.parseLong(xml.getText());
                        break;
                    default:
                        xml.skip();
                        break;
                }
            }
        } catch (NumberFormatException e) {
            throw new IOException(e);
        } catch (BarmanDataError e) {
            throw new IOException(e);
        }
    }

    /**
     * Returns a copy-on-write copy whose tables start unmodified. Both this state and the clone
     * copy a table before changing it.
     */
    @Override
    public @NonNull BarmanProtocolStateV3 clone() {
        return new BarmanProtocolStateV3(this);
    }

    public int getLastActiveTaskPerCore(int core) {
        return lastActiveTaskPerCore.get(core);
    }

    public long getLastCounterValuesPerCore(int core, int counterIndex) {
        return lastCounterValuesPerCore.get(core).get(counterIndex);
    }

    public @NonNull Reason getLastTaskSwitchReasonPerCore(int core) {
        return NullChecking.neverNull(lastTaskSwitchReasonPerCore.get(core));
    }

    public long getLastTimestamp() {
        return lastTimestamp;
    }

    /**
     * Storing the value already held leaves the table unmodified, so write() does not emit the
     * table for that call.
     */
    public void setLastActiveTaskPerCore(int core, int taskId) {
        lastActiveTaskPerCore.set(core, taskId);
    }

    public void setLastCounterValuesPerCore(int core, int counterIndex, long value) {
        lastCounterValuesPerCore.get(core).set(counterIndex, value);
    }

    public void setLastTaskSwitchReasonPerCore(int core, @NonNull Reason reason) {
        lastTaskSwitchReasonPerCore.set(core, reason);
    }

    public void setLastTimestamp(long lastTimestamp) {
        this.lastTimestamp = lastTimestamp;
    }

    /**
     * Writes the timestamp, then the task and reason tables in full but only if they changed in
     * this state. It then writes a counter_valuess element holding one comma-separated entry per
     * changed core. For example, if only core 1's counters changed to 5, 0 and 9, the task and
     * reason tables are omitted and a single counter_values entry for core 1 carries the text
     * 5,0,9.
     */
    @Override
    public void write(XMLGenerator xml) throws IOException {
        xml.startTag(TAG_TIMESTAMP);
        xml.addText(Long.toString(lastTimestamp));
        xml.endTag();
        if (lastActiveTaskPerCore.isModified()) {
            xml.startTag(TAG_TASKS);
            for (int i = 0; i < lastActiveTaskPerCore.length(); i++) {
                xml.startTag(TAG_TASK);
                xml.addAttribute(ATTR_CORE, i);
                xml.addText(lastActiveTaskPerCore.get(i).toString());
                xml.endTag();
            }
            xml.endTag();
        }
        if (lastTaskSwitchReasonPerCore.isModified()) {
            xml.startTag(TAG_TASK_SWITCH_REASONS);
            for (int i = 0; i < lastTaskSwitchReasonPerCore.length(); i++) {
                xml.startTag(TAG_TASK_SWITCH_REASON);
                xml.addAttribute(ATTR_CORE, i);
                xml.addText(Byte.toString(lastTaskSwitchReasonPerCore.get(i).getProtocolValue()));
                xml.endTag();
            }
            xml.endTag();
        }
        xml.startTag(TAG_COUNTER_VALUESS);
        // A changed core's counters are written whole, not just the changed indices, so the reader
        // can set them by position.
        for (int i = 0; i < lastCounterValuesPerCore.size(); i++) {
            if (lastCounterValuesPerCore.get(i).isModified()) {
                xml.startTag(TAG_COUNTER_VALUES);
                xml.addAttribute(ATTR_CORE, i);

                String text = lastCounterValuesPerCore.get(i).stream().map(value -> value.toString())
                        .collect(Collectors.joining(COUNTER_SEPARATOR));
                xml.addText(text);
                xml.endTag();
            }
        }
        xml.endTag();
    }

}
