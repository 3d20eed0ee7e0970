/*
 * Stand-in for the native analysis library (libstreamlinejni.so) that
 * com.belbelio.streamline.jni.StreamlineLib loads. The real library cannot be had; this one
 * implements the same JNI entry points plainly, enough for the Java side to run:
 *
 *  - a report is opened on a capture folder; the threads it knows are the <thread uid="..."/>
 *    entries of <capture>/report/applications.xml, so every thread uid handed to Java is one
 *    that the Java unique-id map read from the same file;
 *  - the samples are the backtrace frames (2) and the perf sample records of perf frames (12) of
 *    the capture's data files, counted per thread (by tid) over a time range; backtraces resolve
 *    to the functions of the captured images, and their call paths come from their frames
 *    (profile_files.c, which also writes the older profile files); other samples fall in the
 *    unknown symbol;
 *  - there is one report group (periodic sampling) with two columns: "Samples"
 *    (sample_counter, Long cells) and "Samples %" (percent, Double cells); every value array
 *    holds one entry per column;
 *    (the older ProfileReportData path still gives each thread one sample);
 *  - generating the database also bins the block counter frames into report/counters/, writes
 *    the threads of the scheduler frames and samples, named by the name frames and perf comm
 *    entries, to report/applications.xml and the threads' core time to report/focus/ (see
 *    write_counters and write_focus);
 *  - no warnings, no source files, no regions, no custom activity maps.
 *
 * Build: see stubs/native/Makefile.
 */
#include <jni.h>

#include <errno.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <sys/types.h>

#include "profile_files.h"

#define PKG "com/belbelio/streamline/"

/* ProfilingReportGroup.PERIODIC_SAMPLING */
#define GROUP_PERIODIC_SAMPLING 2
#define NUMBER_OF_COLUMNS 2
/* ReportColumn.ColumnType codes */
#define COLUMN_PERCENT 1
#define COLUMN_SAMPLE_COUNTER 5

/* AnalysisResultCode values */
enum
{
    RESULT_SUCCESS = 0,
    RESULT_CANCELLED = 1,
    RESULT_INVALID_CAPTURE_PATH = 2,
    RESULT_UNSUPPORTED_PROTOCOL_VERSION = 4,
    RESULT_FAILED_TO_CREATE_DB_DIRECTORY = 5
};

typedef struct
{
    int count;
    jlong *utids;
    jlong *tids;
} threads_t;

/* One sample (or scheduler switch): its time (ns from the capture's start), thread and core. */
typedef struct
{
    long long time;
    long long pid;
    long long tid;
    long long core;
} sample_t;

typedef struct
{
    sample_t *items;
    size_t count;
    size_t capacity;
    long long stop;
} samples_t;

typedef struct
{
    char *path;
    threads_t threads;
    samples_t samples;
    profile_t *profile;
} report_t;

static samples_t scan_samples(const char *path);
/* annotations.c: the log, messages, channels, timeline texts and bookmarks of the annotate frames */
void write_annotations(JNIEnv *env, jobject executor, const char *path, long long stop);

/* ------------------------------------------------------------------ helpers */

static void throw_new(JNIEnv *env, const char *class_name, const char *message)
{
    jclass cls = (*env)->FindClass(env, class_name);
    if (cls != NULL)
    {
        (*env)->ThrowNew(env, cls, message);
    }
}

static int is_directory(const char *path)
{
    struct stat st;
    return stat(path, &st) == 0 && S_ISDIR(st.st_mode);
}

char *join_path(const char *dir, const char *leaf)
{
    size_t n = strlen(dir) + strlen(leaf) + 2;
    char *result = malloc(n);
    if (result != NULL)
    {
        snprintf(result, n, "%s/%s", dir, leaf);
    }
    return result;
}

/* The capture's data file of this index (0000000000, 0000000001, ...); NULL past the last. */
FILE *open_data_file(const char *path, int index)
{
    char leaf[16];
    snprintf(leaf, sizeof leaf, "%010d", index);
    char *name = join_path(path, leaf);
    FILE *file = name != NULL ? fopen(name, "rb") : NULL;
    free(name);
    return file;
}

/* The next frame of a data file (a u32 little-endian length, then the frame), which the caller frees;
 * NULL at the end of the file or on a short frame. */
unsigned char *read_frame(FILE *file, size_t *length)
{
    unsigned char header[4];
    if (fread(header, 1, 4, file) != 4)
    {
        return NULL;
    }
    *length = header[0] | header[1] << 8 | header[2] << 16 | (size_t) header[3] << 24;
    unsigned char *frame = malloc(*length > 0 ? *length : 1);
    if (frame != NULL && fread(frame, 1, *length, file) != *length)
    {
        free(frame);
        frame = NULL;
    }
    return frame;
}

char *read_file(const char *path)
{
    FILE *f = fopen(path, "rb");
    char *data = NULL;
    long size;
    if (f == NULL)
    {
        return NULL;
    }
    if (fseek(f, 0, SEEK_END) == 0 && (size = ftell(f)) >= 0 && fseek(f, 0, SEEK_SET) == 0)
    {
        data = malloc((size_t) size + 1);
        if (data != NULL)
        {
            size_t got = fread(data, 1, (size_t) size, f);
            data[got] = '\0';
        }
    }
    fclose(f);
    return data;
}

/* The uid="N" attribute of the <thread ...> elements of report/applications.xml. */
static threads_t read_threads(const char *capture_path)
{
    threads_t threads = { 0, NULL, NULL };
    char *file = join_path(capture_path, "report/applications.xml");
    char *xml = file != NULL ? read_file(file) : NULL;
    const char *p = xml;
    int capacity = 0;

    free(file);
    while (p != NULL && (p = strstr(p, "<thread")) != NULL)
    {
        const char *end = strchr(p, '>');
        const char *attr = strstr(p, " uid=\"");
        p += 7;
        if (end == NULL)
        {
            break;
        }
        if (attr == NULL || attr > end)
        {
            continue;
        }
        if (threads.count == capacity)
        {
            jlong *grown;
            capacity = capacity == 0 ? 16 : capacity * 2;
            grown = realloc(threads.utids, sizeof(jlong) * (size_t) capacity);
            if (grown == NULL)
            {
                break;
            }
            threads.utids = grown;
            threads.tids = realloc(threads.tids, sizeof(jlong) * (size_t) capacity);
        }
        const char *tid = strstr(p, " tid=\"");
        threads.tids[threads.count] = tid != NULL && tid < end ? strtoll(tid + 6, NULL, 10) : -1;
        threads.utids[threads.count++] = strtoll(attr + 6, NULL, 10);
    }
    free(xml);
    return threads;
}

static threads_t copy_threads(const threads_t *threads)
{
    threads_t copy = { 0, NULL, NULL };
    if (threads->count > 0)
    {
        copy.utids = malloc(sizeof(jlong) * (size_t) threads->count);
        copy.tids = malloc(sizeof(jlong) * (size_t) threads->count);
        if (copy.utids != NULL && copy.tids != NULL)
        {
            memcpy(copy.utids, threads->utids, sizeof(jlong) * (size_t) threads->count);
            memcpy(copy.tids, threads->tids, sizeof(jlong) * (size_t) threads->count);
            copy.count = threads->count;
        }
    }
    return copy;
}

/* The total sample count: one per thread, and at least one. */
static jlong total_samples(const threads_t *threads)
{
    return threads->count > 0 ? threads->count : 1;
}

static report_t *load_report(const char *path)
{
    report_t *report = calloc(1, sizeof(report_t));
    if (report != NULL)
    {
        report->path = strdup(path);
        report->threads = read_threads(path);
        report->samples = scan_samples(path);
        report->profile = profile_load(path);
    }
    return report;
}

