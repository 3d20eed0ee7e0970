/*
 * Part of the stand-in for the native analysis library (libstreamlinejni.so, see
 * streamlinejni.c): the annotations of a capture. write_annotations reads the annotate frames
 * (6) of the capture's data files and writes what the Java side reads of them:
 *
 *  - report/annotate/log/logging.bin (model.LogEntriesFile): per annotation, little-endian
 *    long time, short type (0 text, 2 bookmark), int thread uid, int message id, and for texts
 *    an int channel; a text with message id 0 ends what its channel showed;
 *  - report/annotate/map/strings.bin (model.annotation.AnnotationCache): int id, int colour
 *    (0xRRGGBB), int length, UTF-8 bytes;
 *  - report/annotate/channels.xml (model.annotation.ChannelsFile): the channel and group names;
 *  - report/annotate/log/data_<bps>.bin (model.annotation.Annotations), for 1, 10, 100 and 1000
 *    bins per second: an indexed file whose blocks hold, per text shown in the bin, int header
 *    (thread uid, bit 24 it starts in the bin, bit 25 it ends there), int channel, short count
 *    and the message ids; -1 for a bin without any;
 *  - report/bookmarks.xml (Analysis.getBookmarks): the capture's own bookmarks.xml entries and
 *    the markers.
 *
 * An annotate frame holds messages of packed core, thread id, time, length, then that many
 * bytes of the thread's annotation stream, which may cut an annotation anywhere. An annotation is
 * plain text up to NUL or newline (on channel 0), or 0x1C then a code: 1 and 4 an image (skipped),
 * 2 a marker up to NUL or newline, 3 a text, 5 a marker, 6 a text on a channel, 7 a channel name
 * (with its group), 8 a group name. Sizes are little-endian (channel and group 4 bytes, text length 2, image
 * length 4); a text may start with a colour, 0x1B R G B, counted in its length (without one, texts
 * take four colours in turn per thread and channel, markers over all markers). Any other code
 * stops the thread's annotations, with a warning to the analysis. Annotations of threads the
 * report does not know are dropped.
 */
#include <jni.h>

#include <errno.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>

#include "profile_files.h"

#define TYPE_STRING 0
#define TYPE_BOOKMARK 2
#define FRAME_START 0x1000000
#define FRAME_STOP 0x2000000

typedef struct
{
    long long time;
    long long until;
    int type;
    int uid;
    int message;
    int channel;
} record_t;

/* A thread's annotation stream: the bytes not yet read as a whole annotation. */
typedef struct
{
    long long tid;
    int uid;
    int failed;
    unsigned char *bytes;
    size_t count;
} stream_t;

typedef struct
{
    int uid;
    int number;
    int group;
    char *name;
} name_t;

typedef struct
{
    record_t *records;
    size_t record_count;
    char **texts;
    int *colours;
    int text_count;
    name_t *names;
    int name_count;
    stream_t *streams;
    int stream_count;
    int *turns;
    int turn_count;
    int marker_turn;
} annotations_t;

static void *grow(void *items, size_t count, size_t size)
{
    return (count & (count - 1)) == 0 ? realloc(items, (count ? count * 2 : 1) * size) : items;
}

static void put_escaped(FILE *file, const char *text)
{
    for (; *text; text++)
    {
        switch (*text)
        {
        case '<': fputs("&lt;", file); break;
        case '>': fputs("&gt;", file); break;
        case '&': fputs("&amp;", file); break;
        case '"': fputs("&quot;", file); break;
        default: fputc(*text, file); break;
        }
    }
}

static unsigned le(const unsigned char *bytes, int size)
{
    unsigned value = 0;
    for (int i = 0; i < size; i++)
    {
        value |= (unsigned) bytes[i] << (8 * i);
    }
    return value;
}

/* The id of a text and colour in strings.bin, from 1. */
static int message_id(annotations_t *a, const char *text, int colour)
{
    for (int i = 0; i < a->text_count; i++)
    {
        if (a->colours[i] == colour && strcmp(a->texts[i], text) == 0)
        {
            return i + 1;
        }
    }
    a->texts = grow(a->texts, (size_t) a->text_count, sizeof *a->texts);
    a->colours = grow(a->colours, (size_t) a->text_count, sizeof *a->colours);
    a->texts[a->text_count] = strdup(text);
    a->colours[a->text_count] = colour;
    return ++a->text_count;
}

