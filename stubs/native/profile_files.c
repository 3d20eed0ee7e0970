/*
 * Part of the stand-in for the native analysis library (see streamlinejni.c): the samples'
 * functions. The capture's name frames (3) label cookies with image paths; each image is read
 * from <capture>/images/<its file name> (where image retrieval puts it), else from its path, and
 * its ELF symbol table (symtab, else dynsym; ELF32 or ELF64, either byte order) resolves the
 * addresses of the backtrace frames (2) to functions. Each sample's frames, outermost first, are
 * its call path; an address no image explains is the unknown function.
 *
 *  - the sample report's referenced symbols are uid 1, the unknown function, then the functions
 *    met, in the order met (uid 2, 3, ...);
 *  - the call path trees hold each thread's distinct stacks, and SamplesReport.countPathSamples
 *    counts the samples whose stack is a given path;
 *  - SamplesReport.readSymbolCode gives the bytes of functions (from the image's sections) and
 *    SamplesReport.countInstructionSamples the samples at each address of one (their sampled
 *    address, the first frame), and SamplesReport.readSymbolLines the source line of each of its
 *    bytes (from the image's .debug_line, DWARF 2 to 4), for the Code tab;
 *  - generating the database writes the older profile files: profile/images.xml (the images),
 *    profile/functions.xml (function 0 the unknown one, then one per referenced symbol, with the
 *    stack that its AArch64 prologue reserves) and
 *    profile/callpaths.bin (12-byte records: id, parent id or -1, function id, parents first: a node
 *    per process, one per thread below it, then the thread's stacks) and profile/callpaths.xml (the
 *    names of the process and thread nodes, from the name frames).
 */
#include <jni.h>

#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>

#include "profile_files.h"

#define PKG "com/belbelio/streamline/"
#define PROTO PKG "jni/apcdbgen/proto/"
#define MAX_DEPTH 64

typedef struct
{
    unsigned long long address;
    unsigned long long size;
    char *name;
} elf_symbol_t;

typedef struct
{
    long long cookie;
    char *path;
    char *file;
    int is64;
    int machine;
    elf_symbol_t *symbols;
    int count;
} image_t;

typedef struct
{
    int image;
    int symbol;
} function_t;

typedef struct
{
    long long time;
    long long pid;
    long long tid;
    unsigned long long pc;
    int depth;
    int frames[MAX_DEPTH];
} profile_sample_t;

struct profile
{
    image_t *images;
    int image_count;
    function_t *functions;
    int function_count;
    profile_sample_t *samples;
    size_t count;
    long long named[256];
    char *names[256];
    int name_count;
};

static char *read_whole(const char *path, size_t *length)
{
    FILE *file = fopen(path, "rb");
    char *data = NULL;
    long size;
    if (file == NULL)
    {
        return NULL;
    }
    if (fseek(file, 0, SEEK_END) == 0 && (size = ftell(file)) > 0 && fseek(file, 0, SEEK_SET) == 0
            && (data = malloc((size_t) size + 1)) != NULL)
    {
        *length = fread(data, 1, (size_t) size, file);
        data[*length] = 0;
    }
    fclose(file);
    return data;
}

static unsigned long long get(const unsigned char *data, size_t at, int width, int big)
{
    unsigned long long value = 0;
    for (int i = 0; i < width; i++)
    {
        value |= (unsigned long long) data[at + (big ? width - 1 - i : i)] << (8 * i);
    }
    return value;
}

static int compare_symbols(const void *a, const void *b)
{
    const elf_symbol_t *x = a, *y = b;
    return x->address < y->address ? -1 : x->address > y->address;
}

/* The defined functions of the symtab (else the dynsym) of an ELF file, by address. */
static void read_elf(image_t *image, const char *path)
{
    size_t length = 0;
    unsigned char *data = (unsigned char *) read_whole(path, &length);
    if (data == NULL || length < 64 || memcmp(data, "\177ELF", 4) != 0)
    {
        free(data);
        return;
    }
    int wide = data[4] == 2, big = data[5] == 2, w = wide ? 8 : 4;
    unsigned long long shoff = get(data, wide ? 0x28 : 0x20, w, big);
    unsigned shentsize = get(data, wide ? 0x3A : 0x2E, 2, big), shnum = get(data, wide ? 0x3C : 0x30, 2, big);
    unsigned long long thumb = get(data, 0x12, 2, big) == 40 ? ~1ULL : ~0ULL; /* EM_ARM: bit 0 marks Thumb code */
    image->is64 = wide;
    image->machine = get(data, 0x12, 2, big);
    for (unsigned kind = 2; kind <= 11 && image->count == 0; kind += 9)
    {
        for (unsigned s = 0; s < shnum && shoff + (s + 1) * (unsigned long long) shentsize <= length; s++)
        {
            size_t at = shoff + s * shentsize;
            unsigned long long offset = get(data, at + 8 + 2 * w, w, big), size = get(data, at + 8 + 3 * w, w, big);
            unsigned link = get(data, at + 8 + 4 * w, 4, big);
            unsigned long long entsize = get(data, at + 16 + 5 * w, w, big);
            if (get(data, at + 4, 4, big) != kind || entsize == 0 || offset + size > length || link >= shnum)
            {
                continue;
            }
            unsigned long long strings = get(data, shoff + link * shentsize + 8 + 2 * w, w, big);
            image->symbols = realloc(image->symbols, (image->count + size / entsize) * sizeof(elf_symbol_t));
            for (unsigned long long e = offset; e + entsize <= offset + size; e += entsize)
            {
                unsigned name = get(data, e, 4, big);
                unsigned info = data[e + (wide ? 4 : 12)], shndx = get(data, e + (wide ? 6 : 14), 2, big);
                unsigned long long value = get(data, e + (wide ? 8 : 4), w, big), bytes = get(data, e + (wide ? 16 : 8), w, big);
                if ((info & 0xF) == 2 && shndx != 0 && bytes > 0 && strings + name < length)
                {
                    image->symbols[image->count++] = (elf_symbol_t) { value & thumb, bytes, strdup((char *) data + strings + name) };
                }
            }
        }
    }
    qsort(image->symbols, (size_t) image->count, sizeof(elf_symbol_t), compare_symbols);
    free(data);
}

