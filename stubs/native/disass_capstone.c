/*
 * Stand-in for the native disassembler library (libdisass.so) behind
 * com.belbelio.debug.disasslib.swig.SWIGdisasslibJNI. The real library cannot be had; this shim
 * implements the JNI functions that com.belbelio.debug.disasslib.Disassembler reaches and hands
 * the decoding to Debian's capstone (apt-get install libcapstone-dev; link with -lcapstone):
 *
 *  - the enum value getters, Architecture and TargetArch (kept only to choose the ARMv8 mode),
 *  - the callback director (new/connect/delete/change_ownership of DisasslibCallbackBase),
 *  - disasslibWrapperNew/Free/SetCallback, setArchitecuralDisas, disableArchitecturalDisas,
 *  - disasslibWrapperDisassembleARM/Thumb/AArch64.
 *
 * A disassembly result is one decimal digit giving the instruction size in bytes, then the text.
 * A32 and A64 opcodes arrive as a sign-extended long, T32 halfwords as sign-extended ints, first
 * halfword first. A direct branch target is offered to the Java callback (D_BORBL with the target
 * address); a non-empty answer replaces the target in the text.
 *
 * Build: see stubs/native/Makefile.
 */
#include <jni.h>

#include <capstone/capstone.h>

#include <inttypes.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

/* Positions of the constants in the Java enums (Architecture.CoreVersion and friends). */
#define CORE_PRE_V4 0
#define CORE_V8A 19
#define CORE_LASTPLUSONE 23
#define CORE_LAST 24
#define CORE_PROTEUS 25
#define CORE_PROTEUS_OSEXTENSION 26
#define VFPNEON_NONE 0
#define VFPNEON_LAST 27
#define EXTENSION_NONE 0
#define EXTENSION_LAST 17
#define FEATURE_THUMB64 6
/* InstructionType.D_BORBL */
#define D_BORBL 0

typedef struct
{
    int core;
    int vfpneon;
    unsigned long extensions;
} architecture_t;

typedef struct
{
    architecture_t arch;
} target_arch_t;

typedef struct
{
    jobject self;     /* the Java DisasslibCallbackBase, weak or strong global */
    jboolean weak;
} callback_t;

typedef struct
{
    jlong pc;
    callback_t *callback;
    int v8;           /* decode with the ARMv8 additions for A32/T32 */
} wrapper_t;

static jclass g_jni_class;
static jmethodID g_director_callback;

#define UNUSED(x) (void) (x)

/* ------------------------------------------------------------- module and enums */

JNIEXPORT void JNICALL Java_com_belbelio_debug_disasslib_swig_SWIGdisasslibJNI_swig_1module_1init(JNIEnv *env,
        jclass clazz)
{
    g_jni_class = (*env)->NewGlobalRef(env, clazz);
    g_director_callback = (*env)->GetStaticMethodID(env, clazz, "SwigDirector_DisasslibCallbackBase_callback",
            "(Lcom/belbelio/debug/disasslib/swig/DisasslibCallbackBase;IIJI)Ljava/lang/String;");
}

JNIEXPORT jlong JNICALL Java_com_belbelio_debug_disasslib_swig_SWIGdisasslibJNI_disass_1build_1id(JNIEnv *env,
        jclass clazz)
{
    int major;
    int minor;
    UNUSED(env);
    UNUSED(clazz);
    cs_version(&major, &minor);
    return (jlong) major << 8 | (jlong) minor;
}

#define ENUM_GETTER(name, value) \
    JNIEXPORT jint JNICALL Java_com_belbelio_debug_disasslib_swig_SWIGdisasslibJNI_##name(JNIEnv *env, jclass clazz) \
    { \
        UNUSED(env); \
        UNUSED(clazz); \
        return value; \
    }

