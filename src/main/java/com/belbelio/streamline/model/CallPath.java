package com.belbelio.streamline.model;

import gnu.trove.TIntIntHashMap;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

/**
 ** A node in the call path tree.
 **/
public class CallPath implements Extractable, Comparable<CallPath>, AnalysisProvider
{
	// Tags
    public static final String TAG_LINK = "link"; //$NON-NLS-1$
    public static final String ATTR_NAME = "name"; //$NON-NLS-1$
    public static final String ATTR_ID = "id"; //$NON-NLS-1$

    // Instance data

    private Analysis mAnalysis;
    private int mID;
    private CallPath mParent;
    private Function mFunction;
    private ArrayList<CallPath> mChildren;
    private short mDepth;
    private String mFullName;
    private int mStack;
    private boolean mFieldSelection;
    /**
     * Two pairs of time fields: mFieldSelection decides which pair is the normal view and which is
     * the selection, so swapSelection exchanges their roles without copying values.
     */
    private long mTotalTime0, mSelfTime0;
    private long mTotalTime1, mSelfTime1;

    // Methods

    /**
     * Create a new call chain node indexed on a function address and with an optional parent.
     *
     * @param analysis	The parent.
     * @param id		The unique ID.
     * @param function	The function associated with this chain. Can be <code>null</code>. 
     * @param parent 	The parent node or <code>null</code> for the root of the call chain.
     */
    CallPath(Analysis analysis, int id, Function function, CallPath parent)
    {
    	mAnalysis = analysis;
    	mID = id;
    	mFunction = function;
    	mParent = parent;
    	// Depth is the parent's depth plus one, so the root is 0; stored as a short, it wraps past
    	// 32767.
    	mDepth = (short)((mParent != null) ? mParent.mDepth + 1 : 0);

    	if (mParent != null)
    	{
    		// Constructing a node appends it to its parent's children; leaves keep a null list,
    		// which hasChildren and getChildren allow for.
    		if (mParent.mChildren == null)
    		{
    			mParent.mChildren = new ArrayList<CallPath>(1);
    		}
    		mParent.mChildren.add(this);
    	}
    }

    /**
     * Get the unique ID. 
     *
     * @return The	unique ID.
     */
    public int getID()
    {
    	return mID;
    }

    /**
     * Load the name of the link.
     * @param name		A {@link String} of the name. 
     */
	void load(String name)
    {
    	if (name != null)
    	{
    		// A null name is ignored; the name is held by the analysis, not by this node.
    		mAnalysis.setExtraNameForLink(this, name);
    	}
    }

	/**
	 * Calculate the call chain to function mappings.
	 */
    void calculateCallpathToFunctionMappings()
	{
		// Update the stack usage for this chain link and the chains overall
		updateStackUsage();

		// Add chain to the function's list of call chains referencing it
		if (mFunction != null)
		{
			mFunction.add(this);
		}

		// Collect the distinct functions along this chain
		HashSet<Function> added = new HashSet<Function>();
		for (CallPath chain = this; chain != null; chain = chain.getParentCallChainLink())
		{
			Function function = chain.mFunction;
			if (function != null && !added.contains(function))
			{
				added.add(function);
			}
		}

		// Recurse on child call chains
		if (hasChildren())
		{
			for (CallPath child : mChildren)
			{
				// Parents run before children because updateStackUsage starts from the parent's
				// already computed mStack.
				child.calculateCallpathToFunctionMappings();
			}
		}
	}

	/**
	 * Check if there is unknown stack for this chain.
	 * 
	 * @return	<code>true</code> if there is unknown stack; <code>false</code> otherwise.
	 */
	public boolean hasUnknownStack()
	{
		// True when this node's function or any ancestor's function has unknown stack.
		return (mFunction != null && mFunction.hasUnknownStack()) || 		// It has unknown stack
			   (getParentCallChainLink() != null &&
			    getParentCallChainLink().hasUnknownStack());				// Or one of its parents
	}

