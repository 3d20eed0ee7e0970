/* The samples' functions, for the stand-in for the native analysis library: see profile_files.c. */
#ifndef PROFILE_FILES_H
#define PROFILE_FILES_H

#include <jni.h>
#include <stdio.h>
/* Shared helpers of streamlinejni.c. */
char *join_path(const char *dir, const char *leaf);
char *read_file(const char *path);
int read_packed(const unsigned char **cursor, const unsigned char *end, long long *value);
void write_le(FILE *file, long long value, int size);
FILE *open_data_file(const char *path, int index);
unsigned char *read_frame(FILE *file, size_t *length);

typedef struct profile profile_t;

profile_t *profile_load(const char *capture);
void profile_free(profile_t *profile);
int profile_write(const char *capture, const profile_t *profile);
jobjectArray profile_referenced_symbols(JNIEnv *env, const profile_t *profile);
void profile_build_call_paths(JNIEnv *env, const profile_t *profile, jlongArray root_uids, jobject builder,
        const jlong *utids, const jlong *tids, int thread_count);
jlongArray profile_count_path_samples(JNIEnv *env, const profile_t *profile, jlong from, jlong to, jlongArray uids,
        const jlong *tids, int thread_count, jlongArray all);

/* The profile of a report handle (streamlinejni.c). */
profile_t *report_profile(jlong handle);

#endif
