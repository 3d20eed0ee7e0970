/*
 * Java proxy for a native target-architecture object. It holds the native address plus a flag
 * saying whether this proxy owns that memory, and each query forwards the address and the proxy
 * itself to a native call. Objects built from an Architecture own their native copy and free it in
 * delete, which finalize also calls. Delete zeroes the address, so later calls pass 0 to native
 * code. getArchitecture hands back an Architecture proxy marked as not owning its native object.
 */
package com.belbelio.debug.disasslib.swig;

@SuppressWarnings("WeakerAccess")
public class TargetArch {
  private long swigCPtr;
  /**
   * True only when delete must free the native object; it is cleared before freeing.
   */
  protected boolean swigCMemOwn;

  protected TargetArch(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(TargetArch obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  @SuppressWarnings("deprecation")
  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        // Ownership is cleared before the native free, so a second call, even one from finalize,
        // cannot free the same memory twice.
        swigCMemOwn = false;
        SWIGdisasslibJNI.delete_TargetArch(swigCPtr);
      }
      // The address is dropped even for non-owning proxies, which leave freeing to whoever owns
      // the memory.
      swigCPtr = 0;
    }
  }

  public TargetArch(Architecture arch) {
    this(SWIGdisasslibJNI.new_TargetArch(Architecture.getCPtr(arch), arch), true);
  }

  public void retarget(Architecture new_arch) {
    SWIGdisasslibJNI.TargetArch_retarget(swigCPtr, this, Architecture.getCPtr(new_arch), new_arch);
  }

  @SuppressWarnings("unused")
  public enum FeatureStateSelection {
    feature_default,
    feature_ARM,
    feature_Thumb,
    feature_Java,
    feature_T2EE,
    feature_A64,
    /**
     * Earlier constants count up from 0, so feature_A64 is 5. This one takes its value from native
     * code instead of counting on to 6.
     */
    feature_Thumb64(SWIGdisasslibJNI.TargetArch_feature_Thumb64_get());

    public final int swigValue() {
      return swigValue;
    }

    public static FeatureStateSelection swigToEnum(int swigValue) {
      FeatureStateSelection[] swigValues = FeatureStateSelection.class.getEnumConstants();
      // If feature_Thumb64's native value is not its ordinal 6, a lookup of that value misses this
      // check and falls through to the scan.
      if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
        return swigValues[swigValue];
      for (FeatureStateSelection swigEnum : swigValues)
        if (swigEnum.swigValue == swigValue)
          return swigEnum;
      throw new IllegalArgumentException("No enum " + FeatureStateSelection.class + " with value " + swigValue);
    }

    private FeatureStateSelection() {
      this.swigValue = SwigNext.next++;
    }

    @SuppressWarnings("unused")
    private FeatureStateSelection(int swigValue) {
      this.swigValue = swigValue;
      SwigNext.next = swigValue+1;
    }

    @SuppressWarnings("unused")
    private FeatureStateSelection(FeatureStateSelection swigEnum) {
      this.swigValue = swigEnum.swigValue;
      SwigNext.next = this.swigValue+1;
    }

    private final int swigValue;

    private static class SwigNext {
      private static int next = 0;
    }
  }

  public boolean select(FeatureStateSelection selection) {
    return SWIGdisasslibJNI.TargetArch_select(swigCPtr, this, selection.swigValue());
  }

  public Architecture getArchitecture() {
    // Built with ownership false, so the returned Architecture proxy is not marked as owning the
    // native object.
    return new Architecture(SWIGdisasslibJNI.TargetArch_getArchitecture(swigCPtr, this), false);
  }

  public FeatureStateSelection primaryState() {
    // Throws IllegalArgumentException if native code returns a value that matches no constant.
    return FeatureStateSelection.swigToEnum(SWIGdisasslibJNI.TargetArch_primaryState(swigCPtr, this));
  }

  public long archARMIsa() {
    return SWIGdisasslibJNI.TargetArch_archARMIsa(swigCPtr, this);
  }

  public long archThumbIsa() {
    return SWIGdisasslibJNI.TargetArch_archThumbIsa(swigCPtr, this);
  }

  public long archVFPIsa() {
    return SWIGdisasslibJNI.TargetArch_archVFPIsa(swigCPtr, this);
  }

  public long archNEONIsa() {
    return SWIGdisasslibJNI.TargetArch_archNEONIsa(swigCPtr, this);
  }

  public long archRegPC() {
    return SWIGdisasslibJNI.TargetArch_archRegPC(swigCPtr, this);
  }

  public long archRegSP() {
    return SWIGdisasslibJNI.TargetArch_archRegSP(swigCPtr, this);
  }

  public long archRegSpec() {
    return SWIGdisasslibJNI.TargetArch_archRegSpec(swigCPtr, this);
  }

  public boolean archHasProcessorMode(long mode) {
    return SWIGdisasslibJNI.TargetArch_archHasProcessorMode(swigCPtr, this, mode);
  }

  public boolean hasDSP() {
    return SWIGdisasslibJNI.TargetArch_hasDSP(swigCPtr, this);
  }

  public boolean hasMedia() {
    return SWIGdisasslibJNI.TargetArch_hasMedia(swigCPtr, this);
  }

  public boolean hasSEV() {
    return SWIGdisasslibJNI.TargetArch_hasSEV(swigCPtr, this);
  }

}
