/*
 * Collects the call paths in which one function runs, keeping a running total of their self time
 * and a link to the root call path whose total time serves as the whole. It satisfies Extractable
 * by handing out its collected call paths and delegating function, source file, source reference
 * and disassembly extraction to the wrapped function.
 */
package com.belbelio.streamline.editortabs.callpath;

import com.belbelio.streamline.model.CallPath;
import com.belbelio.streamline.model.Extractable;
import com.belbelio.streamline.model.Function;
import com.belbelio.streamline.model.SourceFile;
import com.belbelio.streamline.model.SourceReference;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;

/**
 * A grouping of call paths for an individual function
 */
public class CallPathFunction implements Extractable {

    private Function mFunction;
    private ArrayList<CallPath> mCallPaths = new ArrayList<CallPath>();
    /**
     * Sum of getSelfTime over every call path passed to addTimeFrom.
     */
    private long mTime;
    private CallPath mRootCallPath;

    public CallPathFunction(CallPath rootCallPath, Function function) {
        this.mRootCallPath = rootCallPath;
        this.mFunction = function;
    }

    public int getInstanceCount() {
        return mCallPaths.size();
    }

    public ArrayList<CallPath> getCallPaths() {
        return this.mCallPaths;
    }

    /**
     * Adds the path and its self time together, so getInstanceCount and getTime stay in step;
     * passing the same path twice counts it twice.
     */
    public void addTimeFrom(CallPath callPath) {
        this.mCallPaths.add(callPath);
        this.mTime += callPath.getSelfTime();
    }

    public String getName() {
        return this.mFunction.getName();
    }

    /**
     * Total time of the root call path, which the column code uses as the denominator for
     * percentages.
     */
    public long getCallPathTime() {
        return this.mRootCallPath.getTotalTime();
    }

    public long getTime() {
        return this.mTime;
    }

    public boolean isUnknown() {
        return this.mFunction.isUnknown();
    }

    public SourceFile getSourceFile() {
        return this.mFunction.getSourceFile();
    }

    public Function getFunction() {
        return this.mFunction;
    }

    @Override
    public void extractCallChainLinks(Collection<CallPath> links) {
        links.addAll(this.mCallPaths);
    }

    @Override
    public void extractFunctions(Collection<Function> functions) {
        functions.add(this.mFunction);
    }

    @Override
    public void extractSourceFiles(Collection<SourceFile> files) {
        this.mFunction.extractSourceFiles(files);
    }

    @Override
    public void extractSourceReferences(Collection<SourceReference> references) {
        this.mFunction.extractSourceReferences(references);
    }

    @Override
    public void extractDisassemblyLines(BitSet disassemblyLines) {
        this.mFunction.extractDisassemblyLines(disassemblyLines);
    }
}
