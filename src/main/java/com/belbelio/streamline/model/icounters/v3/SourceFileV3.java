/*
 * Represents one source file of an image in the report model, identified by its path with optional
 * path substitutions applied. Functions are collected into a set; most extract methods pass the
 * request on to each function to gather call chain links, disassembly lines and thread ids, while
 * the file and source-reference extracts add this file itself. Ordering, equality and hash all use
 * the substituted full path, so two instances with the same adjusted path are equal whatever their
 * index, uid or timestamp.
 */
package com.belbelio.streamline.model.icounters.v3;

import com.belbelio.streamline.report.model.IBasicSourceReference;
import com.belbelio.streamline.report.model.ICallPath;
import com.belbelio.streamline.report.model.IFunction;
import com.belbelio.streamline.report.model.ISourceFile;
import com.belbelio.streamline.report.model.ISourceLineReference;
import com.belbelio.streamline.report.model.PathSubstitutionsFile;
import com.belbelio.streamline.report.model.uids.IUniqueThreadID;

import java.io.File;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

public class SourceFileV3 implements ISourceFile
{
    private final int index;
    private final long uid;

    private final int imageIndex;
    /**
     * Built from the raw, unsubstituted path, so exists and getName reflect that path and not the
     * adjusted one.
     */
    @Deprecated
    private final @NonNull File source;
    private final @NonNull String sourcePath;
    private final long timestamp;
    private final boolean isBinary;
    private final @Nullable PathSubstitutionsFile pathSubstitutionsFile;

    /**
     * A set, so adding the same function twice keeps a single entry.
     */
    private final @NonNull Set<IFunction> functions = new HashSet<>();

    public SourceFileV3(int index, long uid, int imageIndex, @NonNull String sourcePath, long timestamp,
            boolean isBinary, @Nullable PathSubstitutionsFile pathSubstitutionsFile)
    {
        this.index = index;
        this.uid = uid;
        this.imageIndex = imageIndex;
        this.source = new File(sourcePath);
        this.sourcePath = sourcePath;
        this.timestamp = timestamp;
        this.isBinary = isBinary;
        this.pathSubstitutionsFile = pathSubstitutionsFile;
    }

    public long getUd()
    {
        return uid;
    }

    @Override
    public void add(IFunction function)
    {
        functions.add(function);
    }

    @Override
    public int compareTo(ISourceFile other)
    {
        if (this == other)
        {
            return 0;
        }
        String thisFullPath = computeFullPath();
        return thisFullPath.compareTo(other.computeFullPath());
    }

    @Override
    public boolean equals(final Object obj)
    {
        if (obj == this)
        {
            return true;
        }
        if (obj instanceof SourceFileV3)
        {
            SourceFileV3 other = (SourceFileV3) obj;
            // Any two instances whose full paths compare as zero count as equal, even with
            // different index, uid or timestamp.
            int comp = compareTo(other);
            if (comp == 0)
            {
                return true;
            }
        }
        return false;
    }

    public boolean exists()
    {
        return source.exists();
    }

    public void extractCallChainLinks(Collection<ICallPath> collection)
    {
        for (IFunction function : functions)
        {
            function.extractCallChainLinks(collection);
        }
    }

    public void extractDisassemblyLines(BitSet items)
    {
        for (IFunction function : functions)
        {
            function.extractDisassemblyLines(items);
        }
    }

    public void extractFunctions(Collection<IFunction> items)
    {
        items.addAll(functions);
    }

    public void extractSourceFiles(Collection<ISourceFile> items)
    {
        items.add(this);
    }

    public void extractBasicSourceReferences(Collection<IBasicSourceReference> items)
    {
        ((Collection) items).add(this);
    }

    public void extractSourceLineReferences(Collection<ISourceLineReference> items)
    {
    }

    @Override
    public @NonNull String computeFullPath()
    {
        // With a substitutions file, the raw path is rewritten by its path substitutions; without
        // one, the raw path is returned unchanged.
        if (pathSubstitutionsFile != null)
        {
            return PathSubstitutionsFile.adjustPathForSubstitutions(sourcePath,
                    pathSubstitutionsFile.getPathSubstitutions());
        }
        return sourcePath;
    }

    /**
     * Returns exactly what computeFullPath returns, substitutions included when a substitutions
     * file is present.
     */
    public @NonNull String getUnadjustedFullPath()
    {
        return computeFullPath();
    }

    public int getDirIndex()
    {
        // Not used here
        return -1;
    }

    @Override
    public ArrayList<IFunction> getFunctions()
    {
        // A fresh copy, so callers may change the list without touching the set; element order is
        // not defined.
        return new ArrayList<>(functions);
    }

    @Override
    public int getImageIndex()
    {
        return imageIndex;
    }

    @Override
    public int getIndex()
    {
        return index;
    }

    @Override
    public @NonNull String getName()
    {
        // Last element of the raw path, for example "main.c" for "/src/app/main.c".
        return source.getName();
    }

    @Override
    public SourceFileV3 getSourceFile()
    {
        return this;
    }

    @Override
    public long getTimeStamp()
    {
        return timestamp;
    }

    @Override
    public int hashCode()
    {
        // Hashes the same string that equality compares, so equal instances always hash alike.
        String fullPath = getUnadjustedFullPath();
        return fullPath.hashCode();
    }

    @Override
    public boolean isBinary()
    {
        return isBinary;
    }

    /**
     * The timestamp field is final, so calls here have no effect.
     */
    public void setTimeStamp(long timeStamp)
    {
        // Do nothing
    }

    @Override
    public String toString()
    {
        return getName();
    }

    public void extractUniqueThreadIds(Collection<IUniqueThreadID> uniqueThreadIds)
    {
        // TODO Does that one make any sense ?
        for (IFunction function : functions)
        {
            function.extractUniqueThreadIds(uniqueThreadIds);
        }
    }
}
