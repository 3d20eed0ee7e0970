/*
 * Declares the native entry points behind the disassembler wrapper, the Architecture and
 * TargetArch proxies, and one static method that native code calls back into. Instance-style calls
 * take a raw object address followed by the owning Java proxy. Getters ending in _get return
 * native constant values, and delete_ calls free native objects. The static initializer runs
 * swig_module_init when the class is first initialized, which happens before any of its native
 * methods can run.
 */
package com.belbelio.debug.disasslib.swig;

class SWIGdisasslibJNI {
  public final static native long disass_build_id();
  public final static native void disass_set_gidisasslib(long jarg1, boolean jarg2);
  /**
   * These return native enumeration values at run time rather than fixing them as Java literals.
   */
  public final static native int Architecture_core_pre_v4_get();
  public final static native int Architecture_core_last_get();
  public final static native int Architecture_core_proteus_get();
  public final static native int Architecture_core_proteus_osextension_get();
  public final static native int Architecture_vfpneon_none_get();
  public final static native int Architecture_vfpneon_last_get();
  public final static native int Architecture_extension_none_get();
  public final static native int Architecture_extension_last_get();
  /**
   * Three native constructor overloads take zero, one or two int arguments, and each returns the
   * address of a new native object.
   */
  public final static native long new_Architecture__SWIG_0();
  public final static native long new_Architecture__SWIG_1(int jarg1);
  public final static native long new_Architecture__SWIG_2(int jarg1, int jarg2);
  /**
   * Passing the Java proxy next to its address keeps the proxy reachable during the call, so its
   * finalizer cannot free the native object while native code is using it.
   */
  public final static native void Architecture_setCoreAndVFPNEON(long jarg1, Architecture jarg1_, int jarg2, int jarg3);
  public final static native void Architecture_setCore(long jarg1, Architecture jarg1_, int jarg2);
  public final static native void Architecture_setVFPNEON(long jarg1, Architecture jarg1_, int jarg2);
  public final static native void Architecture_addExtension(long jarg1, Architecture jarg1_, int jarg2);
  public final static native int Architecture_getCore(long jarg1, Architecture jarg1_);
  public final static native int Architecture_getVFPNEON(long jarg1, Architecture jarg1_);
  /**
   * The name and version conversions take no object address, so they need no proxy argument.
   */
  public final static native int Architecture_coreNameToVersion(String jarg1);
  public final static native String Architecture_coreVersionToName(int jarg1);
  /**
   * Returns the address of a native Architecture built from the two operands.
   */
  public final static native long Architecture_intersect(long jarg1, Architecture jarg1_, long jarg2, Architecture jarg2_);
  public final static native long Architecture_unite(long jarg1, Architecture jarg1_, long jarg2, Architecture jarg2_);
  public final static native int Architecture_archCoreProfile(long jarg1, Architecture jarg1_);
  public final static native boolean Architecture_archHasMProfile(long jarg1, Architecture jarg1_);
  public final static native boolean Architecture_archHasARM(long jarg1, Architecture jarg1_);
  public final static native boolean Architecture_archHasThumb(long jarg1, Architecture jarg1_);
  public final static native boolean Architecture_archHasJava(long jarg1, Architecture jarg1_);
  public final static native boolean Architecture_archHasT2EE(long jarg1, Architecture jarg1_);
  public final static native boolean Architecture_archHasA64(long jarg1, Architecture jarg1_);
  public final static native boolean Architecture_archHasThumb64(long jarg1, Architecture jarg1_);
  public final static native long Architecture_archARMIsa(long jarg1, Architecture jarg1_);
  public final static native long Architecture_archThumbIsa(long jarg1, Architecture jarg1_);
  public final static native long Architecture_archVFPIsa(long jarg1, Architecture jarg1_);
  public final static native long Architecture_archNEONIsa(long jarg1, Architecture jarg1_);
  public final static native long Architecture_archRegPC(long jarg1, Architecture jarg1_);
  public final static native long Architecture_archRegSP(long jarg1, Architecture jarg1_);
  public final static native long Architecture_archRegSpec(long jarg1, Architecture jarg1_);
  public final static native boolean Architecture_archHasMvfrRegisters(long jarg1, Architecture jarg1_);
  public final static native boolean Architecture_archHasMvfr2Register(long jarg1, Architecture jarg1_);
  public final static native boolean Architecture_archHasApsrGEBits(long jarg1, Architecture jarg1_);
  public final static native boolean Architecture_archHasVFPShortVectors(long jarg1, Architecture jarg1_);
  public final static native boolean Architecture_archHasDeprecatedT2EE(long jarg1, Architecture jarg1_);
  /**
   * Processor mode codes; archHasProcessorMode below takes such a mode as a long.
   */
  public final static native int Architecture_mode_user_get();
  public final static native int Architecture_mode_fiq_get();
  public final static native int Architecture_mode_irq_get();
  public final static native int Architecture_mode_svc_get();
  public final static native int Architecture_mode_mon_get();
  public final static native int Architecture_mode_abt_get();
  public final static native int Architecture_mode_hyp_get();
  public final static native int Architecture_mode_und_get();
  public final static native int Architecture_mode_sys_get();
  public final static native boolean Architecture_archHasProcessorMode(long jarg1, Architecture jarg1_, long jarg2);
  public final static native boolean Architecture_compareConfig(long jarg1, Architecture jarg1_, long jarg2, Architecture jarg2_);
  public final static native void delete_Architecture(long jarg1);
  /**
   * Native value for feature_Thumb64, read by that constant's constructor when
   * FeatureStateSelection is initialized.
   */
  public final static native int TargetArch_feature_Thumb64_get();
  /**
   * Returns the address of a new native TargetArch for the given Architecture; the Java
   * constructor takes ownership of it.
   */
  public final static native long new_TargetArch(long jarg1, Architecture jarg1_);
  public final static native void TargetArch_retarget(long jarg1, TargetArch jarg1_, long jarg2, Architecture jarg2_);
  public final static native boolean TargetArch_select(long jarg1, TargetArch jarg1_, int jarg2);
  public final static native long TargetArch_getArchitecture(long jarg1, TargetArch jarg1_);
  public final static native int TargetArch_primaryState(long jarg1, TargetArch jarg1_);
  public final static native long TargetArch_archARMIsa(long jarg1, TargetArch jarg1_);
  public final static native long TargetArch_archThumbIsa(long jarg1, TargetArch jarg1_);
  public final static native long TargetArch_archVFPIsa(long jarg1, TargetArch jarg1_);
  public final static native long TargetArch_archNEONIsa(long jarg1, TargetArch jarg1_);
  public final static native long TargetArch_archRegPC(long jarg1, TargetArch jarg1_);
  public final static native long TargetArch_archRegSP(long jarg1, TargetArch jarg1_);
  public final static native long TargetArch_archRegSpec(long jarg1, TargetArch jarg1_);
  public final static native boolean TargetArch_archHasProcessorMode(long jarg1, TargetArch jarg1_, long jarg2);
  public final static native boolean TargetArch_hasDSP(long jarg1, TargetArch jarg1_);
  public final static native boolean TargetArch_hasMedia(long jarg1, TargetArch jarg1_);
  public final static native boolean TargetArch_hasSEV(long jarg1, TargetArch jarg1_);
  /**
   * TargetArch.delete calls this only while that proxy owns the native memory, and at most once,
   * because ownership is cleared first.
   */
  public final static native void delete_TargetArch(long jarg1);
  public final static native void delete_DisasslibCallbackBase(long jarg1);
  /**
   * Native-side callback that takes the instruction kind as an int, followed by the offset,
   * address and width.
   */
  public final static native String DisasslibCallbackBase_callback(long jarg1, DisasslibCallbackBase jarg1_, int jarg2, int jarg3, long jarg4, int jarg5);
  public final static native long new_DisasslibCallbackBase();
  /**
   * Links a Java callback object to its native counterpart so that calls made on the native side
   * reach SwigDirector_DisasslibCallbackBase_callback. The flags set memory ownership and whether
   * the Java reference is held weakly.
   */
  public final static native void DisasslibCallbackBase_director_connect(DisasslibCallbackBase obj, long cptr, boolean mem_own, boolean weak_global);
  /**
   * Moves ownership of the native callback object to or from the Java side, as selected by
   * take_or_release.
   */
  public final static native void DisasslibCallbackBase_change_ownership(DisasslibCallbackBase obj, long cptr, boolean take_or_release);
  /**
   * Creates a disassembler wrapper for the given address and returns its native address, with 0
   * meaning none.
   */
  public final static native long disasslibWrapperNew(long jarg1);
  public final static native void disasslibWrapperFree(long jarg1);
  public final static native void disasslibWrapperSetCallback(long jarg1, long jarg2, DisasslibCallbackBase jarg2_);
  public final static native String disasslibWrapperDisassembleARM(long jarg1, long jarg2);
  /**
   * Thumb input arrives as two int instruction words plus the thumb2ee flag.
   */
  public final static native String disasslibWrapperDisassembleThumb(long jarg1, int jarg2, int jarg3, boolean jarg4);
  public final static native String disasslibWrapperDisassembleAArch64(long jarg1, long jarg2);
  public final static native void setArchitecuralDisas(long jarg1, long jarg2, TargetArch jarg2_);
  public final static native void disableArchitecturalDisas(long jarg1);

  // Called from native code to dispatch the callback to the Java implementation
  public static String SwigDirector_DisasslibCallbackBase_callback(DisasslibCallbackBase self, int type, int offset, long address, int width) {
    // Native code supplies the instruction kind as an int, and swigToEnum maps it, for example 4
    // to D_STORE. A code outside 0 to 14 throws IllegalArgumentException, which propagates out of
    // this call.
    return self.callback(InstructionType.swigToEnum(type), offset, address, width);
  }

  private final static native void swig_module_init();
  static {
    // Runs once, at class initialization, before the first native method of this class executes.
    swig_module_init();
  }
}
