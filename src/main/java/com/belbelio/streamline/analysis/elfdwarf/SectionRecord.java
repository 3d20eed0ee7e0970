package com.belbelio.streamline.analysis.elfdwarf;

import com.belbelio.streamline.analysis.fileio.PseudoByteBuffer;

import java.io.IOException;

/**
 * Record of a program section
 */
public class SectionRecord {
	private String mName;
	private long mAddress;
	private long mSize;
	private long mOffset;
	private boolean mIsExec;
	private PseudoByteBuffer mData;
	private boolean mIs64Bit;
	private int mType;
	
	/**
	 * Create a program section record
	 * 
	 * @param name - section name
	 * @param address - section address
	 * @param size - section size
	 * @param offset - section offset in binary
	 * @param isExec - whether this section contains executable code
	 * @param is64Bit - whether this section is 64 bit
	 * @param data - section data
	 * @param type - section type
	 */
	public SectionRecord(String name, long address, long size, long offset, boolean isExec, boolean is64Bit, PseudoByteBuffer data, int type) {
		mName = name;
		mAddress = address;
		mSize = size;
		mOffset = offset;
		mIsExec = isExec;
		mData = data;
		mIs64Bit = is64Bit;
		mType = type;
	}

	/**
	 * @return section name
	 */
	public String getName() {
		return mName;
	}

	/**
	 * @return section address
	 */
	public long getAddress() {
		return mAddress;
	}

	/**
	 * @return section size
	 */
	public long getSize() {
		return mSize;
	}

	/**
	 * @return section offset
	 */
	public long getOffset() {
		return mOffset;
	}

	/**
	 * @return section end address
	 */
	public long getEnd() {
		return mAddress + mSize;
	}

	/**
	 * @return true if section contains executable code
	 */
	public boolean isExec() {
		return mIsExec;
	}

	/**
	 * Set section offset
	 * 
	 * @param offset
	 */
	public void setOffset(long offset) {
		mOffset = offset;
	}

	/**
	 * True only when every byte from targetAddress to targetAddress+size-1 lies inside [mAddress,
	 * mAddress+mSize). 64-bit sections compare unsigned so addresses with the top bit set still
	 * order correctly.
	 */
	private boolean match(long targetAddress, long size) {
		if (!mIs64Bit) {
			if (targetAddress >= mAddress && targetAddress+size-1 < mAddress + mSize) {
				return true;
			}
			return false;
		}
		
		if (UnsignedUtil.greaterOrEqualTo(targetAddress, mAddress) && UnsignedUtil.lessThan(targetAddress+size-1, mAddress + mSize)) {
			return true;
		}
		return false;
	}
	
	/**
	 * Extract arm or aarch64 opcode
	 * 
	 * @param instructionAddress - address of opcode
	 * @return opcode, 0 if no opcode found
	 */
	public int getArmOrAArch64Opcode(long instructionAddress) throws IOException {
		// Clears the low two bits so the read starts on a 4-byte boundary; e.g. 0x1003 reads from
		// 0x1000.
		instructionAddress &= (~3);
		if (!match(instructionAddress, 4)) {
			return 0;
		}

		byte[] buffer = new byte[4];

		// Offset into the section data. The match above keeps it within the section.
		int index = (int)((instructionAddress)-mAddress);
		mData.get(index, buffer);

		// Assembles the bytes little-endian; bytes 0x78 0x56 0x34 0x12 give 0x12345678.
		int opcode = ((buffer[0] & 0xff) | ((buffer[1] & 0xff) << 8) | ((buffer[2] & 0xff) << 16) | ((buffer[3] & 0xff) << 24));
		return opcode;
	}

	/**
	 * Extract thumb opcode 
	 * 
	 * @param instructionAddress - address of opcode
	 * @return opcode, 0 if no opcode found
	 * @throws IOException
	 */
	public int getThumbOpcode(long instructionAddress) throws IOException {
		// Clears bit 0 so the read is halfword aligned; e.g. 0x8001 reads from 0x8000.
		instructionAddress &= (~1);
		if (!match(instructionAddress, 2)) {
			return 0;
		}

		byte[] buffer = new byte[2];

		// Both addresses are masked to their low 32 bits before subtracting.
		int index = (int)((instructionAddress & 0xffffffffL) - (mAddress & 0xffffffffL));
		mData.get(index, buffer);

		return (buffer[0] & 0xff | ((buffer[1] & 0xff) << 8));
	}

	/**
	 * @return true if the section is 64 bit
	 */
	public boolean isIs64Bit() {
		return mIs64Bit;
	}

	/**
	 * @return section type
	 */
	public int getType() {
		return mType;
	}

	@Override
	public String toString() {
		return String.format("name=\"%s\" address=0x%016x size=0x%x offset=0x%x", mName, mAddress, mSize, mOffset);
	}
}