	/**
	 * Get the stack size for this chain. 
	 * 
	 * @return	The stack size.
	 */
	public int getStackSize()
	{
		return mStack;
	}

	/**
	 * Get the depth (level) into the call chain.
	 *
	 * @return		0 for the top level of the call chain; 1 for the level below that, and so on.
	 */
	public int getDepth()
	{
		return mDepth;
	}

	/**
	 * Get the name of the thread.
	 *
	 * @return a {@link String} of the thread name.
	 */
	public String getThreadName()
	{
		StringBuilder buffer = new StringBuilder();
		CallPath root = getRootNonStructureOnlyNode();
		if (root != null)
		{
			CallPath[] links = root.getLinkPath();

			// Appends, with no separator, the names of every link above that node; the node itself
			// is left out. Empty when this node is structure-only.
			for (int i = 0; i < links.length - 1; i++)
			{
				buffer.append(links[i]);
			}
		}
		return buffer.toString();
	}

	/**
	 * Get the name of the function or symbol at this node.
	 *
	 * @return a {@link String} of the function's name.
	 */
	public String getName()
	{
		StringBuilder buffer = new StringBuilder();

		if (mFunction != null)
		{
			buffer.append(mFunction.getName());
		}

		// Add in the name of the link
		String linkName = mAnalysis.getExtraNameForLink(this);
		if (linkName != null)
		{
			// Root links show their name in [ ], others in { }; a function "main" on a non-root
			// link named "t1" gives "main {t1}".
			char brace0 = '[', brace1 = ']';
			if (!isRoot())
			{
				brace0 = '{';
				brace1 = '}';
			}
			if (buffer.length() > 0)
			{
				buffer.append(' ');
			}
			buffer.append(brace0);
			buffer.append(linkName);
			buffer.append(brace1);
		}

		return buffer.toString();
	}

	/**
	 * Get the full name of the function, starting from the root. The full name has components separated by '|'.
	 *
	 * @return a {@link String} of the function's full name.
	 */
	public String getFullName()
	{
		// Cached on first use, so later changes to link names are not reflected.
		if (mFullName == null)
		{
			StringBuilder buffer = new StringBuilder();
			getFullName(buffer);
			mFullName = buffer.toString();
		}
		return mFullName;
	}

	private void getFullName(StringBuilder buffer)
	{
		if (mParent != null)
		{
			mParent.getFullName(buffer);
		}
		// Components are joined with " | ", giving e.g. "A | B | C"; empty names at the start add
		// no separator.
		if (buffer.length() > 0)
		{
			buffer.append(" | "); //$NON-NLS-1$
		}
		buffer.append(getName());
	}

	/*
	 * (non-Javadoc)
	 * @see com.belbelio.streamline.model.AnalysisProvider#getAnalysis()
	 */
	@Override
	public Analysis getAnalysis()
	{
		return mAnalysis;
	}

	/**
	 * Check if this is the root of the call chain, which means that it has no parent.
	 *
	 * @return <code>true</code> if this is a root call chain; <code>false</code> otherwise.
	 */
	public boolean isRoot()
	{
		return mParent == null;
	}

	/**
	 * Get the parent of the chain.
	 *
	 * @return	The parent of the chain.
	 */
	public final CallPath getParentCallChainLink()
	{
		return mParent;
	}

	/**
	 * Get the path to this call chain.
	 *
	 * @return an array of {@link CallPath}.
	 */
	public CallPath[] getLinkPath()
	{
		// Filled from the end, so index 0 is the root and the last entry is this node; relies on
		// mDepth matching the real ancestor count.
		CallPath[] path = new CallPath[mDepth + 1];
		int depth = mDepth;
		for (CallPath chain = this; chain != null; chain = chain.mParent)
		{
			path[depth--] = chain;
		}
		return path;
	}

	/**
	 * Get the highest parent of this chain.
	 *
	 * @return The highest parent or <code>this</code> if there is no parent.
	 */
	public CallPath getRootParent()
	{
		CallPath root = this;
		for (CallPath chain = mParent; chain != null; chain = chain.mParent)
		{
			root = chain;
		}
		return root;
	}

