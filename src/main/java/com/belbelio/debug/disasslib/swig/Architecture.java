/*
 * Java proxy for a native architecture description: each instance holds a native pointer and a
 * flag saying whether this proxy must free it. Constructors and most methods forward to
 * SWIGdisasslibJNI with that pointer and convert integer results back through the nested enums.
 * Each enum stores the native integer for every constant. Some constants read it from a native
 * getter, and the rest count up from the constant before; swigToEnum maps an integer back to a
 * constant. delete releases native memory for owning proxies and also runs from finalize.
 */
package com.belbelio.debug.disasslib.swig;

public class Architecture {
	/**
	 * Native object address; it becomes 0 after delete, and getCPtr also maps a null proxy to 0.
	 */
	private long swigCPtr;
	/**
	 * True when this proxy created the native object and must free it; intersect and unite return
	 * proxies with false.
	 */
	protected boolean swigCMemOwn;

	protected Architecture(long cPtr, boolean cMemoryOwn) {
		swigCMemOwn = cMemoryOwn;
		swigCPtr = cPtr;
	}

	protected static long getCPtr(Architecture obj) {
		return (obj == null) ? 0 : obj.swigCPtr;
	}

	@Override
	protected void finalize() {
		delete();
	}

	/**
	 * The first call frees the native object if owned and clears the flag so no later call frees
	 * it again. It then zeroes the pointer, so repeat calls and the call from finalize do nothing.
	 */
	public synchronized void delete() {
		if (swigCPtr != 0) {
			if (swigCMemOwn) {
				swigCMemOwn = false;
				SWIGdisasslibJNI.delete_Architecture(swigCPtr);
			}
			swigCPtr = 0;
		}
	}

	/**
	 * A constant with an argument takes that native value and restarts the counter after it; a
	 * constant without one takes the counter and advances it. If Architecture_core_pre_v4_get
	 * returns 0, core_v4 is 1, core_unsafe 22 and core_lastplusone 23, while core_last and the two
	 * core_proteus constants take native values again.
	 */
	public enum CoreVersion {
		core_pre_v4(SWIGdisasslibJNI.Architecture_core_pre_v4_get()),
		core_v4,
		core_v4T,
		core_v5T,
		core_v5TE,
		core_v5TEJ,
		core_v6,
		core_v6K,
		core_v6Z,
		core_v6T2,
		core_v7A,
		core_v7R,
		core_v7M,
		core_v6M,
		core_v6SM,
		core_v7S,
		core_v7,
		core_oban,
		core_v7EM,
		core_v8A,
		core_v8A_32,
		core_v8A_64,
		core_unsafe,
		core_lastplusone,
		core_last(SWIGdisasslibJNI.Architecture_core_last_get()),
		core_proteus(SWIGdisasslibJNI.Architecture_core_proteus_get()),
		core_proteus_osextension(SWIGdisasslibJNI.Architecture_core_proteus_osextension_get());

		public final int swigValue() {
			return swigValue;
		}

		/**
		 * When the value is a valid index and the constant at that index holds it, that constant
		 * is returned without a scan. Otherwise constants are scanned in declaration order, so a
		 * value shared by two constants yields the first unless the fast path hits the other. A
		 * value no constant holds throws IllegalArgumentException.
		 */
		public static CoreVersion swigToEnum(int swigValue) {
			CoreVersion[] swigValues = CoreVersion.class.getEnumConstants();
			if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
				return swigValues[swigValue];
			for (CoreVersion swigEnum : swigValues)
				if (swigEnum.swigValue == swigValue)
					return swigEnum;
			throw new IllegalArgumentException("No enum " + CoreVersion.class + " with value " + swigValue);
		}

		@SuppressWarnings("unused")
		private CoreVersion() {
			// Reads then increments the shared counter, so each argument-less constant gets one
			// more than the constant declared before it.
			this.swigValue = SwigNext.next++;
		}

		@SuppressWarnings("unused")
		private CoreVersion(int swigValue) {
			this.swigValue = swigValue;
			// Resets the counter so the next argument-less constant continues from this native
			// value.
			SwigNext.next = swigValue+1;
		}

		@SuppressWarnings("unused")
		private CoreVersion(CoreVersion swigEnum) {
			this.swigValue = swigEnum.swigValue;
			SwigNext.next = this.swigValue+1;
		}

		private final int swigValue;

		// Enum constructors cannot touch the enum's own static fields, so the counter lives here
		private static class SwigNext {
			private static int next = 0;
		}
	}

