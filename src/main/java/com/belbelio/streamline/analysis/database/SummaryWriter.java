/*
 * Writes a plain-text summary.txt into the capture directory. It holds the capture duration,
 * target details from the SummaryRecord and one line per core from the core map. Times arrive in
 * nanoseconds and are converted with the two constants below.
 */
package com.belbelio.streamline.analysis.database;

import com.belbelio.streamline.analysis.model.CoreRecord;
import com.belbelio.streamline.analysis.model.SummaryRecord;

import gnu.trove.TIntObjectHashMap;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Date;
import java.util.Map;

public class SummaryWriter
{
    private static final long NS_PER_MS = 1000000L;
    private static final double NS_PER_S = 1000000000.0;

    public SummaryWriter(String input, long startTimestamp, long stopTimestamp, SummaryRecord summary, TIntObjectHashMap<CoreRecord> coreMap) throws IOException
    {
        PrintStream out = null;
        try
        {
            out = new PrintStream(new BufferedOutputStream(new FileOutputStream(input + "/summary.txt")));
            
            out.println("Capture:");
            // 2,500,000,000 ns between start and stop prints "Duration: 2.5 s".
            out.println("Duration: " + ((stopTimestamp - startTimestamp) / NS_PER_S) + " s");
            out.println();
            
            out.println("Target:");
            // The Target heading is printed even without a SummaryRecord; only the details are
            // skipped.
            if (summary != null)
            {
                // getTime is divided by 1,000,000 to give the milliseconds that java.util.Date
                // takes.
                out.println("System date: " + new Date(summary.getTime() / NS_PER_MS));
                out.println("uptime: " + (summary.getUptime() / NS_PER_S) + " s");
                Map<String, String> attributes = summary.getAttributes();
                if (attributes != null)
                {
                    for (Map.Entry<String, String> entry : attributes.entrySet())
                    {
                        out.println(entry.getKey() + ": " + entry.getValue());
                    }
                }
            }
            
            // Lines follow the hash map's key order, not core order. Key 1 with label A and cpuid
            // 3087 prints "Core 1: A (0xc0f)".
            for (int key : coreMap.keys())
            {
                CoreRecord core = coreMap.get(key);
                out.println("Core " + key + ": " + core.getLabel() + " (0x" + Integer.toHexString(core.getCpuid()) + ")");                
            }
        }
        finally
        {
            if (out != null) out.close();
        }
    }
}
