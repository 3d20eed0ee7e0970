/*
 * Loads a native disassembler library once, then turns single ARM, Thumb or AArch64 instruction
 * encodings into text through its SWIG bindings. prepare must have returned true before any
 * disassemble method runs, because those methods call straight into native code. Each disassemble
 * call builds its own native wrapper, architecture and target. It then asks for one instruction,
 * splits the leading size digit from the text, and frees the native objects in a finally block.
 * STATE is the only state shared between calls.
 */
package com.belbelio.debug.disasslib;

import com.belbelio.debug.disasslib.swig.Architecture;
import com.belbelio.debug.disasslib.swig.DisasslibCallbackBase;
import com.belbelio.debug.disasslib.swig.SWIGTYPE_p_dis_global_t;
import com.belbelio.debug.disasslib.swig.SWIGTYPE_p_void;
import com.belbelio.debug.disasslib.swig.SWIGdisasslib;
import com.belbelio.debug.disasslib.swig.TargetArch;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

import org.eclipse.core.runtime.FileLocator;

public class Disassembler {

    private static enum State {
        NEEDS_INITIALIZATION,
        INITIALIZING,
        READY
    }

    /**
     * Read and written only inside the synchronized prepare, and nothing sets it back to
     * NEEDS_INITIALIZATION.
     */
    private static State STATE = State.NEEDS_INITIALIZATION;

    public synchronized static boolean prepare() throws IOException, URISyntaxException {

        if (STATE == State.NEEDS_INITIALIZATION) {

            // Set before loading so that no later call repeats the load, even if this one throws;
            // such later calls then return false.
            STATE = State.INITIALIZING;

            String osName = System.getProperty("os.name");
            String arch = System.getProperty("os.arch");
            // Only "x86" and "i386" pick the 32-bit folder; every other os.arch value, such as
            // "amd64", picks "x86_64".
            if ("x86".equals(arch) || "i386".equals(arch)) {
                arch = "x86";
            } else {
                arch = "x86_64";
            }

            String utilDir;
            if (osName.startsWith("Win")) utilDir = "windows/"+arch+"/disass.dll";
            else if (osName.startsWith("Linux")) utilDir = "linux/"+arch+"/libdisass.so";
            else if (osName.startsWith("Mac")) utilDir = "mac/"+arch+"/libdisass.jnilib";
            else utilDir = "unknown/"+arch+"/libdisass.so";

            // Relative names resolve against the package of SWIGTYPE_p_dis_global_t, so Linux on
            // "amd64" looks for com/belbelio/debug/disasslib/swig/linux/x86_64/libdisass.so.
            URL url = SWIGTYPE_p_dis_global_t.class.getResource(utilDir);

            // In case the library is in the bundle we need to extract it first using Eclipse utility
            url = FileLocator.toFileURL(url);
            String s = url.toExternalForm();
            // The URI constructor rejects raw spaces with URISyntaxException, so ".../My Dir/..."
            // becomes ".../My%20Dir/...", which File(uri) decodes back to the real path.
            s = s.replace(" ", "%20");
            URI uri = new URI(s);
            File f = new File(uri);
            String fullname = f.getAbsolutePath();

            // Now the library can be loaded
            System.load(fullname);

            STATE = State.READY;
        }

        return (STATE == State.READY)? true : false;
    }

    /**
     * Appends the text for one ARM encoding at address pc to result and returns the size digit the
     * native side puts first. The callback is attached to a wrapper that is freed before
     * returning.
     */
    public static int disassembleARM(long pc, int instruction, DisasslibCallbackBase callback, StringBuilder result) {
        SWIGTYPE_p_void disasslib = SWIGdisasslib.disasslibWrapperNew(pc);
        SWIGdisasslib.disasslibWrapperSetCallback(disasslib, callback);
        Architecture arch = new Architecture(Architecture.CoreVersion.core_unsafe, Architecture.VFPNEONVersion.vfpneon_unsafe);
        arch.addExtension(Architecture.ArchExtension.extension_security);
        arch.addExtension(Architecture.ArchExtension.extension_virtualization);
        TargetArch targetArch = new TargetArch(arch);
        SWIGdisasslib.setArchitecuralDisas(disasslib, targetArch);
        try {
            String stringWithSize = SWIGdisasslib.disasslibWrapperDisassembleARM(disasslib, instruction);

            // The first character is a single decimal digit: "4xyz" yields 4 and appends "xyz". An
            // empty string makes charAt throw.
            final int size = stringWithSize.charAt(0) - '0';
            result.append(stringWithSize, 1, stringWithSize.length());
            return size;
        } finally {
            arch.delete();
            targetArch.delete();
            SWIGdisasslib.disasslibWrapperFree(disasslib);
        }
    }

    /**
     * Same flow as disassembleARM, passing both halfwords and is32bit to the Thumb entry point;
     * the size digit is split off the same way.
     */
    public static int disassembleThumb(long pc, short instruction1, short instruction2, boolean is32bit, DisasslibCallbackBase callback, StringBuilder result) {
        SWIGTYPE_p_void disasslib = SWIGdisasslib.disasslibWrapperNew(pc);
        SWIGdisasslib.disasslibWrapperSetCallback(disasslib, callback);
        Architecture arch = new Architecture(Architecture.CoreVersion.core_unsafe, Architecture.VFPNEONVersion.vfpneon_unsafe);
        arch.addExtension(Architecture.ArchExtension.extension_security);
        arch.addExtension(Architecture.ArchExtension.extension_virtualization);
        TargetArch targetArch = new TargetArch(arch);
        SWIGdisasslib.setArchitecuralDisas(disasslib, targetArch);
        try {
            String stringWithSize = SWIGdisasslib.disasslibWrapperDisassembleThumb(disasslib, instruction1, instruction2, is32bit);

            final int size = stringWithSize.charAt(0) - '0';
            result.append(stringWithSize, 1, stringWithSize.length());
            return size;
        } finally {
            arch.delete();
            targetArch.delete();
            SWIGdisasslib.disasslibWrapperFree(disasslib);
        }
    }

    /**
     * Same flow as disassembleARM, but with a core_v8A_64 and vfpneon_v8A_fp_neon architecture and
     * no extensions added.
     */
    public static int disassembleAArch64(long pc, int instruction, DisasslibCallbackBase callback, StringBuilder result) {
        SWIGTYPE_p_void disasslib = SWIGdisasslib.disasslibWrapperNew(pc);
        SWIGdisasslib.disasslibWrapperSetCallback(disasslib, callback);
        Architecture arch = new Architecture(Architecture.CoreVersion.core_v8A_64, Architecture.VFPNEONVersion.vfpneon_v8A_fp_neon);
        TargetArch targetArch = new TargetArch(arch);
        SWIGdisasslib.setArchitecuralDisas(disasslib, targetArch);
        try {
            String stringWithSize = SWIGdisasslib.disasslibWrapperDisassembleAArch64(disasslib, instruction);

            final int size = stringWithSize.charAt(0) - '0';
            result.append(stringWithSize, 1, stringWithSize.length());
            return size;
        } finally {
            arch.delete();
            targetArch.delete();
            SWIGdisasslib.disasslibWrapperFree(disasslib);
        }
    }
}