static report_t *open_report(JNIEnv *env, jstring jpath)
{
    const char *path = (*env)->GetStringUTFChars(env, jpath, NULL);
    report_t *report;
    if (path == NULL)
    {
        return NULL;
    }
    if (!is_directory(path))
    {
        char message[1024];
        snprintf(message, sizeof(message), "Not a capture folder: %s", path);
        (*env)->ReleaseStringUTFChars(env, jpath, path);
        throw_new(env, "java/io/IOException", message);
        return NULL;
    }
    report = load_report(path);
    (*env)->ReleaseStringUTFChars(env, jpath, path);
    return report;
}

static void free_report(report_t *report)
{
    if (report != NULL)
    {
        free(report->path);
        free(report->threads.utids);
        free(report->threads.tids);
        free(report->samples.items);
        profile_free(report->profile);
        free(report);
    }
}

static jboolean is_cancelled(JNIEnv *env, jlong cancellation_handle)
{
    jclass cls = (*env)->FindClass(env, PKG "jni/common/CancellationPredicate");
    jmethodID mid;
    jboolean result;
    if (cls == NULL)
    {
        return JNI_TRUE;
    }
    mid = (*env)->GetStaticMethodID(env, cls, "isCancelled", "(J)Z");
    if (mid == NULL)
    {
        return JNI_TRUE;
    }
    result = (*env)->CallStaticBooleanMethod(env, cls, mid, cancellation_handle);
    return (*env)->ExceptionCheck(env) ? JNI_TRUE : result;
}

/* Reports a finished task to a monitor made by the given factory (create(String) method). */
static void report_progress(JNIEnv *env, jobject factory, const char *factory_method, const char *task)
{
    jclass cls;
    jmethodID create;
    jobject monitor;
    jstring name;

    if (factory == NULL)
    {
        return;
    }
    cls = (*env)->GetObjectClass(env, factory);
    create = (*env)->GetMethodID(env, cls, factory_method,
            "(Ljava/lang/String;)L" PKG "jni/common/IProgressMonitor;");
    name = (*env)->NewStringUTF(env, task);
    if (create == NULL || name == NULL)
    {
        return;
    }
    monitor = (*env)->CallObjectMethod(env, factory, create, name);
    if (monitor != NULL && !(*env)->ExceptionCheck(env))
    {
        jclass mcls = (*env)->FindClass(env, PKG "jni/common/IProgressMonitor");
        jmethodID percent = (*env)->GetMethodID(env, mcls, "updatePercent", "(I)V");
        jmethodID done = (*env)->GetMethodID(env, mcls, "done", "()V");
        (*env)->CallVoidMethod(env, monitor, percent, (jint) 100);
        if (!(*env)->ExceptionCheck(env))
        {
            (*env)->CallVoidMethod(env, monitor, done);
        }
    }
}

static jobjectArray empty_array(JNIEnv *env, const char *class_name)
{
    jclass cls = (*env)->FindClass(env, class_name);
    return cls == NULL ? NULL : (*env)->NewObjectArray(env, 0, cls, NULL);
}

static jobject new_long(JNIEnv *env, jlong value)
{
    jclass cls = (*env)->FindClass(env, "java/lang/Long");
    jmethodID mid = (*env)->GetStaticMethodID(env, cls, "valueOf", "(J)Ljava/lang/Long;");
    jobject result = (*env)->CallStaticObjectMethod(env, cls, mid, value);
    return (*env)->ExceptionCheck(env) ? NULL : result;
}

static jobject new_double(JNIEnv *env, jdouble value)
{
    jclass cls = (*env)->FindClass(env, "java/lang/Double");
    jmethodID mid = (*env)->GetStaticMethodID(env, cls, "valueOf", "(D)Ljava/lang/Double;");
    jobject result = (*env)->CallStaticObjectMethod(env, cls, mid, value);
    return (*env)->ExceptionCheck(env) ? NULL : result;
}

/* One value per column, all the same sample count. */
static jlongArray new_values(JNIEnv *env, jlong samples)
{
    jlong values[NUMBER_OF_COLUMNS];
    jlongArray result = (*env)->NewLongArray(env, NUMBER_OF_COLUMNS);
    int i;
    for (i = 0; i < NUMBER_OF_COLUMNS; ++i)
    {
        values[i] = samples;
    }
    if (result != NULL)
    {
        (*env)->SetLongArrayRegion(env, result, 0, NUMBER_OF_COLUMNS, values);
    }
    return result;
}

/* ------------------------------------------------- jni.apcdbgen.ApcDbGenerator */

/* Reads one packed signed LEB128 integer; returns 0 at the end of the buffer. */
int read_packed(const unsigned char **cursor, const unsigned char *end, long long *value)
{
    unsigned long long result = 0;
    int shift = 0;
    unsigned char byte;
    do
    {
        if (*cursor >= end || shift >= 64)
        {
            return 0;
        }
        byte = *(*cursor)++;
        result |= (unsigned long long) (byte & 0x7F) << shift;
        shift += 7;
    } while (byte & 0x80);
    if (shift < 64 && (byte & 0x40))
    {
        result |= ~0ULL << shift;
    }
    *value = (long long) result;
    return 1;
}

static void add_sample(samples_t *samples, long long time, long long pid, long long tid, long long core)
{
    if (samples->count == samples->capacity)
    {
        samples->capacity = samples->capacity * 2 + 256;
        samples->items = realloc(samples->items, samples->capacity * sizeof *samples->items);
    }
    samples->items[samples->count++] = (sample_t) { time, pid, tid, core };
}

/* The samples of the capture's data files: the backtraces of backtrace frames (2), and the sample
 * records (9) of perf frames (12), whose 8-byte words are read with the sample_type of the first
 * perf attribute (frame 11, code 1) and whose times count from the summary frame's uptime. stop
 * is the latest time of any sample, of any perf record (the sample_id_all trailer of the others),
 * of the key 0 values of block counter frames (5) and of the first record of scheduler frames (7). */
