/*
 * Bare-metal agent: custom counter tables and update functions.
 * Generated from the barman configuration.
 */
#include "barman.h"

/*#CUSTOM_COUNTERS_DEFINITIONS*/