ENUM_GETTER(Architecture_1core_1pre_1v4_1get, CORE_PRE_V4)
ENUM_GETTER(Architecture_1core_1last_1get, CORE_LAST)
ENUM_GETTER(Architecture_1core_1proteus_1get, CORE_PROTEUS)
ENUM_GETTER(Architecture_1core_1proteus_1osextension_1get, CORE_PROTEUS_OSEXTENSION)
ENUM_GETTER(Architecture_1vfpneon_1none_1get, VFPNEON_NONE)
ENUM_GETTER(Architecture_1vfpneon_1last_1get, VFPNEON_LAST)
ENUM_GETTER(Architecture_1extension_1none_1get, EXTENSION_NONE)
ENUM_GETTER(Architecture_1extension_1last_1get, EXTENSION_LAST)
/* Processor modes are the CPSR mode field values. */
ENUM_GETTER(Architecture_1mode_1user_1get, 0x10)
ENUM_GETTER(Architecture_1mode_1fiq_1get, 0x11)
ENUM_GETTER(Architecture_1mode_1irq_1get, 0x12)
ENUM_GETTER(Architecture_1mode_1svc_1get, 0x13)
ENUM_GETTER(Architecture_1mode_1mon_1get, 0x16)
ENUM_GETTER(Architecture_1mode_1abt_1get, 0x17)
ENUM_GETTER(Architecture_1mode_1hyp_1get, 0x1a)
ENUM_GETTER(Architecture_1mode_1und_1get, 0x1b)
ENUM_GETTER(Architecture_1mode_1sys_1get, 0x1f)
ENUM_GETTER(TargetArch_1feature_1Thumb64_1get, FEATURE_THUMB64)

/* ------------------------------------------------------------------ Architecture */

static jlong new_architecture(int core, int vfpneon)
{
    architecture_t *arch = calloc(1, sizeof(architecture_t));
    if (arch != NULL)
    {
        arch->core = core;
        arch->vfpneon = vfpneon;
    }
    return (jlong) (intptr_t) arch;
}

JNIEXPORT jlong JNICALL Java_com_belbelio_debug_disasslib_swig_SWIGdisasslibJNI_new_1Architecture_1_1SWIG_10(
        JNIEnv *env, jclass clazz)
{
    UNUSED(env);
    UNUSED(clazz);
    return new_architecture(CORE_PRE_V4, VFPNEON_NONE);
}

JNIEXPORT jlong JNICALL Java_com_belbelio_debug_disasslib_swig_SWIGdisasslibJNI_new_1Architecture_1_1SWIG_11(
        JNIEnv *env, jclass clazz, jint core)
{
    UNUSED(env);
    UNUSED(clazz);
    return new_architecture(core, VFPNEON_NONE);
}

JNIEXPORT jlong JNICALL Java_com_belbelio_debug_disasslib_swig_SWIGdisasslibJNI_new_1Architecture_1_1SWIG_12(
        JNIEnv *env, jclass clazz, jint core, jint vfpneon)
{
    UNUSED(env);
    UNUSED(clazz);
    return new_architecture(core, vfpneon);
}

JNIEXPORT void JNICALL Java_com_belbelio_debug_disasslib_swig_SWIGdisasslibJNI_Architecture_1setCoreAndVFPNEON(
        JNIEnv *env, jclass clazz, jlong ptr, jobject self, jint core, jint vfpneon)
{
    architecture_t *arch = (architecture_t *) (intptr_t) ptr;
    UNUSED(env);
    UNUSED(clazz);
    UNUSED(self);
    arch->core = core;
    arch->vfpneon = vfpneon;
}

JNIEXPORT void JNICALL Java_com_belbelio_debug_disasslib_swig_SWIGdisasslibJNI_Architecture_1setCore(JNIEnv *env,
        jclass clazz, jlong ptr, jobject self, jint core)
{
    UNUSED(env);
    UNUSED(clazz);
    UNUSED(self);
    ((architecture_t *) (intptr_t) ptr)->core = core;
}

JNIEXPORT void JNICALL Java_com_belbelio_debug_disasslib_swig_SWIGdisasslibJNI_Architecture_1setVFPNEON(JNIEnv *env,
        jclass clazz, jlong ptr, jobject self, jint vfpneon)
{
    UNUSED(env);
    UNUSED(clazz);
    UNUSED(self);
    ((architecture_t *) (intptr_t) ptr)->vfpneon = vfpneon;
}

