package com.belbelio.streamline.model;

import com.belbelio.eclipse.toolkit.utility.io.XMLParser;
import com.belbelio.streamline.editortabs.function.FunctionNameComparator;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Represents a function (subroutine) in the code. In C++ this includes functions belonging to a class, such as
 * constructors, methods and destructors.
 */
public class Function implements Extractable, SourceReference, Comparable<Function>, AnalysisProvider {

	/**
	 * Size used when a function element has no size attribute.
	 */
	private static final int UNKNOWN_FUNCTION_SIZE = 2;

	public static final String TAG_FUNCTION = "function"; //$NON-NLS-1$
	public static final String ATTR_ID = "id"; //$NON-NLS-1$
	public static final String ATTR_NAME = "name"; //$NON-NLS-1$
	public static final String ATTR_UNMANGLED_NAME = "unmangled_name";  //$NON-NLS-1$
	public static final String ATTR_SHORT_NAME = "short_name"; //$NON-NLS-1$
	public static final String ATTR_SIZE = "size"; //$NON-NLS-1$
	public static final String ATTR_STACK = "stack"; //$NON-NLS-1$
	public static final String ATTR_FILE = "file"; //$NON-NLS-1$
	public static final String ATTR_LINE = "line"; //$NON-NLS-1$
	public static final String ATTR_COLUMN = "column"; //$NON-NLS-1$
	public static final String ATTR_SECTION = "section"; //$NON-NLS-1$
	public static final String ATTR_UNKNOWN = "unknown"; //$NON-NLS-1$
	public static final String ATTR_FIRST_INSTRUCTION = "first_instruction"; //$NON-NLS-1$
	public static final String ATTR_LAST_INSTRUCTION = "last_instruction"; //$NON-NLS-1$
	public static final String ATTR_FIRST_SOURCELINE = "first_sourceline"; //$NON-NLS-1$
	public static final String ATTR_LAST_SOURCELINE = "last_sourceline"; //$NON-NLS-1$

	private Set<Function> mCallers = new HashSet<Function>();  // Functions that call this function
	private Set<Function> mCallees = new HashSet<Function>();  // Functions called by this function
	private List<CallPath> mCallChains = new ArrayList<CallPath>(); // Call chains of the function

	private Analysis mAnalysis;
	private String mName;
	private String mUnmangledName;
	private String mShortName;
	private SourceFile mFile;

	/**
	 * Chooses which counter pair is current. When false, the 0 fields hold the samples and the 1
	 * fields the selection. swapSelection exchanges the roles without copying any counts.
	 */
	private boolean mFieldSelection;
	private long mSelfSamples0, mTotalSamples0;
	private long mSelfSamples1, mTotalSamples1;

	private long mSection;
	private int mID;
	private int mLine;
	private int mColumn;
	private int mSize;
	private int mStack;

	// indexes of the first and last instruction and source line of this function
	private int mFirstInstructionIndex;
	private int mLastInstructionIndex;
	private int mFirstSourceLine;
	private int mLastSourceLine;

	private boolean mUnknown;

	// Name prefixes that mark a function as system or generated code rather than user code.
	private static final String C_PLUS_PLUS_STDLIB_PREFIX = "std::"; //$NON-NLS-1$
	private static final String C_SYSTEM_PREFIX = "_"; //$NON-NLS-1$
	private static final String ANONYMOUS_PREFIX = "<"; //$NON-NLS-1$
	private static final String PROCESS_PREFIX = "["; //$NON-NLS-1$
	private static final String THREAD_PREFIX = "{"; //$NON-NLS-1$
	private static final String PLT_PREFIX = "."; //$NON-NLS-1$
	private static final String GENERATED_CODE_PREFIX = "$"; //$NON-NLS-1$

