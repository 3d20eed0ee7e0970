/*
 * Maps the integer instruction-kind codes that cross the native boundary to Java constants and
 * back. Every constant uses the no-argument constructor, so values run from 0 to 14 in declaration
 * order, with D_BORBL at 0 and D_ADR at 14.
 */
package com.belbelio.debug.disasslib.swig;

public enum InstructionType {
  D_BORBL,
  D_LOADPCREL,
  D_STOREPCREL,
  D_LOAD,
  D_STORE,
  D_LOADPOST,
  D_STOREPOST,
  D_ADDPCREL,
  D_SUBPCREL,
  D_MOVW,
  D_MOVT,
  D_SWI,
  D_PSR,
  D_SPSR,
  D_ADR;

  public final int swigValue() {
    return swigValue;
  }

  public static InstructionType swigToEnum(int swigValue) {
    InstructionType[] swigValues = InstructionType.class.getEnumConstants();
    // Fast path: values here match ordinals, so swigToEnum(3) returns swigValues[3], which is
    // D_LOAD. The scan below covers constants with explicit values, and an unknown code throws.
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (InstructionType swigEnum : swigValues)
      if (swigEnum.swigValue == swigValue)
        return swigEnum;
    throw new IllegalArgumentException("No enum " + InstructionType.class + " with value " + swigValue);
  }

  @SuppressWarnings("unused")
  private InstructionType() {
    this.swigValue = SwigNext.next++;
  }

  @SuppressWarnings("unused")
  private InstructionType(int swigValue) {
    this.swigValue = swigValue;
    SwigNext.next = swigValue+1;
  }

  @SuppressWarnings("unused")
  private InstructionType(InstructionType swigEnum) {
    this.swigValue = swigEnum.swigValue;
    SwigNext.next = this.swigValue+1;
  }

  private final int swigValue;

  /**
   * The counter lives in a nested class because enum constructors cannot read the enum's own
   * static fields while its constants are being built.
   */
  private static class SwigNext {
    private static int next = 0;
  }
}
