/*
 * Holds one node of a call-stack tree: per-metric self and total arrays, optional per-column
 * computed values, and child nodes keyed by symbol uid. Nodes are linked to one another through
 * addChild, while CallStackTree indexes them by a separate long id.
 */
package com.belbelio.streamline.jni.apcdbgen;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

public class CallStackNode {
    /**
     * Adding a child under a uid that is already present replaces the earlier child.
     */
    private final @NonNull Map<@NonNull GlobalSymbolUid, @NonNull CallStackNode> children;
    private final long @NonNull [] selfValues;
    private final long @NonNull [] totalValues;
    /**
     * May be null when a node is built without computed column values.
     */
    private final @NonNull Number @Nullable [] columnValues;

    public CallStackNode(final int expectedNumberOfChildren,
                         final long @NonNull [] selfValues,
                         final long @NonNull [] totalValues,
                         final @NonNull Number @Nullable [] columnValues) {
        this.children = new HashMap<>(expectedNumberOfChildren);
        this.selfValues = selfValues;
        this.totalValues = totalValues;
        this.columnValues = columnValues;
    }

    /**
     * Converts the raw id with GlobalSymbolUid.fromLong, so an id of 0 keys the child under
     * GlobalSymbolUid.UNKNOWN.
     */
    public void addChild(final long childUid, final @NonNull CallStackNode node) {
        addChild(GlobalSymbolUid.fromLong(childUid), node);
    }

    public void addChild(final @NonNull GlobalSymbolUid childUid, final @NonNull CallStackNode node) {
        children.put(childUid, node);
    }

    /**
     * Read-only view over the live map, so later addChild calls show through it.
     */
    public @NonNull Map<@NonNull GlobalSymbolUid, @NonNull CallStackNode> getChildren() {
        return Collections.unmodifiableMap(children);
    }

    /**
     * Returns the stored array itself, not a copy, so writes by callers change this node; the same
     * holds for the other two getters.
     */
    public long @NonNull [] getSelfValues() {
        return selfValues;
    }

    public long @NonNull [] getTotalValues() {
        return totalValues;
    }

    public @NonNull Number @Nullable [] getColumnValues() {
        return columnValues;
    }
}
