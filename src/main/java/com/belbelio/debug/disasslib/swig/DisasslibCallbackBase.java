/*
 * Proxy for a native callback object that native code can call back into Java. The constructor
 * creates the native object, then connects it to this instance so that an override of callback in
 * a subclass receives those calls. Disassembler hands one to each native disassembly wrapper, and
 * the ownership flag decides whether delete frees the native object.
 */
package com.belbelio.debug.disasslib.swig;

public class DisasslibCallbackBase {
	private long swigCPtr;
	protected boolean swigCMemOwn;

	protected DisasslibCallbackBase(long cPtr, boolean cMemoryOwn) {
		swigCMemOwn = cMemoryOwn;
		swigCPtr = cPtr;
	}

	protected static long getCPtr(DisasslibCallbackBase obj) {
		return (obj == null) ? 0 : obj.swigCPtr;
	}

	@Override
	protected void finalize() {
		delete();
	}

	public synchronized void delete() {
		if (swigCPtr != 0) {
			if (swigCMemOwn) {
				swigCMemOwn = false;
				SWIGdisasslibJNI.delete_DisasslibCallbackBase(swigCPtr);
			}
			swigCPtr = 0;
		}
	}

  /**
   * Clears ownership first, so delete only zeroes the pointer and leaves the native object alive.
   */
  protected void swigDirectorDisconnect() {
    swigCMemOwn = false;
    delete();
  }

  public void swigReleaseOwnership() {
    swigCMemOwn = false;
    SWIGdisasslibJNI.DisasslibCallbackBase_change_ownership(this, swigCPtr, false);
  }

  public void swigTakeOwnership() {
    swigCMemOwn = true;
    SWIGdisasslibJNI.DisasslibCallbackBase_change_ownership(this, swigCPtr, true);
  }

  public String callback(InstructionType type, int enumval, long val1, int val2) {
    return SWIGdisasslibJNI.DisasslibCallbackBase_callback(swigCPtr, this, type.swigValue(), enumval, val1, val2);
  }

	public DisasslibCallbackBase() {
		this(SWIGdisasslibJNI.new_DisasslibCallbackBase(), true);
		SWIGdisasslibJNI.DisasslibCallbackBase_director_connect(this, swigCPtr, swigCMemOwn, true);
	}

}
