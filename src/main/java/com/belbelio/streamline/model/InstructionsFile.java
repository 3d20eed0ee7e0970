package com.belbelio.streamline.model;

import com.belbelio.debug.disasslib.Disassembler;
import com.belbelio.eclipse.toolkit.utility.io.CountedInputStream;
import com.belbelio.eclipse.toolkit.utility.io.EditorInputUtils;
import com.belbelio.eclipse.toolkit.utility.io.LittleEndianDataInputStream;
import com.belbelio.streamline.utility.io.ProgressTracker;
import com.belbelio.streamline.application.StreamlinePlugin;

import gnu.trove.TIntArrayList;
import gnu.trove.TIntIntHashMap;
import gnu.trove.TIntIntIterator;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.eclipse.ui.IEditorInput;

/**
 * This is the high level interface to an Instruction file.
 */
public class InstructionsFile
{
	public static final String STATIC_FILENAME = "profile/instructions.bin";

	public static final String DYNAMIC_FILENAME = "profile/metrics/instructions.bin"; // name of file in metrics folder //$NON-NLS-1$

	/**
	 * Each static record is 20 bytes: an 8-byte address, then three 4-byte ints for opcode, file
	 * and line, all little-endian.
	 */
	public static final int STATIC_DATA_SIZE = 20;

	/**
	 * Flags live in bits 24 to 30 of the file word and the low 24 bits hold the source file index,
	 * so a new flag must stay above bit 23. For example, 0x04000003 is a Thumb opcode in file 3.
	 */
	public static final int IS_FUNCTION_MASK = (1 << 24);
	public static final int IS_BREAK_MASK = (1 << 25);
	public static final int IS_THUMB_MASK = (1 << 26);
	public static final int IS_THUMB_EE_MASK = (1 << 27);
	public static final int IS_16_BIT_MASK = (1 << 28);
	public static final int IS_INLINED = (1 << 29);
	public static final int IS_OBAN_MASK = (1 << 30);

	/**
	 * Compute how much data is to be loaded from the instruction files.
	 */
	public static long computeLoadSize(IEditorInput baseInput)
	{
		// File.length() is 0 for a file that does not exist, so a missing dynamic file adds
		// nothing to the total.
		return getStaticFile(baseInput).length() + getDynamicFile(baseInput).length();
	}

	private static File getStaticFile(IEditorInput baseInput)
	{
		File file = new File(EditorInputUtils.getURI(baseInput));
		return new File(file, STATIC_FILENAME);
	}

	private static File getDynamicFile(IEditorInput baseInput)
	{
		File file = new File(EditorInputUtils.getURI(baseInput));
		return new File(file, DYNAMIC_FILENAME);
	}

	private Analysis mAnalysis;

	private File mStaticFile;
	private File mDynamicFile;

	/**
	 * For a function entry this slot holds the function's index in the functions list, and for a
	 * break entry it holds the break's byte count, not an address.
	 */
	private long[] mAddresses;
	private int[] mOpcodes;
	private int[] mFiles;
	private int[] mLines;

	private boolean mFieldSelection = false;
	/**
	 * There are two sample buffers. getSamples and addSamples use the current one, while
	 * clearSelection and addSelection use the other, and swapSelection exchanges their roles.
	 */
	private long[] mSamples0;
	private long[] mSamples1;

	/**
	 * -1 means not yet computed.
	 */
	private int mCountWithoutSpecials = -1;

	private boolean mHas64BitAddresses;