static samples_t scan_samples(const char *path)
{
    samples_t samples = { NULL, 0, 0, 0 };
    unsigned long long sample_type = 0;
    long long uptime = 0;
    for (int index = 0;; index++)
    {
        FILE *file = open_data_file(path, index);
        if (file == NULL)
        {
            return samples;
        }
        size_t length;
        unsigned char *frame;
        while ((frame = read_frame(file, &length)) != NULL)
        {
            const unsigned char *in = frame, *end = frame + length;
            long long type, cpu, value, time, pid, tid, kernel;
            if (read_packed(&in, end, &type) && read_packed(&in, end, &cpu))
            {
                if (type == 1 && read_packed(&in, end, &value) && value >= 0 && value <= end - in)
                {
                    in += value;
                    read_packed(&in, end, &value);
                    read_packed(&in, end, &uptime);
                }
                else if (type == 2)
                {
                    while (read_packed(&in, end, &time) && read_packed(&in, end, &value) && read_packed(&in, end, &pid)
                            && read_packed(&in, end, &tid) && read_packed(&in, end, &kernel))
                    {
                        while (read_packed(&in, end, &value) && value != 1 && read_packed(&in, end, &value))
                        {
                        }
                        add_sample(&samples, time, pid, tid, cpu);
                        samples.stop = time > samples.stop ? time : samples.stop;
                    }
                }
                else if (type == 5)
                {
                    while (read_packed(&in, end, &value) && read_packed(&in, end, &time))
                    {
                        samples.stop = value == 0 && time > samples.stop ? time : samples.stop;
                    }
                }
                else if (type == 7 && read_packed(&in, end, &value) && read_packed(&in, end, &time))
                {
                    samples.stop = time > samples.stop ? time : samples.stop;
                }
                else if (type == 11 && read_packed(&in, end, &value) && value == 1 && sample_type == 0 && end - in >= 32)
                {
                    for (int i = 0; i < 8; i++)
                    {
                        sample_type |= (unsigned long long) in[24 + i] << (8 * i);
                    }
                }
                else if (type == 12)
                {
                    /* records: packed core (the first one read above as the frame's cpu), 4-byte length, words */
                    do
                    {
                        long long words[64];
                        int n = 0;
                        if (end - in < 4)
                        {
                            break;
                        }
                        size_t size = in[0] | in[1] << 8 | in[2] << 16 | (size_t) in[3] << 24;
                        in += 4;
                        const unsigned char *record = in, *record_end = in + size;
                        in = record_end <= end ? record_end : end;
                        while (n < 64 && read_packed(&record, in, &words[n]))
                        {
                            n++;
                        }
                        int at = 1 + ((sample_type >> 16) & 1) + (sample_type & 1);
                        if (n > 0 && (words[0] & 0xFFFFFFFF) == 9 && (sample_type & 6) == 6 && at + 1 < n)
                        {
                            add_sample(&samples, words[at + 1] - uptime, words[at] & 0xFFFFFFFF,
                                    (unsigned long long) words[at] >> 32, cpu);
                            time = words[at + 1] - uptime;
                        }
                        else
                        {
                            /* the trailer: ..., TIME, ID, STREAM_ID, CPU, IDENTIFIER */
                            at = n - 1 - ((sample_type >> 16) & 1) - ((sample_type >> 7) & 1) - ((sample_type >> 9) & 1)
                                    - ((sample_type >> 6) & 1);
                            time = (sample_type & 4) && at > 0 && record >= in ? words[at] - uptime : 0;
                        }
                        samples.stop = time > samples.stop ? time : samples.stop;
                    } while (read_packed(&in, end, &cpu));
                }
            }
            free(frame);
        }
        fclose(file);
    }
}

/* One value of a block counter frame: the 1 ms bin it falls in, the core it is shown on, and
 * the value. */
typedef struct
{
    long long bin;
    long long core;
    long long value;
} counter_value_t;

typedef struct
{
    long long key;
    int per_cpu;
    char *element;
    counter_value_t *values;
    size_t count;
    size_t capacity;
} counter_t;

static void write_packed(FILE *file, long long value)
{
    for (;;)
    {
        unsigned char byte = value & 0x7F;
        value >>= 7;
        if ((value == 0 && !(byte & 0x40)) || (value == -1 && (byte & 0x40)))
        {
            fputc(byte, file);
            return;
        }
        fputc(byte | 0x80, file);
    }
}

/* Writes the value's low size bytes, little-endian. */
void write_le(FILE *file, long long value, int size)
{
    for (int i = 0; i < size; i++)
    {
        fputc((int) ((unsigned long long) value >> (8 * i)) & 0xFF, file);
    }
}

/* Writes <dir>/<kind>_1000.bin/{index,data}, an indexed file with one block per 1 ms bin from 0
 * to last_bin (none empty). "data" blocks hold the bin's (thread uid 0, core, value) records; the other kinds
 * hold per core (0, core, value) with the core's last value held from bin to bin. */
static void write_bins(const char *dir, const char *kind, const counter_t *counter, long long last_bin)
{
    char leaf[64];
    snprintf(leaf, sizeof leaf, "%s_1000.bin", kind);
    char *bins = join_path(dir, leaf);
    char *index_name = bins != NULL ? join_path(bins, "index") : NULL;
    char *data_name = bins != NULL ? join_path(bins, "data") : NULL;
    FILE *index = NULL, *data = NULL;
    if (index_name != NULL && data_name != NULL && (mkdir(bins, 0777) == 0 || errno == EEXIST))
    {
        index = fopen(index_name, "wb");
        data = fopen(data_name, "wb");
    }
    int held = strcmp(kind, "data") != 0;
    long long last[256];
    int known[256] = { 0 };
    size_t next = 0;
    for (long long bin = 0; index != NULL && data != NULL && bin <= last_bin; bin++)
    {
        long start = ftell(data);
        write_le(index, bin, 8);
        write_le(index, start, 8);
        for (; next < counter->count && counter->values[next].bin <= bin; next++)
        {
            const counter_value_t *value = &counter->values[next];
            if (held)
            {
                last[value->core & 0xFF] = value->value;
                known[value->core & 0xFF] = 1;
            }
            else
            {
                write_packed(data, 0);
                write_packed(data, value->core);
                write_packed(data, value->value);
            }
        }
        for (int core = 0; held && core < 256; core++)
        {
            if (known[core])
            {
                fputc(0, data);
                fputc(core, data);
                write_packed(data, last[core]);
            }
        }
        if (ftell(data) == start)
        {
            /* blocks are cached by their offset, so an empty bin holds a zero on core 0 */
            fputc(0, data);
            fputc(0, data);
            fputc(0, data);
        }
    }
    if (index != NULL)
    {
        fclose(index);
    }
    if (data != NULL)
    {
        fclose(data);
    }
    free(index_name);
    free(data_name);
    free(bins);
}

static int compare_records(const void *a, const void *b)
{
    const long long *x = a, *y = b;
    for (int i = 0; i < 3; i++)
    {
        if (x[i] != y[i])
        {
            return x[i] < y[i] ? -1 : 1;
        }
    }
    return 0;
}

/* Writes the heat map's source <capture>/report/focus/CPU Activity/ as model.Focus reads it:
 * chart.xml and, for 1, 10, 100 and 1000 bins per second, the indexed file data_N.bin whose
 * blocks hold (thread uid, core, share of the bin in 1/10000) as little-endian ints, or
 * (-1, 0, 0) for an empty bin. A thread runs on a core from its scheduler switch until the
 * core's next switch (or stop). */
