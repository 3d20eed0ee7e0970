package com.belbelio.streamline.jni.apcdbgen.impl;

import static org.junit.Assert.assertEquals;

import com.belbelio.streamline.jni.apcdbgen.proto.CallPathNode;
import com.belbelio.streamline.jni.apcdbgen.proto.ISamplesReportData;
import com.belbelio.streamline.jni.apcdbgen.proto.ReferencedSymbol;
import com.belbelio.streamline.jni.apcdbgen.proto.Symbol;
import com.belbelio.streamline.jni.apcdbgen.proto.SymbolName;
import com.belbelio.streamline.jni.reportmodel.icounters.CallPathRowValue;
import com.belbelio.streamline.jni.reportmodel.icounters.FunctionRowValue;

import java.util.List;

import org.junit.Test;

/**
 * Self and Total of the functions and call paths: the metrics are keyed by call path node uid,
 * and a function sums its call paths, even when a node uid equals a symbol uid.
 */
public class SamplesReportDataTest
{
    @Test
    public void functionsSumTheSamplesOfTheirCallPaths()
    {
        final ReferencedSymbol unknown = new Symbol(new SymbolName(null, "[unknown]"), null, 0, null).reference(1);
        // Two thread roots (thread uids 2 and 3), each with the unknown symbol as its leaf, whose
        // samples are all of each thread's; the first root's node uid is 1, the symbol's uid.
        final CallPathNode[] leaves = new CallPathNode[2];
        final CallPathNode first = new CallPathNode(CallPathNode.Type.THREAD, 1, 2, null, null, "a", new CallPathNode[] { null }, null);
        final CallPathNode second = new CallPathNode(CallPathNode.Type.THREAD, 3, 3, null, null, "b", new CallPathNode[] { null }, null);
        leaves[0] = new CallPathNode(CallPathNode.Type.SYMBOL, 2, 1, null, unknown, "[unknown]", new CallPathNode[0], first);
        leaves[1] = new CallPathNode(CallPathNode.Type.SYMBOL, 4, 1, null, unknown, "[unknown]", new CallPathNode[0], second);
        first.children[0] = leaves[0];
        second.children[0] = leaves[1];

        final ISamplesReportData data = new SamplesReportData(null, new CallPathNode[] { first, second }, new long[] { 2, 3 },
                new long[] { 5, 7 }, null, path -> new long[] { 5, 7 });
        assertEquals(5, data.getTopCallpathsMetricSupplier(false).apply(2).value());
        assertEquals(0, data.getTopCallpathsMetricSupplier(false).apply(1).value());
        assertEquals(5, data.getTopCallpathsMetricSupplier(true).apply(1).value());

        final CallPathRowValue firstRow = new CallPathRowValue(first, null);
        final CallPathRowValue secondRow = new CallPathRowValue(second, null);
        final FunctionRowValue function = new FunctionRowValue(unknown,
                List.of(firstRow.getChildren().get(0), secondRow.getChildren().get(0)));
        assertEquals(12, function.sumOf(data.getTopCallpathsMetricSupplier(false), false).value());
        assertEquals(12, function.sumOf(data.getTopCallpathsMetricSupplier(true), true).value());
        assertEquals(100.0, function.sumOf(data.getTopCallpathsMetricSupplier(true), true).percent(), 1e-9);
    }
}
