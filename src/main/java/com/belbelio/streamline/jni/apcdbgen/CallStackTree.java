/*
 * Flat index of call-stack nodes by long node id; the tree structure lives in each node's children
 * map, not here.
 */
package com.belbelio.streamline.jni.apcdbgen;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.jdt.annotation.NonNull;

public class CallStackTree {
  private final @NonNull Map<@NonNull Long, @NonNull CallStackNode> nodes;

  public CallStackTree(final int expectedTreeSize) {
    this.nodes = new HashMap<>(expectedTreeSize);
  }

  /**
   * An id that is already present is overwritten.
   */
  public void addCallStackNode(final long nodeId, final @NonNull CallStackNode node) {
    nodes.put(nodeId, node);
  }

  /**
   * Read-only view that reflects later additions.
   */
  public @NonNull Map<@NonNull Long, @NonNull CallStackNode> getCallStackNodes() {
    return Collections.unmodifiableMap(nodes);
  }
}