static void write_focus(const char *path, const char *report, const char *captured, const samples_t *switches, long long stop)
{
    static const long long rates[] = { 1, 10, 100, 1000 };
    const char *cores = strstr(captured, " cores=\"");
    char *focus = join_path(report, "focus");
    char *dir = focus != NULL ? join_path(focus, "CPU Activity") : NULL;
    char *chart = dir != NULL ? join_path(dir, "chart.xml") : NULL;
    FILE *file = NULL;
    if (chart != NULL && (mkdir(focus, 0777) == 0 || errno == EEXIST) && (mkdir(dir, 0777) == 0 || errno == EEXIST))
    {
        file = fopen(chart, "w");
    }
    if (file != NULL)
    {
        fprintf(file, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<chart cores=\"%ld\"/>\n",
                cores != NULL ? strtol(cores + 8, NULL, 10) : 1L);
        fclose(file);
    }
    threads_t threads = read_threads(path);
    for (int r = 0; file != NULL && r < 4; r++)
    {
        long long width = 1000000000LL / rates[r], last_bin = stop / width, (*records)[4] = NULL;
        size_t count = 0, capacity = 0;
        for (size_t i = 0; i < switches->count; i++)
        {
            const sample_t *from = &switches->items[i];
            long long start = from->time, end = stop, uid = -1;
            for (size_t j = i + 1; j < switches->count; j++)
            {
                if (switches->items[j].core == from->core)
                {
                    end = switches->items[j].time;
                    break;
                }
            }
            for (int t = 0; t < threads.count; t++)
            {
                uid = threads.tids[t] == from->tid && from->tid != 0 ? threads.utids[t] : uid;
            }
            for (long long bin = start / width; uid >= 0 && bin <= last_bin && bin * width < end; bin++)
            {
                long long low = start > bin * width ? start : bin * width;
                long long high = end < (bin + 1) * width ? end : (bin + 1) * width;
                if (count == capacity)
                {
                    capacity = capacity * 2 + 256;
                    records = realloc(records, capacity * sizeof *records);
                }
                records[count][0] = bin;
                records[count][1] = from->core;
                records[count][2] = uid;
                records[count++][3] = (high - low) * 10000 / width;
            }
        }
        qsort(records, count, sizeof *records, compare_records);
        char leaf[32];
        snprintf(leaf, sizeof leaf, "data_%lld.bin", rates[r]);
        char *bins = join_path(dir, leaf);
        char *index_name = join_path(bins, "index"), *data_name = join_path(bins, "data");
        FILE *index = NULL, *data = NULL;
        if (mkdir(bins, 0777) == 0 || errno == EEXIST)
        {
            index = fopen(index_name, "wb");
            data = fopen(data_name, "wb");
        }
        size_t next = 0;
        for (long long bin = 0; index != NULL && data != NULL && bin <= last_bin; bin++)
        {
            long start = ftell(data);
            write_le(index, bin, 8);
            write_le(index, start, 8);
            while (next < count && records[next][0] == bin)
            {
                long long value = records[next][3];
                for (; next + 1 < count && compare_records(records[next], records[next + 1]) == 0; next++)
                {
                    value += records[next + 1][3];
                }
                write_le(data, records[next][2], 4);
                write_le(data, records[next][1], 4);
                write_le(data, value, 4);
                next++;
            }
            if (ftell(data) == start)
            {
                write_le(data, -1, 4);
                write_le(data, 0, 4);
                write_le(data, 0, 4);
            }
        }
        if (index != NULL)
        {
            fclose(index);
        }
        if (data != NULL)
        {
            fclose(data);
        }
        free(records);
        free(index_name);
        free(data_name);
        free(bins);
    }
    free(threads.utids);
    free(threads.tids);
    free(chart);
    free(dir);
    free(focus);
}

/* Bins the block counter frames (5) of the capture's data files into
 * <capture>/report/counters/<alias>/, one folder for each <counter .../> of captured.xml, as the
 * Java side (model.bindata.TimelineAllBinData) reads them. The alias is the counter's key.
 * The threads that scheduler frames (7) and samples name are written to <capture>/report/applications.xml
 * when there is none. */
static void write_counters(const char *path, const char *captured, const samples_t *samples)
{
    counter_t counters[64];
    int count = 0;
    const char *cursor = strstr(captured, "<counters>");
    while (cursor != NULL && count < 64 && (cursor = strstr(cursor, "<counter ")) != NULL)
    {
        const char *end = strstr(cursor, "/>");
        const char *key = strstr(cursor, " key=\"");
        if (end == NULL)
        {
            break;
        }
        if (key != NULL && key < end)
        {
            counter_t *counter = &counters[count++];
            memset(counter, 0, sizeof *counter);
            counter->key = strtoll(key + 6, NULL, 0);
            const char *per_cpu = strstr(cursor, " per_cpu=\"");
            counter->per_cpu = per_cpu != NULL && per_cpu < end && (per_cpu[10] == 'y' || per_cpu[10] == 't');
            counter->element = strndup(cursor + 9, (size_t) (end - cursor - 9));
        }
        cursor = end;
    }
    long long last_bin = 0;
    long long threads[256][2];
    int thread_count = 0;
    samples_t switches = { NULL, 0, 0, 0 };
    char names[256][64];
    long long named[256];
    int name_count = 0;
    for (int index = 0;; index++)
    {
        FILE *file = open_data_file(path, index);
        if (file == NULL)
        {
            break;
        }
        size_t length;
        unsigned char *frame;
        while ((frame = read_frame(file, &length)) != NULL)
        {
            const unsigned char *in = frame, *end = frame + length;
            long long type, cpu, key, value, bin = 0, pid, tid;
            if (read_packed(&in, end, &type) && read_packed(&in, end, &cpu) && type == 7
                    && read_packed(&in, end, &key) && read_packed(&in, end, &value) && read_packed(&in, end, &pid)
                    && read_packed(&in, end, &tid))
            {
                add_sample(&switches, value, pid, key == 1 ? tid : 0, cpu);
                int known = tid == 0;
                for (int i = 0; i < thread_count; i++)
                {
                    known |= threads[i][1] == tid;
                }
                if (!known && thread_count < 256)
                {
                    threads[thread_count][0] = pid;
                    threads[thread_count++][1] = tid;
                }
            }
            else if (type == 3 || type == 11)
            {
                /* thread names: name frames (code 2: time, tid, name) and perf comm entries (frame 11
                 * after a 0, code 5: pid, tid, image and comm as C strings) */
                long long length = 0;
                while (read_packed(&in, end, &key) && name_count < 256)
                {
                    if (type == 11 && key == 5 && read_packed(&in, end, &pid) && read_packed(&in, end, &tid))
                    {
                        in += strnlen((const char *) in, (size_t) (end - in)) + 1;
                        length = in < end ? (long long) strnlen((const char *) in, (size_t) (end - in)) : -1;
                    }
                    else if (type == 3 && (key == 1 || key == 3) && read_packed(&in, end, &value)
                            && read_packed(&in, end, &length) && length >= 0 && length <= end - in)
                    {
                        in += length;
                        continue;
                    }
                    else if (!(type == 3 && key == 2 && read_packed(&in, end, &value) && read_packed(&in, end, &tid)
                            && read_packed(&in, end, &length)))
                    {
                        break;
                    }
                    if (length < 0 || length > end - in)
                    {
                        break;
                    }
                    snprintf(names[name_count], sizeof names[0], "%.*s", (int) length, (const char *) in);
                    for (char *c = names[name_count]; *c != '\0'; c++)
                    {
                        *c = strchr("\"<>&", *c) != NULL ? '_' : *c;
                    }
                    named[name_count++] = tid;
                    in += length + (type == 11);
                }
            }
            else if (type == 5)
            {
                while (read_packed(&in, end, &key) && read_packed(&in, end, &value))
                {
                    if (key == 0)
                    {
                        bin = value / 1000000;
                        last_bin = bin > last_bin ? bin : last_bin;
                        continue;
                    }
                    for (int i = 0; i < count; i++)
                    {
                        counter_t *counter = &counters[i];
                        if (counter->key != key)
                        {
                            continue;
                        }
                        if (counter->count == counter->capacity)
                        {
                            counter->capacity = counter->capacity * 2 + 64;
                            counter->values = realloc(counter->values, counter->capacity * sizeof *counter->values);
                        }
                        counter->values[counter->count++] = (counter_value_t) { bin, counter->per_cpu ? cpu : 0, value };
                    }
                }
            }
            free(frame);
        }
        fclose(file);
    }
    for (size_t s = 0; s < samples->count && thread_count < 256; s++)
    {
        int known = samples->items[s].tid == 0;
        for (int i = 0; i < thread_count; i++)
        {
            known |= threads[i][1] == samples->items[s].tid;
        }
        if (!known)
        {
            threads[thread_count][0] = samples->items[s].pid;
            threads[thread_count++][1] = samples->items[s].tid;
        }
    }
    char *report = join_path(path, "report");
    char *folder = report != NULL ? join_path(report, "counters") : NULL;
    char *applications = report != NULL ? join_path(report, "applications.xml") : NULL;
    struct stat st;
    FILE *file = thread_count > 0 && applications != NULL && stat(applications, &st) != 0
            && (mkdir(report, 0777) == 0 || errno == EEXIST) ? fopen(applications, "w") : NULL;
    if (file != NULL)
    {
        /* one process for each pid, uids counted from 1 as ApplicationsWriter does */
        int uid = 1;
        fprintf(file, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<applications version=\"1\">\n");
        for (int i = 0; i < thread_count; i++)
        {
            int first = 1;
            for (int j = 0; j < i; j++)
            {
                first &= threads[j][0] != threads[i][0];
            }
            if (!first)
            {
                continue;
            }
            const char *name = "";
            for (int n = 0; n < name_count; n++)
            {
                name = named[n] == threads[i][0] ? names[n] : name;
            }
            fprintf(file, "  <process uid=\"%d\" pid=\"%lld\" name=\"%s\">\n", uid++, threads[i][0], name);
            for (int j = i; j < thread_count; j++)
            {
                if (threads[j][0] == threads[i][0])
                {
                    name = "";
                    for (int n = 0; n < name_count; n++)
                    {
                        name = named[n] == threads[j][1] ? names[n] : name;
                    }
                    fprintf(file, "    <thread uid=\"%d\" tid=\"%lld\" name=\"%s\"/>\n", uid++, threads[j][1], name);
                }
            }
            fprintf(file, "  </process>\n");
        }
        fprintf(file, "</applications>\n");
        fclose(file);
    }
    free(applications);
    if (folder != NULL && (mkdir(report, 0777) == 0 || errno == EEXIST) && (mkdir(folder, 0777) == 0 || errno == EEXIST))
    {
        for (int i = 0; i < count; i++)
        {
            char alias[32];
            snprintf(alias, sizeof alias, "counter%lld", counters[i].key);
            char *dir = join_path(folder, alias);
            char *xml = dir != NULL ? join_path(dir, "counter.xml") : NULL;
            file = xml != NULL && (mkdir(dir, 0777) == 0 || errno == EEXIST) ? fopen(xml, "w") : NULL;
            if (file != NULL)
            {
                fprintf(file, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<counter alias=\"%s\" %s/>\n", alias,
                        counters[i].element);
                fclose(file);
                write_bins(dir, "data", &counters[i], last_bin);
                write_bins(dir, "average", &counters[i], last_bin);
                write_bins(dir, "maximum", &counters[i], last_bin);
                write_bins(dir, "minimum", &counters[i], last_bin);
            }
            free(xml);
            free(dir);
        }
    }
    for (int i = 0; i < count; i++)
    {
        free(counters[i].element);
        free(counters[i].values);
    }
    long long stop = (last_bin + 1) * 1000000;
    for (size_t i = 0; i < switches.count; i++)
    {
        stop = switches.items[i].time > stop ? switches.items[i].time : stop;
    }
    if (report != NULL && switches.count > 0)
    {
        write_focus(path, report, captured, &switches, stop);
    }
    free(switches.items);
    free(folder);
    free(report);
}