	/**
	 * Reads one function element from its attributes. Throws IOException when the id differs from
	 * the expected index, the name is missing or empty, the size, line or column is negative, or
	 * the file index is outside the images file list. The images file must therefore be loaded
	 * first.
	 */
	Function(XMLParser in, Analysis analysis, int index) throws IOException {
		mAnalysis = analysis;
		mID = in.getIntegerAttribute(ATTR_ID, -1);
		// Functions must appear in id order with no gaps, so the nth element carries id n and
		// getIndex() equals the position in the functions list.
		if (mID != index) {
			throw new IOException(MessageFormat.format(Function_LS.INVALID_ID, Integer.valueOf(index), Integer.valueOf(mID)));
		}

		mName = in.getAttribute(ATTR_NAME);
		if (mName == null || mName.length() == 0) {
			throw new IOException(MessageFormat.format(Function_LS.INVALID_NAME, Integer.valueOf(mID)));
		}

		mUnmangledName = in.getAttribute(ATTR_UNMANGLED_NAME);
		mShortName = in.getAttribute(ATTR_SHORT_NAME);

		mUnknown = in.isAttributeSet(ATTR_UNKNOWN);
		mSize = in.getIntegerAttribute(ATTR_SIZE, UNKNOWN_FUNCTION_SIZE);
		if (mSize < 0) {
			throw new IOException(MessageFormat.format(Function_LS.INVALID_SIZE, Integer.valueOf(mID), Integer.valueOf(mSize)));
		}

		// A stack size of -1 means unknown.
		mStack = in.getIntegerAttribute(ATTR_STACK, -1);
		mSection = in.getIntegerAttribute(ATTR_SECTION, 0);

		mFirstInstructionIndex = in.getIntegerAttribute(ATTR_FIRST_INSTRUCTION, 0);
		mLastInstructionIndex = in.getIntegerAttribute(ATTR_LAST_INSTRUCTION, 0);
		mFirstSourceLine = in.getIntegerAttribute(ATTR_FIRST_SOURCELINE, 0);
		mLastSourceLine = in.getIntegerAttribute(ATTR_LAST_SOURCELINE, 0);

		final int fileIndex = in.getIntegerAttribute(ATTR_FILE, 0);

		mLine = in.getIntegerAttribute(ATTR_LINE, 0);
		if (mLine < 0) {
			throw new IOException(MessageFormat.format(Function_LS.INVALID_LINE, Integer.valueOf(mID), Integer.valueOf(mLine)));
		}
		// The maximum line is raised before the file index is checked, so an element that then
		// fails on its file has already widened it.
		analysis.adjustMaxLine(mLine);

		mColumn = in.getIntegerAttribute(ATTR_COLUMN, 0);
		if (mColumn < 0) {
			throw new IOException(MessageFormat.format(Function_LS.INVALID_COLUMN, Integer.valueOf(mID), Integer.valueOf(mColumn)));
		}
		analysis.adjustMaxColumn(mColumn);

		ArrayList<SourceFile> files = mAnalysis.getImagesFile().getFiles();
		if (fileIndex < 0 || fileIndex >= files.size()) {
			throw new IOException(MessageFormat.format(Function_LS.INVALID_FILE, Integer.valueOf(mID), Integer.valueOf(fileIndex)));
		}

		// Consumes the rest of the element; only its attributes are used.
		in.skip();
		mFile = files.get(fileIndex);
		// the image index goes into the upper 32 bits of the section
		mSection |= (long) mFile.getImageIndex() << 32;

	}

	/**
	 * Copies identity data from function `which` of the first analysis in `input`, which must be
	 * non-empty. The file is resolved by the same index in this analysis's images list, so both
	 * lists must line up. Section, instruction and source-line indexes, sample counts and the
	 * unknown flag keep their defaults.
	 */
	Function(Analysis analysis, List<Analysis> input, int which) {
		Function first = input.get(0).getFunctionsFile().getFunctions().get(which);
		mAnalysis = analysis;
		mID = which;
		mName = first.mName;
		mUnmangledName = first.mUnmangledName;
		mShortName = first.mShortName;
		mSize = first.mSize;
		mStack = first.mStack;
		mFile = analysis.getImagesFile().getFiles().get(first.getSourceFileIndex());
		mLine = first.mLine;
		mColumn = first.mColumn;
	}

