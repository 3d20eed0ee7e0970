/*
 * Makes a raw data file of the bare-metal agent: runs the generated agent (built from
 * tests/barman/barman.xml) on a simulated two-core target with a RAM buffer and writes the data
 * the agent wrote to the file named by the first argument.
 * Build: gcc -I<agent> -o barman_dump barman_dump.c <agent>/barman.c <agent>/barman-custom-counters.c
 */
#include "barman.h"

#include <stdio.h>

static bm_uint8 buffer[64 * 1024];
static bm_uint64 now = 1000;           /* timestamp: 1 MHz ticks, 1000 ns each */
static bm_uint32 core_no = 0;
static bm_uint32 task_on_core[2] = { 1, 2 };
static bm_uint64 cycles[2];
static bm_uint64 events[2][2];

bm_uint64 barman_ext_get_timestamp(void)
{
    return now;
}

bm_uint32 barman_ext_get_core_no(void)
{
    return core_no;
}

bm_uint32 barman_ext_get_midr(void)
{
    return 0x410fd034u;                /* Cortex-A53 r0p4 */
}

bm_uint64 barman_ext_read_pmu_counter(bm_uint32 counter_no)
{
    return counter_no == 0 ? cycles[core_no] : events[core_no][counter_no - 1];
}

bm_uint32 barman_ext_get_current_task_id(void)
{
    return task_on_core[core_no];
}

int main(int argc, char ** argv)
{
    FILE * file;
    int tick;
    if (argc != 2)
    {
        fprintf(stderr, "usage: %s <output file>\n", argv[0]);
        return 2;
    }
    /* core 0 starts the agent, which sets up its PMU; core 1 records only its cycle counter */
    core_no = 0;
    if (!barman_initialize(buffer, sizeof(buffer), 1000, 1000, 1))
    {
        fprintf(stderr, "barman_initialize failed\n");
        return 1;
    }
    /* 500 ms: every 1 ms each core samples its counters; every 50 ms the tasks switch */
    for (tick = 0; tick < 500; ++tick)
    {
        now += 1000;
        for (core_no = 0; core_no < 2; ++core_no)
        {
            cycles[core_no] += 1000000 + 200000 * core_no;
            events[core_no][0] += 150 + tick % 50;
            events[core_no][1] += 700 + 10 * core_no;
            if (tick % 50 == 0)
            {
                task_on_core[core_no] = 1 + (task_on_core[core_no] + tick / 50) % 3;
                barman_record_task_switch(tick % 100 == 0 ? BM_TASK_SWITCH_REASON_PREEMPTED : BM_TASK_SWITCH_REASON_WAIT);
            }
            barman_sample_counters();
        }
        core_no = 0;
        barman_cc_queue_depth_update_value_now((bm_uint64) (tick % 40));
    }
    file = fopen(argv[1], "wb");
    if (file == NULL || fwrite(buffer, 1, barman_get_data_length(), file) != barman_get_data_length() || fclose(file) != 0)
    {
        perror(argv[1]);
        return 1;
    }
    return 0;
}