/* Adds a text or marker. Its colour as read (0xFFRRGGBB, 0 for none) is classified as the
 * program's AnnotationColour does: none takes the next of four colours in turn, and a colour with
 * only its top byte 1 to 4 set is the one of those four. An empty text has message 0. */
static void add_record(annotations_t *a, long long time, int type, int uid, int channel, const char *text, unsigned colour)
{
    static const int palette[] = { 0x4f9de8, 0xe8a33d, 0x6cc46c, 0xd96ad9 };
    int turn = colour == 0 && type == TYPE_BOOKMARK ? ++a->marker_turn : 0;
    for (int i = 0; colour == 0 && type == TYPE_STRING && i <= a->turn_count; i++)
    {
        if (i == a->turn_count)
        {
            a->turns = realloc(a->turns, (size_t) (i + 1) * 3 * sizeof *a->turns);
            a->turns[3 * i] = uid;
            a->turns[3 * i + 1] = channel;
            a->turns[3 * i + 2] = 0;
            a->turn_count++;
        }
        if (a->turns[3 * i] == uid && a->turns[3 * i + 1] == channel)
        {
            turn = a->turns[3 * i + 2]++;
            break;
        }
    }
    int rgb = colour == 0 ? palette[turn % 4] : (colour & 0xFFFFFF) == 0 && colour >> 24 >= 1 && colour >> 24 <= 4
            ? palette[(colour >> 24) - 1] : (int) (colour & 0xFFFFFF);
    int message = type == TYPE_STRING && *text == '\0' ? 0 : message_id(a, text, rgb);
    a->records = grow(a->records, a->record_count, sizeof *a->records);
    a->records[a->record_count++] = (record_t) { time, 0, type, uid, message, channel };
}

static void add_name(annotations_t *a, int uid, int number, int group, const char *name)
{
    a->names = grow(a->names, (size_t) a->name_count, sizeof *a->names);
    a->names[a->name_count++] = (name_t) { uid, number, group, strdup(name) };
}

/* Reads one whole annotation at the start of the stream into the annotations; returns its size,
 * 0 when the stream does not hold all of it yet, -1 for an unknown code. */
static long read_annotation(annotations_t *a, const stream_t *s, long long time)
{
    const unsigned char *p = s->bytes, *end = s->bytes + s->count;
    int code = -1, channel = 0, group = 0;
    unsigned colour = 0;
    if (p < end && *p == 0x1C)
    {
        if (end - p < 2)
        {
            return 0;
        }
        code = p[1];
        p += 2;
    }
    if (code == -1 || code == 2)
    {
        /* plain text or a marker up to NUL or newline, after an optional colour */
        const unsigned char *text = p + (end - p >= 4 && *p == 0x1B ? 4 : 0);
        const unsigned char *stop = text;
        while (stop < end && *stop != 0 && *stop != '\n')
        {
            stop++;
        }
        if (stop >= end || (*p == 0x1B && end - p < 4))
        {
            return 0;
        }
        colour = text > p ? 0xFF000000u | p[1] << 16 | p[2] << 8 | p[3] : 0;
        char *copy = strndup((const char *) text, (size_t) (stop - text));
        add_record(a, time, code == 2 ? TYPE_BOOKMARK : TYPE_STRING, s->uid, 0, copy, colour);
        free(copy);
        return stop + 1 - s->bytes;
    }
    if (code < 1 || code > 8)
    {
        return -1;
    }
    int head = (code == 6 ? 4 : 0) + (code == 7 ? 8 : 0) + (code == 8 ? 4 : 0);
    if (end - p < head + 2 + (code == 1 ? 4 : 0))
    {
        return 0;
    }
    channel = code == 6 || code == 7 ? (int) le(p, 4) : 0;
    group = code == 7 ? (int) le(p + 4, 4) : code == 8 ? (int) le(p, 4) : 0;
    p += head;
    long length = le(p, 2);
    p += 2;
    long image = 0;
    if (code == 1)
    {
        image = le(p, 4);
        p += 4;
    }
    if (end - p < length + (code == 4 ? 4 : 0))
    {
        return 0;
    }
    if (code == 4)
    {
        image = le(p + length, 4);
    }
    if (end - p < length + (code == 4 ? 4 : 0) + image)
    {
        return 0;
    }
    const unsigned char *text = p;
    if (length >= 4 && *p == 0x1B)
    {
        colour = 0xFF000000u | p[1] << 16 | p[2] << 8 | p[3];
        text += 4;
    }
    char *copy = strndup((const char *) text, (size_t) (p + length - text));
    if (code == 5)
    {
        add_record(a, time, TYPE_BOOKMARK, s->uid, 0, copy, colour);
    }
    else if (code == 3 || code == 6)
    {
        add_record(a, time, TYPE_STRING, s->uid, channel, copy, colour);
    }
    else if (code == 7 || code == 8)
    {
        add_name(a, s->uid, code == 7 ? channel : -1, group, copy);
    }
    free(copy);
    return p + length + (code == 4 ? 4 : 0) + image - s->bytes;
}

