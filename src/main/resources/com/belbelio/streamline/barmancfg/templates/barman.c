/*
 * Bare-metal agent: a linear RAM buffer of records.
 * Generated from the barman configuration.
 *
 * The buffer starts with a header:
 *   "BARMAN\0\0", u32 version (1), u64 timestamp base, multiplier and divisor,
 *   u32 number of cores, then per core its MIDR and number of counters followed by the event
 *   types (u32 each).
 * Records follow, each starting with a type byte, all values little-endian:
 *   1 counters: u64 timestamp, u32 core, u32 count, then count u64 values
 *   2 custom counter: u64 timestamp, u32 core, u32 task, u32 counter, u64 value
 *   3 task switch: u64 timestamp, u32 core, u32 task now running, u8 reason the previous one stopped
 *   4 PC sample (written by the trace import from DWT packets): u64 timestamp, u32 core, u32 PC
 * A record is written whole or not at all; a zero type byte ends the records.
 */
#include "barman.h"

#define BM_RECORD_COUNTERS 1
#define BM_RECORD_CUSTOM_COUNTER 2
#define BM_RECORD_TASK_SWITCH 3

static bm_uint8 * bm_buffer = BM_NULL;
static bm_uint32 bm_buffer_length = 0;
static bm_uint32 bm_buffer_pos = 0;
static bm_uint64 bm_last_sample_timestamp[BM_CONFIG_MAX_CORES];

struct bm_pmu_settings
{
    bm_uint32 midr;
    bm_uint32 num_event_types;
    bm_uint32 event_types[BM_MAX_PMU_EVENT_TYPES];
};

static struct bm_pmu_settings bm_core_pmus[BM_CONFIG_MAX_CORES];

static bm_bool bm_write(const void * data, bm_uint32 length)
{
    const bm_uint8 * bytes = (const bm_uint8 *) data;
    bm_uint32 i;
    if (bm_buffer == BM_NULL || bm_buffer_length - bm_buffer_pos < length)
    {
        return BM_FALSE;
    }
    for (i = 0; i < length; ++i)
    {
        bm_buffer[bm_buffer_pos++] = bytes[i];
    }
    return BM_TRUE;
}

static bm_bool bm_write_u32(bm_uint32 value)
{
    bm_uint8 bytes[4];
    bm_uint32 i;
    for (i = 0; i < 4; ++i)
    {
        bytes[i] = (bm_uint8) (value >> (8 * i));
    }
    return bm_write(bytes, 4);
}

static bm_bool bm_write_u64(bm_uint64 value)
{
    bm_uint8 bytes[8];
    bm_uint32 i;
    for (i = 0; i < 8; ++i)
    {
        bytes[i] = (bm_uint8) (value >> (8 * i));
    }
    return bm_write(bytes, 8);
}

bm_uint32 barman_get_core_no(void)
{
    return barman_ext_get_core_no();
}

bm_uint32 barman_get_data_length(void)
{
    return bm_buffer_pos;
}

bm_bool barman_initialize_pmu_family(bm_uint32 midr, bm_uint32 num_event_types, const bm_uint32 * event_types,
                                     void * reserved)
{
    const bm_uint32 core = barman_get_core_no();
    bm_uint32 i;
    (void) reserved;
    /* The implementer and part number fields identify the processor type */
    if (core >= BM_CONFIG_MAX_CORES || (barman_ext_get_midr() & 0xFF00FFF0u) != (midr & 0xFF00FFF0u))
    {
        return BM_FALSE;
    }
    if (num_event_types > BM_MAX_PMU_EVENT_TYPES)
    {
        num_event_types = BM_MAX_PMU_EVENT_TYPES;
    }
    bm_core_pmus[core].midr = barman_ext_get_midr();
    bm_core_pmus[core].num_event_types = num_event_types;
    for (i = 0; i < num_event_types; ++i)
    {
        bm_core_pmus[core].event_types[i] = event_types[i];
    }
    return BM_TRUE;
}

