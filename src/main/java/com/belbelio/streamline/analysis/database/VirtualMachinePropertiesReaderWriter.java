/*
 * Reads the virtual machines of a report into a map from uid to their name and lifetime. read goes
 * through every tag with XMLParser and turns each vm tag into an immutable
 * VirtualMachineProperties. A missing uid or start defaults to 0, and a missing end to
 * Long.MAX_VALUE, leaving the lifetime open-ended. The class only reads: it has no write method.
 */
package com.belbelio.streamline.analysis.database;

import com.belbelio.streamline.common.utility.io.XMLParser;
import com.belbelio.streamline.report.model.IVirtualMachineBasicProperties;

import gnu.trove.map.TLongObjectMap;
import gnu.trove.map.hash.TLongObjectHashMap;

import java.io.File;
import java.io.IOException;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * virtual-machines.xml of a report: each virtual machine's name and lifetime, as
 * &lt;virtual_machines&gt;&lt;vm uid="1" name="guest" start="0" end="123"/&gt;...&lt;/virtual_machines&gt;.
 * A missing file means no virtual machines.
 */
public final class VirtualMachinePropertiesReaderWriter {
    private static final @NonNull String TAG_VM = "vm"; //$NON-NLS-1$
    private static final @NonNull String ATTR_UID = "uid"; //$NON-NLS-1$
    private static final @NonNull String ATTR_NAME = "name"; //$NON-NLS-1$
    private static final @NonNull String ATTR_START = "start"; //$NON-NLS-1$
    private static final @NonNull String ATTR_END = "end"; //$NON-NLS-1$

    private VirtualMachinePropertiesReaderWriter() {
    }

    public static @NonNull TLongObjectMap<@NonNull IVirtualMachineBasicProperties> read(@NonNull File _file)
            throws IOException {
        // A Trove map keeps the uids as primitive longs, so keys are not boxed.
        TLongObjectMap<@NonNull IVirtualMachineBasicProperties> result = new TLongObjectHashMap<>();
        // Unlike the processing-element reader, there is no flag to demand the file: anything that
        // is not a file gives the empty map.
        if (!_file.isFile()) {
            return result;
        }
        try (XMLParser in = XMLParser.create(_file)) {
            String tag;
            while ((tag = in.nextTag()) != null) {
                if (TAG_VM.equals(tag)) {
                    // put replaces an earlier entry, so when two vm tags share a uid the later one
                    // wins. The name is stored as the parser returns it and may be null.
                    result.put(in.getLongAttribute(ATTR_UID, 0L), new VirtualMachineProperties(in.getAttribute(ATTR_NAME),
                            in.getLongAttribute(ATTR_START, 0L), in.getLongAttribute(ATTR_END, Long.MAX_VALUE)));
                }
            }
        }
        return result;
    }

    /**
     * Fixed once built and reachable only through IVirtualMachineBasicProperties.
     */
    private static final class VirtualMachineProperties implements IVirtualMachineBasicProperties {
        private final @Nullable String name;
        private final long start;
        private final long end;

        VirtualMachineProperties(@Nullable String _name, long _start, long _end) {
            name = _name;
            start = _start;
            end = _end;
        }

        @Override
        public @Nullable String getVmName() {
            return name;
        }

        @Override
        public long getVmStartTimestamp() {
            return start;
        }

        @Override
        public long getVmEndTimestamp() {
            return end;
        }
    }
}
