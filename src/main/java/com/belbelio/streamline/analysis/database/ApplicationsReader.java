/*
 * Loads the process and thread table from applications.xml in a capture directory and answers
 * lookups by upid and utid. The constructor fills three maps: processes by upid, threads by utid,
 * and each process's utids in file order. It also records one past the largest uid seen, then
 * picks out the kernel and idle processes by pid. read() turns this table into UniqueProcess and
 * UniqueThread entries for virtual machine 0. A missing file leaves every map empty.
 */
package com.belbelio.streamline.analysis.database;

import com.belbelio.eclipse.toolkit.utility.io.XMLParser;

import com.belbelio.streamline.report.model.uids.AbstractPerVmId;
import com.belbelio.streamline.report.model.uids.IUniqueIds;
import com.belbelio.streamline.report.model.uids.NonUniqueId;
import com.belbelio.streamline.report.model.uids.UniqueIdMap;
import com.belbelio.streamline.report.model.uids.UniqueProcess;
import com.belbelio.streamline.report.model.uids.UniqueThread;

import gnu.trove.list.array.TIntArrayList;
import gnu.trove.map.hash.TIntObjectHashMap;
import gnu.trove.procedure.TIntObjectProcedure;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ApplicationsReader {

    private TIntObjectHashMap<TargetProcess> mProcesses = new TIntObjectHashMap<>();

    private TIntObjectHashMap<TargetThread> mThreads = new TIntObjectHashMap<>();

    private TIntObjectHashMap<TIntArrayList> mUtids = new TIntObjectHashMap<>();

    int mKernelUpid = -1;

    int mIdleUpid = -1;

    /**
     * One past the largest process or thread uid read: uids 3, 7 and 5 give 8. It stays -1 when no
     * entries were read.
     */
    int mBeyond = -1;

    public ApplicationsReader(String path) throws IOException {
        XMLParser in = null;
        try {
            in = XMLParser.create(new File(path, "applications.xml"));

            String unknown = in.getMarker();
            String tag;
            // Only applications elements are parsed; other top-level elements are skipped whole.
            while ((tag = in.nextTag(unknown)) != null) {
                if ("applications".equals(tag)) {
                    String applications = in.getMarker();
                    while ((tag = in.nextTag(applications)) != null) {
                        if ("process".equals(tag)) {
                            int pid = in.getIntegerAttribute("pid", -1);
                            int upid = in.getIntegerAttribute("uid", -1);
                            // Uids must be positive, so 0 and a missing attribute (default -1) are
                            // rejected as a failed read.
                            if (upid <= 0) {
                                throw new IOException(MessageFormat.format(
                                        ApplicationsReader_LS.INVALID_UID,
                                        upid));
                            }
                            if (upid >= mBeyond) {
                                mBeyond = upid + 1;
                            }
                            String name = in.getAttribute("name", "");

                            // A repeated uid replaces the earlier entry in the map.
                            mProcesses.put(upid, new TargetProcess(upid, pid, name));

                            String process = in.getMarker();
                            TIntArrayList utids = new TIntArrayList();
                            while ((tag = in.nextTag(process)) != null) {
                                if ("thread".equals(tag)) {
                                    int tid = in.getIntegerAttribute("tid", -1);
                                    int utid = in.getIntegerAttribute("uid", -1);
                                    if (utid <= 0) {
                                        throw new IOException(MessageFormat.format(
                                                ApplicationsReader_LS.INVALID_UID,
                                                utid));
                                    }
                                    if (utid >= mBeyond) {
                                        mBeyond = utid + 1;
                                    }
                                    name = in.getAttribute("name", "");

                                    mThreads.put(utid, new TargetThread(upid, pid, utid, tid, name));

                                    utids.add(utid);
                                }
                            }

                            mUtids.put(upid, utids);
                        }
                    }
                } else {
                    in.skip();
                }
            }
        } catch (FileNotFoundException e) {
            // applications.xml is optional
        } finally {
            // The parser is closed whether parsing finished, hit a missing file or threw.
            if (in != null) {
                in.close();
            }
        }

        // find kernel and idle processes
        mProcesses.forEachEntry(new TIntObjectProcedure<TargetProcess>() {
            // A negative pid marks the kernel process and pid 0 the idle process. If several
            // processes match, whichever one the map visits last is kept, and the id stays -1 when
            // none matches.
            public boolean execute(int upid, TargetProcess process) {
                if (process.getPid() < 0) {
                    mKernelUpid = upid;
                } else if (process.getPid() == 0) {
                    mIdleUpid = upid;
                }
                return true;
            }
        });
    }

    /**
     * The processes and threads of _file as the unique ids of virtual machine 0.
     */
    public static IUniqueIds read(File _file) throws IOException {
        // The constructor looks for applications.xml in a directory, so it is given the file's
        // parent. Processes are taken in ascending upid order, and each id gets the open-ended
        // span 0 to Long.MAX_VALUE.
        ApplicationsReader reader = new ApplicationsReader(_file.getParent());
        List<UniqueProcess> processes = new ArrayList<>();
        List<UniqueThread> threads = new ArrayList<>();
        for (int upid : reader.getUPIDs()) {
            UniqueProcess process = new UniqueProcess(upid, new NonUniqueId<>(new AbstractPerVmId.PerVmNonUniquePid(0L,
                    reader.getProcessNumber(upid)), reader.getProcessName(upid), 0L, Long.MAX_VALUE));
            processes.add(process);
            for (int utid : reader.getUTIDs(upid).toArray()) {
                threads.add(new UniqueThread(utid, new NonUniqueId<>(new AbstractPerVmId.PerVmNonUniqueTid(0L,
                        reader.getThreadNumber(utid)), reader.getThreadName(utid), 0L, Long.MAX_VALUE), process));
            }
        }
        return new UniqueIdMap(processes, threads);
    }

    public String getProcessName(int upid) {
        // These lookups expect a upid or utid that was read. For any other id the trove map
        // returns null, and the call fails with a NullPointerException.
        return mProcesses.get(upid).getName();
    }

    public String getThreadName(int utid) {
        return mThreads.get(utid).getName();
    }

    public int getProcessIDByThreadID(int utid) {
        return mThreads.get(utid).getUpid();
    }

    public int getProcessNumber(int upid) {
        return mProcesses.get(upid).getPid();
    }

    public int getThreadNumber(int utid) {
        TargetThread targetThread = mThreads.get(utid);
        int tid = targetThread.getTid();
        // -1 is the default when the thread element has no tid attribute: a missing tid with pid
        // 42 yields 42.
        if (tid == -1) {
            // no thread ID, use the process ID
            tid = targetThread.getPid();
        }
        return tid;
    }

    public int[] getUPIDs() {
        // Sorted so callers see processes in ascending upid order rather than hash order.
        int[] upids = mProcesses.keys();
        Arrays.sort(upids);
        return upids;
    }

    public TIntArrayList getUTIDs(int upid) {
        // Unknown upids get a fresh empty list. Known ones return the stored list itself, so
        // changes to it alter the reader's data.
        TIntArrayList utids = mUtids.get(upid);
        if (utids == null) {
            utids = new TIntArrayList();
        }
        return utids;
    }

    public TIntArrayList getKernelThreadIDs() {
        return getUTIDs(mKernelUpid);
    }

    public int getIdleProcessID() {
        return mIdleUpid;
    }

    public int getIdleThreadID() {
        // Returns the first utid listed for the idle process, or -1 when there is no idle process
        // or it has no threads.
        TIntArrayList utids = mUtids.get(mIdleUpid);
        if (utids != null && utids.size() > 0) {
            return utids.getQuick(0);
        }
        return -1;
    }

    public int getBeyond() {
        return mBeyond;
    }
}