JNIEXPORT void JNICALL Java_com_belbelio_debug_disasslib_swig_SWIGdisasslibJNI_Architecture_1addExtension(JNIEnv *env,
        jclass clazz, jlong ptr, jobject self, jint extension)
{
    UNUSED(env);
    UNUSED(clazz);
    UNUSED(self);
    if (extension >= 0 && extension < (jint) (sizeof(unsigned long) * 8))
    {
        ((architecture_t *) (intptr_t) ptr)->extensions |= 1UL << extension;
    }
}

JNIEXPORT jint JNICALL Java_com_belbelio_debug_disasslib_swig_SWIGdisasslibJNI_Architecture_1getCore(JNIEnv *env,
        jclass clazz, jlong ptr, jobject self)
{
    UNUSED(env);
    UNUSED(clazz);
    UNUSED(self);
    return ((architecture_t *) (intptr_t) ptr)->core;
}

JNIEXPORT jint JNICALL Java_com_belbelio_debug_disasslib_swig_SWIGdisasslibJNI_Architecture_1getVFPNEON(JNIEnv *env,
        jclass clazz, jlong ptr, jobject self)
{
    UNUSED(env);
    UNUSED(clazz);
    UNUSED(self);
    return ((architecture_t *) (intptr_t) ptr)->vfpneon;
}

JNIEXPORT void JNICALL Java_com_belbelio_debug_disasslib_swig_SWIGdisasslibJNI_delete_1Architecture(JNIEnv *env,
        jclass clazz, jlong ptr)
{
    UNUSED(env);
    UNUSED(clazz);
    free((architecture_t *) (intptr_t) ptr);
}

/* -------------------------------------------------------------------- TargetArch */

JNIEXPORT jlong JNICALL Java_com_belbelio_debug_disasslib_swig_SWIGdisasslibJNI_new_1TargetArch(JNIEnv *env,
        jclass clazz, jlong arch_ptr, jobject arch)
{
    target_arch_t *target = calloc(1, sizeof(target_arch_t));
    UNUSED(env);
    UNUSED(clazz);
    UNUSED(arch);
    if (target != NULL && arch_ptr != 0)
    {
        target->arch = *(architecture_t *) (intptr_t) arch_ptr;
    }
    return (jlong) (intptr_t) target;
}

JNIEXPORT void JNICALL Java_com_belbelio_debug_disasslib_swig_SWIGdisasslibJNI_TargetArch_1retarget(JNIEnv *env,
        jclass clazz, jlong ptr, jobject self, jlong arch_ptr, jobject arch)
{
    UNUSED(env);
    UNUSED(clazz);
    UNUSED(self);
    UNUSED(arch);
    ((target_arch_t *) (intptr_t) ptr)->arch = *(architecture_t *) (intptr_t) arch_ptr;
}

JNIEXPORT void JNICALL Java_com_belbelio_debug_disasslib_swig_SWIGdisasslibJNI_delete_1TargetArch(JNIEnv *env,
        jclass clazz, jlong ptr)
{
    UNUSED(env);
    UNUSED(clazz);
    free((target_arch_t *) (intptr_t) ptr);
}

/* ------------------------------------------------------- DisasslibCallbackBase */

JNIEXPORT jlong JNICALL Java_com_belbelio_debug_disasslib_swig_SWIGdisasslibJNI_new_1DisasslibCallbackBase(JNIEnv *env,
        jclass clazz)
{
    UNUSED(env);
    UNUSED(clazz);
    return (jlong) (intptr_t) calloc(1, sizeof(callback_t));
}

static void release_callback_ref(JNIEnv *env, callback_t *callback)
{
    if (callback->self != NULL)
    {
        if (callback->weak)
        {
            (*env)->DeleteWeakGlobalRef(env, callback->self);
        }
        else
        {
            (*env)->DeleteGlobalRef(env, callback->self);
        }
        callback->self = NULL;
    }
}

JNIEXPORT void JNICALL Java_com_belbelio_debug_disasslib_swig_SWIGdisasslibJNI_DisasslibCallbackBase_1director_1connect(
        JNIEnv *env, jclass clazz, jobject obj, jlong ptr, jboolean mem_own, jboolean weak_global)
{
    callback_t *callback = (callback_t *) (intptr_t) ptr;
    UNUSED(clazz);
    UNUSED(mem_own);
    if (callback == NULL)
    {
        return;
    }
    release_callback_ref(env, callback);
    callback->weak = weak_global;
    callback->self = weak_global ? (*env)->NewWeakGlobalRef(env, obj) : (*env)->NewGlobalRef(env, obj);
}