	/**
	 * Create an instruction file.
	 * 
	 * @param analysis
	 * @param baseInput
	 * @param tracker
	 * @throws IOException
	 * @throws InterruptedException
	 */
	public InstructionsFile(Analysis analysis, IEditorInput baseInput, ProgressTracker tracker) throws IOException, InterruptedException
	{
		tracker.setSubTaskTitle(InstructionsFile_LS.PROGRESS_TASK);

		mAnalysis = analysis;

		mStaticFile = getStaticFile(baseInput);
		mDynamicFile = getDynamicFile(baseInput);

		// read the files
		int count = (int) (mStaticFile.length() / (long) STATIC_DATA_SIZE);
		// The record count is the static file length divided by 20, so 100 bytes give 5 records
		// and the trailing partial record of a 105-byte file is not read. Arrays are created even
		// when empty so the getters' length checks hold.
		mAddresses = new long[count];
		mOpcodes = new int[count];
		mFiles = new int[count];
		mLines = new int[count];
		mSamples0 = new long[count];
		mSamples1 = new long[count];

		// With no records nothing is opened, the 64-bit flag stays false and the tracker's
		// provider is left unchanged.
		if (count <= 0)
			return;

		// read Static file
		LittleEndianDataInputStream staticIn = null; // use this to read data from a file
		long mask = 0;
		try
		{

			// @formatter:off
			CountedInputStream countStaticIn = new CountedInputStream(
				new BufferedInputStream(
					new FileInputStream(mStaticFile)));
			// @formatter:on

			tracker.setProgressProvider(countStaticIn);
			staticIn = new LittleEndianDataInputStream(countStaticIn);

			for (int i = 0; i < count; ++i)
			{
				mAddresses[i] = staticIn.readLELong();
				// ORing every address slot lets one test after the loop detect any value above 32
				// bits; 0x100000000 sets the flag. Function and break slots are included in the
				// mask.
				mask |= mAddresses[i];
				mOpcodes[i] = staticIn.readLEInt();
				mFiles[i] = staticIn.readLEInt();
				mLines[i] = staticIn.readLEInt();

				// Progress is reported once per 50000 records.
				if (i % 50000 == 0)
				{
					tracker.update();
				}
			}
		}
		finally
		{
			if (staticIn != null)
			{
				try
				{
					staticIn.close();
				}
				catch (IOException e)
				{
					// ignored
				}
			}
		}

		// determine whether any of the addresses are 64-bit (bits 32 and above)
		this.mHas64BitAddresses = (mask & 0xFFFFFFFF00000000L) != 0;

		// read Dynamic file
		LittleEndianDataInputStream dynamicIn = null; // use this to read data from a file
		// A missing dynamic file leaves every sample count at zero.
		try
		{
			CountedInputStream countDynamicIn = new CountedInputStream(
				new BufferedInputStream(
					new FileInputStream(mDynamicFile)));

			tracker.setProgressProvider(countDynamicIn);
			dynamicIn = new LittleEndianDataInputStream(countDynamicIn);
			// mFieldSelection is still false here, so the dynamic counts always load into the
			// current buffer.
			long[] samples = (mFieldSelection) ? mSamples1 : mSamples0;

			for (int i = 0; i < count; ++i)
			{
				// The dynamic file holds one 8-byte little-endian count per static record, in the
				// same order.
				samples[i] = dynamicIn.readLELong();
				if (i % 50000 == 0)
					tracker.update();
			}
		}
		catch (FileNotFoundException e)
		{
			// the dynamic file is optional
		}
		finally
		{
			if (dynamicIn != null)
			{
				try
				{
					dynamicIn.close();
				}
				catch (IOException e)
				{
					// ignored
				}
			}
		}
		// Only reached after both reads; clears the provider set for the last stream opened.
		tracker.setProgressProvider(null);
	}

	/**
	 * Get the mAnalysis containing the code file.
	 * 
	 * @return the mAnalysis.
	 */
	public Analysis getAnalysis()
	{
		return mAnalysis;
	}

	/**
	 * Get the number of valid opcodes.
	 * 
	 * @return a 0 or greater value.
	 */
	public int getCount()
	{
		return mAddresses.length;
	}

	/**
	 * Get the number of valid opcodes in mAnalysis code body.
	 * <p>
	 * Ignores the trailing entries at the end of the mAnalysis that belong to unknown functions, by finding the index of the last instruction in the main code.
	 * </p>
	 * 
	 * @return a 0 or greater value.
	 */
	public int getCountWithoutSpecials()
	{
		if (mCountWithoutSpecials == -1)
		{

			// Scanning stops at index 0, so with entries the result is at least 1; with none,
			// index starts at -1 and the result is 0. The value is cached after the first call.
			int index = getCount() - 1;

			// work backwards from the end
			while (index > 0 && getFunction(index).isUnknown())
				--index;

			mCountWithoutSpecials = index + 1;
		}
		return mCountWithoutSpecials;
	}