static char *read_string(const unsigned char **cursor, const unsigned char *end)
{
    long long length;
    char *text;
    if (!read_packed(cursor, end, &length) || length < 0 || length > end - *cursor || (text = malloc(length + 1)) == NULL)
    {
        return NULL;
    }
    memcpy(text, *cursor, (size_t) length);
    text[length] = 0;
    *cursor += length;
    return text;
}

static void add_image(profile_t *profile, const char *capture, long long cookie, char *path)
{
    const char *leaf = strrchr(path, '/') != NULL ? strrchr(path, '/') + 1 : path;
    char *retrieved = malloc(strlen(capture) + strlen(leaf) + 9);
    struct stat st;
    image_t *image;
    profile->images = realloc(profile->images, (profile->image_count + 1) * sizeof(image_t));
    image = &profile->images[profile->image_count++];
    sprintf(retrieved, "%s/images/%s", capture, leaf);
    *image = (image_t) { cookie, path, stat(retrieved, &st) == 0 ? retrieved : strdup(path), 0, 0, NULL, 0 };
    if (image->file != retrieved)
    {
        free(retrieved);
    }
    read_elf(image, image->file);
}

/* The function (index in profile->functions) of an address of an image's cookie, added when new; 0 when unknown. */
static int resolve(profile_t *profile, long long cookie, unsigned long long address)
{
    for (int i = 0; i < profile->image_count; i++)
    {
        image_t *image = &profile->images[i];
        int low = 0, high = image->count - 1;
        while (image->cookie == cookie && low <= high)
        {
            int mid = (low + high) / 2;
            if (address < image->symbols[mid].address)
            {
                high = mid - 1;
            }
            else if (address >= image->symbols[mid].address + image->symbols[mid].size)
            {
                low = mid + 1;
            }
            else
            {
                for (int f = 1; f < profile->function_count; f++)
                {
                    if (profile->functions[f].image == i && profile->functions[f].symbol == mid)
                    {
                        return f;
                    }
                }
                profile->functions = realloc(profile->functions, (profile->function_count + 1) * sizeof(function_t));
                profile->functions[profile->function_count] = (function_t) { i, mid };
                return profile->function_count++;
            }
        }
    }
    return 0;
}

static void scan_frame(profile_t *profile, const char *capture, const unsigned char *in, const unsigned char *end, size_t *capacity)
{
    long long type, cpu, code, value, time, pid, tid, kernel, cookie, address;
    if (!read_packed(&in, end, &type) || !read_packed(&in, end, &cpu))
    {
        return;
    }
    while (type == 3 && read_packed(&in, end, &code) && code >= 1 && code <= 3)
    {
        char *text = NULL;
        if (read_packed(&in, end, &value) && (code != 2 || read_packed(&in, end, &tid)) && (text = read_string(&in, end)) == NULL)
        {
            return;
        }
        if (code == 1 && text != NULL && text[0] == '/')
        {
            add_image(profile, capture, value, text);
        }
        else if (code == 2 && text != NULL && profile->name_count < 256)
        {
            profile->named[profile->name_count] = tid;
            profile->names[profile->name_count++] = text;
        }
        else
        {
            free(text);
        }
    }
    while (type == 2 && read_packed(&in, end, &time) && read_packed(&in, end, &value) && read_packed(&in, end, &pid)
            && read_packed(&in, end, &tid) && read_packed(&in, end, &kernel))
    {
        int frames[MAX_DEPTH], depth = 0;
        unsigned long long pc = 0;
        while (read_packed(&in, end, &cookie) && cookie != 1 && read_packed(&in, end, &address))
        {
            pc = depth == 0 ? (unsigned long long) address : pc;
            if (depth < MAX_DEPTH)
            {
                frames[depth++] = resolve(profile, cookie, (unsigned long long) address);
            }
        }
        if (profile->count == *capacity)
        {
            *capacity = *capacity * 2 + 256;
            profile->samples = realloc(profile->samples, *capacity * sizeof(profile_sample_t));
        }
        profile_sample_t *sample = &profile->samples[profile->count++];
        sample->time = time;
        sample->pid = pid;
        sample->tid = tid;
        sample->pc = pc;
        sample->depth = depth > 0 ? depth : 1;
        sample->frames[0] = 0;
        for (int i = 0; i < depth; i++)
        {
            sample->frames[i] = frames[depth - 1 - i];
        }
    }
}