/* Java owning the native object means native code must not keep the Java object alive. */
JNIEXPORT void JNICALL Java_com_belbelio_debug_disasslib_swig_SWIGdisasslibJNI_DisasslibCallbackBase_1change_1ownership(
        JNIEnv *env, jclass clazz, jobject obj, jlong ptr, jboolean take_or_release)
{
    callback_t *callback = (callback_t *) (intptr_t) ptr;
    jboolean weak = take_or_release ? JNI_TRUE : JNI_FALSE;
    UNUSED(clazz);
    if (callback == NULL || callback->weak == weak)
    {
        return;
    }
    release_callback_ref(env, callback);
    callback->weak = weak;
    callback->self = weak ? (*env)->NewWeakGlobalRef(env, obj) : (*env)->NewGlobalRef(env, obj);
}

JNIEXPORT void JNICALL Java_com_belbelio_debug_disasslib_swig_SWIGdisasslibJNI_delete_1DisasslibCallbackBase(
        JNIEnv *env, jclass clazz, jlong ptr)
{
    callback_t *callback = (callback_t *) (intptr_t) ptr;
    UNUSED(clazz);
    if (callback != NULL)
    {
        release_callback_ref(env, callback);
        free(callback);
    }
}

/* The base class annotates nothing. */
JNIEXPORT jstring JNICALL Java_com_belbelio_debug_disasslib_swig_SWIGdisasslibJNI_DisasslibCallbackBase_1callback(
        JNIEnv *env, jclass clazz, jlong ptr, jobject self, jint type, jint offset, jlong address, jint width)
{
    UNUSED(clazz);
    UNUSED(ptr);
    UNUSED(self);
    UNUSED(type);
    UNUSED(offset);
    UNUSED(address);
    UNUSED(width);
    return (*env)->NewStringUTF(env, "");
}

/* ------------------------------------------------------------------- the wrapper */

JNIEXPORT jlong JNICALL Java_com_belbelio_debug_disasslib_swig_SWIGdisasslibJNI_disasslibWrapperNew(JNIEnv *env,
        jclass clazz, jlong pc)
{
    wrapper_t *wrapper = calloc(1, sizeof(wrapper_t));
    UNUSED(env);
    UNUSED(clazz);
    if (wrapper != NULL)
    {
        wrapper->pc = pc;
    }
    return (jlong) (intptr_t) wrapper;
}

JNIEXPORT void JNICALL Java_com_belbelio_debug_disasslib_swig_SWIGdisasslibJNI_disasslibWrapperFree(JNIEnv *env,
        jclass clazz, jlong ptr)
{
    UNUSED(env);
    UNUSED(clazz);
    free((wrapper_t *) (intptr_t) ptr);
}

JNIEXPORT void JNICALL Java_com_belbelio_debug_disasslib_swig_SWIGdisasslibJNI_disasslibWrapperSetCallback(JNIEnv *env,
        jclass clazz, jlong ptr, jlong callback_ptr, jobject callback)
{
    UNUSED(env);
    UNUSED(clazz);
    UNUSED(callback);
    ((wrapper_t *) (intptr_t) ptr)->callback = (callback_t *) (intptr_t) callback_ptr;
}

JNIEXPORT void JNICALL Java_com_belbelio_debug_disasslib_swig_SWIGdisasslibJNI_setArchitecuralDisas(JNIEnv *env,
        jclass clazz, jlong ptr, jlong target_ptr, jobject target)
{
    wrapper_t *wrapper = (wrapper_t *) (intptr_t) ptr;
    target_arch_t *target_arch = (target_arch_t *) (intptr_t) target_ptr;
    UNUSED(env);
    UNUSED(clazz);
    UNUSED(target);
    wrapper->v8 = target_arch != NULL && target_arch->arch.core >= CORE_V8A
            && target_arch->arch.core < CORE_LASTPLUSONE;
}

JNIEXPORT void JNICALL Java_com_belbelio_debug_disasslib_swig_SWIGdisasslibJNI_disableArchitecturalDisas(JNIEnv *env,
        jclass clazz, jlong ptr)
{
    UNUSED(env);
    UNUSED(clazz);
    ((wrapper_t *) (intptr_t) ptr)->v8 = 0;
}

