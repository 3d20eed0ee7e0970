/*
 * Builds one node of a call path tree whose nodes are typed as VMUID, process, thread or symbol.
 * Each node holds its uid, item uid, optional thread and symbol, a display label, child nodes and
 * a link to its parent. Nodes sort by type rank and then by unsigned uid, while equality also
 * takes in the item uid. Source line lookups are forwarded to the node's symbol, and visitors
 * extract the node through accept.
 */
package com.belbelio.streamline.jni.apcdbgen.proto;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

public final class CallPathNode implements Comparable<@NonNull CallPathNode>, IExtractable,
		IOptionalSourceLineReference
{
	public enum Type
	{
		PROCESS,
		SYMBOL,
		THREAD,
		VMUID;

		// Orders the types as VMUID < PROCESS < THREAD < SYMBOL
		public static int compareWith(@NonNull Type lhs, @NonNull Type rhs)
		{
			switch (lhs)
			{
				case PROCESS:
				switch (rhs)
				{
					case PROCESS:
					return 0;
					case SYMBOL:
					case THREAD:
					return -1;
					case VMUID:
					return 1;
					default:
					throw new AssertionError(rhs);
				}
				case SYMBOL:
				switch (rhs)
				{
					case PROCESS:
					case THREAD:
					case VMUID:
					return 1;
					case SYMBOL:
					return 0;
					default:
					throw new AssertionError(rhs);
				}
				case THREAD:
				switch (rhs)
				{
					case PROCESS:
					case VMUID:
					return 1;
					case SYMBOL:
					return -1;
					case THREAD:
					return 0;
					default:
					throw new AssertionError(rhs);
				}
				case VMUID:
				switch (rhs)
				{
					case PROCESS:
					case SYMBOL:
					case THREAD:
					return -1;
					case VMUID:
					return 0;
					default:
					throw new AssertionError(rhs);
				}
				default:
				throw new AssertionError(lhs);
			}
		}
	}

	public final @NonNull Type type;

	public final long uid;
	public final long itemUID;

	public final @Nullable IUniqueThreadID thread;
	public final @Nullable ReferencedSymbol symbol;

	public final @NonNull String label;

	public final @NonNull CallPathNode @NonNull [] children;
	public final @Nullable CallPathNode parent;

	public CallPathNode(@NonNull Type type, long uid, long itemUID, @Nullable IUniqueThreadID thread,
			@Nullable ReferencedSymbol symbol, @NonNull String label, @NonNull CallPathNode @NonNull [] children,
			@Nullable CallPathNode parent)
	{
		this.type = type;
		this.uid = uid;
		this.itemUID = itemUID;
		this.thread = thread;
		this.symbol = symbol;
		this.label = label;
		this.children = children;
		this.parent = parent;
	}

	@Override
	public <R, E extends Throwable> R accept(@NonNull IExtractableVisitor<R, E> visitor) throws E
	{
		return visitor.visit(this);
	}

	@Override
	public @Nullable ISourceLineReference asSourceLineReference()
	{
		// Without a symbol there is no source line to give, so null is returned.
		return (symbol != null) ? symbol.asSourceLineReference() : null;
	}

	@Override
	public int compareTo(@NonNull CallPathNode rhs)
	{
		// Type rank decides first, so a VMUID node sorts before any process node whatever their
		// uids.
		int ret = Type.compareWith(this.type, rhs.type);
		if (ret != 0)
		{
			return ret;
		}
		
		// Unsigned comparison, so a uid of -1 counts as the largest value and sorts after 1.
		// itemUID is not consulted for ordering.
		ret = Long.compareUnsigned(this.uid, rhs.uid);
		if (ret != 0)
		{
			return ret;
		}
		
		return 0;
	}

	public boolean equals(@NonNull CallPathNode rhs)
	{
		// Only uid, type and itemUID count; thread, symbol, label, children and parent are
		// ignored.
		return this.uid == rhs.uid &&
			this.type == rhs.type &&
			this.itemUID == rhs.itemUID;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
		{
			return true;
		}

		if (obj instanceof CallPathNode)
		{
			final CallPathNode rhs = (CallPathNode)obj;
			return equals(rhs);
		}
		else
		{
			return false;
		}
	}

	@Override
	public int hashCode()
	{
		// Hashing only uid keeps equal nodes in the same bucket, since equal nodes always share a
		// uid.
		return Long.hashCode(this.uid);
	}

	@Override
	public String toString()
	{
		// Leaves out children and parent, so printing a node does not walk into the rest of the
		// tree.
		return "CallPathNode [type=" + this.type + ", uid=" + this.uid +
			", itemUID=" + this.itemUID + ", thread=" + this.thread +
			", symbol=" + this.symbol + ", label=" + this.label +
			"]";
	}
}