	/**
	 * Get the first chain parent that is not a structure only node.
	 * <p>
	 * Note: all structure only nodes have a parent but not all chains with a parent are necessarily structure only.
	 *
	 * @return The first chain parent or <code>null</code> if the chain contains only structure only nodes.
	 */
	public CallPath getRootNonStructureOnlyNode()
	{
		CallPath result = null;
		// Climbs until the first structure-only ancestor; returns null when this node itself is
		// structure-only.
		for (CallPath chain = this; chain != null; chain = chain.mParent)
		{
			if (chain.isStructureOnlyNode())
			{
				break;
			}
			result = chain;
		}
		return result;
	}

	/**
	 * Add to the total time for this node.
	 *
	 * @param time	The time to add.
	 */
	private void addTotalTime(long time)
	{
		// Writes the total of whichever pair is the normal view.
		if (mFieldSelection)
		{
			mTotalTime1 += time;
		}
		else
		{
			mTotalTime0 += time;
		}
	}

	/**
	 * Add to the total selection time for this node.
	 *
	 * @param time	The time to add.
	 */
	private void addTotalSelection(long time)
	{
		// Writes the opposite pair from addTotalTime.
		if (mFieldSelection)
		{
			mTotalTime0 += time;
		}
		else
		{
			mTotalTime1 += time;
		}
	}

	/**
	 * Add to the self time for this node and to the total time of it and all of its parents.
	 *
	 * @param time	The time to add.
	 */
	public void addSelfTime(long time)
    {
		if (mFieldSelection)
		{
			mSelfTime1 += time;
		}
		else
		{
			mSelfTime0 += time;
		}

	    // Update parent total time.
	    for (CallPath chain = this; chain != null; chain = chain.getParentCallChainLink())
	    {
	    	chain.addTotalTime(time);
	    }
    }

	/**
	 * Add to the self selection time for this node and to the total selection time of it and all of its parents.
	 *
	 * @param time	The time to add.
	 */
    public void addSelfSelection(long time)
    {
		if (mFieldSelection)
		{
	    	mSelfTime0 += time;
		}
		else
		{
		    mSelfTime1 += time;
		}

	    // Update parent total time.
	    for (CallPath chain = this; chain != null; chain = chain.getParentCallChainLink())
	    {
	    	chain.addTotalSelection(time);
	    }
    }

    /**
     * Clear the selection time.
     */
    public void clearSelection()
    {
		// Zeroes only the selection pair; the normal view keeps its values.
		if (mFieldSelection)
		{
	    	mTotalTime0 = mSelfTime0 = 0;
		}
		else
		{
		    mTotalTime1 = mSelfTime1 = 0;
		}
    }
    
    /**
     * Swap between the normal view and the selection.
     */
    public void swapSelection()
    {
    	// Only the flag changes; the getters then read the other pair.
    	mFieldSelection = !mFieldSelection;
    }

    /**
	 * Get the total time spent on this function and its children for the entire duration of the event stream.
	 *
	 * @return The length of the duration of the total time spent on this function and its children.
	 */
    public long getTotalTime()
	{
		return (!mFieldSelection) ? mTotalTime0 : mTotalTime1;
	}

	/**
	 * Get the total selection time spent on this function and its children for the entire duration of the event stream.
	 *
	 * @return The length of the duration of the total time spent on this function and its children.
	 */
    public long getTotalSelection()
    {
    	// Reads the opposite pair from getTotalTime.
    	return (!mFieldSelection) ? mTotalTime1 : mTotalTime0;
    }

	/**
	 * Get the self time spent on this function's binary for the entire duration of the event stream.
	 *
	 * @return The length of the duration of the self time spent for the function.
	 */
    public long getSelfTime()
    {
    	return (!mFieldSelection) ? mSelfTime0 : mSelfTime1;
    }