/* Tells the analysis a warning through a monitor of the executor (createMonitor(String)). */
static void warn(JNIEnv *env, jobject executor, const char *text)
{
    if (executor == NULL)
    {
        return;
    }
    jclass cls = (*env)->GetObjectClass(env, executor);
    jmethodID create = (*env)->GetMethodID(env, cls, "createMonitor",
            "(Ljava/lang/String;)Lcom/belbelio/streamline/jni/common/IProgressMonitor;");
    jobject monitor = create != NULL ? (*env)->CallObjectMethod(env, executor, create,
            (*env)->NewStringUTF(env, "Annotations")) : NULL;
    if (monitor != NULL && !(*env)->ExceptionCheck(env))
    {
        jclass mcls = (*env)->GetObjectClass(env, monitor);
        jmethodID warning = (*env)->GetMethodID(env, mcls, "warning", "(Ljava/lang/String;)V");
        (*env)->CallVoidMethod(env, monitor, warning, (*env)->NewStringUTF(env, text));
    }
}

/* The stream of thread tid, with its uid from report/applications.xml (-1 when it has none). */
static stream_t *stream_of(annotations_t *a, const char *applications, long long tid)
{
    for (int i = 0; i < a->stream_count; i++)
    {
        if (a->streams[i].tid == tid)
        {
            return &a->streams[i];
        }
    }
    int uid = -1;
    for (const char *p = applications; p != NULL && (p = strstr(p, "<thread uid=\"")) != NULL; p++)
    {
        const char *at = strstr(p, " tid=\"");
        if (at != NULL && strtoll(at + 6, NULL, 10) == tid && at < strchr(p, '>'))
        {
            uid = atoi(p + 13);
            break;
        }
    }
    a->streams = grow(a->streams, (size_t) a->stream_count, sizeof *a->streams);
    a->streams[a->stream_count] = (stream_t) { tid, uid, 0, NULL, 0 };
    return &a->streams[a->stream_count++];
}

static void read_frames(JNIEnv *env, jobject executor, annotations_t *a, const char *path, const char *applications)
{
    for (int index = 0;; index++)
    {
        FILE *file = open_data_file(path, index);
        if (file == NULL)
        {
            return;
        }
        size_t length;
        unsigned char *frame;
        while ((frame = read_frame(file, &length)) != NULL)
        {
            const unsigned char *in = frame, *end = frame + length;
            long long type, core, tid, time, size;
            if (read_packed(&in, end, &type) && type == 6 && read_packed(&in, end, &core))
            {
                while (read_packed(&in, end, &core) && read_packed(&in, end, &tid) && read_packed(&in, end, &time)
                        && read_packed(&in, end, &size) && size >= 0 && size <= end - in)
                {
                    stream_t *s = stream_of(a, applications, tid);
                    if (s->uid >= 0 && !s->failed)
                    {
                        s->bytes = realloc(s->bytes, s->count + (size_t) size + 1);
                        memcpy(s->bytes + s->count, in, (size_t) size);
                        s->count += (size_t) size;
                        long used;
                        while (s->count > 0 && (used = read_annotation(a, s, time)) != 0)
                        {
                            if (used < 0)
                            {
                                char text[96];
                                snprintf(text, sizeof text, "Unknown annotation code %d of thread %lld at %lld ns",
                                        s->bytes[1], tid, time);
                                warn(env, executor, text);
                                s->failed = 1;
                                break;
                            }
                            s->count -= (size_t) used;
                            memmove(s->bytes, s->bytes + used, s->count);
                        }
                    }
                    in += size;
                }
            }
            free(frame);
        }
        fclose(file);
    }
}