	@Override
	public Analysis getAnalysis() {
		return mAnalysis;
	}

	public int getIndex() {
		return mID;
	}

	/**
	 * Any negative stack value counts as unknown, not just -1.
	 */
	public boolean hasUnknownStack() {
		return mUnknown || mStack < 0;
	}

	/**
	 * Prefixes are tested against getName(), so the short name is checked when one is present.
	 */
	public boolean isSystemFunction() {
		// Unknown functions and names that look generated rather than
		// taken from source code count as system code.
		if (isUnknown()) {
			return true;
		}
		final String name = getName();
		if (name.startsWith(C_PLUS_PLUS_STDLIB_PREFIX) ||
				name.startsWith(C_SYSTEM_PREFIX) ||
				name.startsWith(PLT_PREFIX) ||
				name.startsWith(PROCESS_PREFIX) ||
				name.startsWith(THREAD_PREFIX) ||
				name.startsWith(ANONYMOUS_PREFIX) ||
				name.startsWith(GENERATED_CODE_PREFIX))
		{
			return true;
		}
		return false;
	}

	public boolean isUnknown() {
		return mUnknown;
	}

	/**
	 * Prefers the short name, then the unmangled name. The mangled name is never null or empty for
	 * functions read from XML.
	 */
	public String getName() {
		if (mShortName != null) {
			return mShortName;
		} else if (mUnmangledName != null) {
			return mUnmangledName;
		} else {
			return mName;
		}
	}

	/**
	 * Gets the name of this function as a mangled C++ name.
	 */
	public String getMangledName() {
		return mName;
	}

	/**
	 * Gets the unmangled name of this function. For C functions this is the normal C function name.
	 */
	public String getUnmangledName() {
		return mUnmangledName;
	}

	/**
	 * Gets the short name of this function. For C functions this is the normal C function name. This is for C++
	 * functions.
	 * <p>
	 * For example for a function with the full C++ name
	 *
	 * <pre>
	 * long long capstone::read_capstone_file(const char *path, overflow_array *p_session, char *cpuinfo, char *model_name)
	 * </pre>
	 *
	 * the "short" name is just:
	 *
	 * <pre>
	 * read_capstone_file
	 * </pre>
	 *
	 * @return A short name for the function that is usually shorter.
	 */
	public String getShortName() {
		return mShortName;
	}

	/**
	 * @return "name"
	 */
	@Override
	public String toString() {
		return getName();
	}

	/**
	 * The image index is a position in the same files list that holds the source files.
	 */
	public SourceFile getImageFile() {
		return mAnalysis.getImagesFile().getFiles().get(mFile.getImageIndex());
	}

	/**
	 * Gets the index to the Source File for this function.
	 */
	public int getSourceFileIndex() {
		// Linear search; gives -1 when the file is not in the list.
		return mAnalysis.getImagesFile().getFiles().indexOf(mFile);
	}

	@Override
	public SourceFile getSourceFile() {
		return mFile;
	}

	@Override
	public int getStartLine() {
		return mLine;
	}

	@Override
	public int getStartColumn() {
		return mColumn;
	}

	// sort by name, then by file
	@Override
	public int compareTo(Function other) {
		int result = FunctionNameComparator.COMPARATOR.compare(getName(), other.getName());

		// Two functions with the same name in the same file compare as equal.
		if (0 == result) {
			result = mFile.compareTo(other.mFile);
		}

		return result;
	}

	void addToSelfSamples(long amt) {
		if (mFieldSelection) {
			mSelfSamples1 += amt;
		} else {
			mSelfSamples0 += amt;
		}
	}
	
	/**
	 * Adds to the pair that getSelfSamples does not currently return.
	 */
	void addToSelfSelection(long amt) {
		if (mFieldSelection) {
			mSelfSamples0 += amt;
		} else {
			mSelfSamples1 += amt;
		}
	}
	
	public long getSelfSamples() {
		return !mFieldSelection ? mSelfSamples0 : mSelfSamples1;
	}

