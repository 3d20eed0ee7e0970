/*
 * Builds the top-level nodes of a call path tree and the symbol nodes under them, with the shape
 * chosen once by the grouping mode. That shape is a single system-wide root, process nodes, or
 * process nodes with thread children. The builder forwards every call to one IGroupImplementation,
 * which keeps its own node counter. For process grouping it also keeps a map from process to
 * ProcessState, holding the process node and its next free child slot. Callers create thread-level
 * nodes with makeForThreadUID and symbol nodes with makeForReferencedSymbolUID, then read the top
 * level through getRealRoots.
 */
package com.belbelio.streamline.jni.apcdbgen.impl;

import com.belbelio.streamline.jni.apcdbgen.ProfilingLoadOptions;
import com.belbelio.streamline.jni.apcdbgen.proto.CallPathNode;
import com.belbelio.streamline.jni.apcdbgen.proto.CallPathNode.Type;
import com.belbelio.streamline.jni.apcdbgen.proto.IUniqueProcessID;
import com.belbelio.streamline.jni.apcdbgen.proto.IUniqueThreadID;
import com.belbelio.streamline.jni.apcdbgen.proto.ReferencedSymbol;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/** Call path special node builder helper
 * <p>
 * Builds the top-level call path nodes (system-wide, process or thread) according to the grouping mode.
 * 
 */
public final class CallPathNodeBuilder {
	/** Grouping-specific node factory. */
	protected final @NonNull IGroupImplementation implementation;

	/**
	 * The grouping mode picks the implementation once, and every later call reaches it through the
	 * implementation field.
	 */
	public CallPathNodeBuilder(
			@NonNull IUniqueIDsHelper uniqueIDsHelper,
			@NonNull List<@NonNull ReferencedSymbol> referencedSymbols,
			long @NonNull [] threadsAndModuleUIDs, long @NonNull [] threadOnlyUIDs, 
			ProfilingLoadOptions.@NonNull GroupingMode groupingMode) {
		
		switch (groupingMode) {
		case SYSTEM_WIDE:
			// SYSTEM_WIDE and INVERTED_SYSTEM_WIDE are using system-wide
		case INVERTED_SYSTEM_WIDE:
			implementation = new SystemWideImplementation(referencedSymbols, threadOnlyUIDs);
			break;
		case PROCESS:
			implementation = new ProcessImplementation(uniqueIDsHelper, referencedSymbols, threadOnlyUIDs);
			break;
		case THREAD:
			implementation = new ProcessThreadImplementation(uniqueIDsHelper, referencedSymbols, threadOnlyUIDs);
			break;
		// Reached only for a GroupingMode constant not handled above.
		default:
			throw new AssertionError("Unexpected GroupingMode value");
		}
	}
	
	/** Returns the call path for root nodes.
	 * <p>
	 * The real roots are those not attached to a symbol UID
	 */
	public @NonNull CallPathNode @NonNull [] getRealRoots() {
		// What counts as a root depends on the implementation: the children of the system-wide
		// root, or the process nodes.
		return implementation.getRealRoots();
	}

	/**
	 * Creates a new call path node with the provided parameters
	 */
	public @NonNull CallPathNode makeForReferencedSymbolUID(@NonNull CallPathNode treeNode,
			long referencedSymbolUID, @NonNull CallPathNode @NonNull [] children) {
		return implementation.makeForReferencedSymbolUID(treeNode, referencedSymbolUID, children);
	}
	
	/**
	 * Creates a new call path node with the provided parameters, for the given thread node.
	 */
	public @NonNull CallPathNode makeForThreadUID(long treeNode,
			long threadUID, @NonNull CallPathNode @NonNull [] children) {
		return implementation.makeForThreadUID(treeNode, threadUID, children);
	}
	
	/** Interface for group-specific implementation 
	 */
	protected interface IGroupImplementation {
		/** Returns all real roots nodes. */
		@NonNull CallPathNode @NonNull [] getRealRoots();
		
		/** Creates a sub-tree for a symbol. */
		@NonNull CallPathNode makeForReferencedSymbolUID(@NonNull CallPathNode treeNode,
				long referencedSymbolUID, @NonNull CallPathNode @NonNull [] children);
		
		/** Creates the root node for a thread-attached call path. */
		@NonNull CallPathNode makeForThreadUID(long treeNode,
				long threadUID, @NonNull CallPathNode @NonNull [] children);
	}
	
	/** Helper for group by system-wide */
	protected static final class SystemWideImplementation implements IGroupImplementation {

