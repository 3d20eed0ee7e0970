/*
 * Builds a tree of call-path nodes: a VMUID root with no parent, process and thread nodes of type
 * UID, and FUNCTION nodes below them, where each node knows its parent and its function children.
 * findOrAddChild reuses one child per function ID. getStack follows parent links starting at this
 * node, and getFunctionChildrenRecursive descends through function children.
 */
package com.belbelio.streamline.analysis.processor.profile;

import com.belbelio.streamline.report.model.CallPathNodeType;
import com.belbelio.streamline.report.model.uids.UniqueProcess;
import com.belbelio.streamline.report.model.uids.UniqueThread;
import com.belbelio.utils.StreamUtils;

import gnu.trove.map.hash.TIntObjectHashMap;

import java.io.IOException;
import java.util.function.IntSupplier;
import java.util.stream.Stream;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

public class CallpathLink {

	/**
	 * The parent must be the root for the process's VM; the process UID serves as both ID and
	 * value. The node is not stored in the parent's child map, so getFunctionChildrenRecursive
	 * does not return it.
	 */
	public static @NonNull CallpathLink createForProcess(@NonNull CallpathLink parent, @NonNull UniqueProcess uid) {
		assert parent.mType == CallPathNodeType.VMUID
				&& parent.mValue == uid.getNonUid().getId().vmUID;
		return new CallpathLink(CallPathNodeType.UID, parent, uid.uid, uid.uid);
	}

	public static @NonNull CallpathLink createForThread(@NonNull CallpathLink parent, @NonNull UniqueThread uid) {
		// The parent must be the node of this thread's own process.
		assert parent.mType == CallPathNodeType.UID && parent.mValue == uid.process.uid;
		return new CallpathLink(CallPathNodeType.UID, parent, uid.uid, uid.uid);
	}

	public static @NonNull CallpathLink createForVmUID(int id, long vmUID) {
		return new CallpathLink(CallPathNodeType.VMUID, null, id, vmUID);
	}

	private final @NonNull CallPathNodeType mType;
	private final int mID;
	private final @Nullable CallpathLink mParent;
	private final long mValue;
	/**
	 * Created on the first findOrAddChild call, so a node that never gains a function child holds
	 * no map.
	 */
	private @Nullable TIntObjectHashMap<CallpathLink> mChildrenByFunctionID;

	private CallpathLink(@NonNull CallPathNodeType type, @Nullable CallpathLink parent, int id, long value) {
		mType = type;
		mParent = parent;
		mID = id;
		mValue = value;
	}

	public @NonNull CallpathLink findOrAddChild(@NonNull IntSupplier idSupplier, int functionID) throws IOException {
		TIntObjectHashMap<CallpathLink> mChildrenByFunctionID = this.mChildrenByFunctionID;
		if (mChildrenByFunctionID == null) {
			this.mChildrenByFunctionID = mChildrenByFunctionID = new TIntObjectHashMap<>();
		}
		// For a function ID already present, the existing child is returned without calling
		// idSupplier, so IDs are used only by new nodes.
		CallpathLink child = mChildrenByFunctionID.get(functionID);
		if (child == null) {
			child = new CallpathLink(CallPathNodeType.FUNCTION, this, idSupplier.getAsInt(), functionID);
			mChildrenByFunctionID.put(functionID, child);
		}

		return child;
	}

	public @NonNull Stream<@NonNull CallpathLink> getStack() {
		return StreamUtils.whileNotNull(this, CallpathLink::getParent);
	}

	public @NonNull Stream<@NonNull CallpathLink> getFunctionChildrenRecursive() {
		// A null map means no child was ever added, which gives an empty stream.
		if (mChildrenByFunctionID != null) {
			return mChildrenByFunctionID.valueCollection().stream()
					.flatMap(c -> StreamUtils.<@NonNull CallpathLink> addFirst(c, c.getFunctionChildrenRecursive()));
		} else {
			return Stream.empty();
		}
	}

	public int getID() {
		return mID;
	}

	public @Nullable CallpathLink getParent() {
		return mParent;
	}

	public @NonNull CallPathNodeType getType() {
		return mType;
	}

	public long getValue() {
		return mValue;
	}

	@Override
	public String toString() {
		return "CallpathLink [mID=" + mID + ", mType=" + mType + ", mValue=" + mValue + "]";
	}
}