/* Asks the Java callback to name a branch target; returns a malloc'd string or NULL. */
static char *annotate_branch(JNIEnv *env, wrapper_t *wrapper, uint64_t target, int size)
{
    jobject self;
    jstring text;
    const char *chars;
    char *result = NULL;

    if (wrapper->callback == NULL || wrapper->callback->self == NULL || g_director_callback == NULL)
    {
        return NULL;
    }
    self = (*env)->NewLocalRef(env, wrapper->callback->self);
    if (self == NULL)
    {
        return NULL;
    }
    text = (*env)->CallStaticObjectMethod(env, g_jni_class, g_director_callback, self, (jint) D_BORBL, (jint) 0,
            (jlong) target, (jint) size);
    (*env)->DeleteLocalRef(env, self);
    if ((*env)->ExceptionCheck(env) || text == NULL)
    {
        return NULL;
    }
    chars = (*env)->GetStringUTFChars(env, text, NULL);
    if (chars != NULL)
    {
        if (chars[0] != '\0')
        {
            result = strdup(chars);
        }
        (*env)->ReleaseStringUTFChars(env, text, chars);
    }
    (*env)->DeleteLocalRef(env, text);
    return result;
}

/* The immediate branch target of a decoded instruction, if it has one. */
static int branch_target(cs_arch arch, const cs_insn *insn, uint64_t *target)
{
    uint8_t i;
    int is_branch = 0;
    if (insn->detail == NULL)
    {
        return 0;
    }
    for (i = 0; i < insn->detail->groups_count; ++i)
    {
        if (insn->detail->groups[i] == CS_GRP_JUMP || insn->detail->groups[i] == CS_GRP_CALL)
        {
            is_branch = 1;
        }
    }
    if (!is_branch)
    {
        return 0;
    }
    if (arch == CS_ARCH_ARM64)
    {
        for (i = 0; i < insn->detail->arm64.op_count; ++i)
        {
            if (insn->detail->arm64.operands[i].type == ARM64_OP_IMM)
            {
                *target = (uint64_t) insn->detail->arm64.operands[i].imm;
                return 1;
            }
        }
    }
    else
    {
        for (i = 0; i < insn->detail->arm.op_count; ++i)
        {
            if (insn->detail->arm.operands[i].type == ARM_OP_IMM)
            {
                *target = (uint32_t) insn->detail->arm.operands[i].imm;
                return 1;
            }
        }
    }
    return 0;
}

/*
 * Decodes one instruction and returns the size digit and text as a Java string. "fallback" is
 * the text for bytes capstone cannot decode, "fallback_size" their size.
 */
static jstring disassemble(JNIEnv *env, wrapper_t *wrapper, cs_arch arch, cs_mode mode, const uint8_t *bytes,
        size_t length, int fallback_size, const char *fallback)
{
    csh handle;
    cs_insn *insn = NULL;
    size_t count = 0;
    char text[512];
    jstring result;

    if (cs_open(arch, mode, &handle) != CS_ERR_OK)
    {
        snprintf(text, sizeof(text), "%d%s", fallback_size, fallback);
        return (*env)->NewStringUTF(env, text);
    }
    cs_option(handle, CS_OPT_DETAIL, CS_OPT_ON);
    count = cs_disasm(handle, bytes, length, (uint64_t) wrapper->pc, 1, &insn);
    if (count == 0)
    {
        snprintf(text, sizeof(text), "%d%s", fallback_size, fallback);
    }
    else
    {
        uint64_t target;
        char *annotation = NULL;
        if (branch_target(arch, insn, &target))
        {
            annotation = annotate_branch(env, wrapper, target, (int) insn->size);
        }
        if (annotation == NULL)
        {
            snprintf(text, sizeof(text), "%d%s%s%s", (int) insn->size, insn->mnemonic, insn->op_str[0] ? " " : "",
                    insn->op_str);
        }
        else
        {
            /* The annotation takes the place of the "#0x..." target, or follows the text. */
            char hex[32];
            const char *at;
            snprintf(hex, sizeof(hex), "#0x%" PRIx64, target);
            at = strstr(insn->op_str, hex);
            if (at != NULL)
            {
                snprintf(text, sizeof(text), "%d%s %.*s%s%s", (int) insn->size, insn->mnemonic,
                        (int) (at - insn->op_str), insn->op_str, annotation, at + strlen(hex));
            }
            else
            {
                snprintf(text, sizeof(text), "%d%s%s%s ; %s", (int) insn->size, insn->mnemonic,
                        insn->op_str[0] ? " " : "", insn->op_str, annotation);
            }
            free(annotation);
        }
        cs_free(insn, count);
    }
    cs_close(&handle);
    if ((*env)->ExceptionCheck(env))
    {
        return NULL;
    }
    result = (*env)->NewStringUTF(env, text);
    return result;
}