		/** We directly use our first empty call path node as root of system-wide */
		protected @Nullable CallPathNode systemWideCallStacksRoot = null;
		protected final @NonNull List<@NonNull ReferencedSymbol> referencedSymbols;
		/**
		 * Incremented before each node is created, so node IDs start at 1 and are unique only
		 * within one implementation.
		 */
		protected long uidCounter = 0;
		
		/**
		 * Only the length of threadOnlyUIDs is checked: zero or one thread root is accepted and
		 * two or more are rejected.
		 */
		public SystemWideImplementation(@NonNull List<@NonNull ReferencedSymbol> referencedSymbols, long @NonNull [] threadOnlyUIDs) {
			/* Sanity check: only one root in system-wide view */
			if (threadOnlyUIDs.length > 1) {
				throw new IllegalArgumentException("Invalid call, expected at most one root node");
			}
			
			this.referencedSymbols = referencedSymbols;
		}
		
		@Override
		public @NonNull CallPathNode @NonNull [] getRealRoots() {
			// Before makeForThreadUID has run there is no root, so an empty array is returned;
			// afterwards the root's children form the top level and the root itself is never
			// listed.
			CallPathNode systemWideCallStacksRoot = this.systemWideCallStacksRoot;
			
			return systemWideCallStacksRoot == null ? new CallPathNode [0] 
				: systemWideCallStacksRoot.children;
		}
		
		@Override
		public @NonNull CallPathNode makeForReferencedSymbolUID(@NonNull CallPathNode treeNode,
				long referencedSymbolUID, @NonNull CallPathNode @NonNull [] children) {
			// The symbol must already be in referencedSymbols, and a UID that is not found is
			// treated as a broken invariant rather than a recoverable error.
			ReferencedSymbol referencedSymbol = SamplesReport.findReferencedSymbolByUid(referencedSymbols, referencedSymbolUID);
			if (referencedSymbol == null) {
				throw new AssertionError("Missing symbol " + referencedSymbolUID);
			}
			
			String labelText = referencedSymbol.symbol.getName();
			// A node whose parent would be the system-wide root gets a null parent instead, which
			// matches getRealRoots listing those nodes as the top level.
			CallPathNode callPathNode = new CallPathNode(Type.SYMBOL, ++uidCounter, referencedSymbol.uid, null, referencedSymbol, labelText, children, treeNode != systemWideCallStacksRoot ? treeNode : null);
			
			return callPathNode;
		}
		
		@Override
		public @NonNull CallPathNode makeForThreadUID(long treeNode,
				long threadUID, @NonNull CallPathNode @NonNull [] children) {
			// Only one root may exist, in line with the constructor's limit of one thread UID.
			if (systemWideCallStacksRoot != null) {
				throw new AssertionError("system-wide call stacks root called twice");
			}
			
			// The root ignores treeNode and threadUID and is stored so that symbol nodes made
			// under it can recognise it as their parent.
			CallPathNode callPathNode = new CallPathNode(Type.VMUID, ++uidCounter, 0, null, null, "All Items", children, null);
			systemWideCallStacksRoot = callPathNode;
			
			return callPathNode;
		}
	}
	
	/** Helper for thread ordered by Process */
	protected static final class ProcessThreadImplementation implements IGroupImplementation {
		/**
		 * One entry per process found among threadOnlyUIDs, all filled in the constructor; HashMap
		 * iteration gives getRealRoots no fixed order.
		 */
		protected final @NonNull Map<@NonNull IUniqueProcessID, @NonNull ProcessState> processStates = new HashMap<>();
		protected final @NonNull List<@NonNull ReferencedSymbol> referencedSymbols;
		protected final @NonNull IUniqueIDsHelper uniqueIDsHelper;
		protected long uidCounter = 0;

