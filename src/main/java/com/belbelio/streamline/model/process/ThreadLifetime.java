/*
 * Loads per-UID thread start and end times from a binary file of consecutive long pairs, where the
 * pair at position N belongs to UID N. The two lists stay parallel, and both getters answer
 * lifetime queries by index into them.
 */
package com.belbelio.streamline.model.process;

import com.belbelio.streamline.common.utility.io.FilePath;
import com.belbelio.streamline.common.utility.io.StreamUtils;
import com.belbelio.streamline.report.model.uids.IUniqueLifetimes;

import gnu.trove.list.array.TLongArrayList;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.util.OptionalLong;

public class ThreadLifetime implements IUniqueLifetimes {
  public static final String THREAD_LIFETIME_PATH = "/timeline/focus/thread_lifetime.bin";
  public static final String THREAD_LIFETIME_FILE = "thread_lifetime.bin";

  private TLongArrayList mSpawnTimes = new TLongArrayList();
  private TLongArrayList mKillTimes = new TLongArrayList();
  private int maxUID = -1;

  public ThreadLifetime(final File reportDir) {
    try (DataInputStream in = StreamUtils.createBufferedDataInput(
        new File(reportDir, FilePath.PATH_SEPARATOR + THREAD_LIFETIME_PATH))) {
      while (in.available() >= 16) { // while a full spawn/kill record is left
        mSpawnTimes.add(in.readLong());
        mKillTimes.add(in.readLong());
      }
      // Set only after the whole file is read, so it stays -1 on an empty file or any read
      // failure, and every lookup then returns empty.
      maxUID = mSpawnTimes.size() - 1;
    } catch (IOException ignored) {
    }
  }

  @Override
  public OptionalLong getEndTime(int uid) {
    // With three pairs loaded maxUID is 2, so UID 3 has no known end time.
    if (uid > maxUID) {
      return OptionalLong.empty();
    }
    return OptionalLong.of(mKillTimes.get(uid));
  }

  @Override
  public OptionalLong getStartTime(int uid) {
    if (uid > maxUID) {
      return OptionalLong.empty();
    }
    return OptionalLong.of(mSpawnTimes.get(uid));
  }
}
