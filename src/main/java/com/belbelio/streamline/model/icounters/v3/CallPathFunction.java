/*
 * Represents one function frame in the call path tree, built from a native call stack node whose
 * self, total and per-column values it passes to the base class. Its depth and stack size are
 * derived from its parent, so the parent must exist before this node is constructed.
 * extractFunctions contributes the function only when the builder found a matching function row.
 */
package com.belbelio.streamline.model.icounters.v3;

import com.belbelio.streamline.jni.apcdbgen.CallStackNode;
import com.belbelio.streamline.report.model.CallPathNodeType;
import com.belbelio.streamline.report.model.ICallPath;
import com.belbelio.streamline.report.model.IFunction;

import java.util.Collection;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

public class CallPathFunction extends CallPathV3 {
    private final @NonNull IFunction mFunction;
    private final int mId;
    private final int mStack;
    /**
     * Set by the builder when a function row exists for this node's symbol. It decides whether
     * extractFunctions adds the function.
     */
    private boolean functionRowExists;

    /**
     * Example: a thread parent at depth 1 with stack size 0, plus a function using 16, gives depth
     * 2 and stack size 16. A child whose function uses 32 then gets depth 3 and stack size 48.
     */
    public CallPathFunction(@NonNull InstructionCounterCallPathsV3 callPaths, @NonNull CallStackNode node,
        @NonNull ICallPath parent, @NonNull IFunction function, int id, boolean functionRowExists) {
        super(callPaths, node.getSelfValues(), node.getTotalValues(), node.getColumnValues(), parent.getDepth() + 1);
        this.mId = id;
        this.mFunction = function;
        this.mStack = mFunction.getStackSize() + parent.getStackSize();
        this.functionRowExists = functionRowExists;
    }

    public @Nullable String getExtraNameForLink() {
        return getName();
    }

    public @NonNull String getFullName() {
        return mFunction.getName();
    }

    @Override
    public @Nullable IFunction getFunction() {
        return mFunction;
    }

    @Override
    public int getID() {
        return mId;
    }

    @Override
    public @NonNull String getName() {
        return mFunction.getName();
    }

    @Override
    public int getStackSize() {
        return mStack;
    }

    @Override
    public @NonNull CallPathNodeType getType() {
        return CallPathNodeType.FUNCTION;
    }

    /**
     * Function nodes carry no unique id. Only process and thread nodes return one here.
     */
    public @Nullable Integer getUID() {
        return null;
    }

	public void extractFunctions(Collection<IFunction> collection) {
		if (functionRowExists) {
			IFunction function = getFunction();
			if (function != null) {
				collection.add(function);
			}
		}
	}
}