	void addToTotalSamples(long amt) {
		if (mFieldSelection) {
			mTotalSamples1 += amt;
		} else {
			mTotalSamples0 += amt;
		}
	}
	
	void addToTotalSelection(long amt) {
		if (mFieldSelection) {
			mTotalSamples0 += amt;
		} else {
			mTotalSamples1 += amt;
		}
	}
	
	public long getTotalSamples() {
		return !mFieldSelection ? mTotalSamples0 : mTotalSamples1;
	}

	/**
	 * Zeroes only the selection pair; the current sample counts are kept.
	 */
	public void clearSelection() {
		if (mFieldSelection) {
			mTotalSamples0 = mSelfSamples0 = 0;
		} else {
			mTotalSamples1 = mSelfSamples1 = 0;
		}
	}

	/**
	 * After this call, the getters return what was accumulated as selection.
	 */
	public void swapSelection() {
		mFieldSelection = !mFieldSelection;
	}

	public long getSection() {
		return mSection;
	}

	/**
	 * Requires the instructions file; this is the address of the first instruction.
	 */
	public long getAddress() {
		return mAnalysis.getInstructionsFile().getAddress(mFirstInstructionIndex);
	}

	/**
	 * Gets all of the call chains for this function. Note that the returned value is not copied before it is returned.
	 * It is recommended that it be copied if it is to be modified.
	 */
	public List<CallPath> getCallChains() {
		return mCallChains;
	}

	/**
	 * Remembers a call chain of this function and records its caller.
	 *
	 * @param link last element of the call chain describing a call path.
	 */
	void add(CallPath link) {
		mCallChains.add(link);

		// if there is a parent node, record both sides of the
		// caller/callee relationship
		final CallPath parent = link.getParentCallChainLink();

		if (parent != null) {
			final Function function = parent.getFunction();

			if (function != null) {
				mCallers.add(function);
				function.mCallees.add(this);
			}
		}
	}

	/**
	 * Get the set of functions that invoked this function, in no particular order.
	 */
	public Set<Function> getCallers() {
		return mCallers;
	}

	/**
	 * Get the set of functions that were invoked from this function, in no particular order.
	 */
	public Set<Function> getCallees() {
		return mCallees;
	}

	public int getSize() {
		return mSize;
	}

	public int getStackSize() {
		return mStack;
	}

	/**
	 * @return Index of first instruction in "flat array" that refers to this Function.
	 */
	public int getFirstInstructionIndex() {
		return mFirstInstructionIndex;
	}

	/**
	 * @return Index of last instruction in "flat array" that refers to this Function.
	 */
	public int getLastInstructionIndex() {
		return mLastInstructionIndex;
	}

	/**
	 * @return Index of first line in "flat array" that refers to this Function.
	 */
	public int getFirstSourceLine() {
		return mFirstSourceLine;
	}

	/**
	 * @return Index of last line in "flat array" that refers to this Function.
	 */
	public int getLastSourceLine() {
		return mLastSourceLine;
	}

	/**
	 * Adds all of the call chain links of this function to the collection.
	 */
	@Override
	public void extractCallChainLinks(Collection<CallPath> collection) {
		collection.addAll(mCallChains);
	}

	/**
	 * Extract this Function.
	 */
	@Override
	public void extractFunctions(Collection<Function> collection) {
		collection.add(this);
	}

	/**
	 * Extract the file that contains this Function.
	 */
	@Override
	public void extractSourceFiles(Collection<SourceFile> collection) {
		collection.add(mFile);
	}

	/**
	 * Extract the location that contains this Function.
	 */
	@Override
	public void extractSourceReferences(Collection<SourceReference> collection) {
		collection.add(this);
	}

	/**
	 * Marks the disassembly lines of this function in the set (offset by one).
	 */
	@Override
	public void extractDisassemblyLines(BitSet set) {
		// The end argument is exclusive. With first 10 and last 14, bits 11 through 14 are set.
		set.set(mFirstInstructionIndex + 1, mLastInstructionIndex + 1);
	}
}