profile_t *profile_load(const char *capture)
{
    profile_t *profile = calloc(1, sizeof(profile_t));
    size_t capacity = 0;
    profile->functions = calloc(1, sizeof(function_t));
    profile->functions[0].image = -1;
    profile->function_count = 1;
    for (int index = 0;; index++)
    {
        FILE *file = open_data_file(capture, index);
        size_t length;
        unsigned char *frame;
        if (file == NULL)
        {
            return profile;
        }
        while ((frame = read_frame(file, &length)) != NULL)
        {
            scan_frame(profile, capture, frame, frame + length, &capacity);
            free(frame);
        }
        fclose(file);
    }
}

void profile_free(profile_t *profile)
{
    if (profile == NULL)
    {
        return;
    }
    for (int i = 0; i < profile->image_count; i++)
    {
        for (int s = 0; s < profile->images[i].count; s++)
        {
            free(profile->images[i].symbols[s].name);
        }
        free(profile->images[i].symbols);
        free(profile->images[i].path);
        free(profile->images[i].file);
    }
    free(profile->images);
    free(profile->functions);
    for (int n = 0; n < profile->name_count; n++)
    {
        free(profile->names[n]);
    }
    free(profile->samples);
    free(profile);
}

static int read_code(const profile_t *profile, int function, unsigned char *out);

static const char *function_name(const profile_t *profile, int function)
{
    const function_t *f = &profile->functions[function];
    return f->image < 0 ? "[unknown]" : profile->images[f->image].symbols[f->symbol].name;
}

/* ------------------------------------------------------------------ the sample report (JNI) */

/* ReferencedSymbol[]: uid n + 1 for function n. */
jobjectArray profile_referenced_symbols(JNIEnv *env, const profile_t *profile)
{
    jclass name_class = (*env)->FindClass(env, PROTO "SymbolName");
    jclass symbol_class = (*env)->FindClass(env, PROTO "Symbol");
    jclass image_class = (*env)->FindClass(env, PROTO "ImageFile");
    jclass referenced_class = (*env)->FindClass(env, PROTO "ReferencedSymbol");
    if (name_class == NULL || symbol_class == NULL || image_class == NULL || referenced_class == NULL)
    {
        return NULL;
    }
    jmethodID name_ctor = (*env)->GetMethodID(env, name_class, "<init>", "(Ljava/lang/String;Ljava/lang/String;)V");
    jmethodID symbol_ctor = (*env)->GetMethodID(env, symbol_class, "<init>",
            "(L" PROTO "SymbolName;L" PROTO "ImageFile;JL" PROTO "SourceLocation;)V");
    jmethodID image_ctor = (*env)->GetMethodID(env, image_class, "<init>", "(JLjava/lang/String;Z)V");
    jmethodID reference = (*env)->GetMethodID(env, symbol_class, "reference", "(J)L" PROTO "ReferencedSymbol;");
    jobjectArray images = (*env)->NewObjectArray(env, profile->image_count, image_class, NULL);
    jobjectArray symbols = (*env)->NewObjectArray(env, profile->function_count, referenced_class, NULL);
    for (int i = 0; symbols != NULL && i < profile->image_count; i++)
    {
        jstring path = (*env)->NewStringUTF(env, profile->images[i].file);
        (*env)->SetObjectArrayElement(env, images, i,
                (*env)->NewObject(env, image_class, image_ctor, (jlong) i + 1, path, (jboolean) profile->images[i].is64));
    }
    for (int f = 0; symbols != NULL && f < profile->function_count && !(*env)->ExceptionCheck(env); f++)
    {
        const function_t *function = &profile->functions[f];
        jobject name = (*env)->NewObject(env, name_class, name_ctor, NULL, (*env)->NewStringUTF(env, function_name(profile, f)));
        jobject image = function->image < 0 ? NULL : (*env)->GetObjectArrayElement(env, images, function->image);
        jlong address = function->image < 0 ? 0 : (jlong) profile->images[function->image].symbols[function->symbol].address;
        jobject symbol = (*env)->NewObject(env, symbol_class, symbol_ctor, name, image, address, NULL);
        jobject referenced = symbol != NULL ? (*env)->CallObjectMethod(env, symbol, reference, (jlong) f + 1) : NULL;
        (*env)->SetObjectArrayElement(env, symbols, f, referenced);
        (*env)->DeleteLocalRef(env, name);
        (*env)->DeleteLocalRef(env, symbol);
        (*env)->DeleteLocalRef(env, referenced);
    }
    return (*env)->ExceptionCheck(env) ? NULL : symbols;
}