	/**
	 * Numbered like CoreVersion: vfpneon_none takes its native value, each later constant up to
	 * vfpneon_lastplusone adds one, and vfpneon_last reads a native value again. With vfpneon_none
	 * at 0, vfpneon_unsafe is 21 and vfpneon_v8A_fp_neon 23.
	 */
	public enum VFPNEONVersion {
		vfpneon_none(SWIGdisasslibJNI.Architecture_vfpneon_none_get()),
		vfpneon_vfpv2,
		vfpneon_vfpv3,
		vfpneon_vfpv3_16,
		vfpneon_vfpv3_neonv1,
		vfpneon_neonv1_integer,
		vfpneon_vfpv3_hpfp,
		vfpneon_vfpv3_hpfp_16,
		vfpneon_vfpv3_hpfp_neonv1_hpfp,
		vfpneon_vfpv2_sp,
		vfpneon_vfpv3_sp,
		vfpneon_vfpv3_sp_16,
		vfpneon_vfpv3_sp_hpfp,
		vfpneon_vfpv3_sp_hpfp_16,
		vfpneon_vfpv4,
		vfpneon_vfpv4_16,
		vfpneon_vfpv4_sp,
		vfpneon_vfpv4_sp_16,
		vfpneon_vfpv4_neonv2,
		vfpneon_fpv5_16,
		vfpneon_fpv5_sp_16,
		vfpneon_unsafe,
		vfpneon_v8A_fp,
		vfpneon_v8A_fp_neon,
		vfpneon_oban_fp,
		vfpneon_oban_fp_neon,
		vfpneon_lastplusone,
		vfpneon_last(SWIGdisasslibJNI.Architecture_vfpneon_last_get());

		public final int swigValue() {
			return swigValue;
		}

		public static VFPNEONVersion swigToEnum(int swigValue) {
			VFPNEONVersion[] swigValues = VFPNEONVersion.class.getEnumConstants();
			if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
				return swigValues[swigValue];
			for (VFPNEONVersion swigEnum : swigValues)
				if (swigEnum.swigValue == swigValue)
					return swigEnum;
			throw new IllegalArgumentException("No enum " + VFPNEONVersion.class + " with value " + swigValue);
		}

		@SuppressWarnings("unused")
		private VFPNEONVersion() {
			this.swigValue = SwigNext.next++;
		}

		@SuppressWarnings("unused")
		private VFPNEONVersion(int swigValue) {
			this.swigValue = swigValue;
			SwigNext.next = swigValue+1;
		}

		@SuppressWarnings("unused")
		private VFPNEONVersion(VFPNEONVersion swigEnum) {
			this.swigValue = swigEnum.swigValue;
			SwigNext.next = this.swigValue+1;
		}

		private final int swigValue;

		private static class SwigNext {
			private static int next = 0;
		}
	}

	/**
	 * Same scheme; addExtension sends swigValue, so with extension_none at 0, extension_security
	 * is 2 and extension_virtualization 5.
	 */
	public enum ArchExtension {
		extension_none(SWIGdisasslibJNI.Architecture_extension_none_get()),
		extension_thumbee,
		extension_security,
		extension_jazelle,
		extension_multiprocessing,
		extension_virtualization,
		extension_thumbdivide,
		extension_armthumbdivide,
		extension_marvelldivide,
		extension_xscale,
		extension_wmmx,
		extension_wmmx2,
		extension_fusedmultiplyaccumulate,
		extension_vmsav7,
		extension_pmsav7,
		extension_cryptography,
		extension_lastplusone,
		extension_last(SWIGdisasslibJNI.Architecture_extension_last_get());

		public final int swigValue() {
			return swigValue;
		}

		public static ArchExtension swigToEnum(int swigValue) {
			ArchExtension[] swigValues = ArchExtension.class.getEnumConstants();
			if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
				return swigValues[swigValue];
			for (ArchExtension swigEnum : swigValues)
				if (swigEnum.swigValue == swigValue)
					return swigEnum;
			throw new IllegalArgumentException("No enum " + ArchExtension.class + " with value " + swigValue);
		}

		@SuppressWarnings("unused")
		private ArchExtension() {
			this.swigValue = SwigNext.next++;
		}

		@SuppressWarnings("unused")
		private ArchExtension(int swigValue) {
			this.swigValue = swigValue;
			SwigNext.next = swigValue+1;
		}

		@SuppressWarnings("unused")
		private ArchExtension(ArchExtension swigEnum) {
			this.swigValue = swigEnum.swigValue;
			SwigNext.next = this.swigValue+1;
		}

		private final int swigValue;

		private static class SwigNext {
			private static int next = 0;
		}
	}

