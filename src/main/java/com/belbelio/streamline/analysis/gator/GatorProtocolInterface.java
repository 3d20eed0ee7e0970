package com.belbelio.streamline.analysis.gator;

import com.belbelio.streamline.analysis.session.ByteStreamer;
import com.belbelio.streamline.model.warnings.WarningItem;

import gnu.trove.TIntArrayList;
import gnu.trove.TLongArrayList;

import java.io.Closeable;
import java.io.IOException;
import java.util.Map;

/**
 * Receiver for the major protocol elements of the gator protocol.
 */
public interface GatorProtocolInterface extends Closeable {

    /**
     * Declared without IOException, unlike every other callback, so an implementation cannot pass
     * a write failure out of this call.
     */
    public void warning(WarningItem warning);

    /**
     * The implementation reads the raw annotation packet from the given streamer itself.
     */
    public void annotatePacket(ByteStreamer in) throws IOException;

    public void cookieLabel(int cookie, String label) throws IOException;

    public void coreLabel(int core, int coreId, String label) throws IOException;

    /**
     * core and sourceCore are passed separately and may differ for the same value.
     */
    public void counter(int core, int sourceCore, long timestamp, int key, long value) throws IOException;

    /**
     * Sample entry ended
     * 
     * @param sources the names of the counter key
     * @param core the core number that collected the sample
     * @param timestamp the timestamp
     * @param execCookie the exec cookie
     * @param inKernel whether the sample is in kernel space
     * @param pid the pid of the sample
     * @param tid the tid of the sample
     * @param cookies the cookie chain for the current sample leading to the hit
     * @param sampleAddress the specific address sampled in addition to the chain
     */
    public void closeSample(String[] sources, int core, long timestamp, int execCookie, boolean inKernel, int pid,
            int tid, TIntArrayList cookies, TLongArrayList sampleAddress) throws IOException;

    /**
     * Sched switch entry
     */
    public void schedSwitch(int core, long time, int cookie, int pid, int tid, int state) throws IOException;

    /**
     * Sched process free entry
     */
    public void schedProcessFree(int core, long time, int tid) throws IOException;

    /**
     * Sched overrun
     */
    public void schedOverrun(int core, long time) throws IOException;

    public void threadRename(int core, long time, int tid, String comm) throws IOException;

    /**
     * Only the start of a GPU job carries pid and tid. The stop gives only unit, cores and time.
     */
    public void gpuStart(int unit, int core, int unitCore, long time, int pid, int tid) throws IOException;

    public void gpuStop(int unit, int core, int unitCore, long time) throws IOException;

    /**
     * The core and coreId of an idle exit or entry are passed separately.
     */
    public void wfiLeave(int core, int coreId, long time) throws IOException;

    public void wfiEnter(int core, int coreId, long time) throws IOException;

    public void summary(long timestamp, long uptime, Map<String, String> values) throws IOException;

}