/* The distinct functions that follow the path (depth frames) in the stacks of one thread's samples (all when tid is -1). */
static int next_frames(const profile_t *profile, long long tid, const int *path, int depth, int *next)
{
    int count = 0;
    for (size_t s = 0; s < profile->count; s++)
    {
        const profile_sample_t *sample = &profile->samples[s];
        if ((tid == -1 || sample->tid == tid) && sample->depth > depth && memcmp(sample->frames, path, depth * sizeof(int)) == 0)
        {
            int c = 0;
            while (c < count && next[c] != sample->frames[depth])
            {
                c++;
            }
            if (c == count && count < 256)
            {
                next[count++] = sample->frames[depth];
            }
        }
    }
    return count;
}

/* Makes the node of the path's last function under parent, then its children (a child needs its parent first). */
static jobject make_nodes(JNIEnv *env, const profile_t *profile, jobject builder, jmethodID for_symbol, jclass node_class,
        jobject parent, long long tid, int *path, int depth, const int *children, int count)
{
    jobjectArray nodes = (*env)->NewObjectArray(env, count, node_class, NULL);
    jobject node = (*env)->CallObjectMethod(env, builder, for_symbol, parent, (jlong) path[depth - 1] + 1, nodes);
    for (int c = 0; c < count && !(*env)->ExceptionCheck(env); c++)
    {
        int next[256];
        path[depth] = children[c];
        jobject child = make_nodes(env, profile, builder, for_symbol, node_class, node, tid, path, depth + 1, next,
                depth + 1 < MAX_DEPTH ? next_frames(profile, tid, path, depth + 1, next) : 0);
        (*env)->SetObjectArrayElement(env, nodes, c, child);
        (*env)->DeleteLocalRef(env, child);
    }
    (*env)->DeleteLocalRef(env, nodes);
    return node;
}

/*
 * For each root thread uid, a thread node over the distinct stacks of its samples (the unknown
 * function when none). A single root (the system-wide one, or a capture's one thread or process)
 * holds every sample's stack.
 */
void profile_build_call_paths(JNIEnv *env, const profile_t *profile, jlongArray root_uids, jobject builder,
        const jlong *utids, const jlong *tids, int thread_count)
{
    jclass builder_class = (*env)->GetObjectClass(env, builder);
    jclass node_class = (*env)->FindClass(env, PROTO "CallPathNode");
    jmethodID for_thread = (*env)->GetMethodID(env, builder_class, "makeForThreadUID",
            "(JJ[L" PROTO "CallPathNode;)L" PROTO "CallPathNode;");
    jmethodID for_symbol = (*env)->GetMethodID(env, builder_class, "makeForReferencedSymbolUID",
            "(L" PROTO "CallPathNode;J[L" PROTO "CallPathNode;)L" PROTO "CallPathNode;");
    jsize n = (*env)->GetArrayLength(env, root_uids);
    if (for_thread == NULL || for_symbol == NULL || node_class == NULL)
    {
        return;
    }
    for (jsize i = 0; i < n && !(*env)->ExceptionCheck(env); i++)
    {
        jlong utid;
        long long tid = n == 1 ? -1 : -2;
        int path[MAX_DEPTH + 1], tops[256], count;
        (*env)->GetLongArrayRegion(env, root_uids, i, 1, &utid);
        for (int t = 0; t < thread_count; t++)
        {
            tid = n > 1 && utids[t] == utid ? tids[t] : tid;
        }
        count = next_frames(profile, tid, path, 0, tops);
        if (count == 0)
        {
            tops[count++] = 0;
        }
        jobjectArray nodes = (*env)->NewObjectArray(env, count, node_class, NULL);
        jobject root = (*env)->CallObjectMethod(env, builder, for_thread, (jlong) 0, utid, nodes);
        for (int c = 0; c < count && !(*env)->ExceptionCheck(env); c++)
        {
            int next[256];
            path[0] = tops[c];
            jobject child = make_nodes(env, profile, builder, for_symbol, node_class, root, tid, path, 1, next,
                    next_frames(profile, tid, path, 1, next));
            (*env)->SetObjectArrayElement(env, nodes, c, child);
            (*env)->DeleteLocalRef(env, child);
        }
        (*env)->DeleteLocalRef(env, nodes);
        (*env)->DeleteLocalRef(env, root);
    }
}

/*
 * The samples of each thread (tids) from..to whose stack is the path of referenced symbol uids,
 * outermost first. The unknown function alone (uid 1) also has the samples without a backtrace:
 * those of all (each thread's samples from..to) that no other path has.
 */