		public ProcessThreadImplementation(@NonNull IUniqueIDsHelper uniqueIDsHelper, @NonNull List<@NonNull ReferencedSymbol> referencedSymbols, long @NonNull [] threadOnlyUIDs) {
			this.uniqueIDsHelper = uniqueIDsHelper;
			this.referencedSymbols = referencedSymbols;
			
			/* Count the threads of each process and note which processes have kernel/idle threads */
			final Map<IUniqueProcessID, Integer> processEntityCounts = new HashMap<>();
			final Set<IUniqueProcessID> kernelOrIdleProcesses = new HashSet<>();
			final Set<IUniqueProcessID> nonKernelOrIdleProcesses = new HashSet<>();
			// Each thread adds one to its process's count, which later sizes that process node's
			// children array. It also marks the process as having kernel/idle or ordinary threads,
			// and a process can land in both sets.
			for (long threadUID : threadOnlyUIDs) {
				final IUniqueProcessID processUID = uniqueIDsHelper.getProcessForThreadUID(threadUID);
				processEntityCounts.compute(processUID, (IUniqueProcessID id, Integer integer) -> {
					return Integer.valueOf(integer != null ? integer.intValue() + 1 : 1);
				});
				
				// Resolve if process is kernel/idle ...
				IUniqueThreadID thread = uniqueIDsHelper.getThreadByUID(threadUID);
				if (thread.isIdle() || thread.isKernel()) {
					kernelOrIdleProcesses.add(processUID);
				} else {
					nonKernelOrIdleProcesses.add(processUID);
				}
			}
			
			// Create nodes for process entries
			for (Map.Entry<IUniqueProcessID, Integer> processEntityCount : processEntityCounts.entrySet()) {
				IUniqueProcessID processUID = processEntityCount.getKey();
				int count = processEntityCount.getValue();
				
				boolean kernelOrIdleOnly = kernelOrIdleProcesses.contains(processUID);
				boolean nonKernelOrIdle = nonKernelOrIdleProcesses.contains(processUID);
				
				// A process is labelled with its name alone only when all its threads are idle or
				// kernel; otherwise its original ID is appended, so a process named app with ID 42
				// and one ordinary thread becomes "app #42".
				String processLabel = (kernelOrIdleOnly && (!nonKernelOrIdle)) ? processUID.getName() 
					: String.format("%s #%d", processUID.getName(), processUID.getOriginalID());
				
				// The children array gets one null slot per counted thread, filled later by
				// makeForThreadUID; a process node has no parent.
				CallPathNode processNode = new CallPathNode(Type.PROCESS, ++uidCounter, processUID.getUID(), null, null,
					processLabel, new CallPathNode [count], null);
				
				ProcessState processState = new ProcessState(processNode);
				processStates.put(processUID, processState);
			}
			
			
		}
		
		@Override
		public @NonNull CallPathNode @NonNull [] getRealRoots() {
			// Until every counted thread has gone through makeForThreadUID, the returned process
			// nodes still hold null child slots.
			return processStates.values().stream().map(processState -> processState.processNode).toArray((int size) -> new CallPathNode [size]);
		}
		
		@Override
		public @NonNull CallPathNode makeForReferencedSymbolUID(@NonNull CallPathNode treeNode,
				long referencedSymbolUID, @NonNull CallPathNode @NonNull [] children) {
			ReferencedSymbol referencedSymbol = SamplesReport.findReferencedSymbolByUid(referencedSymbols, referencedSymbolUID);
			if (referencedSymbol == null) {
				throw new AssertionError("Missing symbol " + referencedSymbolUID);
			}
			
			String symbolLabelText = referencedSymbol.symbol.getName();
			
			// Unlike the system-wide form, the parent is always treeNode.
			CallPathNode callPathNode = new CallPathNode(Type.SYMBOL, ++uidCounter, referencedSymbol.uid, null, referencedSymbol,
				symbolLabelText, children, treeNode);
			
			return callPathNode;
		}
		
		@Override
		public @NonNull CallPathNode makeForThreadUID(long treeNode,
				long threadUID, @NonNull CallPathNode @NonNull [] children) {
			IUniqueThreadID thread = uniqueIDsHelper.getThreadByUID(threadUID);		
			IUniqueProcessID processUID = uniqueIDsHelper.getProcessForThreadUID(threadUID);

			// Create thread node and attach to matching process
			ProcessState processState = processStates.get(processUID);
			// Only processes counted in the constructor have a node, so a thread whose process was
			// not among threadOnlyUIDs fails here.
			if (processState == null) {
				throw new AssertionError("missing process node");
			}

			// Threads fill slots in call order, so calls beyond the counted threads are rejected:
			// with two counted threads, slots 0 and 1 are filled and a third call fails.
			if (processState.childIndex >= processState.processNode.children.length) {
				throw new AssertionError("too many thread nodes");
			}
			
			// The original ID is printed unsigned, so an ID of -1 shows as 4294967295.
			String threadLabel = String.format("%s #%s", thread.getName(), Integer.toUnsignedString(thread.getOriginalID()));
			CallPathNode threadNode = new CallPathNode(Type.THREAD, ++uidCounter, thread.getUID(), thread, null, 
					threadLabel, children, processState.processNode);
			
			// The slot is written before childIndex moves on, so the next thread of this process
			// goes into the following slot.
			processState.processNode.children[processState.childIndex++] = threadNode;

			return threadNode;
		}
	}
	
