/*
 * Parses the debug info section unit by unit to fill the source file list, line info map and
 * inlined subroutine list passed to the constructor. For each unit the constructor bounds the
 * reader to the unit's length. readCompilationUnits then loads that unit's abbreviation table and
 * reads its first entry, and, when requested, processAllInlinedSubroutines rescans the unit and
 * hands each tag-29 entry to processInlinedSubroutine. Abbreviations, address size and base
 * address are per-unit fields, so a unit's inline pass must follow its readCompilationUnits call.
 */
package com.belbelio.streamline.analysis.elfdwarf.dwarf;

import com.belbelio.streamline.analysis.elfdwarf.LineInfoMap;
import com.belbelio.streamline.analysis.elfdwarf.RangesEntry;
import com.belbelio.streamline.analysis.elfdwarf.SourceFileList;
import com.belbelio.streamline.analysis.elfdwarf.UnsignedUtil;
import com.belbelio.streamline.analysis.fileio.OffsetFileReader;
import com.belbelio.streamline.analysis.session.AddressMap;
import com.belbelio.streamline.analysis.session.AddressMap32;

import gnu.trove.TIntArrayList;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;

public class DwarfInfo
{
    /**
     * Address size from the current unit header; when it is 4, computed inline range addresses are
     * truncated to 32 bits.
     */
    private int                         mAddressSize;
    /**
     * Base added to the range entries of the current unit.
     */
    private long                        mCompilationUnitBase;
    private LineInfoMap                 mLineInfoMap;
    private SourceFileList              mSourceFileList;
    /**
     * Indexed directly by abbreviation code for the current unit; slots for codes that were never
     * declared stay null.
     */
    private AbbrevEntry[]               mAbbrevArray;
    /**
     * Fixed at 4 for every unit and passed to each node that reads attributes.
     */
    private int                         mOffsetSize;
    private InlinedSubroutineList       mInlinedSubroutineList;
    /**
     * Start offset of every unit seen so far, keyed by the same offset as an unsigned value;
     * findUpto lookups on it supply the unit offset passed to readAttributes.
     */
    private AddressMap< Integer >       mCompilationUnitOffsets =
                new AddressMap32<Integer>();
    public DwarfInfo(final File pFile,final SourceFileList pSourceFileList,
            final LineInfoMap pLineInfoMap,
            final InlinedSubroutineList pInlinedSubroutineList,
            final OffsetFileReader pDebugAbbrev,
            final OffsetFileReader pDebugInfo,
            final OffsetFileReader pDebugLine,
            final OffsetFileReader pDebugRanges,
            final OffsetFileReader pDebugStr,
            final boolean pProcessInlinedSubroutines) throws Exception
    {
        mSourceFileList = pSourceFileList;
        mLineInfoMap = pLineInfoMap;
        mInlinedSubroutineList = pInlinedSubroutineList;
        try
        {
            while (pDebugInfo.canRead())
            {
                checkInterrupted();
                int lCompilationUnitOffset = pDebugInfo.getPosition();
                mCompilationUnitOffsets.add(lCompilationUnitOffset &
                        0xFFFFFFFFL, lCompilationUnitOffset);
                int lCompilationUnitLength = pDebugInfo.read4bytes();
                // A length of zero or below ends the whole parse here without error, leaving later
                // units unread; a length with the top bit set reads as negative.
                if (lCompilationUnitLength <= 0) return;
                // The limit is narrowed to the end of this unit, e.g. length 0x200 read at offset
                // 0x100 leaves position 0x104 and limit 0x304, so canRead loops stop at the unit
                // end; the old limit is restored afterwards.
                int lOldLimit = (int) pDebugInfo.getLimit();
                int lNewLimit = pDebugInfo.getPosition();
                pDebugInfo.setLimit(lNewLimit + lCompilationUnitLength);
                readCompilationUnits(pDebugAbbrev, pDebugInfo, pDebugLine,
                        pDebugRanges, pDebugStr, lCompilationUnitOffset);
                if (pProcessInlinedSubroutines)
                {
                    // skip the unit header: version (2), abbrev offset (4), address size (1)
                    pDebugInfo.setPosition(lNewLimit + 7);
                    processAllInlinedSubroutines(pDebugInfo, pDebugRanges,
                            pDebugStr, lCompilationUnitOffset);
                }
                pDebugInfo.setLimit(lOldLimit);
                // Seeking to the unit end, rather than relying on where parsing stopped, keeps the
                // next iteration aligned on the next unit header.
                pDebugInfo.setPosition(lNewLimit + lCompilationUnitLength);
            }
        }
        catch (IOException exc)
        {
            // I/O failures are rethrown with the file name prefixed and the original stack trace
            // kept; other exceptions pass through unchanged.
            IOException lThrown = new IOException('[' + pFile.getName() + "]: "
                    + exc.getMessage());
            lThrown.setStackTrace(exc.getStackTrace());
            throw lThrown;
        }
    }
    /**
     * Reads the unit header at the reader's current position, rebuilds the abbreviation table from
     * the abbrev section, then reads only the unit's first entry, which must carry tag 60 or 17.
     */
    private void readCompilationUnits(OffsetFileReader pDebugAbbrev,
            OffsetFileReader pDebugInfo, final OffsetFileReader pDebugLine,
            final OffsetFileReader pDebugRanges,
            final OffsetFileReader pDebugStr, int pCompilationUnitOffset)
        throws Exception
    {
        int lVersion = pDebugInfo.read2bytes();
        int lAbbrevOffset = pDebugInfo.read4bytes();
        mAddressSize = pDebugInfo.read1byte() & 0xFF;
        mOffsetSize = 4;
        int lAbbrevLimit = (int) pDebugAbbrev.getLimit();
        // Accepted codes are capped at one per five bytes of the abbrev section, but never below
        // 0x10000: a 1,000,000-byte section allows codes below 200,000, while a 100,000-byte
        // section gives 20,000, which is raised to 65,536. This bounds the size of mAbbrevArray.
        int lAbbrevCode2Index = lAbbrevLimit / 5;
        if (lAbbrevCode2Index < 0x10000) lAbbrevCode2Index = 0x10000;
        switch (lVersion)
        {
        default:
            throw new Exception(MessageFormat.format(
                        DwarfInfo_LS.DEBUG_INFO_VERSION,
                        new Integer(lVersion)));
        case 2:
        case 3:
        case 4:
            {
                if (lAbbrevOffset >= lAbbrevLimit)
                    throw new Exception(DwarfInfo_LS.COMPILATION_CORRUPT);
                // The table starts empty for every unit, since each unit gives its own
                // abbreviation offset.
                mAbbrevArray = new AbbrevEntry[0];
                pDebugAbbrev.setPosition(lAbbrevOffset);
                while (pDebugAbbrev.canRead())
                {
                    checkInterrupted();
                    int lCompilationUnitAbbrevCode =
                        (int) pDebugAbbrev.readULEB128();
                    // Code 0 ends this unit's abbreviation list; reaching the end of the section
                    // also ends it.
                    if (lCompilationUnitAbbrevCode == 0) break;
                    if (lCompilationUnitAbbrevCode >= lAbbrevCode2Index)
                    {
                        throw new Exception(MessageFormat.format(
                                    DwarfInfo_LS.ABBREVIATION_CODE,
                                    new Integer(lCompilationUnitAbbrevCode),
                                    new Integer(lAbbrevCode2Index)));
                    }
                    AbbrevEntry lAbbrevEntry = new AbbrevEntry();
                    // The array grows to exactly code + 1, copying earlier entries; codes 1, 2, 7
                    // give lengths 2, 3, 8, with slots 0 and 3 to 6 left null.
                    if (lCompilationUnitAbbrevCode >= mAbbrevArray.length)
                    {
                        AbbrevEntry[] lAbbrevArray =
                            new AbbrevEntry[lCompilationUnitAbbrevCode + 1];
                        System.arraycopy(mAbbrevArray, 0, lAbbrevArray, 0,
                                mAbbrevArray.length);
                        mAbbrevArray = lAbbrevArray;
                    }
                    mAbbrevArray[lCompilationUnitAbbrevCode] = lAbbrevEntry;
                    lAbbrevEntry.mTag = (int) pDebugAbbrev.readULEB128();
                    // Skips the single byte that follows the tag; its value is not used.
                    pDebugAbbrev.read1byte();
                    while (true)
                    {
                        int lAttr = (int) pDebugAbbrev.readULEB128();
                        int lForm = (int) pDebugAbbrev.readULEB128();
                        // The pair list ends only at (0, 0); a zero in just one of the two is
                        // stored.
                        if (lAttr == 0 && lForm == 0) break;
                        lAbbrevEntry.add(lAttr, lForm);
                    }
                }
            }
            // Falls through from building the table into reading the unit's first entry, which
            // starts just after the header.
            checkInterrupted();
            if (!pDebugInfo.canRead()) return;
            AbbrevEntry lAbbrevEntry = getAbbrevEntry(pDebugInfo);
            // A zero first code returns before the base address and line info are set.
            if (lAbbrevEntry == null) return;
            DwarfNode lDwarfNode;
            switch (lAbbrevEntry.mTag)
            {
            default:
                throw new Exception(DwarfInfo_LS.DEBUG_INFO_ERROR);
            case 60:
                lDwarfNode = new DwarfNodeTagPartialUnit(
                        mAddressSize,mOffsetSize);
                break;
            case 17:
                lDwarfNode = new DwarfNodeTagCompileUnit(
                        mAddressSize,mOffsetSize);
                break;
            }
            // The unit offset given to readAttributes comes from looking up the current position
            // in mCompilationUnitOffsets, not from the incoming parameter value.
            pCompilationUnitOffset = mCompilationUnitOffsets.findUpto(
                    pDebugInfo.getPosition() & 0xFFFFFFFFL);
            lDwarfNode.readAttributes(pDebugInfo, pDebugRanges, pDebugStr,
                    lAbbrevEntry.mAttr, lAbbrevEntry.mForm,
                    pCompilationUnitOffset);
            // Line info is read from position 0 of the line reader for every unit.
            pDebugLine.setPosition(0);
            mCompilationUnitBase = 0;
            if (lDwarfNode.mTag == 17){
                DwarfNodeTagCompileUnit lDwarfNodeTagCompileUnit =
                    (DwarfNodeTagCompileUnit) lDwarfNode;
                // Only compile units take their low PC as the base. A partial unit uses a base of
                // zero for its range entries.
                mCompilationUnitBase = lDwarfNodeTagCompileUnit.mLowPC;
                lDwarfNodeTagCompileUnit.readDwarfLineInfo(
                        mSourceFileList, mLineInfoMap, pDebugLine);
            }
        }
    }
    /**
     * Walks every entry from the reader's position to the unit limit, reading each entry's
     * attributes through one reusable DwarfNode to move past it, and records the start offset of
     * each tag-29 entry. processInlinedSubroutine seeks the reader, so it runs only after the scan
     * has finished.
     */
    private void processAllInlinedSubroutines(
            final OffsetFileReader pDebugInfo,
            final OffsetFileReader pDebugRanges,
            final OffsetFileReader pDebugStr,
            int pCompilationUnitOffset) throws Exception
    {
        TIntArrayList lInlineArray = new TIntArrayList();
        DwarfNode lDwarfNode = new DwarfNode(0, mAddressSize, mOffsetSize);
        while (pDebugInfo.canRead())
        {
            checkInterrupted();
            int lOffset = pDebugInfo.getPosition();
            AbbrevEntry lAbbrevEntry = getAbbrevEntry(pDebugInfo);
            // Zero codes and codes whose table slot is empty carry no attributes; the code has
            // already been consumed, so the loop still advances.
            if (lAbbrevEntry == null) continue;
            int lAbbrevEntryTag = lAbbrevEntry.mTag;
            pCompilationUnitOffset = mCompilationUnitOffsets.
                findUpto(pDebugInfo.getPosition() & 0xFFFFFFFFL);
            // The node's values are not used afterwards; the call moves the reader past this
            // entry.
            lDwarfNode.readAttributes(pDebugInfo, null, null,
                    lAbbrevEntry.mAttr, lAbbrevEntry.mForm,
                    pCompilationUnitOffset);
            if (lAbbrevEntryTag == 29)
                lInlineArray.add(lOffset);
        }
        for (int i = 0; i < lInlineArray.size(); i++){
            pCompilationUnitOffset = mCompilationUnitOffsets.
                findUpto(pDebugInfo.getPosition() & 0xFFFFFFFFL);
            processInlinedSubroutine(pDebugInfo, pDebugRanges, pDebugStr,
                    pCompilationUnitOffset, lInlineArray.get(i));
        }
    }
    /**
     * Reads one ULEB128 code and maps it through mAbbrevArray: returns null for code 0 or for an
     * undeclared code inside the array, and throws for a code beyond the array's end.
     */
    private AbbrevEntry getAbbrevEntry(final OffsetFileReader pDebugInfo)
            throws Exception
    {
        int lCompilationUnitAbbrevCode = (int) pDebugInfo.readULEB128();
        if (lCompilationUnitAbbrevCode == 0) return null;
        if (lCompilationUnitAbbrevCode >= mAbbrevArray.length)
            throw new Exception(MessageFormat.format(
                    DwarfInfo_LS.UNDECLARED_ABBREVIATION_CODE,
                    new Integer(lCompilationUnitAbbrevCode)));
        return mAbbrevArray[lCompilationUnitAbbrevCode];
    }
    /**
     * Rereads a tag-29 entry at pOrigOffset, follows its abstract origin offset to an entry that
     * must have tag 46, and adds one InlinedSubroutine per usable address range to
     * mInlinedSubroutineList. A failed tag check on either entry throws DEBUG_INLINE_ERROR.
     */
    private void processInlinedSubroutine(final OffsetFileReader pDebugInfo,
            final OffsetFileReader pDebugRanges,
            final OffsetFileReader pDebugStr,int pCompilationUnitOffset,
            final int pOrigOffset) throws Exception
    {
        pDebugInfo.setPosition(pOrigOffset);
        AbbrevEntry lAbbrevEntry = getAbbrevEntry(pDebugInfo);
        if (lAbbrevEntry == null || lAbbrevEntry.mTag != 29)
            throw new Exception(DwarfInfo_LS.DEBUG_INLINE_ERROR);
        DwarfNodeTagInlinedSubroutine lDwarfNodeTagInlinedSubroutine =
            new DwarfNodeTagInlinedSubroutine(mAddressSize, mOffsetSize);
        pCompilationUnitOffset = mCompilationUnitOffsets.findUpto(
                pDebugInfo.getPosition() & 0xFFFFFFFFL);
        lDwarfNodeTagInlinedSubroutine.readAttributes(pDebugInfo,
                pDebugRanges, pDebugStr, lAbbrevEntry.mAttr,
                lAbbrevEntry.mForm, pCompilationUnitOffset);
        int lAbstractOrigin = lDwarfNodeTagInlinedSubroutine.mAbstractOffset;
        // mAbstractOffset is used directly as a position in the debug info reader.
        pDebugInfo.setPosition(lAbstractOrigin);
        lAbbrevEntry = getAbbrevEntry(pDebugInfo);
        if (lAbbrevEntry == null || lAbbrevEntry.mTag != 46)
            throw new Exception(DwarfInfo_LS.DEBUG_INLINE_ERROR);
        DwarfNodeTagSubprogram lDwarfNodeTagSubprogram =
            new DwarfNodeTagSubprogram(mAddressSize, mOffsetSize);
        // The origin entry is read with unit offset 0; only its name is used below.
        lDwarfNodeTagSubprogram.readAttributes(pDebugInfo, pDebugRanges,
                pDebugStr, lAbbrevEntry.mAttr, lAbbrevEntry.mForm, 0);
        long[] lLowPC;
        long[] lHighPC;
        if (lDwarfNodeTagInlinedSubroutine.mRanges != null)
        {
            // An empty range list adds nothing.
            if (lDwarfNodeTagInlinedSubroutine.mRanges.size() <= 0) return;
            int lRangesSize = lDwarfNodeTagInlinedSubroutine.mRanges.size();
            lLowPC = new long[lRangesSize];
            lHighPC = new long[lRangesSize];
            for (int i = 0; i < lRangesSize; i++){
                RangesEntry lRangesEntry =
                    lDwarfNodeTagInlinedSubroutine.mRanges.get(i);
                // With 4-byte addresses the sum wraps to 32 bits: base 0xFFFFFF00 plus start 0x200
                // gives 0x1_00000100, kept as 0x100.
                if (mAddressSize == 4)
                {
                    lLowPC[i] = (mCompilationUnitBase + lRangesEntry.
                            getStart()) & 0xFFFFFFFFL;
                    lHighPC[i] = (mCompilationUnitBase + lRangesEntry.
                            getEnd()) & 0xFFFFFFFFL;
                }
                else
                {
                    lLowPC[i] = mCompilationUnitBase + lRangesEntry.getStart();
                    lHighPC[i] = mCompilationUnitBase + lRangesEntry.getEnd();
                }
            }
        }
        else
        {
            // Without a range list, the entry's own low and high PC form the single range, used
            // without adding the base.
            lLowPC = new long[1];
            lHighPC = new long[1];
            lLowPC[0] = lDwarfNodeTagInlinedSubroutine.mLowPC;
            lHighPC[0] = lDwarfNodeTagInlinedSubroutine.mHighPC;
        }
        // Ranges are added only when the origin has a non-empty name and low is below high under
        // unsigned comparison, so an empty or reversed range is dropped; each is keyed by its low
        // PC.
        if (lDwarfNodeTagSubprogram.mName.length() > 0)
            for (int i = 0; i < lLowPC.length; i++)
            {
                if (UnsignedUtil.lessThan(lLowPC[i], lHighPC[i]))
                    mInlinedSubroutineList.add(lLowPC[i],
                            new InlinedSubroutine(
                                lLowPC[i], lHighPC[i]));
            }
    }
    /**
     * Thread.interrupted clears the interrupt flag as it tests it, so from here on the
     * InterruptedException alone carries the cancellation.
     */
    private void checkInterrupted() throws InterruptedException{
        if (Thread.interrupted()) throw new InterruptedException();
    }
}
