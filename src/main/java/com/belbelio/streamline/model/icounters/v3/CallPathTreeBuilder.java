/*
 * Builds the call path tree for one report load. Process nodes form the top level, each native
 * call stack root becomes a thread node, and function nodes below mirror the native call stack
 * children. Every node is also put in an id map, keyed by unique id for processes and threads and
 * by freshly generated ids for functions. Function nodes whose symbol has a function row are
 * registered with that row as they are created. The result holds the process nodes, the id map and
 * the longest node name.
 */
package com.belbelio.streamline.model.icounters.v3;

import com.belbelio.streamline.jni.apcdbgen.CallStackNode;
import com.belbelio.streamline.jni.apcdbgen.CallStackTree;
import com.belbelio.streamline.jni.apcdbgen.GlobalSymbolUid;
import com.belbelio.streamline.report.model.ICallPath;
import com.belbelio.streamline.report.model.IFunction;
import com.belbelio.streamline.report.model.uids.AbstractUniqueIdentifier;
import com.belbelio.streamline.report.model.uids.IUniqueIds;
import com.belbelio.streamline.report.model.uids.UniqueProcess;
import com.belbelio.streamline.report.model.uids.UniqueThread;

import gnu.trove.map.hash.TIntObjectHashMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.function.IntSupplier;

import org.eclipse.jdt.annotation.NonNull;

public final class CallPathTreeBuilder implements ICallPathTreeBuilder {

    /**
     * Generates function node ids that start above the largest unique id of any known process or
     * thread, so they never overwrite a process or thread entry in the id map. Example: if the
     * largest uid is 41, the first three calls return 42, 43 and 44. With no identifiers at all,
     * the first id is 1.
     */
    private static class FunctionUidSupplier implements IntSupplier {
        private final int maxUtid;
        private int uidCounter = 0;

        public FunctionUidSupplier(@NonNull IUniqueIds uniqueIds) {
            maxUtid = uniqueIds.getAllUniqueIdentifiers().mapToInt(AbstractUniqueIdentifier::getUid).max()
                .orElse(0);
        }

		@Override
        public int getAsInt() {
            uidCounter++;
            return maxUtid + uidCounter;
        }

		public void reset() {
			uidCounter = 0;
		}
    }



    private final @NonNull InstructionCounterCallPathsV3 mCallPaths;
    private final @NonNull IUniqueIds mUniqueIds;
    private final @NonNull IReportFunctionProvider mFunctionProvider;
    private final @NonNull InstructionCounterFunctionRows mFunctionRows;

    private final @NonNull FunctionUidSupplier uidSupplier;

    public CallPathTreeBuilder(@NonNull InstructionCounterCallPathsV3 callPaths,
			@NonNull IUniqueIds uniqueIds,
			@NonNull IReportFunctionProvider functionProvider, @NonNull InstructionCounterFunctionRows functionRows) {
        this.mCallPaths = callPaths;
        this.mUniqueIds = uniqueIds;
        this.mFunctionProvider = functionProvider;
        this.mFunctionRows = functionRows;

        this.uidSupplier = new FunctionUidSupplier(uniqueIds);
	}

	@Override
    public @NonNull LoadResult load(@NonNull IProfileReportData reportData) {
		// Restarts the counter so each load numbers its function nodes from the same base rather
		// than continuing from the previous load.
		uidSupplier.reset();

        CallStackTree callstack = reportData.getCallStacks();

        // With no call stacks, an empty result is returned and no nodes are built.
        if (callstack == null)
        	return new LoadResult();

        Map<@NonNull UniqueProcess, @NonNull CallPathProcess> processMap = new HashMap<>();
        TIntObjectHashMap<@NonNull CallPathV3> idMap = new TIntObjectHashMap<>();
        for (Map.Entry<Long, CallStackNode> entry : callstack.getCallStackNodes().entrySet()) {
            Long utid = entry.getKey();
            final CallStackNode root = entry.getValue();

            // Each root key is a thread's unique id. A key with no known thread aborts the whole
            // load with IllegalArgumentException.
            UniqueThread thread = mUniqueIds.findThread(utid.intValue()).orElseThrow(IllegalArgumentException::new);
            UniqueProcess process = thread.getProcess();

            // Create node, if it wasn't created before.
            CallPathProcess processNode = processMap.computeIfAbsent(process, this::createProcessNode);
            CallPathThread threadNode = createThreadNode(thread, root);
            threadNode.setParent(processNode);
            processNode.addChild(threadNode);

            // A process with several threads is put again for each of them. This only overwrites
            // the same entry with the same node.
            idMap.put(processNode.getID(), processNode);
            idMap.put(threadNode.getID(), threadNode);
            loadFunctions(threadNode, root, idMap);
        }
        // Picks the longest name among all nodes by character count. An empty map gives an empty
        // string.
        String longestCallPathName = idMap.valueCollection().stream().map(ICallPath::getName)
            .max((a, b) -> a.length() - b.length()).orElseGet(() -> "");
        return new LoadResult(new ArrayList<>(processMap.values()), idMap, longestCallPathName);
    }

    /**
     * Walks the native children depth first, and each node receives its id before any of its own
     * children do. Ids within a subtree are therefore assigned in preorder. The recursion goes as
     * deep as the longest native call stack.
     */
    private void loadFunctions(@NonNull CallPathV3 parent, @NonNull CallStackNode children,
					            			TIntObjectHashMap<@NonNull CallPathV3> idMap) {

    	for(Map.Entry<GlobalSymbolUid, CallStackNode> entry : children.getChildren().entrySet()) {
            GlobalSymbolUid uid = entry.getKey();
            CallStackNode node = entry.getValue();

            int id = uidSupplier.getAsInt();
    		final IFunction function = mFunctionProvider.getReportFunction(uid);

    		// Register the call path with its function row, if there is one.
    		final InstructionCounterFunctionRows.FunctionRow functionRow = mFunctionRows.getFunctionRows().get(uid);
    		// Passing whether a function row exists makes the node's extractFunctions report only
    		// functions that have a row.
    		final CallPathFunction callPathFunction = new CallPathFunction(mCallPaths, node, parent, function, id, functionRow != null);

    		// The link is made in both directions. The child has already read its parent's depth
    		// and stack size in its constructor.
    		parent.addChild(callPathFunction);
    		callPathFunction.setParent(parent);
    		if (functionRow != null) {
    			functionRow.addCallpath(callPathFunction);
    		}

    		idMap.put(callPathFunction.getID(), callPathFunction);
			loadFunctions(callPathFunction, node, idMap);
    	}
    }

	private @NonNull CallPathProcess createProcessNode(@NonNull UniqueProcess process) {
        return new CallPathProcess(mCallPaths, process);
    }

    private @NonNull CallPathThread createThreadNode(@NonNull UniqueThread thread, @NonNull CallStackNode node) {
        return new CallPathThread(mCallPaths, thread, node);
    }
}
