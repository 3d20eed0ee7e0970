/*
 * Opaque holder for a native address; getCPtr turns a null holder into 0 so callers can pass it
 * straight to native methods.
 */
package com.belbelio.debug.disasslib.swig;

public class SWIGTYPE_p_dis_global_t {
  private long swigCPtr;

  protected SWIGTYPE_p_dis_global_t(long cPtr, boolean futureUse) {
    swigCPtr = cPtr;
  }

  protected SWIGTYPE_p_dis_global_t() {
    swigCPtr = 0;
  }

  protected static long getCPtr(SWIGTYPE_p_dis_global_t obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }
}
