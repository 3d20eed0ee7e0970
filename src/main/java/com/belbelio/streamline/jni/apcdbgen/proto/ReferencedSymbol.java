/*
 * Pairs a Symbol with a uid and forwards source line and unknown-state queries to the wrapped
 * symbol. Equality needs both the uid and the symbol to match, while the hash uses the uid alone.
 */
package com.belbelio.streamline.jni.apcdbgen.proto;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

public final class ReferencedSymbol implements IExtractable,
	IOptionalSourceLineReference
{
	public final long uid;
	public final @NonNull Symbol symbol;

	protected ReferencedSymbol(long uid, @NonNull Symbol symbol)
	{
		this.uid = uid;
		this.symbol = symbol;
	}

	@Override
	public <R, E extends Throwable> R accept(@NonNull IExtractableVisitor<R, E> visitor) throws E
	{
		return visitor.visit(this);
	}

	@Override
	public @Nullable ISourceLineReference asSourceLineReference()
	{
		return symbol.asSourceLineReference();
	}

	@Override
	public boolean equals(Object obj)
	{
		if (obj == this)
		{
			return true;
		}
		else if (obj instanceof ReferencedSymbol)
		{
			return equals((ReferencedSymbol)obj);
		}
		else
		{
			return false;
		}
	}

	public boolean equals(@NonNull ReferencedSymbol rhs)
	{
		return uid == rhs.uid && symbol.equals(rhs.symbol);
	}

	@Override
	public int hashCode()
	{
		// Equal objects share a uid, so hashing it alone stays consistent with equals.
		return Long.hashCode(uid);
	}

	public boolean isUnknown()
	{
		return symbol.isUnknown();
	}

	@Override
	public String toString()
	{
		return "ReferencedSymbol [uid=" + uid + ", symbol=" + symbol + "]";
	}
}
