/*
 * Pairs a symbol's mangled and unmangled names, either of which may be null, and gives the one
 * name to show. Both ordering and Symbol.compareTo go through getDisplayName, and equals compares
 * the two raw fields.
 */
package com.belbelio.streamline.jni.apcdbgen.proto;

import java.util.Objects;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * The mangled and unmangled names of a symbol; either may be null.
 */
public final class SymbolName implements Comparable<@NonNull SymbolName>
{
    public final @Nullable String mangledName;
    public final @Nullable String unmangledName;

    public SymbolName(@Nullable String _mangledName, @Nullable String _unmangledName)
    {
        mangledName = _mangledName;
        unmangledName = _unmangledName;
    }

    /** The unmangled name when there is one, else the mangled name, else "". */
    public String getDisplayName()
    {
        // An empty unmangled name counts as absent, so ("_Z1fv", "") shows "_Z1fv" and (null,
        // null) shows "".
        if (unmangledName != null && !unmangledName.isEmpty())
        {
            return unmangledName;
        }
        return mangledName != null ? mangledName : ""; //$NON-NLS-1$
    }

    /** Orders by display name, then by mangled name. */
    @Override
    public int compareTo(@NonNull SymbolName _other)
    {
        final int ret = getDisplayName().compareTo(_other.getDisplayName());
        if (ret != 0)
        {
            return ret;
        }
        // Breaks ties between equal display names: (null, "f") and ("_Z1fv", "f") both show "f",
        // so their mangled names decide, and String.valueOf turns the null one into the text
        // "null".
        return String.valueOf(mangledName).compareTo(String.valueOf(_other.mangledName));
    }

    @Override
    public boolean equals(Object _obj)
    {
        if (this == _obj)
        {
            return true;
        }
        if (!(_obj instanceof SymbolName))
        {
            return false;
        }
        final SymbolName other = (SymbolName) _obj;
        // Compares the stored names, not the display names, so ("_Z1fv", "f") and ("_Z1fv", "")
        // are unequal.
        return Objects.equals(mangledName, other.mangledName) && Objects.equals(unmangledName, other.unmangledName);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(mangledName, unmangledName);
    }

    @Override
    public String toString()
    {
        return getDisplayName();
    }
}
