/*
 * Assigns unique ids to processes and threads seen in a capture and writes their names and
 * grouping to applications.xml when closed. getUpid and getUtid look up a pid or tid at a time.
 * When no existing record covers that time, they mint a new id from one counter shared by both
 * kinds. The write methods then attach a thread to a process; the cookie variant also names both
 * from the map given to addCookies, which must be set first. close groups the attached threads by
 * upid and emits each process with its threads.
 */
package com.belbelio.streamline.analysis.database;

import com.belbelio.eclipse.toolkit.utility.io.XMLGenerator;

import gnu.trove.TIntObjectHashMap;
import gnu.trove.TObjectProcedure;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class ApplicationsWriter implements Closeable {

    public static final String TAG_APPLICATIONS = "applications";
    public static final String TAG_PROCESS = "process";
    public static final String TAG_THREAD = "thread";

    public static final String ATTR_VERSION = "version";
    public static final String ATTR_UID = "uid";
    public static final String ATTR_PID = "pid";
    public static final String ATTR_TID = "tid";
    public static final String ATTR_NAME = "name";

    private String mPath;
    /**
     * Owns every process record, keyed by the upid minted in getUpid.
     */
    private TIntObjectHashMap<TargetProcess> mProcessesByUpid = new TIntObjectHashMap<>();
    /**
     * A pid can map to several records; getUniqueID picks the one whose time range contains the
     * query time.
     */
    private TIntObjectHashMap<List<TargetProcess>> mProcessesByPid = new TIntObjectHashMap<>();
    private TIntObjectHashMap<TargetThread> mThreadsByUtid = new TIntObjectHashMap<>();
    private TIntObjectHashMap<List<TargetThread>> mThreadsByTid = new TIntObjectHashMap<>();
    /**
     * Threads currently attached to each upid, kept in step by setPid and read by setUtidEndTime
     * to derive a process end time.
     */
    private TIntObjectHashMap<Set<TargetThread>> mThreadsByUpid = new TIntObjectHashMap<>();
    private TIntObjectHashMap<String> mCookies;
    /**
     * Shared by upids and utids, so the two never collide; the first id issued is 1.
     */
    private int mNextIdentifier = 1;

    public ApplicationsWriter(String path) {
        mPath = path;
    }

    @Override
    public void close() throws IOException {
        final TIntObjectHashMap<List<TargetThread>> processes = new TIntObjectHashMap<>();
        mThreadsByUtid.forEachValue(new TObjectProcedure<TargetThread>() {

            @Override
            public boolean execute(TargetThread thread) {
                // Threads that no write call attached keep the upid -1 set in getUtid and are left
                // out of the file.
                if (thread.getUpid() < 0) {
                    return true;
                }
                List<TargetThread> process = processes.get(thread.getUpid());
                if (process == null) {
                    process = new ArrayList<>();
                    processes.put(thread.getUpid(), process);
                }
                process.add(thread);
                return true; //continue processing
            }
        });

        int[] tpids = processes.keys();
        // Sorted so processes appear in ascending upid order; only upids with at least one
        // attached thread are written.
        Arrays.sort(tpids);

        XMLGenerator xml = null;
        try {
            xml = XMLGenerator.create(new File(mPath, "applications.xml")); //$NON-NLS-1$
            xml.startDocument();
            xml.startTag(TAG_APPLICATIONS);
            xml.addAttribute(ATTR_VERSION, 1);

            for (int upid : tpids) {
                TargetProcess process = mProcessesByUpid.get(upid);
                List<TargetThread> threads = processes.get(upid);
                Collections.sort(threads);

                xml.startTag(TAG_PROCESS);
                xml.addAttribute(ATTR_UID, process.getUpid());
                xml.addAttribute(ATTR_PID, process.getPid());
                xml.addAttribute(ATTR_NAME, process.getName());
                for (TargetThread thread : threads) {
                    // Empty tag: each thread is a leaf inside the still-open process element,
                    // which the endTag below closes.
                    xml.startEmptyTag(TAG_THREAD);
                    xml.addAttribute(ATTR_UID, thread.getUtid());
                    xml.addAttribute(ATTR_TID, thread.getTid());
                    xml.addAttributeNotEmpty(ATTR_NAME, thread.getName());
                }
                xml.endTag();
            }
            xml.endTag();
            xml.endDocument();
        } finally {
            if (xml != null) {
                xml.close();
            }
        }
    }

    public void addCookies(TIntObjectHashMap<String> cookies) {
        mCookies = cookies;
    }

    /**
     * Find the target id version corresponding to a target id and a time.
     * 
     * @param time a time.
     * @param key a target id.
     * @param uniqueIDMap a storage.
     * @return null if not found or the first identifier whose range contains the time.
     */
    private <T extends UniqueID> T getUniqueID(long time, int key, TIntObjectHashMap<List<T>> uniqueIDMap) {
        // Linear scan in insertion order, so if ranges overlap the earliest record added wins; an
        // unseen key also yields null.
        List<T> uniqueIDs = uniqueIDMap.get(key);
        if (uniqueIDs == null) {
            return null;
        }
        for (T uniqueID : uniqueIDs) {
            if (uniqueID.within(time)) {
                return uniqueID;
            }
        }
        return null;
    }

    /**
     * Appends rather than replaces, keeping older records for the same pid or tid so lookups at
     * earlier times still find them.
     */
    private <T extends UniqueID> void putUniqueID(T uniqueID, TIntObjectHashMap<List<T>> uniqueIDMap) {
        List<T> uniqueIDs = uniqueIDMap.get(uniqueID.getId());
        if (uniqueIDs == null) {
            uniqueIDs = new ArrayList<>();
            uniqueIDMap.put(uniqueID.getId(), uniqueIDs);
        }
        uniqueIDs.add(uniqueID);
    }

    private void setPid(long time, int upid, int pid, TargetThread thread) {
        // Read before thread.setPid overwrites it, since the old upid locates the sibling set the
        // thread must leave.
        int oldUpid = thread.getUpid();
        thread.setPid(time, upid, pid);
        if (upid != oldUpid) {
            // Guarded because a first attachment moves from -1, which normally has no sibling set.
            if (mThreadsByUpid.contains(oldUpid)) {
                mThreadsByUpid.get(oldUpid).remove(thread);
            }
            Set<TargetThread> siblings = mThreadsByUpid.get(upid);
            if (siblings == null) {
                siblings = new TreeSet<>();
                mThreadsByUpid.put(upid, siblings);
            }
            siblings.add(thread);
        }
    }

    public int getUpid(long time, int pid) {
        TargetProcess process = getUniqueID(time, pid, mProcessesByPid);
        if (process == null) {
            // No record covers this time, so a upid is minted with an empty name; e.g.
            // getUpid(100, 42) on a new writer returns 1, and a later call at a time inside that
            // record's range returns 1 again.
            process = new TargetProcess(time, mNextIdentifier++, pid, ""); //$NON-NLS-1$
            mProcessesByUpid.put(process.getUpid(), process);
            putUniqueID(process, mProcessesByPid);
        }
        return process.getUpid();
    }

    public int getUtid(long time, int tid) {
        TargetThread thread = getUniqueID(time, tid, mThreadsByTid);
        if (thread == null) {
            // Upid and pid start at -1 until a write call attaches the thread to a process.
            thread = new TargetThread(time, -1, -1, mNextIdentifier++, tid, ""); //$NON-NLS-1$
            mThreadsByUtid.put(thread.getUtid(), thread);
            putUniqueID(thread, mThreadsByTid);
        }
        return thread.getUtid();
    }

    public boolean containsTid(long time, int tid) {
        if (getUniqueID(time, tid, mThreadsByTid) != null) {
            return true;
        }
        return false;
    }

    public boolean containsUtid(int utid) {
        return mThreadsByUtid.contains(utid);
    }

    public void setUtidEndTime(long endTime, int utid) {
        // The utid must come from getUtid, because the thread is used without a null check.
        TargetThread thread = mThreadsByUtid.get(utid);
        thread.setEndTime(endTime);

        // The process end time is the latest sibling end, e.g. siblings ending at 50 and 80 give
        // 80; with no siblings Long.MIN_VALUE is passed on.
        long processEndTime = Long.MIN_VALUE;
        Set<TargetThread> siblings = mThreadsByUpid.get(thread.getUpid());
        if (siblings != null) {
            for (TargetThread sibling : siblings) {
                processEndTime = Math.max(processEndTime, sibling.getEndTime());
            }
        }
        TargetProcess targetProcess = mProcessesByUpid.get(thread.getUpid());
        if (targetProcess != null) {
            targetProcess.setEndTime(processEndTime);
        }
    }

    public void write(long time, int cookie, int upid, int pid, int utid) {
        // Discarded cookies return before any lookup, so the thread stays unattached and close
        // omits it.
        if (cookie == Database.COOKIE_DISCARD) {
            return;
        }
        // Needs addCookies first; mCookies is null until then.
        String name = mCookies.get(cookie);
        TargetProcess process = mProcessesByUpid.get(upid);
        process.setName(time, name);
        TargetThread thread = mThreadsByUtid.get(utid);
        thread.setName(Long.MIN_VALUE, name);
        setPid(time, upid, pid, thread);
    }

    public void write(long time, int upid, int pid, int utid) {
        setPid(time, upid, pid, mThreadsByUtid.get(utid));
    }

    public void setName(long time, int utid, String name) {
        TargetThread thread = mThreadsByUtid.get(utid);
        thread.setName(time, name);
    }

}
