/*
 * Static front end for the disassembler. Each method unwraps its handle and argument objects into
 * raw addresses with getCPtr and forwards them to the matching native call. A handle from
 * disasslibWrapperNew is passed to the callback, disassembly and architecture calls, and finally
 * to disasslibWrapperFree.
 */
package com.belbelio.debug.disasslib.swig;

public class SWIGdisasslib {
  public static long disass_build_id() {
    return SWIGdisasslibJNI.disass_build_id();
  }

  public static void disass_set_gidisasslib(SWIGTYPE_p_dis_global_t gs, boolean gidisasslib) {
    SWIGdisasslibJNI.disass_set_gidisasslib(SWIGTYPE_p_dis_global_t.getCPtr(gs), gidisasslib);
  }

  public static SWIGTYPE_p_void disasslibWrapperNew(long address) {
    long cPtr = SWIGdisasslibJNI.disasslibWrapperNew(address);
    // A zero address from native code becomes null instead of a handle wrapping 0.
    return (cPtr == 0) ? null : new SWIGTYPE_p_void(cPtr, false);
  }

  public static void disasslibWrapperFree(SWIGTYPE_p_void s) {
    // The handle object keeps its stored address after this call; nothing on the Java side marks
    // it as freed.
    SWIGdisasslibJNI.disasslibWrapperFree(SWIGTYPE_p_void.getCPtr(s));
  }

  public static void disasslibWrapperSetCallback(SWIGTYPE_p_void s, DisasslibCallbackBase callback) {
    // Both the callback's native address and the Java object are passed down, so native code can
    // reach the Java implementation.
    SWIGdisasslibJNI.disasslibWrapperSetCallback(SWIGTYPE_p_void.getCPtr(s), DisasslibCallbackBase.getCPtr(callback), callback);
  }

  public static String disasslibWrapperDisassembleARM(SWIGTYPE_p_void s, long instr) {
    return SWIGdisasslibJNI.disasslibWrapperDisassembleARM(SWIGTYPE_p_void.getCPtr(s), instr);
  }

  public static String disasslibWrapperDisassembleThumb(SWIGTYPE_p_void s, int instr1, int instr2, boolean thumb2ee) {
    return SWIGdisasslibJNI.disasslibWrapperDisassembleThumb(SWIGTYPE_p_void.getCPtr(s), instr1, instr2, thumb2ee);
  }

  public static String disasslibWrapperDisassembleAArch64(SWIGTYPE_p_void s, long instr) {
    return SWIGdisasslibJNI.disasslibWrapperDisassembleAArch64(SWIGTYPE_p_void.getCPtr(s), instr);
  }

  public static void setArchitecuralDisas(SWIGTYPE_p_void s, TargetArch targetArch) {
    SWIGdisasslibJNI.setArchitecuralDisas(SWIGTYPE_p_void.getCPtr(s), TargetArch.getCPtr(targetArch), targetArch);
  }

  public static void disableArchitecturalDisas(SWIGTYPE_p_void s) {
    SWIGdisasslibJNI.disableArchitecturalDisas(SWIGTYPE_p_void.getCPtr(s));
  }

}