	/**
	 * Every constant reads its value from a native getter, so the counter sets none of these
	 * values.
	 */
	public enum CoreProcessorMode {
		mode_user(SWIGdisasslibJNI.Architecture_mode_user_get()),
		mode_fiq(SWIGdisasslibJNI.Architecture_mode_fiq_get()),
		mode_irq(SWIGdisasslibJNI.Architecture_mode_irq_get()),
		mode_svc(SWIGdisasslibJNI.Architecture_mode_svc_get()),
		mode_mon(SWIGdisasslibJNI.Architecture_mode_mon_get()),
		mode_abt(SWIGdisasslibJNI.Architecture_mode_abt_get()),
		mode_hyp(SWIGdisasslibJNI.Architecture_mode_hyp_get()),
		mode_und(SWIGdisasslibJNI.Architecture_mode_und_get()),
		mode_sys(SWIGdisasslibJNI.Architecture_mode_sys_get());

		public final int swigValue() {
			return swigValue;
		}

		public static CoreProcessorMode swigToEnum(int swigValue) {
			CoreProcessorMode[] swigValues = CoreProcessorMode.class.getEnumConstants();
			if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
				return swigValues[swigValue];
			for (CoreProcessorMode swigEnum : swigValues)
				if (swigEnum.swigValue == swigValue)
					return swigEnum;
			throw new IllegalArgumentException("No enum " + CoreProcessorMode.class + " with value " + swigValue);
		}

		@SuppressWarnings("unused")
		private CoreProcessorMode() {
			this.swigValue = SwigNext.next++;
		}

		@SuppressWarnings("unused")
		private CoreProcessorMode(int swigValue) {
			this.swigValue = swigValue;
			SwigNext.next = swigValue+1;
		}

		@SuppressWarnings("unused")
		private CoreProcessorMode(CoreProcessorMode swigEnum) {
			this.swigValue = swigEnum.swigValue;
			SwigNext.next = this.swigValue+1;
		}

		private final int swigValue;

		private static class SwigNext {
			private static int next = 0;
		}
	}

	/**
	 * No constant has an argument, so values follow declaration order from 0: profile_none is 0
	 * and profile_S is 4. swigToEnum therefore takes the fast path for 0 to 4 and throws for
	 * anything else.
	 */
	public enum CoreProfile {
		profile_none,
		profile_A,
		profile_R,
		profile_M,
		profile_S;

		public final int swigValue() {
			return swigValue;
		}

		public static CoreProfile swigToEnum(int swigValue) {
			CoreProfile[] swigValues = CoreProfile.class.getEnumConstants();
			if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
				return swigValues[swigValue];
			for (CoreProfile swigEnum : swigValues)
				if (swigEnum.swigValue == swigValue)
					return swigEnum;
			throw new IllegalArgumentException("No enum " + CoreProfile.class + " with value " + swigValue);
		}

		@SuppressWarnings("unused")
		private CoreProfile() {
			this.swigValue = SwigNext.next++;
		}

		@SuppressWarnings("unused")
		private CoreProfile(int swigValue) {
			this.swigValue = swigValue;
			SwigNext.next = swigValue+1;
		}

		@SuppressWarnings("unused")
		private CoreProfile(CoreProfile swigEnum) {
			this.swigValue = swigEnum.swigValue;
			SwigNext.next = this.swigValue+1;
		}

		private final int swigValue;

		private static class SwigNext {
			private static int next = 0;
		}
	}

	/**
	 * Each public constructor creates a new native object and makes this proxy its owner, so
	 * delete or finalize frees it.
	 */
	public Architecture() {
		this(SWIGdisasslibJNI.new_Architecture__SWIG_0(), true);
	}

	public Architecture(CoreVersion core) {
		this(SWIGdisasslibJNI.new_Architecture__SWIG_1(core.swigValue()), true);
	}

	/**
	 * Disassembler uses core_unsafe with vfpneon_unsafe for ARM and Thumb, and core_v8A_64 with
	 * vfpneon_v8A_fp_neon for AArch64.
	 */
	public Architecture(CoreVersion core, VFPNEONVersion vfpneon) {
		this(SWIGdisasslibJNI.new_Architecture__SWIG_2(core.swigValue(), vfpneon.swigValue()), true);
	}

  /**
   * Setters and getters forward swigCPtr together with this; after delete the pointer sent is 0.
   */
  public void setCoreAndVFPNEON(CoreVersion core_version, VFPNEONVersion vfpneon_version) {
    SWIGdisasslibJNI.Architecture_setCoreAndVFPNEON(swigCPtr, this, core_version.swigValue(), vfpneon_version.swigValue());
  }

  public void setCore(CoreVersion version) {
    SWIGdisasslibJNI.Architecture_setCore(swigCPtr, this, version.swigValue());
  }

  public void setVFPNEON(VFPNEONVersion version) {
    SWIGdisasslibJNI.Architecture_setVFPNEON(swigCPtr, this, version.swigValue());
  }

  public void addExtension(ArchExtension extension) {
    SWIGdisasslibJNI.Architecture_addExtension(swigCPtr, this, extension.swigValue());
  }

