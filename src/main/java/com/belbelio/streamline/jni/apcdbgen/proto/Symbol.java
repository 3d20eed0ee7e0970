package com.belbelio.streamline.jni.apcdbgen.proto;

import com.belbelio.streamline.jni.apcdbgen.proto.ISamplesReportDataForDisasmAndSourceAnnotations.InstructionRange;

import java.util.Objects;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * A function (or other symbol) of an image. A symbol that samples point at also has its
 * {@link ReferencedSymbol}; one whose instructions are known has their range.
 */
public final class Symbol implements Comparable<@NonNull Symbol>, IOptionalSourceLineReference
{
    public final @NonNull SymbolName name;
    /** The image, or null for a symbol whose image is unknown. */
    public final @Nullable ImageFile image;
    public final long address;
    /** Where the symbol starts in the source, or null. */
    public final @Nullable SourceLocation sourceLocation;
    public @Nullable ReferencedSymbol referencedSymbol;
    public @Nullable InstructionRange instructionRange;

    public Symbol(@NonNull SymbolName _name, @Nullable ImageFile _image, long _address, @Nullable SourceLocation _location)
    {
        name = _name;
        image = _image;
        address = _address;
        sourceLocation = _location;
    }

    /** Makes the referenced form of this symbol under a uid and keeps it. */
    public @NonNull ReferencedSymbol reference(long _uid)
    {
        final ReferencedSymbol result = new ReferencedSymbol(_uid, this);
        referencedSymbol = result;
        return result;
    }

    public @NonNull String getName()
    {
        return name.getDisplayName();
    }

    /** True for the stand-in symbol of addresses that no image explains. */
    public boolean isUnknown()
    {
        return image == null;
    }

    @Override
    public @Nullable ISourceLineReference asSourceLineReference()
    {
        final SourceLocation location = sourceLocation;
        final ReferencedSymbol function = referencedSymbol;
        if (location == null || function == null)
        {
            return null;
        }
        return new SimpleSourceReference(function, location.sourceFile, location.lineNo);
    }

    @Override
    public int compareTo(@NonNull Symbol _rhs)
    {
        int ret = getName().compareTo(_rhs.getName());
        if (ret != 0)
        {
            return ret;
        }
        return Long.compareUnsigned(address, _rhs.address);
    }

    @Override
    public boolean equals(Object _obj)
    {
        if (this == _obj)
        {
            return true;
        }
        if (!(_obj instanceof Symbol))
        {
            return false;
        }
        final Symbol other = (Symbol) _obj;
        return address == other.address && name.equals(other.name) && Objects.equals(image, other.image);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(name, image, Long.valueOf(address));
    }

    @Override
    public String toString()
    {
        return "Symbol [name=" + name + ", image=" + image + ", address=0x" + Long.toHexString(address) + "]"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
    }
}
