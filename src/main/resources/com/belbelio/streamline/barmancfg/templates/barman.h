/*
 * Bare-metal agent: public interface.
 * Generated from the barman configuration; the functions named barman_ext_* are supplied by the
 * application.
 */
#ifndef BARMAN_H
#define BARMAN_H

/* ----------------- Configuration ----------------- */

/*#PMU_CONSTANTS*/

/* ----------------- Types ----------------- */

typedef unsigned char bm_uint8;
typedef unsigned int bm_uint32;
typedef unsigned long long bm_uint64;
typedef int bm_bool;

#define BM_TRUE 1
#define BM_FALSE 0
#define BM_NULL ((void *) 0)

#if defined(__GNUC__)
#define BM_NONNULL(args) __attribute__((nonnull args))
#else
#define BM_NONNULL(args)
#endif

enum bm_series_class
{
    BM_SERIES_CLASS_DELTA,
    BM_SERIES_CLASS_INCIDENT,
    BM_SERIES_CLASS_ABSOLUTE,
    BM_SERIES_CLASS_ACTIVITY
};

enum bm_series_display
{
    BM_SERIES_DISPLAY_ACCUMULATE,
    BM_SERIES_DISPLAY_AVERAGE,
    BM_SERIES_DISPLAY_HERTZ,
    BM_SERIES_DISPLAY_MAXIMUM,
    BM_SERIES_DISPLAY_MINIMUM
};

enum bm_series_composition
{
    BM_SERIES_COMPOSITION_STACKED,
    BM_SERIES_COMPOSITION_OVERLAY,
    BM_SERIES_COMPOSITION_LOG10
};

enum bm_rendering_type
{
    BM_RENDERING_TYPE_FILLED,
    BM_RENDERING_TYPE_LINE,
    BM_RENDERING_TYPE_BAR
};

struct bm_custom_counter_chart_series
{
    bm_uint32 chart;
    const char * name;
    const char * units;
    const char * description;
    enum bm_series_class clazz;
    enum bm_series_display display;
    double multiplier;
    bm_uint32 colour;
    bm_bool (* sampling_function)(bm_uint64 * value_out);
};

struct bm_custom_counter_chart
{
    const char * name;
    enum bm_series_composition series_composition;
    enum bm_rendering_type rendering_type;
    bm_bool average_selection;
    bm_bool average_cores;
    bm_bool percentage;
    bm_bool per_cpu;
    bm_uint32 num_series;
    const struct bm_custom_counter_chart_series * const * series;
};

/*#PMU_EVENT_CONSTANTS*/

#include "barman-custom-counters.h"

/* ----------------- Functions the application supplies ----------------- */

/** Returns the current timestamp */
extern bm_uint64 barman_ext_get_timestamp(void);

/** Returns the number of the core the caller runs on */
extern bm_uint32 barman_ext_get_core_no(void);

/** Returns the MIDR of the core the caller runs on */
extern bm_uint32 barman_ext_get_midr(void);

/** Returns the value of PMU counter counter_no of the current core (counter 0 is the cycle counter) */
extern bm_uint64 barman_ext_read_pmu_counter(bm_uint32 counter_no);

#if BM_CONFIG_MAX_TASK_INFOS > 0
/** Returns the id of the task that runs on the current core */
extern bm_uint32 barman_ext_get_current_task_id(void);
#endif

/* ----------------- Agent functions ----------------- */

/**
 * Starts the agent, which writes its data into the buffer.
 * Returns BM_TRUE when a configured processor type matches the current core.
 */
BM_NONNULL((1))
bm_bool barman_initialize(bm_uint8 * buffer, bm_uint32 buffer_length, bm_uint64 timestamp_base,
                          bm_uint64 timestamp_multiplier, bm_uint64 timestamp_divisor);

/** Records the PMU counters of the current core */
void barman_sample_counters(void);

/** Returns the number of the core the caller runs on */
bm_uint32 barman_get_core_no(void);

/** Returns the number of bytes written into the buffer */
bm_uint32 barman_get_data_length(void);

/** Configures the PMU of the cores whose MIDR matches midr */
bm_bool barman_initialize_pmu_family(bm_uint32 midr, bm_uint32 num_event_types, const bm_uint32 * event_types,
                                     void * reserved);

/** Writes a custom counter value */
bm_bool barman_protocol_write_per_core_custom_counter(bm_uint64 timestamp, bm_uint32 core,
#if BM_CONFIG_MAX_TASK_INFOS > 0
                                                      bm_uint32 task_id,
#endif
                                                      bm_uint32 counter, bm_uint64 value);

#if BM_CONFIG_MAX_TASK_INFOS > 0
/** Why the task that ran before a task switch stopped running */
enum bm_task_switch_reason
{
    BM_TASK_SWITCH_REASON_PREEMPTED = 0,
    BM_TASK_SWITCH_REASON_WAIT = 1
};

/** Records that the current core now runs the task barman_ext_get_current_task_id() returns */
bm_bool barman_record_task_switch(enum bm_task_switch_reason reason);
#endif

/** Sets up the PMUs of the configured processor types */
bm_bool barman_generated_initialize(void);

/*#CUSTOM_COUNTERS_CONSTANTS_HEADER*/

#endif /* BARMAN_H */