	/**
	 * Get the self selection time spent on this function's binary for the entire duration of the event stream.
	 *
	 * @return The length of the duration of the self time spent for the function.
	 */
    public long getSelfSelection()
    {
    	// Reads the opposite pair from getSelfTime.
    	return (!mFieldSelection) ? mSelfTime1 : mSelfTime0;
    }

	/**
	 * Check if this is a structure only node, which means it has no data associated with it. Such
	 * nodes exist as placeholders for where the call stack could not be resolved completely.
	 *
	 * @return <code>true</code> if this is structure only node; <code>false</code> otherwise.
	 */
	public boolean isStructureOnlyNode()
	{
		return mFunction == null;
	}

	/**
	 * Get the first non-empty node in the call path starting from this node by traversing into
	 * children recursing as necessary until an non-empty node is found. If no non-empty node is
	 * found, then <code>null</code> is returned.
	 *
	 * @return the non-empty node <code>null</code> otherwise.
	 */
	public CallPath getFirstNonEmptyNode()
	{
		// Depth-first in child order; the first node with a function wins.
		if (!isStructureOnlyNode())
		{
			return this;
		}
		else if (hasChildren())
		{
			for (CallPath child : mChildren)
			{
				CallPath node = child.getFirstNonEmptyNode();
				if (node != null)
				{
					return node;
				}
			}
		}
		return null;
	}

	/**
	 * Get the address of the function of the first non-empty node in the call chain.
	 *
	 * @return a 64-bit address or 0 if there is no function associated with this chain.
	 */
	public long getAddress()
    {
		CallPath root = getFirstNonEmptyNode();
		// 0 when the whole subtree is structure-only.
		return (root != null) ? root.mFunction.getAddress() : 0;
    }

	/**
	 * Check if this node has child nodes.
	 *
	 * @return <code>true</code> if this node has child nodes; <code>false</code> otherwise.
	 */
	public boolean hasChildren()
    {
		return mChildren != null && !mChildren.isEmpty();
    }

	/**
	 * Get the list of children.
	 *
	 * @return an {@link ArrayList} of the children of this call chain. If there are no children, then an empty list
	 * is returned.
	 */
	public List<CallPath> getChildren()
	{
		return mChildren != null ? mChildren : Collections.<CallPath>emptyList();
	}