  /**
   * The native integer goes back through swigToEnum, which throws IllegalArgumentException if no
   * constant holds it; coreNameToVersion converts the same way.
   */
  public CoreVersion getCore() {
    return CoreVersion.swigToEnum(SWIGdisasslibJNI.Architecture_getCore(swigCPtr, this));
  }

  public VFPNEONVersion getVFPNEON() {
    return VFPNEONVersion.swigToEnum(SWIGdisasslibJNI.Architecture_getVFPNEON(swigCPtr, this));
  }

  public static CoreVersion coreNameToVersion(String arg0) {
    return CoreVersion.swigToEnum(SWIGdisasslibJNI.Architecture_coreNameToVersion(arg0));
  }

  public static String coreVersionToName(CoreVersion arg0) {
    return SWIGdisasslibJNI.Architecture_coreVersionToName(arg0.swigValue());
  }

	/**
	 * The result is a non-owning proxy, so its delete and finalize only zero the pointer and never
	 * call delete_Architecture. A null argument is sent as pointer 0.
	 */
	public Architecture intersect(Architecture a) {
		return new Architecture(SWIGdisasslibJNI.Architecture_intersect(swigCPtr, this, Architecture.getCPtr(a), a), false);
	}

	public Architecture unite(Architecture a) {
		return new Architecture(SWIGdisasslibJNI.Architecture_unite(swigCPtr, this, Architecture.getCPtr(a), a), false);
	}

	public CoreProfile archCoreProfile() {
		return CoreProfile.swigToEnum(SWIGdisasslibJNI.Architecture_archCoreProfile(swigCPtr, this));
	}

	public boolean archHasMProfile() {
		return SWIGdisasslibJNI.Architecture_archHasMProfile(swigCPtr, this);
	}

	public boolean archHasARM() {
		return SWIGdisasslibJNI.Architecture_archHasARM(swigCPtr, this);
	}

	public boolean archHasThumb() {
		return SWIGdisasslibJNI.Architecture_archHasThumb(swigCPtr, this);
	}

	public boolean archHasJava() {
		return SWIGdisasslibJNI.Architecture_archHasJava(swigCPtr, this);
	}

	public boolean archHasT2EE() {
		return SWIGdisasslibJNI.Architecture_archHasT2EE(swigCPtr, this);
	}

	public boolean archHasA64() {
		return SWIGdisasslibJNI.Architecture_archHasA64(swigCPtr, this);
	}

	public boolean archHasThumb64() {
		return SWIGdisasslibJNI.Architecture_archHasThumb64(swigCPtr, this);
	}

	public long archARMIsa() {
		return SWIGdisasslibJNI.Architecture_archARMIsa(swigCPtr, this);
	}

	public long archThumbIsa() {
		return SWIGdisasslibJNI.Architecture_archThumbIsa(swigCPtr, this);
	}

	public long archVFPIsa() {
		return SWIGdisasslibJNI.Architecture_archVFPIsa(swigCPtr, this);
	}

	public long archNEONIsa() {
		return SWIGdisasslibJNI.Architecture_archNEONIsa(swigCPtr, this);
	}

	public long archRegPC() {
		return SWIGdisasslibJNI.Architecture_archRegPC(swigCPtr, this);
	}

	public long archRegSP() {
		return SWIGdisasslibJNI.Architecture_archRegSP(swigCPtr, this);
	}

	public long archRegSpec() {
		return SWIGdisasslibJNI.Architecture_archRegSpec(swigCPtr, this);
	}

	public boolean archHasMvfrRegisters() {
		return SWIGdisasslibJNI.Architecture_archHasMvfrRegisters(swigCPtr, this);
	}

	public boolean archHasMvfr2Register() {
		return SWIGdisasslibJNI.Architecture_archHasMvfr2Register(swigCPtr, this);
	}

	public boolean archHasApsrGEBits() {
		return SWIGdisasslibJNI.Architecture_archHasApsrGEBits(swigCPtr, this);
	}

	public boolean archHasVFPShortVectors() {
		return SWIGdisasslibJNI.Architecture_archHasVFPShortVectors(swigCPtr, this);
	}

	public boolean archHasDeprecatedT2EE() {
		return SWIGdisasslibJNI.Architecture_archHasDeprecatedT2EE(swigCPtr, this);
	}

	/**
	 * Takes a raw integer rather than a CoreProcessorMode; a constant's swigValue() gives that
	 * integer form.
	 */
	public boolean archHasProcessorMode(long mode) {
		return SWIGdisasslibJNI.Architecture_archHasProcessorMode(swigCPtr, this, mode);
	}

	/**
	 * A null argument is sent to native code as pointer 0.
	 */
	public boolean compareConfig(Architecture a) {
		return SWIGdisasslibJNI.Architecture_compareConfig(swigCPtr, this, Architecture.getCPtr(a), a);
	}

}
