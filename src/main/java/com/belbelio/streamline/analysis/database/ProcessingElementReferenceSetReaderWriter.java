/*
 * Reads and writes the list of processing elements a report records, as XML. read goes through
 * every tag with XMLParser and, for each pe tag, hands its device type, virtual machine uid and
 * device number to the set's get. write emits one CPU entry per core of virtual machine 0 with
 * XMLGenerator. toDeviceType turns the attribute text back into a DeviceType, so a "CPU" that
 * write produced reads back as the DeviceType.CPU constant.
 */
package com.belbelio.streamline.analysis.database;

import com.belbelio.streamline.common.model.topology.DeviceType;
import com.belbelio.streamline.common.model.topology.ProcessingElementReferenceSet;
import com.belbelio.streamline.common.utility.io.XMLGenerator;
import com.belbelio.streamline.common.utility.io.XMLParser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.eclipse.jdt.annotation.NonNull;

/**
 * pe-references.xml of a report: every processing element the capture saw, as
 * &lt;pe_references&gt;&lt;pe device_type="CPU" vm_uid="0" device="3"/&gt;...&lt;/pe_references&gt;.
 * A device type of "CPU" is a core, an empty one the whole system.
 */
public final class ProcessingElementReferenceSetReaderWriter {
    private static final @NonNull String TAG_PE_REFERENCES = "pe_references"; //$NON-NLS-1$
    private static final @NonNull String TAG_PE = "pe"; //$NON-NLS-1$
    private static final @NonNull String ATTR_DEVICE_TYPE = "device_type"; //$NON-NLS-1$
    private static final @NonNull String ATTR_VM_UID = "vm_uid"; //$NON-NLS-1$
    private static final @NonNull String ATTR_DEVICE = "device"; //$NON-NLS-1$

    private ProcessingElementReferenceSetReaderWriter() {
    }

    /**
     * A missing file gives an empty set, unless _mustExist.
     */
    public static @NonNull ProcessingElementReferenceSet read(@NonNull File _file, boolean _mustExist) throws IOException {
        ProcessingElementReferenceSet result = new ProcessingElementReferenceSet(0L, 0);
        // isFile is false for a directory as well, so a directory at that path counts as a missing
        // file.
        if (!_file.isFile()) {
            if (_mustExist) {
                throw new FileNotFoundException(_file.getPath());
            }
            return result;
        }
        // The try-with-resources closes the parser even when reading a tag throws.
        try (XMLParser in = XMLParser.create(_file)) {
            String tag;
            while ((tag = in.nextTag()) != null) {
                if (TAG_PE.equals(tag)) {
                    // Only pe tags count, and the return value of get is not used. A missing
                    // vm_uid or device reads as 0, so <pe device_type="CPU"/> gives core 0 of
                    // virtual machine 0.
                    result.get(toDeviceType(in.getAttribute(ATTR_DEVICE_TYPE)), in.getLongAttribute(ATTR_VM_UID, 0L),
                            in.getIntegerAttribute(ATTR_DEVICE, 0));
                }
            }
        }
        return result;
    }

    /**
     * Writes the CPUs 0 to _numberOfCores - 1 of virtual machine 0.
     */
    public static void write(@NonNull File _file, int _numberOfCores) throws IOException {
        // FileOutputStream replaces any existing file's contents.
        try (XMLGenerator xml = new XMLGenerator(new FileOutputStream(_file))) {
            xml.startDocument();
            xml.startTag(TAG_PE_REFERENCES);
            // A zero or negative _numberOfCores writes an empty pe_references element. With 2
            // cores, devices 0 and 1 are written.
            for (int core = 0; core < _numberOfCores; core++) {
                xml.startEmptyTag(TAG_PE);
                xml.addAttribute(ATTR_DEVICE_TYPE, DeviceType.CPU.getName());
                xml.addAttribute(ATTR_VM_UID, 0L);
                xml.addAttribute(ATTR_DEVICE, core);
            }
            xml.endTag();
            xml.endDocument();
        }
    }

    /**
     * A null or empty name means SYSTEM_WIDE, and "CPU" returns the shared constant. Any other
     * name builds a new DeviceType on each call.
     */
    static @NonNull DeviceType toDeviceType(String _name) {
        if (_name == null || _name.isEmpty()) {
            return DeviceType.SYSTEM_WIDE;
        }
        if (DeviceType.CPU.getName().equals(_name)) {
            return DeviceType.CPU;
        }
        return new DeviceType(_name);
    }
}
