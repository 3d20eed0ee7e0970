/*
 * Checks a section list for file offsets shared by two sections that hold file data and, when one
 * is found, warns through the handler and rebuilds the offsets from the section addresses. Later
 * sections are shifted to line up with the first section that has a non-zero address, or
 * InvalidOffsetException is thrown when no such anchor can be used.
 */
package com.belbelio.streamline.analysis.elfdwarf;

import com.belbelio.streamline.analysis.AnalysisHandler;
import com.belbelio.streamline.analysis.session.AddressMap64;
import com.belbelio.streamline.model.warnings.WarningItem;
import com.belbelio.streamline.model.warnings.Warnings;

import gnu.trove.TLongHashSet;

import java.text.MessageFormat;

/**
 * Collection of SectionRecord objects.
 */
public class SectionRecordList extends AddressMap64<SectionRecord> {
	/**
	 * ELF section type for sections that take no bytes in the file, so their offset may equal
	 * another section's and is not checked for duplicates.
	 */
	private static final int SHT_NOBITS = 8;

	/**
	 * Detects duplicated section offsets and recomputes them from the
	 * section addresses, relative to the first section with a non-zero address.
	 */
	@SuppressWarnings("boxing")
	public void fixOffsets(AnalysisHandler handler, String imageName) throws Exception {
		if (size() == 0)
			return;

		//
		// Detect broken offsets
		//
		boolean hasBrokenOffsets = false;
		int size = size();

		TLongHashSet offsets = new TLongHashSet();
		int indexFirstOffset = -1;
		for (int i = 0; i < size; i++) {
			SectionRecord sr = getElement(i);
			long address = sr.getAddress();
			if ((indexFirstOffset < 0) && (address > 0)) {
				indexFirstOffset = i;
			}

			long offset = sr.getOffset();
			if (sr.getType() == SHT_NOBITS) {
				continue;
			}

			if (offsets.contains(offset)) {
				hasBrokenOffsets = true;
				break;
			}
			offsets.add(offset);
		}

		// Only proceed if offsets actually need fixing
		if (!hasBrokenOffsets) {
			return;
		}

		// Throws when no section with a positive address was seen before the duplicate stopped the
		// scan, or when that section is at index 0.
		if (indexFirstOffset <= 0) {
			WarningItem item = new WarningItem(Warnings.WarningType.ELF_DWARF, Warnings.WarningSeverity.MEDIUM,
					SectionRecordList_LS.OFFSET_ERROR_TITLE, 
					MessageFormat.format(SectionRecordList_LS.OFFSET_ERROR_DESCRIPTION, imageName));
			handler.warning(item);
			throw new InvalidOffsetException();
		}

		WarningItem item = new WarningItem(Warnings.WarningType.ELF_DWARF, Warnings.WarningSeverity.MEDIUM,
				SectionRecordList_LS.OFFSET_WARNING_TITLE,
				MessageFormat.format(SectionRecordList_LS.OFFSET_WARNING_DESCRIPTION, imageName));
		handler.warning(item);

		SectionRecord sr = getElement(indexFirstOffset);
		// Example: an anchor at address 0x8000 with offset 0x1000 gives -0x7000, so a later
		// section at 0x9000 gets offset 0x2000; sections before the anchor keep their offsets.
		long fixOffset = sr.getOffset() - sr.getAddress();
		for (int i = indexFirstOffset + 1; i < size; i++) {
			sr = getElement(i);
			sr.setOffset(sr.getAddress() + fixOffset);
		}
	}
}
