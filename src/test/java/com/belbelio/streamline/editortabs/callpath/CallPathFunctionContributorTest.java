/*
 * Checks that the contributor's sort properties, used as a comparator, put call paths in
 * descending metric order. The path helper builds a thread row keyed by a uid. The anonymous
 * sorter turns that uid into the metric. A shuffled list is sorted with it and compared against
 * the expected order.
 */
package com.belbelio.streamline.editortabs.callpath;

import static org.junit.Assert.assertEquals;

import com.belbelio.streamline.jni.apcdbgen.proto.CallPathNode;
import com.belbelio.streamline.jni.apcdbgen.proto.ISampleCounterColumnAccessorFactory.PercentAndLong;
import com.belbelio.streamline.jni.reportmodel.icounters.CallPathRowValue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/**
 * The call path menu lists the paths with the largest metric first.
 */
public class CallPathFunctionContributorTest
{
    private static CallPathRowValue path(long uid)
    {
        // Only the uid feeds the sorter below; the node has no children.
        return new CallPathRowValue(new CallPathNode(CallPathNode.Type.THREAD, uid, uid, null, null, "t" + uid,
                new CallPathNode[0], null), null);
    }

    @Test
    public void largestMetricSortsFirst()
    {
        CallPathFunctionContributor.ICallPathFunctionContributorSortProperties sorter =
                new CallPathFunctionContributor.ICallPathFunctionContributorSortProperties() {
                    @Override
                    public PercentAndLong getMetric(CallPathNode node)
                    {
                        // The metric grows with the uid, so uids 1, 2 and 3 give 10, 20 and 30.
                        // The percent is held at 0, so the rows differ only in the long value.
                        return new PercentAndLong(0, node.uid * 10);
                    }

                    @Override
                    public String getName()
                    {
                        return "top";
                    }
                };
        CallPathRowValue small = path(1);
        CallPathRowValue middle = path(2);
        CallPathRowValue large = path(3);
        // The list starts as small, large, middle, which is neither ascending nor descending, so
        // an unsorted or reversed result fails.
        List<CallPathRowValue> paths = new ArrayList<>(Arrays.asList(small, large, middle));

        // The sorter is passed as the Comparator, so its compare alone decides the order.
        Collections.sort(paths, sorter);

        // Metrics 30, 20 and 10 give largest first.
        assertEquals(Arrays.asList(large, middle, small), paths);
    }
}