	/**
	 * Get the address. For a function entry this is the address of the following entry.
	 * 
	 * @param index an index greater than or equal to zero and less than the count returned by {@link #getCount()}.
	 * @return the address, or 0 if there are no entries.
	 */
	public long getAddress(int index)
	{
		// A function entry takes the address of the entry after it, recursing through consecutive
		// function entries.
		if (mAddresses.length == 0)
			return 0L;
		else if (isFunction(index))
			return getAddress(index + 1);
		else
			return mAddresses[index];
	}

	/**
	 * Get the opcode.
	 * 
	 * @param index an index greater than or equal to zero and less than the count returned by {@link #getCount()}.
	 * @return the opcode.
	 */
	public int getOpcode(int index)
	{
		return mOpcodes[index];
	}

	/**
	 * Check whether this is 'Oban' opcode.
	 * 
	 * @param index an index greater than or equal to zero and less than the count returned by {@link #getCount()}.
	 * @return <code>true</code> if this is 'Oban' opcode.
	 */
	public boolean isObanOpcode(int index)
	{
		if ((mFiles[index] & IS_OBAN_MASK) != 0)
			return true;
		else
			return false;
	}

	/**
	 * Check whether this is 'Thumb' opcode.
	 * 
	 * @param index an index greater than or equal to zero and less than the count returned by {@link #getCount()}.
	 * @return <code>true</code> if this is 'Thumb' opcode.
	 */
	public boolean isThumbOpcode(int index)
	{
		if ((mFiles[index] & IS_THUMB_MASK) != 0)
			return true;
		else
			return false;
	}

	/**
	 * Check whether this is 'Thumb EE' opcode.
	 * 
	 * @param index an index greater than or equal to zero and less than the count returned by {@link #getCount()}.
	 * @return <code>true</code> if this is 'Thumb EE' opcode.
	 */
	public boolean isThumbEEOpcode(int index)
	{
		if ((mFiles[index] & IS_THUMB_EE_MASK) != 0)
			return true;
		else
			return false;
	}

	/**
	 * Check whether this is 16-bit opcode.
	 * 
	 * @param index an index greater than or equal to zero and less than the count returned by {@link #getCount()}.
	 * @return <code>true</code> if this is 16-bit opcode.
	 */
	public boolean isOpcode16Bit(int index)
	{
		if ((mFiles[index] & IS_16_BIT_MASK) != 0)
			return true;
		else
			return false;
	}

	/**
	 * Check if this is an inlined opcode.
	 * 
	 * @param index an index greater than or equal to zero and less than the count returned by {@link #getCount()}.
	 * @return <code>true</code> if the inlined flag is set for this opcode.
	 */
	public boolean isInlined(int index)
	{
		if ((mFiles[index] & IS_INLINED) != 0)
			return true;
		else
			return false;
	}

	/**
	 * Get the section associated with the given opcode, i.e. the section of the function containing this opcode.
	 * 
	 * @param index an opcode index.
	 * @return the section value of the containing function.
	 */
	public long getSection(int index)
	{
		return getFunction(index).getSection(); // need to get a symbol to know what section it is in
	}