/* Writes <capture>/db/state.xml, which the Java side reads the capture's duration from. */
static int write_database_state(const char *path, const samples_t *samples)
{
    char *db = join_path(path, "db");
    char *state = db != NULL ? join_path(db, "state.xml") : NULL;
    FILE *file = NULL;
    if (state != NULL && (mkdir(db, 0777) == 0 || errno == EEXIST))
    {
        file = fopen(state, "w");
    }
    free(state);
    free(db);
    if (file == NULL)
    {
        return 0;
    }
    fprintf(file, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            "<state start_time=\"0\" stop_time=\"%lld\" time_unit=\"nanoseconds\"/>\n", samples->stop);
    return fclose(file) == 0;
}

JNIEXPORT jobject JNICALL Java_com_belbelio_streamline_jni_apcdbgen_ApcDbGenerator_generateDb(JNIEnv *env,
        jclass clazz, jlong cancellation_handle, jboolean force_clean, jboolean wants_backtrace_data,
        jboolean wants_spe_data, jboolean wants_cam_data, jboolean process_debug_info, jobjectArray search_image_paths,
        jstring jpath, jobject executor)
{
    jclass result_class = (*env)->FindClass(env, PKG "jni/apcdbgen/AnalysisResult");
    jmethodID ctor = (*env)->GetMethodID(env, result_class, "<init>", "(IZ)V");
    const char *path = (*env)->GetStringUTFChars(env, jpath, NULL);
    int code = RESULT_SUCCESS;
    jboolean newly_generated = JNI_FALSE;
    (void) clazz;
    (void) wants_backtrace_data;
    (void) wants_spe_data;
    (void) wants_cam_data;
    (void) process_debug_info;
    (void) search_image_paths;

    if (path == NULL)
    {
        return NULL;
    }
    if (is_cancelled(env, cancellation_handle))
    {
        code = RESULT_CANCELLED;
    }
    else
    {
        char *captured = join_path(path, "captured.xml");
        char *xml = captured != NULL ? read_file(captured) : NULL;
        free(captured);
        if (!is_directory(path) || xml == NULL)
        {
            code = RESULT_INVALID_CAPTURE_PATH;
        }
        else
        {
            /* The project decodes protocol 8 and later. */
            const char *protocol = strstr(xml, " protocol=\"");
            if (protocol != NULL && strtol(protocol + 11, NULL, 10) < 8)
            {
                code = RESULT_UNSUPPORTED_PROTOCOL_VERSION;
            }
            else
            {
                samples_t samples = scan_samples(path);
                char *db = join_path(path, "report-new");
                int created = db != NULL && mkdir(db, 0777) == 0;
                if (db == NULL || (!created && errno != EEXIST) || !is_directory(db) || !write_database_state(path, &samples))
                {
                    code = RESULT_FAILED_TO_CREATE_DB_DIRECTORY;
                }
                else
                {
                    /* The stand-in keeps nothing in the database folder, so building it again
                     * is only making sure the folder is there. */
                    newly_generated = (created || force_clean) ? JNI_TRUE : JNI_FALSE;
                    write_counters(path, xml, &samples);
                    write_annotations(env, executor, path, samples.stop);
                    profile_t *profile = profile_load(path);
                    profile_write(path, profile);
                    profile_free(profile);
                    report_progress(env, executor, "createMonitor", "Generating analysis database");
                }
                free(db);
                free(samples.items);
            }
        }
        free(xml);
    }
    (*env)->ReleaseStringUTFChars(env, jpath, path);
    if ((*env)->ExceptionCheck(env))
    {
        return NULL;
    }
    return (*env)->NewObject(env, result_class, ctor, (jint) code, newly_generated);
}

/* --------------------------------------------------- jni.apcdbgen.ApcReportGen */

JNIEXPORT jlong JNICALL Java_com_belbelio_streamline_jni_apcdbgen_ApcReportGen_openReport(JNIEnv *env, jclass clazz,
        jlong cancellation_handle, jstring client_name, jstring jpath, jobject executor)
{
    report_t *report;
    (void) clazz;
    (void) client_name;
    if (is_cancelled(env, cancellation_handle))
    {
        return 0;
    }
    report = open_report(env, jpath);
    if (report != NULL)
    {
        report_progress(env, executor, "createMonitor", "Opening report");
    }
    return (jlong) (intptr_t) report;
}

/* ------------------------------------------------------ jni.apcdbgen.ApcReport */

JNIEXPORT void JNICALL Java_com_belbelio_streamline_jni_apcdbgen_ApcReport_destroyHandle(JNIEnv *env, jclass clazz,
        jlong handle)
{
    (void) env;
    (void) clazz;
    free_report((report_t *) (intptr_t) handle);
}