jlongArray profile_count_path_samples(JNIEnv *env, const profile_t *profile, jlong from, jlong to, jlongArray uids,
        const jlong *tids, int thread_count, jlongArray all)
{
    jsize depth = (*env)->GetArrayLength(env, uids);
    jlong path[MAX_DEPTH];
    jlong *counts = calloc((size_t) thread_count + 1, sizeof(jlong));
    jlongArray result = (*env)->NewLongArray(env, thread_count);
    int unknown;
    (*env)->GetLongArrayRegion(env, uids, 0, depth < MAX_DEPTH ? depth : MAX_DEPTH, path);
    unknown = depth == 1 && path[0] == 1 && all != NULL && counts != NULL;
    if (unknown)
    {
        (*env)->GetLongArrayRegion(env, all, 0, thread_count, counts);
    }
    for (size_t s = 0; counts != NULL && s < profile->count; s++)
    {
        const profile_sample_t *sample = &profile->samples[s];
        int same = sample->depth == depth && sample->time >= from && sample->time <= to;
        for (int f = 0; same && f < depth; f++)
        {
            same = sample->frames[f] + 1 == path[f];
        }
        for (int t = 0; (unknown ? !same && sample->time >= from && sample->time <= to : same) && t < thread_count; t++)
        {
            counts[t] += (unknown ? -1 : 1) * (tids[t] == sample->tid);
        }
    }
    if (result != NULL && counts != NULL)
    {
        (*env)->SetLongArrayRegion(env, result, 0, thread_count, counts);
    }
    free(counts);
    return result;
}

/* ------------------------------------------------------------------ the older profile files */

static void write_xml_text(FILE *file, const char *text)
{
    for (; *text; text++)
    {
        if (*text == '&' || *text == '<' || *text == '>' || *text == '"')
        {
            fprintf(file, "&#%d;", *text);
        }
        else
        {
            fputc(*text, file);
        }
    }
}

/* The call paths below the path (depth frames) of one thread's samples, numbered from *next_id, parents first. */
static void write_call_paths(FILE *file, const profile_t *profile, long long tid, int *path, int depth, int parent, int *next_id)
{
    int seen[256], count = 0;
    for (size_t s = 0; s < profile->count; s++)
    {
        const profile_sample_t *sample = &profile->samples[s];
        int c = 0;
        if (sample->tid != tid || sample->depth <= depth || memcmp(sample->frames, path, depth * sizeof(int)) != 0)
        {
            continue;
        }
        while (c < count && seen[c] != sample->frames[depth])
        {
            c++;
        }
        if (c == count && count < 256)
        {
            seen[count++] = sample->frames[depth];
        }
    }
    for (int c = 0; c < count; c++)
    {
        int id = (*next_id)++;
        write_le(file, id, 4);
        write_le(file, parent, 4);
        write_le(file, seen[c], 4);
        path[depth] = seen[c];
        if (depth + 1 < MAX_DEPTH)
        {
            write_call_paths(file, profile, tid, path, depth + 1, id, next_id);
        }
    }
}

/* A node (id, parent, no function) and its name in callpaths.xml: the last name frame's of tid, if any. */
static void write_node(FILE *file, FILE *xml, const profile_t *profile, int id, int parent, long long tid)
{
    const char *name = NULL;
    write_le(file, id, 4);
    write_le(file, parent, 4);
    write_le(file, -1, 4);
    for (int n = 0; n < profile->name_count; n++)
    {
        name = profile->named[n] == tid ? profile->names[n] : name;
    }
    if (name != NULL)
    {
        fprintf(xml, "  <link id=\"%d\" name=\"", id);
        write_xml_text(xml, name);
        fprintf(xml, "\"/>\n");
    }
}

/*
 * The stack a function of an AArch64 image takes: what the stores to and subtractions from sp of its
 * first instructions reserve (stp ..., [sp, #-n]! and sub sp, sp, #n); -1 (unknown) for other images.
 */
static int stack_usage(const profile_t *profile, int function)
{
    const image_t *image = &profile->images[profile->functions[function].image];
    unsigned long long size = image->symbols[profile->functions[function].symbol].size;
    unsigned char *code = malloc(size + 1);
    int stack = -1;
    if (image->machine == 183 && code != NULL && read_code(profile, function, code))
    {
        stack = 0;
        for (unsigned long long at = 0; at + 4 <= size && at < 32; at += 4)
        {
            unsigned instruction = code[at] | code[at + 1] << 8 | code[at + 2] << 16 | (unsigned) code[at + 3] << 24;
            if ((instruction & 0xFFC003E0) == 0xA98003E0)
            {
                int offset = (instruction >> 15) & 0x7F;
                stack += offset & 0x40 ? (0x80 - offset) * 8 : 0;
            }
            else if ((instruction & 0xFF8003FF) == 0xD10003FF)
            {
                stack += ((instruction >> 10) & 0xFFF) << (instruction & (1 << 22) ? 12 : 0);
            }
        }
    }
    free(code);
    return stack;
}