	/**
	 * Get the disassembly for the given opcode.
	 * 
	 * @param index an index greater than or equal to zero and less than the count returned by {@link #getCount()}.
	 * @return the result, or an empty value if an error.
	 */
	public String getDisassembly(int index)
	{
		StringBuilder buffer = new StringBuilder();
		try
		{
			// If the disassembler cannot be prepared the result is empty; any Throwable is
			// reported and whatever text was already built is returned.
			boolean prepared = Disassembler.prepare();
			if (prepared)
			{
				SectionDisassemblerCallBack callback = new SectionDisassemblerCallBack(mAnalysis.getFunctionsFile(), getSection(index));

				long address = getAddress(index);
				int code = getOpcode(index);

				// Thumb is tested before Oban, so an entry with both flags is disassembled as
				// Thumb.
				if (isThumbOpcode(index))
				{
					short code0, code1;

					// A 16-bit Thumb opcode goes in code0 with code1 zero. A 32-bit one is split
					// into halves, so 0x12345678 gives code0 0x5678 and code1 0x1234.
					if (isOpcode16Bit(index))
					{
						code0 = (short) code;
						code1 = 0;
					}
					else
					{
						code0 = (short) (code & 0xFFFF);
						code1 = (short) ((code >> 16) & 0xFFFF);
					}

					Disassembler.disassembleThumb(address, code0, code1, isThumbEEOpcode(index), callback, buffer);
				}
				else if (isObanOpcode(index))
				{
					Disassembler.disassembleAArch64(address, code, callback, buffer);
				}
				else
				{
					Disassembler.disassembleARM(address, code, callback, buffer);
				}

				callback.delete();
			}
		}
		catch (Throwable t)
		{
			StreamlinePlugin.error(t);
		}

		return buffer.toString();
	}

	/**
	 * Get the source file associated with the given instruction.
	 * 
	 * @param index an index greater than or equal to zero and less than the count returned by {@link #getCount()}.
	 * @return a file or <code>null</code> if there are no entries.
	 */
	public SourceFile getSourceFile(int index)
	{
		// The low 24 bits of the file word index the images file's file list; the flag bits are
		// masked off first.
		if (mFiles.length == 0)
			return null;
		else
			return mAnalysis.getImagesFile().getFiles().get(mFiles[index] & 0x00FFFFFF);
	}

	/**
	 * Get the source line location associated with the given instruction.
	 * 
	 * @param index an index greater than or equal to zero and less than the count returned by {@link #getCount()}.
	 * @return a new source reference.
	 */
	public SourceReference createSourceReference(int index)
	{
		return new SimpleSourceReference(getSourceFile(index), getLine(index));
	}

	/**
	 * Get the line in the source file associated with the instruction.
	 * 
	 * @param index an index greater than or equal to zero and less than the count returned by {@link #getCount()}.
	 * @return a line or 0 if there is no source information.
	 */
	public int getLine(int index)
	{
		// Only the low 24 bits of the line word hold the line number.
		if (mLines.length == 0)
			return 0; // no line information
		else
			return mLines[index] & 0x00FFFFFF;
	}

	/**
	 * Get the number of samples associated with a given instruction.
	 * 
	 * @param instructionIndex an index greater than or equal to zero and less than the count returned by {@link #getCount()}.
	 * @return the sample count.
	 */
	public long getSamples(int instructionIndex)
	{
		long[] samples = (mFieldSelection) ? mSamples1 : mSamples0;

		return samples[instructionIndex];
	}

	/**
	 * Add the samples to the current field. Same format as getSamples.
	 */
	public void addSamples(TIntIntHashMap theSamples)
	{
		TIntIntIterator i = theSamples.iterator();
		long[] samples = (mFieldSelection) ? mSamples1 : mSamples0;

		while (i.hasNext())
		{
			i.advance();
			// Keys are instruction indexes, and each value is added to the existing count.
			samples[i.key()] += i.value();
		}
	}

	/**
	 * Set all values in the selected field to zero.
	 * 
	 * @throws InterruptedException
	 */
	public void clearSelection() throws InterruptedException
	{
		// Clears the buffer that getSamples does not read, the same one addSelection fills.
		long[] samples = (mFieldSelection) ? mSamples0 : mSamples1;
		int counter = 0;

		for (int i = 0; i < samples.length; ++i)
		{
			samples[i] = 0;
			// The interrupt flag is checked once per 1001 elements so clearing a large array can
			// be cancelled.
			if (++counter > 1000)
			{
				counter = 0;
				if (Thread.interrupted())
					throw new InterruptedException();
			}
		}
	}

	/**
	 * Make the other field the current one.
	 */
	public void swapSelection()
	{
		mFieldSelection = !mFieldSelection;
	}