JNIEXPORT jlong JNICALL Java_com_belbelio_streamline_jni_apcdbgen_ApcReport_load(JNIEnv *env, jclass clazz,
        jlong handle, jlong cancellation_handle, jlong report_group_id, jobject progress_monitor_factory,
        jobjectArray filter_process_names, jobjectArray filter_thread_names, jintArray filter_pids_included,
        jintArray filter_pids_excluded, jintArray filter_tids_included, jintArray filter_tids_excluded,
        jlongArray filter_upids_included, jlongArray filter_upids_excluded, jlongArray filter_utids_included,
        jlongArray filter_utids_excluded, jlong time_range_from, jlong time_range_to, jboolean filter_call_stack,
        jboolean filter_kernel_addresses, jlong nested_metrics_filter, jboolean use_inlined_symbols,
        jboolean load_instruction_slot_data, jboolean load_source_data, jboolean invert_call_stacks)
{
    report_t *report = (report_t *) (intptr_t) handle;
    threads_t *data;
    (void) clazz;
    (void) filter_process_names;
    (void) filter_thread_names;
    (void) filter_pids_included;
    (void) filter_pids_excluded;
    (void) filter_tids_included;
    (void) filter_tids_excluded;
    (void) filter_upids_included;
    (void) filter_upids_excluded;
    (void) filter_utids_included;
    (void) filter_utids_excluded;
    (void) time_range_from;
    (void) time_range_to;
    (void) filter_call_stack;
    (void) filter_kernel_addresses;
    (void) nested_metrics_filter;
    (void) use_inlined_symbols;
    (void) load_instruction_slot_data;
    (void) load_source_data;
    (void) invert_call_stacks;

    if (report_group_id != GROUP_PERIODIC_SAMPLING || is_cancelled(env, cancellation_handle))
    {
        return 0;
    }
    data = malloc(sizeof(threads_t));
    if (data == NULL)
    {
        return 0;
    }
    *data = copy_threads(&report->threads);
    report_progress(env, progress_monitor_factory, "create", "Loading samples");
    return (jlong) (intptr_t) data;
}

JNIEXPORT jint JNICALL Java_com_belbelio_streamline_jni_apcdbgen_ApcReport_getNumberOfReportColumns(JNIEnv *env,
        jclass clazz, jlong handle, jlong report_group_id)
{
    (void) env;
    (void) clazz;
    (void) handle;
    return report_group_id == GROUP_PERIODIC_SAMPLING ? NUMBER_OF_COLUMNS : 0;
}

JNIEXPORT jint JNICALL Java_com_belbelio_streamline_jni_apcdbgen_ApcReport_getNumberOfSymbols(JNIEnv *env,
        jclass clazz, jlong handle)
{
    (void) env;
    (void) clazz;
    (void) handle;
    return 0;
}

JNIEXPORT void JNICALL Java_com_belbelio_streamline_jni_apcdbgen_ApcReport_populateReportColumns(JNIEnv *env,
        jclass clazz, jlong handle, jlong report_group_id, jobjectArray columns)
{
    static const char *names[NUMBER_OF_COLUMNS] = { "Samples", "Samples %" };
    static const char *descriptions[NUMBER_OF_COLUMNS] = {
        "Number of samples taken in the function",
        "Samples taken in the function as a share of all samples"
    };
    static const int types[NUMBER_OF_COLUMNS] = { COLUMN_SAMPLE_COUNTER, COLUMN_PERCENT };
    jclass cls = (*env)->FindClass(env, PKG "jni/apcdbgen/ReportColumn");
    jmethodID ctor = (*env)->GetMethodID(env, cls, "<init>",
            "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;IZZ)V");
    jsize n = (*env)->GetArrayLength(env, columns);
    jsize i;
    (void) clazz;
    (void) handle;
    (void) report_group_id;
    for (i = 0; i < n && i < NUMBER_OF_COLUMNS; ++i)
    {
        jobject column = (*env)->NewObject(env, cls, ctor, (*env)->NewStringUTF(env, names[i]),
                (*env)->NewStringUTF(env, "Samples"), (*env)->NewStringUTF(env, descriptions[i]), (jint) types[i],
                JNI_TRUE, JNI_FALSE);
        if (column == NULL)
        {
            return;
        }
        (*env)->SetObjectArrayElement(env, columns, i, column);
    }
}

JNIEXPORT jobjectArray JNICALL Java_com_belbelio_streamline_jni_apcdbgen_ApcReport_populateElfSourceFiles(
        JNIEnv *env, jclass clazz, jlong handle)
{
    (void) clazz;
    (void) handle;
    return empty_array(env, PKG "jni/apcdbgen/SourceFileProperties");
}

JNIEXPORT jobjectArray JNICALL Java_com_belbelio_streamline_jni_apcdbgen_ApcReport_populateSamplesJitdumpSourceFiles(
        JNIEnv *env, jclass clazz, jlong handle)
{
    (void) env;
    (void) clazz;
    (void) handle;
    return NULL;
}

JNIEXPORT jobjectArray JNICALL Java_com_belbelio_streamline_jni_apcdbgen_ApcReport_populateSpeJitdumpSourceFiles(
        JNIEnv *env, jclass clazz, jlong handle)
{
    (void) env;
    (void) clazz;
    (void) handle;
    return NULL;
}

/* No images, symbols or regions are known to the stand-in, so the lists stay empty. */
#define EMPTY_POPULATE(name) \
    JNIEXPORT void JNICALL Java_com_belbelio_streamline_jni_apcdbgen_ApcReport_##name(JNIEnv *env, jclass clazz, \
            jlong handle, jobject list) \
    { \
        (void) env; \
        (void) clazz; \
        (void) handle; \
        (void) list; \
    }

EMPTY_POPULATE(populateElfImageFiles)
EMPTY_POPULATE(populateElfSymbols)
EMPTY_POPULATE(populateSamplesJitdumpSymbols)
EMPTY_POPULATE(populateSpeJitdumpSymbols)
EMPTY_POPULATE(populateElfRegions)
EMPTY_POPULATE(populateSamplesJitdumpRegions)
EMPTY_POPULATE(populateSpeJitdumpRegions)

JNIEXPORT jobject JNICALL Java_com_belbelio_streamline_jni_apcdbgen_ApcReport_getReportSymbolProperties(JNIEnv *env,
        jclass clazz, jlong handle, jlong report_group_id, jlong symbol_uid)
{
    jclass cls;
    jmethodID ctor;
    jobject result;
    (void) clazz;
    (void) handle;
    (void) report_group_id;
    if (symbol_uid != 0)
    {
        return NULL;
    }
    cls = (*env)->FindClass(env, PKG "jni/apcdbgen/ReportSymbolProperties");
    ctor = (*env)->GetMethodID(env, cls, "<init>", "()V");
    result = (*env)->NewObject(env, cls, ctor);
    if (result != NULL)
    {
        jfieldID name = (*env)->GetFieldID(env, cls, "symbolName", "Ljava/lang/String;");
        (*env)->SetObjectField(env, result, name, (*env)->NewStringUTF(env, "[unknown]"));
    }
    return result;
}

JNIEXPORT void JNICALL Java_com_belbelio_streamline_jni_apcdbgen_ApcReport_populateRowColumnValues(JNIEnv *env,
        jclass clazz, jlong handle, jlong report_group_id, jlongArray self_values, jlongArray total_values,
        jobjectArray out_cell_values)
{
    jlong self[NUMBER_OF_COLUMNS] = { 0 };
    jlong total[NUMBER_OF_COLUMNS] = { 0 };
    jsize n = (*env)->GetArrayLength(env, self_values);
    jsize out = (*env)->GetArrayLength(env, out_cell_values);
    (void) clazz;
    (void) handle;
    (void) report_group_id;
    if (n > NUMBER_OF_COLUMNS)
    {
        n = NUMBER_OF_COLUMNS;
    }
    (*env)->GetLongArrayRegion(env, self_values, 0, n, self);
    (*env)->GetLongArrayRegion(env, total_values, 0, n, total);
    if (out > 0)
    {
        (*env)->SetObjectArrayElement(env, out_cell_values, 0, new_long(env, self[0]));
    }
    if (out > 1 && !(*env)->ExceptionCheck(env))
    {
        jdouble percent = total[1] > 0 ? (jdouble) self[1] * 100.0 / (jdouble) total[1] : 0.0;
        (*env)->SetObjectArrayElement(env, out_cell_values, 1, new_double(env, percent));
    }
}

