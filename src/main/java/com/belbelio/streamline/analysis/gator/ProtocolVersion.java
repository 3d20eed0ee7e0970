/*
 * Defines the integer codes used to tell gator frames and their sub-messages apart: frame kinds,
 * backtrace, name, scheduler, GPU and idle tags, sleep-state codes and a CPU count limit. An
 * implementation consumes a ByteStreamer through process, which may fail with IOException.
 */
package com.belbelio.streamline.analysis.gator;

import com.belbelio.streamline.analysis.session.ByteStreamer;

import java.io.IOException;

public interface ProtocolVersion {
  static final int FRAME_SUMMARY = 1;
  static final int FRAME_BACKTRACE = 2;
  static final int FRAME_NAME = 3;
  static final int FRAME_COUNTER = 4;
  static final int FRAME_BLOCK_COUNTER = 5;
  static final int FRAME_ANNOTATE = 6;
  static final int FRAME_SCHED_TRACE = 7;
  static final int FRAME_GPU_TRACE = 8;
  static final int FRAME_IDLE = 9;

  // Backtrace messages
  static final int BACKTRACE_END = 0x1;

  // Name message
  static final int NAME_COOKIE = 0x1;
  static final int NAME_THREAD = 0x2;
  static final int NAME_CORE = 0x3;

  // Sched traces
  static final int SCHED_SWITCH = 1;
  static final int SCHED_PROCESS_EXIT = 2;

  // GPU Traces
  static final int TRACE_START = 1;
  static final int TRACE_STOP = 2;

  // Idle
  static final int IDLE_ENTER = 1;
  static final int IDLE_EXIT = 2;

  /**
   * These sleep-state codes use the same values, 0 to 3, as EventsReader's REASON_WAIT,
   * REASON_CONTENTION, REASON_IOWAIT and REASON_MUTEX.
   */
  static final int STATE_WAIT_ON_OTHER = 0;
  static final int STATE_CONTENTION = 1;
  static final int STATE_WAIT_ON_IO = 2;
  static final int STATE_WAIT_ON_MUTEX = 3;

  // Upper limit on the number of CPUs
  static final int MAX_CPU_NUMBER = 1024;

  void process(ByteStreamer stream) throws IOException;
}
