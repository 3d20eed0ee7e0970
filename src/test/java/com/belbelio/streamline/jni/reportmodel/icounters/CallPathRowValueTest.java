/*
 * Builds a call path tree by hand, thread -> f -> g -> f, and checks that summing a recursive
 * function's rows counts the inner f, which lies below an f on its own path. The metric supplier
 * maps a node uid to ten times the uid, so only the inner f, uid 4, is summed: 4 * 10 = 40.
 */
package com.belbelio.streamline.jni.reportmodel.icounters;

import static org.junit.Assert.assertEquals;

import com.belbelio.streamline.jni.apcdbgen.proto.CallPathNode;
import com.belbelio.streamline.jni.apcdbgen.proto.ISampleCounterColumnAccessorFactory.PercentAndLong;
import com.belbelio.streamline.jni.apcdbgen.proto.ReferencedSymbol;
import com.belbelio.streamline.jni.apcdbgen.proto.Symbol;
import com.belbelio.streamline.jni.apcdbgen.proto.SymbolName;

import java.util.Set;

import org.junit.Test;

/**
 * The call path functions table sums a function's call paths below the selected call path.
 */
public class CallPathRowValueTest
{
    @Test
    public void recursiveFunctionBelowSelectedPathOfItsOwnSymbolCounts()
    {
        final ReferencedSymbol f = new Symbol(new SymbolName(null, "f"), null, 0, null).reference(1);
        final ReferencedSymbol g = new Symbol(new SymbolName(null, "g"), null, 0, null).reference(2);
        // thread -> f (the selected call path) -> g -> f
        final CallPathNode thread = new CallPathNode(CallPathNode.Type.THREAD, 1, 1, null, null, "t", new CallPathNode[] { null }, null);
        // The second argument is the node uid: 2 for the selected f, 3 for g and 4 for the inner
        // f.
        final CallPathNode selected = new CallPathNode(CallPathNode.Type.SYMBOL, 2, 1, null, f, "f", new CallPathNode[] { null }, thread);
        final CallPathNode middle = new CallPathNode(CallPathNode.Type.SYMBOL, 3, 2, null, g, "g", new CallPathNode[] { null }, selected);
        final CallPathNode inner = new CallPathNode(CallPathNode.Type.SYMBOL, 4, 1, null, f, "f", new CallPathNode[0], middle);
        // Each children array starts with one null slot and is filled afterwards, because every
        // child takes its parent in its constructor.
        thread.children[0] = selected;
        selected.children[0] = middle;
        middle.children[0] = inner;

        // The row tree is built from the thread node, and three getChildren steps walk thread ->
        // selected f -> g -> inner f.
        final CallPathRowValue innerRow = new CallPathRowValue(thread, null).getChildren().get(0).getChildren().get(0).getChildren().get(0);
        // The set holds only the inner f row; the supplier returns a value of uid * 10 with a 50
        // percent share.
        final PercentAndLong total = CallPathRowValue.sum(Set.of(innerRow), uid -> new PercentAndLong(50.0, uid * 10), true);

        // 40 is the inner f's own value, 4 * 10, so having an f above it on its path does not drop
        // it from the sum.
        assertEquals(40, total.value());
    }
}