JNIEXPORT jlongArray JNICALL Java_com_belbelio_streamline_jni_apcdbgen_ApcReport_getReportGroups(JNIEnv *env,
        jclass clazz, jlong handle)
{
    jlong groups[1] = { GROUP_PERIODIC_SAMPLING };
    jlongArray result = (*env)->NewLongArray(env, 1);
    (void) clazz;
    (void) handle;
    if (result != NULL)
    {
        (*env)->SetLongArrayRegion(env, result, 0, 1, groups);
    }
    return result;
}

JNIEXPORT jobjectArray JNICALL Java_com_belbelio_streamline_jni_apcdbgen_ApcReport_computeWarnings(JNIEnv *env,
        jclass clazz, jlong handle)
{
    (void) clazz;
    (void) handle;
    return empty_array(env, PKG "model/warnings/WarningItem");
}

/* ----------------------------------------------- jni.apcdbgen.ProfileReportData */

JNIEXPORT void JNICALL Java_com_belbelio_streamline_jni_apcdbgen_ProfileReportData_destroyHandle(JNIEnv *env,
        jclass clazz, jlong handle)
{
    threads_t *data = (threads_t *) (intptr_t) handle;
    (void) env;
    (void) clazz;
    if (data != NULL)
    {
        free(data->utids);
        free(data->tids);
        free(data);
    }
}

JNIEXPORT jlongArray JNICALL Java_com_belbelio_streamline_jni_apcdbgen_ProfileReportData_getFunctionTotalValues(
        JNIEnv *env, jclass clazz, jlong handle)
{
    (void) clazz;
    return new_values(env, total_samples((threads_t *) (intptr_t) handle));
}

/* One root per thread, keyed by thread uid, with the unknown symbol (uid 0) as its only child. */
JNIEXPORT jobject JNICALL Java_com_belbelio_streamline_jni_apcdbgen_ProfileReportData_getCallStackTree(JNIEnv *env,
        jclass clazz, jlong handle, jobject calculator)
{
    threads_t *data = (threads_t *) (intptr_t) handle;
    jclass tree_class = (*env)->FindClass(env, PKG "jni/apcdbgen/CallStackTree");
    jclass node_class = (*env)->FindClass(env, PKG "jni/apcdbgen/CallStackNode");
    jclass calculator_class = (*env)->GetObjectClass(env, calculator);
    jmethodID tree_ctor = (*env)->GetMethodID(env, tree_class, "<init>", "(I)V");
    jmethodID add_node = (*env)->GetMethodID(env, tree_class, "addCallStackNode", "(JL" PKG "jni/apcdbgen/CallStackNode;)V");
    jmethodID node_ctor = (*env)->GetMethodID(env, node_class, "<init>", "(I[J[J[Ljava/lang/Number;)V");
    jmethodID add_child = (*env)->GetMethodID(env, node_class, "addChild", "(JL" PKG "jni/apcdbgen/CallStackNode;)V");
    jmethodID apply = (*env)->GetMethodID(env, calculator_class, "apply", "([J[J)[Ljava/lang/Number;");
    jobject tree;
    int i;
    (void) clazz;

    if (tree_ctor == NULL || add_node == NULL || node_ctor == NULL || add_child == NULL || apply == NULL)
    {
        return NULL;
    }
    tree = (*env)->NewObject(env, tree_class, tree_ctor, (jint) data->count);
    for (i = 0; tree != NULL && i < data->count; ++i)
    {
        jlongArray self = new_values(env, 1);
        jlongArray none = new_values(env, 0);
        jlongArray total = new_values(env, 1);
        jobject child_cells = (*env)->CallObjectMethod(env, calculator, apply, self, total);
        jobject child;
        jobject root_cells;
        jobject root;
        if ((*env)->ExceptionCheck(env))
        {
            return NULL;
        }
        child = (*env)->NewObject(env, node_class, node_ctor, (jint) 0, self, total, child_cells);
        root_cells = (*env)->CallObjectMethod(env, calculator, apply, none, total);
        if ((*env)->ExceptionCheck(env))
        {
            return NULL;
        }
        root = (*env)->NewObject(env, node_class, node_ctor, (jint) 1, none, total, root_cells);
        (*env)->CallVoidMethod(env, root, add_child, (jlong) 0, child);
        if ((*env)->ExceptionCheck(env))
        {
            return NULL;
        }
        (*env)->CallVoidMethod(env, tree, add_node, data->utids[i], root);
        if ((*env)->ExceptionCheck(env))
        {
            return NULL;
        }
        (*env)->DeleteLocalRef(env, self);
        (*env)->DeleteLocalRef(env, none);
        (*env)->DeleteLocalRef(env, total);
        (*env)->DeleteLocalRef(env, child_cells);
        (*env)->DeleteLocalRef(env, root_cells);
        (*env)->DeleteLocalRef(env, child);
        (*env)->DeleteLocalRef(env, root);
    }
    return tree;
}

/* No instruction or source line is known to the stand-in, so the maps stay empty. */
JNIEXPORT void JNICALL Java_com_belbelio_streamline_jni_apcdbgen_ProfileReportData_populateInstructionCounterValues(
        JNIEnv *env, jclass clazz, jlong handle, jobject values, jlongArray function_total_values)
{
    (void) env;
    (void) clazz;
    (void) handle;
    (void) values;
    (void) function_total_values;
}

JNIEXPORT void JNICALL Java_com_belbelio_streamline_jni_apcdbgen_ProfileReportData_populateSourceCounterValues(
        JNIEnv *env, jclass clazz, jlong handle, jobject values, jlongArray function_total_values)
{
    (void) env;
    (void) clazz;
    (void) handle;
    (void) values;
    (void) function_total_values;
}

/* Every sample is in the unknown function. */
JNIEXPORT void JNICALL Java_com_belbelio_streamline_jni_apcdbgen_ProfileReportData_populateFunctionsReport(
        JNIEnv *env, jclass clazz, jlong handle, jobject functions_report)
{
    jclass cls = (*env)->GetObjectClass(env, functions_report);
    jmethodID reserve = (*env)->GetMethodID(env, cls, "reserveRows", "(I)V");
    jmethodID add_row = (*env)->GetMethodID(env, cls, "addRow", "(J[J)V");
    (void) clazz;
    if (reserve == NULL || add_row == NULL)
    {
        return;
    }
    (*env)->CallVoidMethod(env, functions_report, reserve, (jint) 1);
    if ((*env)->ExceptionCheck(env))
    {
        return;
    }
    (*env)->CallVoidMethod(env, functions_report, add_row, (jlong) 0,
            new_values(env, total_samples((threads_t *) (intptr_t) handle)));
}

/* ------------------------------------------------- jni.apcdbgen.impl.ApcReport */

JNIEXPORT jlong JNICALL Java_com_belbelio_streamline_jni_apcdbgen_impl_ApcReport_openReport(JNIEnv *env,
        jclass clazz, jlong cancellation_handle, jboolean force_clean, jboolean wants_backtrace_data,
        jboolean wants_spe_data, jboolean wants_cam_data, jboolean process_debug_info,
        jobjectArray search_image_paths, jstring jpath, jobject executor)
{
    report_t *report;
    (void) clazz;
    (void) force_clean;
    (void) wants_backtrace_data;
    (void) wants_spe_data;
    (void) wants_cam_data;
    (void) process_debug_info;
    (void) search_image_paths;
    if (is_cancelled(env, cancellation_handle))
    {
        return 0;
    }
    report = open_report(env, jpath);
    if (report != NULL)
    {
        report_progress(env, executor, "createMonitor", "Opening report");
    }
    return (jlong) (intptr_t) report;
}

