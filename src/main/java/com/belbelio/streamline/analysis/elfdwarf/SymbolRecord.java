package com.belbelio.streamline.analysis.elfdwarf;

/**
 * Symbol table entry
 */
public class SymbolRecord {

	private String mName;
	private long mAddress;
	private long mSize;
	private SectionRecord mSection;

	/**
	 * Create a symbol table entry
	 * 
	 * @param name - name of symbol
	 * @param address - symbol start address
	 * @param size - symbol size
	 * @param section - section containing symbol
	 */
	public SymbolRecord(String name, long address, long size, SectionRecord section) {
		mName = name;
		// Clears bit 0, which marks Thumb code in ARM ELF symbols, so the stored address is the
		// instruction start; e.g. 0x8001 becomes 0x8000.
		mAddress = (address & (~1));
		mSize = size;
		mSection = section;
	}

	/**
	 * @return the name of symbol
	 */
	public String getName() {
		return mName;
	}

	/**
	 * @return the symbol start address
	 */
	public long getAddress() {
		return mAddress;
	}

	/**
	 * @return the symbol size
	 */
	public long getSize() {
		return mSize;
	}

	/**
	 * @return the symbol end address
	 */
	public long getEnd() {
		// Exclusive end, computed from the masked start address.
		return mAddress + mSize;
	}

	/**
	 * @return the section containing the symbol
	 */
	public SectionRecord getSection() {
		return mSection;
	}

	/**
	 * Set the size of symbol
	 * 
	 * @param size in bytes
	 */
	public void setSize(int size) {
		mSize = size;
	}
}
