/*
 * Answers what call path nodes can work out from their type, depth and parent links alone: whether
 * a node is a process root, which process root it sits under, and which thread ids it covers.
 * Thread ids are found by walking up parent links to the nearest node that returns a thread, so a
 * subclass that returns one from getUniqueThread makes it hold for its whole subtree.
 */
package com.belbelio.streamline.report.model.icounters.callpathsandfunctions;

import com.belbelio.streamline.report.model.CallPathNodeType;
import com.belbelio.streamline.report.model.ICallPath;
import com.belbelio.streamline.report.model.uids.IUniqueThreadID;
import com.belbelio.streamline.report.model.uids.UniqueThread;

import java.util.Collection;

import org.eclipse.jdt.annotation.Nullable;

/**
 * What every call path node works out the same way from its type, depth and parent.
 */
public abstract class CallPathCommon implements ICallPath
{
    @Override
    public boolean isProcessUID()
    {
        // Processes are the roots of the tree; threads share the node type one level below.
        return getType() == CallPathNodeType.UID && getDepth() == 0;
    }

    @Override
    public @Nullable ICallPath getRootUniqueProcess()
    {
        // Follows parent links to the top of the chain. The result is null when the top node is
        // not a UID node at depth 0.
        ICallPath root = this;
        ICallPath parent = root.getParentCallChainLink();
        while (parent != null)
        {
            root = parent;
            parent = root.getParentCallChainLink();
        }
        return root.isProcessUID() ? root : null;
    }

    @Override
    public @Nullable UniqueThread getUniqueThread()
    {
        // Null here, so a node that does not override this takes its thread from an ancestor in
        // extractUniqueThreadIds.
        return null;
    }

    @Override
    public void extractUniqueThreadIds(Collection<IUniqueThreadID> _collection)
    {
        // A process node has no thread of its own, so it collects from each child. A process with
        // no children adds nothing.
        if (isProcessUID())
        {
            for (ICallPath child : getChildren())
            {
                child.extractUniqueThreadIds(_collection);
            }
            return;
        }
        // Adds at most one id: the thread of the nearest node that has one, this node included. It
        // adds nothing when no node up to the root has a thread.
        for (ICallPath node = this; node != null; node = node.getParentCallChainLink())
        {
            final UniqueThread thread = node.getUniqueThread();
            if (thread != null)
            {
                _collection.add(thread);
                return;
            }
        }
    }
}
