package com.belbelio.streamline.perf.transform;

import static org.junit.Assert.assertFalse;

import com.belbelio.streamline.perf.data_file.IDataFile;
import com.belbelio.streamline.perf.data_file.header_flag_values.CpuTopology;
import com.belbelio.streamline.perf.misc.IdToAttributeMap;
import com.belbelio.streamline.perf.records.EventAttribute;
import com.belbelio.streamline.perf.records.RecordBlob;
import com.belbelio.streamline.perf.transform.ClusterCoreMapping.ClusterCoreMappingBuilder;
import com.belbelio.utils.datainput.SeekableDataInput;
import com.belbelio.utils.datainput.SeekableInputStream;

import gnu.trove.set.hash.TLongHashSet;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Map;

import org.junit.Test;

/**
 * With a CPU topology header, a PMU is mapped to a cluster only when all its events come from
 * cores of that one cluster.
 */
public class ClusterCoreMappingTest
{
    @Test
    public void pmuSampledOnTwoClustersIsNotMapped() throws Exception
    {
        // Clusters "0-1" and "2-3", then no thread siblings.
        final ByteBuffer header = ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN).putInt(2).putInt(4).put("0-1\0".getBytes())
                .putInt(4).put("2-3\0".getBytes()).putInt(0);
        final CpuTopology topology = new CpuTopology(new SeekableDataInput(new SeekableInputStream(new ByteArrayInputStream(header.array())), ByteOrder.LITTLE_ENDIAN));
        final IDataFile dataFile = (IDataFile) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { IDataFile.class },
                (_proxy, _method, _args) -> _method.getName().equals("getByteOrder") ? ByteOrder.LITTLE_ENDIAN : topology);
        // A PMU event (type 8) that samples the cpu only.
        final EventAttribute event = new EventAttribute(new DataInputStream(new ByteArrayInputStream(
                ByteBuffer.allocate(48).order(ByteOrder.LITTLE_ENDIAN).putInt(0, 8).putLong(24, 0x80L).array())), 48);
        final ClusterCoreMappingBuilder builder = new ClusterCoreMappingBuilder(dataFile, 0L,
                new IdToAttributeMap(Map.of(event, new TLongHashSet())), _type -> "armv8_pmuv3");
        for (int cpu : new int[] { 0, 2 })
        {
            // A sample record: type 9, misc 0, size 16, then cpu and its reserved word.
            builder.process(new RecordBlob(new DataInputStream(new ByteArrayInputStream(ByteBuffer.allocate(16).putInt(9).putShort((short) 0)
                    .putShort((short) 16).order(ByteOrder.LITTLE_ENDIAN).putInt(cpu).putInt(0).array()))));
        }

        assertFalse(builder.finish().getPmuToClusterCores().containsKey("armv8_pmuv3"));
    }
}