static void put_le32(uint8_t *bytes, uint32_t value)
{
    bytes[0] = (uint8_t) value;
    bytes[1] = (uint8_t) (value >> 8);
    bytes[2] = (uint8_t) (value >> 16);
    bytes[3] = (uint8_t) (value >> 24);
}

JNIEXPORT jstring JNICALL Java_com_belbelio_debug_disasslib_swig_SWIGdisasslibJNI_disasslibWrapperDisassembleARM(
        JNIEnv *env, jclass clazz, jlong ptr, jlong instruction)
{
    wrapper_t *wrapper = (wrapper_t *) (intptr_t) ptr;
    uint32_t opcode = (uint32_t) instruction;
    uint8_t bytes[4];
    char fallback[32];
    UNUSED(clazz);
    put_le32(bytes, opcode);
    snprintf(fallback, sizeof(fallback), ".inst 0x%08" PRIx32, opcode);
    return disassemble(env, wrapper, CS_ARCH_ARM, wrapper->v8 ? CS_MODE_ARM | CS_MODE_V8 : CS_MODE_ARM, bytes, 4, 4,
            fallback);
}

JNIEXPORT jstring JNICALL Java_com_belbelio_debug_disasslib_swig_SWIGdisasslibJNI_disasslibWrapperDisassembleThumb(
        JNIEnv *env, jclass clazz, jlong ptr, jint instruction1, jint instruction2, jboolean thumb2ee)
{
    wrapper_t *wrapper = (wrapper_t *) (intptr_t) ptr;
    uint16_t first = (uint16_t) (instruction1 & 0xFFFF);
    uint16_t second = (uint16_t) (instruction2 & 0xFFFF);
    /* A first halfword of 0b11101, 0b11110 or 0b11111 starts a 32-bit encoding. */
    int wide = first >= 0xE800;
    uint8_t bytes[4];
    char fallback[32];
    UNUSED(clazz);
    UNUSED(thumb2ee);
    bytes[0] = (uint8_t) first;
    bytes[1] = (uint8_t) (first >> 8);
    bytes[2] = (uint8_t) second;
    bytes[3] = (uint8_t) (second >> 8);
    if (wide)
    {
        snprintf(fallback, sizeof(fallback), ".inst.w 0x%04x%04x", first, second);
    }
    else
    {
        snprintf(fallback, sizeof(fallback), ".inst.n 0x%04x", first);
    }
    return disassemble(env, wrapper, CS_ARCH_ARM, wrapper->v8 ? CS_MODE_THUMB | CS_MODE_V8 : CS_MODE_THUMB, bytes,
            wide ? 4 : 2, wide ? 4 : 2, fallback);
}

JNIEXPORT jstring JNICALL Java_com_belbelio_debug_disasslib_swig_SWIGdisasslibJNI_disasslibWrapperDisassembleAArch64(
        JNIEnv *env, jclass clazz, jlong ptr, jlong instruction)
{
    wrapper_t *wrapper = (wrapper_t *) (intptr_t) ptr;
    uint32_t opcode = (uint32_t) instruction;
    uint8_t bytes[4];
    char fallback[32];
    UNUSED(clazz);
    put_le32(bytes, opcode);
    snprintf(fallback, sizeof(fallback), ".inst 0x%08" PRIx32, opcode);
    return disassemble(env, wrapper, CS_ARCH_ARM64, CS_MODE_ARM, bytes, 4, 4, fallback);
}