	/**
	 * Add a set of values directly into the selected field.
	 */
	public void addSelection(TIntIntHashMap theSamples)
	{
		if (theSamples != null)
		{
			TIntIntIterator i = theSamples.iterator();

			long[] samples = (mFieldSelection) ? mSamples0 : mSamples1;
			// With no instructions there is nothing to add to.
			if (samples.length == 0)
				return;

			while (i.hasNext())
			{
				i.advance();
				int index = i.key();
				int value = i.value();

				samples[index] += value;
			}
		}
	}

	/**
	 * Check whether the opcode is an instruction.
	 * 
	 * @param index an index greater than or equal to zero and less than the count returned by {@link #getCount()}.
	 * @return <code>true</code> if this is an instruction.
	 */
	public boolean isInstruction(int index)
	{
		// An instruction is an entry with neither the function nor the break flag set.
		if ((mFiles[index] & (IS_FUNCTION_MASK | IS_BREAK_MASK)) == 0)
			return true;
		else
			return false;
	}

	/**
	 * Check whether the opcode is a function.
	 * 
	 * @param index an index greater than or equal to zero and less than the count returned by {@link #getCount()}.
	 * @return <code>true</code> if this is a function.
	 */
	public boolean isFunction(int index)
	{
		if ((mFiles[index] & IS_FUNCTION_MASK) != 0)
			return true;
		else
			return false;
	}

	/**
	 * Get the function associated with this index, searching backwards for the nearest function entry.
	 * 
	 * @param index an index greater than or equal to zero and less than the count returned by {@link #getCount()}.
	 * @return a function or <code>null</code> if there is none associated with the opcode.
	 */
	public Function getFunction(int index)
	{
		// Walks back to the nearest function entry at or before index and uses its address slot as
		// the index into the functions list. Returns null if no function entry precedes index.
		for (; index >= 0; --index)
		{
			if (isFunction(index))
			{
				return mAnalysis.getFunctionsFile().getFunctions().get((int) mAddresses[index]);
			}
		}

		return null;
	}

	/**
	 * Get the description for the given index, including an offset to the start of the function, e.g <code>myFunc + 0x12A</code>.
	 * 
	 * @param index an index greater than or equal to zero and less than the count returned by {@link #getCount()}.
	 * @return the function name, followed by the offset if it is greater than zero.
	 */
	public String getFunctionAddressDescription(int index)
	{
		StringBuilder builder = new StringBuilder();
		Function function = getFunction(index);

		builder.append(function.getName());

		// A function at 0x8000 and an instruction at 0x812A give "myFunc + 0x12a". toHexString
		// prints lowercase digits, and an offset of 0 gives just the name.
		long offset = getAddress(index) - function.getAddress();
		if (offset > 0)
		{
			builder.append(" + 0x");
			builder.append(Long.toHexString(offset));
		}

		return builder.toString();
	}

	/**
	 * Check if this is a break in the code.
	 * 
	 * @param index an index greater than or equal to zero and less than the count returned by {@link #getCount()}.
	 * @return <code>true</code> if this is a break.
	 */
	public boolean isBreak(int index)
	{
		if ((mFiles[index] & IS_BREAK_MASK) != 0)
			return true;
		else
			return false;
	}

	/**
	 * Get the number of bytes in the given break.
	 * 
	 * @param index an index greater than or equal to zero and less than the count returned by {@link #getCount()}.
	 * @return the number of bytes.
	 */
	public long getBytesInBreak(int index)
	{
		// Break entries store their size in the address slot.
		return mAddresses[index];
	}

	/**
	 * Gets the list of indexes associated with the given address.
	 * 
	 * @param address An address to search.
	 * @return Returns an array of integers that match back to the instructionsFile.
	 */
	public int[] getIndexesForAddress(long address)
	{
		TIntArrayList list = new TIntArrayList();

		// Linear scan over every entry; matches are returned in index order.
		for (int i = 0; i < mAddresses.length; ++i)
		{
			if (mAddresses[i] == address && isInstruction(i))
			{
				list.add(i);
			}
		}

		return list.toNativeArray();
	}

	/**
	 * @return true if this profile contains 64-bit wide addresses
	 */
	public boolean has64BitAddresses()
	{
		return mHas64BitAddresses;
	}
}