bm_bool barman_initialize(bm_uint8 * buffer, bm_uint32 buffer_length, bm_uint64 timestamp_base,
                          bm_uint64 timestamp_multiplier, bm_uint64 timestamp_divisor)
{
    static const char magic[8] = { 'B', 'A', 'R', 'M', 'A', 'N', 0, 0 };
    bm_uint32 core;
    bm_uint32 i;
    bm_bool result;

    bm_buffer = buffer;
    bm_buffer_length = buffer_length;
    bm_buffer_pos = 0;
    for (core = 0; core < BM_CONFIG_MAX_CORES; ++core)
    {
        bm_core_pmus[core].midr = 0;
        bm_core_pmus[core].num_event_types = 0;
        bm_last_sample_timestamp[core] = 0;
    }
    result = barman_generated_initialize();

    bm_write(magic, sizeof(magic));
    bm_write_u32(1);
    bm_write_u64(timestamp_base);
    bm_write_u64(timestamp_multiplier);
    bm_write_u64(timestamp_divisor);
    bm_write_u32(BM_CONFIG_MAX_CORES);
    for (core = 0; core < BM_CONFIG_MAX_CORES; ++core)
    {
        bm_write_u32(bm_core_pmus[core].midr);
        bm_write_u32(bm_core_pmus[core].num_event_types);
        for (i = 0; i < bm_core_pmus[core].num_event_types; ++i)
        {
            bm_write_u32(bm_core_pmus[core].event_types[i]);
        }
    }
    return result;
}

void barman_sample_counters(void)
{
    const bm_uint32 core = barman_get_core_no();
    const bm_uint64 timestamp = barman_ext_get_timestamp();
    const bm_uint8 type = BM_RECORD_COUNTERS;
    bm_uint32 i;
    if (core >= BM_CONFIG_MAX_CORES)
    {
        return;
    }
    if (bm_last_sample_timestamp[core] != 0 && timestamp - bm_last_sample_timestamp[core] < BM_CONFIG_MIN_SAMPLE_PERIOD)
    {
        return;
    }
    if (bm_buffer_length - bm_buffer_pos < 17 + 8 * (bm_core_pmus[core].num_event_types + 1))
    {
        return;
    }
    bm_last_sample_timestamp[core] = timestamp;
    bm_write(&type, 1);
    bm_write_u64(timestamp);
    bm_write_u32(core);
    bm_write_u32(bm_core_pmus[core].num_event_types + 1);
    for (i = 0; i <= bm_core_pmus[core].num_event_types; ++i)
    {
        bm_write_u64(barman_ext_read_pmu_counter(i));
    }
}

bm_bool barman_protocol_write_per_core_custom_counter(bm_uint64 timestamp, bm_uint32 core,
#if BM_CONFIG_MAX_TASK_INFOS > 0
                                                      bm_uint32 task_id,
#endif
                                                      bm_uint32 counter, bm_uint64 value)
{
    const bm_uint8 type = BM_RECORD_CUSTOM_COUNTER;
#if BM_CONFIG_MAX_TASK_INFOS == 0
    const bm_uint32 task_id = 0;
#endif
    if (bm_buffer_length - bm_buffer_pos < 29)
    {
        return BM_FALSE;
    }
    bm_write(&type, 1);
    bm_write_u64(timestamp);
    bm_write_u32(core);
    bm_write_u32(task_id);
    bm_write_u32(counter);
    return bm_write_u64(value);
}

#if BM_CONFIG_MAX_TASK_INFOS > 0
bm_bool barman_record_task_switch(enum bm_task_switch_reason reason)
{
    const bm_uint8 type = BM_RECORD_TASK_SWITCH;
    const bm_uint8 reason_byte = (bm_uint8) reason;
    if (bm_buffer_length - bm_buffer_pos < 18)
    {
        return BM_FALSE;
    }
    bm_write(&type, 1);
    bm_write_u64(barman_ext_get_timestamp());
    bm_write_u32(barman_get_core_no());
    bm_write_u32(barman_ext_get_current_task_id());
    return bm_write(&reason_byte, 1);
}
#endif

/*#API_FUNCTIONS_IMPL*/