int profile_write(const char *capture, const profile_t *profile)
{
    char *name = malloc(strlen(capture) + 32);
    FILE *file;
    int path[MAX_DEPTH + 1], next_id = 0, process_ids[256], count = 0;
    long long pids[256], tids[256];
    FILE *xml;
    sprintf(name, "%s/profile", capture);
    mkdir(name, 0777);
    sprintf(name, "%s/profile/images.xml", capture);
    if ((file = fopen(name, "w")) == NULL)
    {
        free(name);
        return 0;
    }
    fprintf(file, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<image_data>\n  <dirs>\n");
    for (int i = 0; i < profile->image_count; i++)
    {
        const char *leaf = strrchr(profile->images[i].file, '/');
        fprintf(file, "    <dir name=\"");
        fwrite(profile->images[i].file, 1, leaf != NULL ? (size_t) (leaf - profile->images[i].file) : 0, file);
        fprintf(file, "\"/>\n");
    }
    fprintf(file, "  </dirs>\n  <files>\n");
    for (int i = 0; i < profile->image_count; i++)
    {
        const char *leaf = strrchr(profile->images[i].file, '/');
        fprintf(file, "    <file name=\"");
        write_xml_text(file, leaf != NULL ? leaf + 1 : profile->images[i].file);
        fprintf(file, "\" dir=\"%d\" image=\"%d\"/>\n", i, i);
    }
    fprintf(file, "  </files>\n</image_data>\n");
    fclose(file);

    sprintf(name, "%s/profile/functions.xml", capture);
    if ((file = fopen(name, "w")) == NULL)
    {
        free(name);
        return 0;
    }
    fprintf(file, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<functions>\n");
    for (int f = 0; f < profile->function_count; f++)
    {
        const function_t *function = &profile->functions[f];
        fprintf(file, "  <function id=\"%d\" name=\"", f);
        write_xml_text(file, function_name(profile, f));
        if (function->image < 0)
        {
            fprintf(file, "\" unknown=\"yes\"/>\n");
        }
        else
        {
            fprintf(file, "\" size=\"%llu\" file=\"%d\"", profile->images[function->image].symbols[function->symbol].size,
                    function->image);
            fprintf(file, stack_usage(profile, f) >= 0 ? " stack=\"%d\"/>\n" : "/>\n", stack_usage(profile, f));
        }
    }
    fprintf(file, "</functions>\n");
    fclose(file);

    sprintf(name, "%s/profile/callpaths.xml", capture);
    xml = fopen(name, "w");
    sprintf(name, "%s/profile/callpaths.bin", capture);
    file = fopen(name, "wb");
    free(name);
    if (file == NULL || xml == NULL)
    {
        return 0;
    }
    fprintf(xml, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<profile>\n");
    for (size_t s = 0; s < profile->count; s++)
    {
        int t = 0;
        while (t < count && tids[t] != profile->samples[s].tid)
        {
            t++;
        }
        if (t == count && count < 256)
        {
            pids[count] = profile->samples[s].pid;
            tids[count++] = profile->samples[s].tid;
        }
    }
    for (int t = 0; t < count; t++)
    {
        int p = 0, id;
        while (pids[p] != pids[t])
        {
            p++;
        }
        if (p == t)
        {
            process_ids[t] = next_id++;
            write_node(file, xml, profile, process_ids[t], -1, pids[t]);
        }
        process_ids[t] = process_ids[p];
        id = next_id++;
        write_node(file, xml, profile, id, process_ids[t], tids[t]);
        write_call_paths(file, profile, tids[t], path, 0, id, &next_id);
    }
    fprintf(xml, "</profile>\n");
    return (fclose(xml) | fclose(file)) == 0;
}

/* ------------------------------------------------------------------ the Code tab (JNI) */

/* The bytes of the function (length its size) read from the section of its image that holds them; 0 when none does. */
static int read_code(const profile_t *profile, int function, unsigned char *out)
{
    const function_t *f = &profile->functions[function];
    const image_t *image = &profile->images[f->image];
    unsigned long long address = image->symbols[f->symbol].address, length = image->symbols[f->symbol].size;
    size_t file_length = 0;
    unsigned char *data = (unsigned char *) read_whole(image->file, &file_length);
    int found = 0;
    if (data != NULL && file_length >= 64)
    {
        int wide = data[4] == 2, big = data[5] == 2, w = wide ? 8 : 4;
        unsigned long long shoff = get(data, wide ? 0x28 : 0x20, w, big);
        unsigned shentsize = get(data, wide ? 0x3A : 0x2E, 2, big), shnum = get(data, wide ? 0x3C : 0x30, 2, big);
        for (unsigned s = 0; !found && s < shnum && shoff + (s + 1) * (unsigned long long) shentsize <= file_length; s++)
        {
            size_t at = shoff + s * shentsize;
            unsigned long long base = get(data, at + 8 + w, w, big), offset = get(data, at + 8 + 2 * w, w, big);
            unsigned long long size = get(data, at + 8 + 3 * w, w, big);
            found = get(data, at + 4, 4, big) != 8 && base <= address && address + length <= base + size
                    && offset + (address - base) + length <= file_length;
            if (found)
            {
                memcpy(out, data + offset + (address - base), length);
            }
        }
    }
    free(data);
    return found;
}

JNIEXPORT jobjectArray JNICALL Java_com_belbelio_streamline_jni_apcdbgen_impl_SamplesReport_readSymbolCode(JNIEnv *env,
        jclass clazz, jlong handle, jlongArray uids)
{
    const profile_t *profile = report_profile(handle);
    jsize n = (*env)->GetArrayLength(env, uids);
    jobjectArray result = (*env)->NewObjectArray(env, n, (*env)->FindClass(env, "[B"), NULL);
    (void) clazz;
    for (jsize i = 0; result != NULL && i < n; i++)
    {
        jlong uid;
        (*env)->GetLongArrayRegion(env, uids, i, 1, &uid);
        int function = uid >= 2 && uid <= profile->function_count ? (int) uid - 1 : 0;
        unsigned long long size = function > 0
                ? profile->images[profile->functions[function].image].symbols[profile->functions[function].symbol].size : 0;
        unsigned char *code = malloc(size + 1);
        jbyteArray bytes = (*env)->NewByteArray(env, function > 0 && code != NULL && read_code(profile, function, code) ? (jsize) size : 0);
        if (bytes != NULL)
        {
            (*env)->SetByteArrayRegion(env, bytes, 0, (*env)->GetArrayLength(env, bytes), (jbyte *) code);
            (*env)->SetObjectArrayElement(env, result, i, bytes);
            (*env)->DeleteLocalRef(env, bytes);
        }
        free(code);
    }
    return result;
}

JNIEXPORT jlongArray JNICALL Java_com_belbelio_streamline_jni_apcdbgen_impl_SamplesReport_countInstructionSamples(
        JNIEnv *env, jclass clazz, jlong handle, jlong from, jlong to, jlong uid)
{
    const profile_t *profile = report_profile(handle);
    int function = uid >= 2 && uid <= profile->function_count ? (int) uid - 1 : 0;
    const elf_symbol_t *symbol = function > 0
            ? &profile->images[profile->functions[function].image].symbols[profile->functions[function].symbol] : NULL;
    jsize size = symbol != NULL ? (jsize) symbol->size : 0;
    jlong *counts = calloc((size_t) size + 1, sizeof(jlong));
    jlongArray result = (*env)->NewLongArray(env, size);
    (void) clazz;
    for (size_t s = 0; counts != NULL && size > 0 && s < profile->count; s++)
    {
        const profile_sample_t *sample = &profile->samples[s];
        if (sample->frames[sample->depth - 1] == function && sample->time >= from && sample->time <= to
                && sample->pc - symbol->address < (unsigned long long) size)
        {
            counts[sample->pc - symbol->address]++;
        }
    }
    if (result != NULL && counts != NULL)
    {
        (*env)->SetLongArrayRegion(env, result, 0, size, counts);
    }
    free(counts);
    return result;
}

static unsigned long long uleb(const unsigned char **in, const unsigned char *end)
{
    unsigned long long value = 0;
    for (int shift = 0; *in < end && shift < 64; shift += 7)
    {
        unsigned char byte = *(*in)++;
        value |= (unsigned long long) (byte & 0x7F) << shift;
        if (!(byte & 0x80))
        {
            break;
        }
    }
    return value;
}

static long long sleb(const unsigned char **in, const unsigned char *end)
{
    long long value;
    return read_packed(in, end, &value) ? value : 0;
}

/*
 * The line of each byte of a function of size bytes at address, from the line programs of the
 * .debug_line section (DWARF 2 to 4, 32-bit) of its image; *file is set to the source file of its
 * lines (its name, joined to its include directory), when any.
 */
static void read_lines(const image_t *image, unsigned long long address, unsigned long long size, jint *lines, char **file)
{
    size_t length = 0;
    unsigned char *data = (unsigned char *) read_whole(image->file, &length);
    if (data == NULL || length < 64)
    {
        free(data);
        return;
    }
    int wide = data[4] == 2, big = data[5] == 2, w = wide ? 8 : 4;
    unsigned long long shoff = get(data, wide ? 0x28 : 0x20, w, big);
    unsigned shentsize = get(data, wide ? 0x3A : 0x2E, 2, big), shnum = get(data, wide ? 0x3C : 0x30, 2, big);
    unsigned shstrndx = get(data, wide ? 0x3E : 0x32, 2, big);
    const unsigned char *section = NULL, *section_end = NULL;
    for (unsigned s = 0; shstrndx < shnum && s < shnum && shoff + (s + 1) * (unsigned long long) shentsize <= length; s++)
    {
        size_t at = shoff + s * shentsize;
        unsigned long long names = get(data, shoff + shstrndx * shentsize + 8 + 2 * w, w, big) + get(data, at, 4, big);
        unsigned long long offset = get(data, at + 8 + 2 * w, w, big), bytes = get(data, at + 8 + 3 * w, w, big);
        if (names < length && strcmp((char *) data + names, ".debug_line") == 0 && offset + bytes <= length)
        {
            section = data + offset;
            section_end = section + bytes;
        }
    }
    while (section != NULL && section_end - section >= 16)
    {
        const unsigned char *unit_end = section + 4 + get(section, 0, 4, big), *in = section + 6;
        unsigned version = get(section, 4, 2, big);
        const unsigned char *program = in + 4 + get(in, 0, 4, big);
        const char *directories[64] = { "" }, *names[256];
        unsigned directory_count = 1, name_count = 0, dirs[256];
        if (get(section, 0, 4, big) >= 0xFFFFFFF0 || unit_end > section_end || version < 2 || version > 4)
        {
            break;
        }
        in += 4;
        unsigned min_length = *in++;
        in += (version >= 4) + 1;                   /* maximum_operations_per_instruction, default_is_stmt */
        int line_base = (signed char) *in++;
        unsigned line_range = *in++, opcode_base = *in++;
        const unsigned char *opcode_lengths = in;
        in += opcode_base - 1;
        while (in < program && *in)
        {
            const char *name = (const char *) in;
            in += strlen(name) + 1;
            directories[directory_count < 64 ? directory_count++ : 63] = name;
        }
        in++;
        while (in < program && *in)
        {
            const char *name = (const char *) in;
            in += strlen(name) + 1;
            unsigned dir = uleb(&in, program);
            uleb(&in, program);
            uleb(&in, program);
            if (name_count < 256)
            {
                dirs[name_count] = dir < directory_count ? dir : 0;
                names[name_count++] = name;
            }
        }
        in = program;
        unsigned long long at = 0, previous = 0;
        long long line = 1, previous_line = 0;
        unsigned long long file_index = 1, previous_file = 0;
        while (in < unit_end && line_range > 0)
        {
            unsigned opcode = *in++;
            int emit = 0, end_sequence = 0;
            if (opcode >= opcode_base)
            {
                at += (opcode - opcode_base) / line_range * min_length;
                line += line_base + (int) ((opcode - opcode_base) % line_range);
                emit = 1;
            }
            else if (opcode == 0)
            {
                unsigned long long size_of = uleb(&in, unit_end);
                const unsigned char *next = in + size_of;
                unsigned sub = size_of > 0 && in < unit_end ? *in++ : 0;
                if (sub == 1)
                {
                    emit = end_sequence = 1;
                }
                else if (sub == 2 && size_of >= 2)
                {
                    at = get(in, 0, (int) size_of - 1 > 8 ? 8 : (int) size_of - 1, big);
                }
                in = next;
            }
            else if (opcode == 1)
            {
                emit = 1;
            }
            else if (opcode == 2)
            {
                at += uleb(&in, unit_end) * min_length;
            }
            else if (opcode == 3)
            {
                line += sleb(&in, unit_end);
            }
            else if (opcode == 4)
            {
                file_index = uleb(&in, unit_end);
            }
            else if (opcode == 8)
            {
                at += (255 - opcode_base) / line_range * min_length;
            }
            else if (opcode == 9)
            {
                at += get(in, 0, 2, big);
                in += 2;
            }
            else
            {
                for (unsigned i = 0; i < opcode_lengths[opcode - 1]; i++)
                {
                    uleb(&in, unit_end);
                }
            }
            if (emit)
            {
                for (unsigned long long a = previous > address ? previous : address; previous_line > 0 && a < at && a < address + size; a++)
                {
                    lines[a - address] = (jint) previous_line;
                    if (*file == NULL && previous_file >= 1 && previous_file <= name_count)
                    {
                        const char *dir = directories[dirs[previous_file - 1]], *name = names[previous_file - 1];
                        *file = malloc(strlen(dir) + strlen(name) + 2);
                        sprintf(*file, *dir != 0 && name[0] != '/' ? "%s/%s" : "%.0s%s", dir, name);
                    }
                }
                previous = at;
                previous_line = end_sequence ? 0 : line;
                previous_file = file_index;
                if (end_sequence)
                {
                    at = 0;
                    line = 1;
                    file_index = 1;
                }
            }
        }
        section = unit_end;
    }
    free(data);
}

JNIEXPORT jintArray JNICALL Java_com_belbelio_streamline_jni_apcdbgen_impl_SamplesReport_readSymbolLines(JNIEnv *env,
        jclass clazz, jlong handle, jlong uid, jobjectArray file)
{
    const profile_t *profile = report_profile(handle);
    int function = uid >= 2 && uid <= profile->function_count ? (int) uid - 1 : 0;
    const image_t *image = function > 0 ? &profile->images[profile->functions[function].image] : NULL;
    const elf_symbol_t *symbol = image != NULL ? &image->symbols[profile->functions[function].symbol] : NULL;
    jsize size = symbol != NULL ? (jsize) symbol->size : 0;
    jint *lines = calloc((size_t) size + 1, sizeof(jint));
    char *name = NULL;
    jintArray result = (*env)->NewIntArray(env, size);
    (void) clazz;
    if (lines != NULL && symbol != NULL)
    {
        read_lines(image, symbol->address, symbol->size, lines, &name);
    }
    if (result != NULL && lines != NULL)
    {
        (*env)->SetIntArrayRegion(env, result, 0, size, lines);
    }
    if (name != NULL && (*env)->GetArrayLength(env, file) > 0)
    {
        (*env)->SetObjectArrayElement(env, file, 0, (*env)->NewStringUTF(env, name));
    }
    free(name);
    free(lines);
    return result;
}