JNIEXPORT void JNICALL Java_com_belbelio_streamline_jni_apcdbgen_impl_ApcReport_destroyHandle(JNIEnv *env,
        jclass clazz, jlong handle)
{
    (void) env;
    (void) clazz;
    free_report((report_t *) (intptr_t) handle);
}

JNIEXPORT jboolean JNICALL Java_com_belbelio_streamline_jni_apcdbgen_impl_ApcReport_shouldCallPathTreeIncludeProcesses(
        JNIEnv *env, jclass clazz, jlong handle)
{
    (void) env;
    (void) clazz;
    (void) handle;
    return JNI_TRUE;
}

/* One sample report (periodic sampling), index 0; null after it. */
JNIEXPORT jobject JNICALL Java_com_belbelio_streamline_jni_apcdbgen_impl_ApcReport_createSampleReportObject(
        JNIEnv *env, jclass clazz, jlong handle, jint index, jobject unique_ids_helper)
{
    report_t *report = (report_t *) (intptr_t) handle;
    jclass report_class;
    jobjectArray symbols;
    report_t *data;
    jobject result;
    (void) clazz;

    if (index != 0)
    {
        return NULL;
    }
    report_class = (*env)->FindClass(env, PKG "jni/apcdbgen/impl/SamplesReport");
    data = report_class != NULL ? load_report(report->path) : NULL;
    /* the unknown function (uid 1), then those of the samples' images (profile_files.c) */
    symbols = data != NULL ? profile_referenced_symbols(env, data->profile) : NULL;
    if (symbols == NULL)
    {
        free_report(data);
        return NULL;
    }
    result = (*env)->NewObject(env, report_class,
            (*env)->GetMethodID(env, report_class, "<init>",
                    "(JILjava/lang/String;[L" PKG "jni/apcdbgen/proto/ReferencedSymbol;L" PKG
                    "jni/apcdbgen/impl/IUniqueIDsHelper;)V"),
            (jlong) (intptr_t) data, index, (*env)->NewStringUTF(env, "Periodic Sampling"), symbols,
            unique_ids_helper);
    if (result == NULL)
    {
        free_report(data);
    }
    return result;
}

/* The stand-in has no custom activity map data. */
JNIEXPORT jobject JNICALL Java_com_belbelio_streamline_jni_apcdbgen_impl_ApcReport_createCAMReportObject(JNIEnv *env,
        jclass clazz, jlong handle)
{
    (void) env;
    (void) clazz;
    (void) handle;
    return NULL;
}

JNIEXPORT jobjectArray JNICALL Java_com_belbelio_streamline_jni_apcdbgen_impl_ApcReport_getUnadjustedSourceDirectories(
        JNIEnv *env, jclass clazz, jlong handle)
{
    (void) clazz;
    (void) handle;
    return empty_array(env, "java/lang/String");
}

JNIEXPORT jobjectArray JNICALL Java_com_belbelio_streamline_jni_apcdbgen_impl_ApcReport_getWarnings(JNIEnv *env,
        jclass clazz, jlong handle)
{
    (void) clazz;
    (void) handle;
    return empty_array(env, PKG "model/warnings/WarningItem");
}

/* ---------------------------------------------- jni.apcdbgen.impl.SamplesReport */

JNIEXPORT void JNICALL Java_com_belbelio_streamline_jni_apcdbgen_impl_SamplesReport_destroyHandle(JNIEnv *env,
        jclass clazz, jlong handle)
{
    (void) env;
    (void) clazz;
    free_report((report_t *) (intptr_t) handle);
}

JNIEXPORT jlongArray JNICALL Java_com_belbelio_streamline_jni_apcdbgen_impl_SamplesReport_getThreadUIDs(JNIEnv *env,
        jclass clazz, jlong handle)
{
    threads_t *data = &((report_t *) (intptr_t) handle)->threads;
    jlongArray result = (*env)->NewLongArray(env, data->count);
    (void) clazz;
    if (result != NULL && data->count > 0)
    {
        (*env)->SetLongArrayRegion(env, result, 0, data->count, data->utids);
    }
    return result;
}

/* The samples of each thread of getThreadUIDs whose time is in from..to (ns, inclusive). */
JNIEXPORT jlongArray JNICALL Java_com_belbelio_streamline_jni_apcdbgen_impl_SamplesReport_countSamples(JNIEnv *env,
        jclass clazz, jlong handle, jlong from, jlong to)
{
    report_t *report = (report_t *) (intptr_t) handle;
    jlong *counts = calloc((size_t) report->threads.count + 1, sizeof(jlong));
    jlongArray result = (*env)->NewLongArray(env, report->threads.count);
    (void) clazz;
    for (size_t s = 0; counts != NULL && s < report->samples.count; s++)
    {
        const sample_t *sample = &report->samples.items[s];
        for (int i = 0; i < report->threads.count && sample->time >= from && sample->time <= to; i++)
        {
            counts[i] += report->threads.tids[i] == sample->tid;
        }
    }
    if (result != NULL && counts != NULL)
    {
        (*env)->SetLongArrayRegion(env, result, 0, report->threads.count, counts);
    }
    free(counts);
    return result;
}

profile_t *report_profile(jlong handle)
{
    return ((report_t *) (intptr_t) handle)->profile;
}

/* The samples of each thread from..to whose stack is the path of symbol uids (profile_files.c). */
JNIEXPORT jlongArray JNICALL Java_com_belbelio_streamline_jni_apcdbgen_impl_SamplesReport_countPathSamples(JNIEnv *env,
        jclass clazz, jlong handle, jlong from, jlong to, jlongArray path)
{
    report_t *report = (report_t *) (intptr_t) handle;
    jlongArray all = Java_com_belbelio_streamline_jni_apcdbgen_impl_SamplesReport_countSamples(env, clazz, handle, from, to);
    return profile_count_path_samples(env, report->profile, from, to, path, report->threads.tids, report->threads.count, all);
}

/* Builds the tree top down through the Java builder: each root thread's stacks (profile_files.c). */
JNIEXPORT void JNICALL Java_com_belbelio_streamline_jni_apcdbgen_impl_SamplesReport_buildCallPaths(JNIEnv *env,
        jclass clazz, jlong handle, jlongArray root_uids, jobject builder)
{
    report_t *report = (report_t *) (intptr_t) handle;
    (void) clazz;
    profile_build_call_paths(env, report->profile, root_uids, builder, report->threads.utids, report->threads.tids,
            report->threads.count);
}

/* ------------------------------------------------- jni.apcdbgen.impl.CAMReport */

JNIEXPORT void JNICALL Java_com_belbelio_streamline_jni_apcdbgen_impl_CAMReport_destroyHandle(JNIEnv *env,
        jclass clazz, jlong handle)
{
    (void) env;
    (void) clazz;
    (void) handle;
}

JNIEXPORT jobjectArray JNICALL Java_com_belbelio_streamline_jni_apcdbgen_impl_CAMReport_load(JNIEnv *env,
        jclass clazz, jlong handle, jlong cancellation_handle, jobject progress_monitor_factory)
{
    (void) clazz;
    (void) handle;
    (void) cancellation_handle;
    (void) progress_monitor_factory;
    return empty_array(env, PKG "jni/apcdbgen/proto/ICAMDataProvider");
}
