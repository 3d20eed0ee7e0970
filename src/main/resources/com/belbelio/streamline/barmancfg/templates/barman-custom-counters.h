/*
 * Bare-metal agent: custom counter tables.
 * Generated from the barman configuration.
 */
#ifndef BARMAN_CUSTOM_COUNTERS_H
#define BARMAN_CUSTOM_COUNTERS_H

/*#CUSTOM_COUNTERS_CONSTANTS*/

#endif /* BARMAN_CUSTOM_COUNTERS_H */