	/** Helper for group by process */
	protected static final class ProcessImplementation implements IGroupImplementation {
		
		/**
		 * Filled on demand by makeForThreadUID, so getRealRoots lists only processes already
		 * passed through it.
		 */
		private final @NonNull Map<@NonNull IUniqueProcessID, @NonNull ProcessState> processStates = new HashMap<>();
		private final @NonNull List<@NonNull ReferencedSymbol> referencedSymbols;
		private final @NonNull IUniqueIDsHelper uniqueIDsHelper;
		private long uidCounter = 0;
		private final @NonNull Set<@NonNull IUniqueProcessID> idleOrKernelProcesses;
		private final @NonNull Set<@NonNull IUniqueProcessID> notIdleOrKernelProcesses;

		public ProcessImplementation(@NonNull IUniqueIDsHelper uniqueIDsHelper, @NonNull List<@NonNull ReferencedSymbol> referencedSymbols, long @NonNull [] threadOnlyUIDs) {
			this.uniqueIDsHelper = uniqueIDsHelper;
			this.referencedSymbols = referencedSymbols;
			
			
			idleOrKernelProcesses = new HashSet<>();
			notIdleOrKernelProcesses = new HashSet<>();

			// Only the kernel/idle classification is computed up front. Each UID is resolved as a
			// process and also used to list threads, and each listed thread marks that process as
			// kernel/idle or ordinary.
			for (long tuid : threadOnlyUIDs) {
				final IUniqueProcessID processUID = uniqueIDsHelper.getProcessByUID(tuid);
				uniqueIDsHelper.getThreadsByProcessUID(tuid).forEach(thread -> {
					// Resolve if process is kernel/idle ...
					if (thread.isIdle() || thread.isKernel()) {
						idleOrKernelProcesses.add(processUID);
					} else {
						notIdleOrKernelProcesses.add(processUID);
					}
				});
			}
		}
		
		@Override
		public @NonNull CallPathNode @NonNull [] getRealRoots() {
			// Returns the process nodes created so far, in HashMap order.
			return processStates.values().stream().map(processState -> processState.processNode).toArray((int size) -> new CallPathNode [size]);		}
		
		@Override
		public @NonNull CallPathNode makeForReferencedSymbolUID(@NonNull CallPathNode treeNode,
				long referencedSymbolUID, @NonNull CallPathNode @NonNull [] children) {
			ReferencedSymbol referencedSymbol = SamplesReport.findReferencedSymbolByUid(referencedSymbols, referencedSymbolUID);
			if (referencedSymbol == null) {
				throw new AssertionError("Missing symbol " + referencedSymbolUID);
			}
			
			String symbolLabelText = referencedSymbol.symbol.getName();
			
			CallPathNode callPathNode = new CallPathNode(Type.SYMBOL, ++uidCounter, referencedSymbol.uid, null, referencedSymbol,
				symbolLabelText, children, treeNode);
			
			return callPathNode;
		}
		
		@Override
		public @NonNull CallPathNode makeForThreadUID(long treeNode,
				long threadUID, @NonNull CallPathNode @NonNull [] children) {
			// The first call for a process creates its node with the given children. Later calls
			// for the same process return that node as it is, leaving their children argument
			// aside.
			final IUniqueProcessID processUID = uniqueIDsHelper.getProcessByUID(threadUID);
			
			ProcessState processState = processStates.computeIfAbsent(processUID, (IUniqueProcessID id) -> {
				// Same labelling rule as ProcessThreadImplementation; a process found in neither
				// set also gets its original ID appended.
				final boolean kernelOrIdleOnly = idleOrKernelProcesses.contains(processUID);
				final boolean nonKernelOrIdle = notIdleOrKernelProcesses.contains(processUID);
				final String processLabel = (kernelOrIdleOnly && (!nonKernelOrIdle)) ? processUID.getName() 
						: String.format("%s #%d", processUID.getName(), processUID.getOriginalID());
				final CallPathNode processNode = new CallPathNode(Type.PROCESS, ++uidCounter, processUID.getUID(), null, null,
					processLabel, children, null);

				return new ProcessState(processNode);				
			});
			
			return processState.processNode;
		}
	}

	/**
	 * Pairs a process node with the index of its next free child slot; only
	 * ProcessThreadImplementation advances childIndex.
	 */
	protected static final class ProcessState {
		public int childIndex = 0;
		public final @NonNull CallPathNode processNode;
		
		public ProcessState(@NonNull CallPathNode processNode) {
			this.processNode = processNode;
		}
	}
}