static int compare_times(const void *x, const void *y)
{
    const record_t *a = x, *b = y;
    return a->time < b->time ? -1 : a->time > b->time ? 1 : (a < b ? -1 : 1);
}

/* The indexed file data_<bps>.bin of the texts shown in each bin (see the top of the file). */
static void write_bins(const annotations_t *a, const char *log, int bps, long long stop)
{
    char leaf[32];
    snprintf(leaf, sizeof leaf, "data_%d.bin", bps);
    char *dir = join_path(log, leaf);
    char *index_name = join_path(dir, "index"), *data_name = join_path(dir, "data");
    mkdir(dir, 0777);
    FILE *index = fopen(index_name, "wb"), *data = fopen(data_name, "wb");
    long long span = 1000000000LL / bps;
    for (long long bin = 0; index != NULL && data != NULL && bin * span < stop; bin++)
    {
        long long from = bin * span, to = from + span;
        long start = ftell(data);
        write_le(index, bin, 8);
        write_le(index, start, 8);
        for (size_t i = 0; i < a->record_count && a->records[i].time < to; i++)
        {
            const record_t *r = &a->records[i];
            if (r->type == TYPE_STRING && r->message != 0 && r->until > from)
            {
                write_le(data, r->uid | (r->time >= from ? FRAME_START : 0) | (r->until < to ? FRAME_STOP : 0), 4);
                write_le(data, r->channel, 4);
                write_le(data, 1, 2);
                write_le(data, r->message, 4);
            }
        }
        if (ftell(data) == start)
        {
            write_le(data, -1, 4);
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
    free(dir);
}

static void write_channels(const annotations_t *a, const char *dir)
{
    char *name = join_path(dir, "channels.xml");
    FILE *file = fopen(name, "w");
    free(name);
    if (file == NULL)
    {
        return;
    }
    fprintf(file, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<channels version=\"1\">\n");
    for (int t = 0; t < a->stream_count; t++)
    {
        int uid = a->streams[t].uid, open = 0;
        for (int g = 0; g < a->name_count; g++)
        {
            const name_t *group = &a->names[g];
            int seen = 0;
            for (int k = 0; k < g; k++)
            {
                seen |= a->names[k].uid == uid && a->names[k].group == group->group;
            }
            if (group->uid != uid || seen)
            {
                continue;
            }
            if (!open++)
            {
                fprintf(file, "  <thread id=\"%d\">\n", uid);
            }
            fprintf(file, "    <group number=\"%d\"", group->group);
            for (int k = 0; k < a->name_count; k++)
            {
                if (a->names[k].uid == uid && a->names[k].group == group->group && a->names[k].number < 0)
                {
                    fputs(" name=\"", file);
                    put_escaped(file, a->names[k].name);
                    fputs("\"", file);
                }
            }
            fputs(">\n", file);
            for (int k = 0; k < a->name_count; k++)
            {
                if (a->names[k].uid == uid && a->names[k].group == group->group && a->names[k].number >= 0)
                {
                    fputs("      <channel name=\"", file);
                    put_escaped(file, a->names[k].name);
                    fprintf(file, "\" number=\"%d\"/>\n", a->names[k].number);
                }
            }
            fputs("    </group>\n", file);
        }
        if (open)
        {
            fputs("  </thread>\n", file);
        }
    }
    fputs("</channels>\n", file);
    fclose(file);
}

/* report/bookmarks.xml: the <bookmark .../> elements of the capture's bookmarks.xml, then the markers. */
static void write_bookmarks(const annotations_t *a, const char *path, const char *report)
{
    char *captured = join_path(path, "bookmarks.xml");
    char *own = read_file(captured);
    free(captured);
    int markers = 0;
    for (size_t i = 0; i < a->record_count; i++)
    {
        markers |= a->records[i].type == TYPE_BOOKMARK;
    }
    char *name = join_path(report, "bookmarks.xml");
    FILE *file = markers || own != NULL ? fopen(name, "w") : NULL;
    free(name);
    if (file != NULL)
    {
        fprintf(file, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<bookmarks>\n");
        for (char *p = own; p != NULL && (p = strstr(p, "<bookmark ")) != NULL; p++)
        {
            char *end = strstr(p, "/>");
            if (end != NULL)
            {
                fprintf(file, "  %.*s/>\n", (int) (end - p), p);
            }
        }
        for (size_t i = 0; i < a->record_count; i++)
        {
            const record_t *r = &a->records[i];
            if (r->type == TYPE_BOOKMARK)
            {
                fprintf(file, "  <bookmark timestamp=\"%lld\" color=\"%d\" title=\"", r->time,
                        r->message > 0 ? a->colours[r->message - 1] : 0);
                put_escaped(file, r->message > 0 ? a->texts[r->message - 1] : "");
                fputs("\"/>\n", file);
            }
        }
        fputs("</bookmarks>\n", file);
        fclose(file);
    }
    free(own);
}

/* Writes the annotations of the capture at path into its report folder (see the top of the file);
 * warnings go to the analysis through monitors of executor. */
void write_annotations(JNIEnv *env, jobject executor, const char *path, long long stop)
{
    annotations_t a = { 0 };
    char *report = join_path(path, "report");
    char *file = join_path(report, "applications.xml");
    char *applications = read_file(file);
    free(file);

    read_frames(env, executor, &a, path, applications);
    qsort(a.records, a.record_count, sizeof *a.records, compare_times);
    while (a.record_count > 0 && a.records[a.record_count - 1].time > stop)
    {
        a.record_count--;
    }
    /* a text is shown until the next text on its thread and channel */
    for (size_t i = 0; i < a.record_count; i++)
    {
        a.records[i].until = stop;
        for (size_t j = i + 1; j < a.record_count && a.records[i].type == TYPE_STRING; j++)
        {
            if (a.records[j].type == TYPE_STRING && a.records[j].uid == a.records[i].uid
                    && a.records[j].channel == a.records[i].channel)
            {
                a.records[i].until = a.records[j].time;
                break;
            }
        }
    }

    char *annotate = join_path(report, "annotate");
    char *log = join_path(annotate, "log");
    char *map = join_path(annotate, "map");
    mkdir(annotate, 0777);
    mkdir(log, 0777);
    mkdir(map, 0777);
    char *name = join_path(log, "logging.bin");
    FILE *out = fopen(name, "wb");
    free(name);
    for (size_t i = 0; out != NULL && i < a.record_count; i++)
    {
        const record_t *r = &a.records[i];
        write_le(out, r->time, 8);
        write_le(out, r->type, 2);
        write_le(out, r->uid, 4);
        write_le(out, r->message, 4);
        if (r->type == TYPE_STRING)
        {
            write_le(out, r->channel, 4);
        }
    }
    if (out != NULL)
    {
        fclose(out);
    }
    name = join_path(map, "strings.bin");
    out = fopen(name, "wb");
    free(name);
    for (int i = 0; out != NULL && i < a.text_count; i++)
    {
        write_le(out, i + 1, 4);
        write_le(out, a.colours[i], 4);
        write_le(out, (long long) strlen(a.texts[i]), 4);
        fputs(a.texts[i], out);
    }
    if (out != NULL)
    {
        fclose(out);
    }
    write_channels(&a, annotate);
    static const int rates[] = { 1, 10, 100, 1000 };
    for (int i = 0; i < 4; i++)
    {
        write_bins(&a, log, rates[i], stop);
    }
    write_bookmarks(&a, path, report);

    for (int i = 0; i < a.text_count; i++)
    {
        free(a.texts[i]);
    }
    for (int i = 0; i < a.name_count; i++)
    {
        free(a.names[i].name);
    }
    for (int i = 0; i < a.stream_count; i++)
    {
        free(a.streams[i].bytes);
    }
    free(a.texts);
    free(a.colours);
    free(a.turns);
    free(a.names);
    free(a.streams);
    free(a.records);
    free(applications);
    free(annotate);
    free(log);
    free(map);
    free(report);
}