	/**
	 * Return the function invoked at this node of the call chain.
	 *
	 * @return The {@link Function} record or <code>null</code> if this node contains only structural information.
	 */
	public Function getFunction()
	{
		return mFunction;
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString()
	{
		return getName();
	}

	/**
	 * Check if this call chain link is a descendant of the specified potential parent call chain node. The rules are:
	 * <ul>
	 * <li>If the call chain link does not have a parent, then it cannot be a descendant of anything and the function
	 * always return <code>false</code>.
	 * <li>Any descendant must have a depth greater than the potential parent.
	 * <li>Walk down the chain of parents looking for the potential parent.
	 * </ul>
	 *
	 * @param potentialParent	The {@link CallPath} representing a potential parent.
	 *
	 * @return <code>true</code> if the call chain link is a descendant of the potential parent; <code>false</code>
	 * otherwise.
	 */
	public boolean isDescendantOf(CallPath potentialParent)
	{
		// A node is never its own descendant; the depth check avoids walking the chain in obvious
		// cases.
		if (getDepth() <= potentialParent.getDepth())
		{
			return false;
		}
		for (CallPath parent = getParentCallChainLink(); parent != null; parent = parent.getParentCallChainLink())
		{
			if (parent == potentialParent)
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Check if this call chain link is a descendant of one of the specified potential parent call chain node. See also
	 * {@link #isDescendantOf(CallPath)}.
	 *
	 * @param potentialParents	The collection of {@link CallPath}s representing potential parents.
	 *
	 * @return <code>true</code> if the call chain link is a descendant of one of the potential parents; <code>false</code>
	 * otherwise.
	 */
	public boolean isDescendantOf(Collection<CallPath> potentialParents)
	{
		for (CallPath parent : potentialParents)
		{
			if (isDescendantOf(parent))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Get the largest stack usage in a call chain.
	 *
	 * @return the largest stack usage in the entire call chain.
	 */
    public int getLargestStackUsageInChain()
    {
		int maxStack = getStackSize();
		if (hasChildren())
		{
			for (CallPath child : mChildren)
			{
				int stack = child.getLargestStackUsageInChain();
				if (stack > maxStack)
				{
					maxStack = stack;
				}
			}
		}
		return maxStack;
    }

    /**
     * Update the stack usage for the link.
     */
    private void updateStackUsage()
    {
		CallPathsFile callChainsFile = mAnalysis.getCallChainsFile();

		// Get the stack usage for this link
		int stackSize = (mFunction != null) ? mFunction.getStackSize() : 0;

		// Update the stack usage for this chain link and the chains overall
		mStack = (mParent != null) ? mParent.mStack : 0;
		// mStack is cumulative along the path: a parent at 64 and a function using 32 give 96.
		// Only positive sizes add and update the overall maximum.
		if (stackSize > 0)
		{
  			mStack += stackSize;
  			callChainsFile.adjustMaxStack(mStack);
  		}

  		// The key is the link just above the topmost non-structure node of this path; a root node
  		// has none and records nothing.
  		CallPath parent = getRootNonStructureOnlyNode();
		if (parent != null)
		{
			parent = parent.mParent;
		}
		if (parent != null)
		{
			TIntIntHashMap callStacks = callChainsFile.getCallPathStack();
			// Per key, the map keeps the ID of the link with the deepest cumulative stack; only a
			// strictly greater value replaces it, so ties keep the first.
			if (callStacks.contains(parent.mID))
			{
				int stackIndex = callStacks.get(parent.mID);
				CallPath stackParent = callChainsFile.getCallChainLinksByID().get(stackIndex);
				if (mStack > stackParent.mStack)
				{
					callStacks.put(parent.mID, mID);
				}
			}
			else
			{
				callStacks.put(parent.mID, mID);
			}
		}
    }

	/*
	 * (non-Javadoc)
	 * @see java.lang.Comparable#compareTo(java.lang.Object)
	 */
    @Override
    public int compareTo(CallPath other)
    {
    	// Orders by ID alone, so distinct nodes with equal IDs compare as equal.
    	if (mID > other.mID)
    	{
    		return 1;
    	}
    	if (mID < other.mID)
    	{
    		return -1;
    	}
    	return 0;
    }

	/*
	 * (non-Javadoc)
	 * @see com.belbelio.streamline.model.Extractable#extractCallChainLinks(java.util.Collection)
	 */
	@Override
    public void extractCallChainLinks(Collection<CallPath> levels)
    {
    	// Adds only this node, not its children.
    	levels.add(this);
    }

	/*
	 * (non-Javadoc)
	 * @see com.belbelio.streamline.model.Extractable#extractFunctions(java.util.Collection)
	 */
	@Override
    public void extractFunctions(Collection<Function> functions)
    {
		if (mFunction != null)
		{
			functions.add(mFunction);
		}
    }

	/*
	 * (non-Javadoc)
	 * @see com.belbelio.streamline.model.Extractable#extractSourceFiles(java.util.Collection)
	 */
	@Override
    public void extractSourceFiles(Collection<SourceFile> files)
	{
		if (mFunction != null)
		{
			mFunction.extractSourceFiles(files);
		}
    }

	/*
	 * (non-Javadoc)
	 * @see com.belbelio.streamline.model.Extractable#extractSourceReferences(java.util.Collection)
	 */
	@Override
	public void extractSourceReferences(Collection<SourceReference> references)
    {
		if (mFunction != null)
		{
			mFunction.extractSourceReferences(references);
		}
    }

	/*
	 * (non-Javadoc)
	 * @see com.belbelio.streamline.model.Extractable#extractDisassemblyLines(java.util.BitSet)
	 */
	@Override
    public void extractDisassemblyLines(BitSet lines)
    {
		if (mFunction != null)
		{
			mFunction.extractDisassemblyLines(lines);
		}
    }
}
