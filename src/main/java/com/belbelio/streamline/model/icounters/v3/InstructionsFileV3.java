/*
 * Builds one flat, indexed list of function, instruction and data records from three region lists
 * (ELF, SPE jitdump, samples jitdump) and serves it as an IInstructionsFile. The constructor first
 * decodes every region into raw records through addToRawInstructionsList, which numbers them with
 * the shared index counter. It then wraps each raw record, in the same order, into a
 * visitor-accepting entry. Parent function entries are kept in one cache per source kind; when a
 * record needs its parent before that parent's function record has been wrapped, the parent is
 * built by scanning the raw list. Per-kind maps keep, for each function, the index of its function
 * record and of its final instruction or data record.
 */
package com.belbelio.streamline.model.icounters.v3;

import com.belbelio.eclipse.toolkit.utility.io.LittleEndianDataInputStream;
import com.belbelio.streamline.jni.apcdbgen.InstructionLineMap.SourceLineInfo;
import com.belbelio.streamline.jni.apcdbgen.RegionsList;
import com.belbelio.streamline.jni.apcdbgen.RegionsList.IImageComponent;
import com.belbelio.streamline.jni.apcdbgen.RegionsList.RegionEntry;
import com.belbelio.streamline.jni.apcdbgen.RegionsList.SymbolEntry;
import com.belbelio.streamline.report.model.DisassemblerFrontend;
import com.belbelio.streamline.report.model.IFunction;
import com.belbelio.streamline.report.model.IInstructionsFile;
import com.belbelio.streamline.report.model.ISourceFile;
import com.belbelio.streamline.report.model.ISourceLineReference;
import com.belbelio.streamline.report.model.SimpleSourceReference;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

// CheckStyle: stop AbbreviationAsWordInNameCheck
public class InstructionsFileV3 implements IInstructionsFile
{
  // CheckStyle: stop MagicNumberCheck

  private interface IImageEntry
  {

    /**
     * True only for FunctionRecord; createFunctionEntry(FunctionUniqueID, ...) uses it together
     * with the instanceof test to pick the parent symbol.
     */
    boolean isSymbol();

    boolean isData();

    /**
     * Assigned from the shared index counter as each record is appended, so it equals the record's
     * position both in rawInstructionsList and in instructionFileEntryList.
     */
    int recordIndex();

    long imageUid();

    long symbolEntryUid();

    long address();

    /**
     * Slot position of an instruction within its image; FunctionRecord and DataRecord both return
     * -1.
     */
    long instructionPositionInImage();

    /**
     * The constructor passes (false, false), (true, false) and (false, true), so at most one of
     * these flags is set on a record, and both false means the record came from the ELF regions.
     */
    boolean isJitdumpSpe();

    boolean isJitdumpSamples();
  }

  /**
   * A Thumb halfword at or above 0xE800 (top five bits 11101, 11110 or 11111) begins a 32-bit
   * encoding, so a second halfword must be read.
   */
  private static final int THUMB32_OPCODES_RANGE_START = 0xe800;

  /**
   * The ELF, SPE jitdump and samples jitdump lists are processed in that order, so every ELF
   * record gets a lower index than any SPE record, and every SPE record gets a lower index than
   * any samples record.
   */
  public InstructionsFileV3(@NonNull IApcReport report,
      @NonNull OpcodeProvider opcodeProvider,
      @NonNull InstructionCounterFunctionsV3 instructionCounterFunctions,
      @NonNull ImagesAndSourcesV3 imagesAndSourcesLocator)
      throws IOException
  {
    this.opcodeProvider = opcodeProvider;
    this.instructionCounterFunctions = instructionCounterFunctions;
    this.imagesAndSourcesLocator = imagesAndSourcesLocator;
    // Created with the same function source that getFunction and createInstructionEntry use, so
    // disassembly and function lookups read from the same data.
    this.disassembler = new DisassemblerFrontend(instructionCounterFunctions);
    this.elfFirstIndexMap = new HashMap<>();
    this.speJitdumpFirstIndexMap = new HashMap<>();
    this.samplesJitdumpFirstIndexMap = new HashMap<>();
    this.elfLastIndexMap = new HashMap<>();
    this.speJitdumpLastIndexMap = new HashMap<>();
    this.samplesJitdumpLastIndexMap = new HashMap<>();
    this.elfInstructionsFileFunctionEntryCache = new HashMap<>();
    this.speInstructionsFileFunctionEntryCache = new HashMap<>();
    this.samplesInstructionsFileFunctionEntryCache = new HashMap<>();
    this.rawInstructionsList = new ArrayList<>();

    final @NonNull RegionsList elfRegionsList = report.getElfRegionsList();
    final @NonNull RegionsList speJitdumpRegionsList = report.getSpeJitdumpRegionsList();

    final @NonNull RegionsList samplesJitdumpRegionsList = report.getSamplesJitdumpRegionsList();

    // Each line map is keyed first by image uid and then by instruction address;
    // createInstructionEntry reads them to attach source lines.
    elfInstructionLineMap = elfRegionsList.getInstructionLineMap();
    speJitdumpInstructionLineMap = speJitdumpRegionsList.getInstructionLineMap();
    samplesJitdumpInstructionLineMap = samplesJitdumpRegionsList.getInstructionLineMap();

    addToRawInstructionsList(elfRegionsList.getEntriesList(), false, false);
    addToRawInstructionsList(speJitdumpRegionsList.getEntriesList(), true, false);
    addToRawInstructionsList(samplesJitdumpRegionsList.getEntriesList(), false, true);

    // Each raw record produces exactly one entry below, so presizing to the raw count fits
    // exactly.
    instructionFileEntryList = new ArrayList<>(rawInstructionsList.size());

    for (IImageEntry item : rawInstructionsList) {
      // This is the list size before the add, which equals item.recordIndex(), so getEntry(i)
      // returns the entry built from raw record i.
      Integer index = instructionFileEntryList.size();

      if (item instanceof FunctionRecord) {
        FunctionRecord record = ((FunctionRecord) item);
        FunctionUniqueID uid = new FunctionUniqueID(record.imageUid(), record.symbolEntryUid());
        IInstructionsFileFunctionEntry functionEntry = createFunctionEntry(record);
        instructionFileEntryList.add(functionEntry);
        if (item.isJitdumpSpe()) {
          // put replaces any function entry that computeIfAbsent created earlier for this uid,
          // when an instruction of the function was wrapped before its function record.
          speInstructionsFileFunctionEntryCache.put(uid, functionEntry);
          speJitdumpFirstIndexMap.put(uid, index);
        } else if (item.isJitdumpSamples()) {
          samplesInstructionsFileFunctionEntryCache.put(uid, functionEntry);
          samplesJitdumpFirstIndexMap.put(uid, index);
        } else {
          elfInstructionsFileFunctionEntryCache.put(uid, functionEntry);
          elfFirstIndexMap.put(uid, index);
        }
      } else if (item instanceof InstructionRecord) {
        InstructionRecord instructionRecord = ((InstructionRecord) item);
        FunctionUniqueID uid =
            new FunctionUniqueID(instructionRecord.imageUid(), instructionRecord.symbolEntryUid());
        IInstructionsFileInstructionEntry instructionEntry =
            createInstructionEntry(instructionRecord);
        instructionFileEntryList.add(instructionEntry);
        if (item.isJitdumpSpe()) {
          // Overwritten for every later instruction of the same function, so the map ends on the
          // function's final record in this kind. Example: function record at 10 and instructions
          // at 11 to 14 give first 10 and last 14.
          speJitdumpLastIndexMap.put(uid, index);
        } else if (item.isJitdumpSamples()) {
          samplesJitdumpLastIndexMap.put(uid, index);
        } else {
          elfLastIndexMap.put(uid, index);
        }
      } else if (item instanceof DataRecord) {
        DataRecord dataRecord = ((DataRecord) item);
        FunctionUniqueID uid =
            new FunctionUniqueID(dataRecord.imageUid(), dataRecord.symbolEntryUid());
        IInstructionsFileBreakEntry breakEntry = createBreakEntry(dataRecord);
        instructionFileEntryList.add(breakEntry);
        // Data records also move the last index, so a function whose final region is data ends on
        // its DataRecord.
        if (item.isJitdumpSpe()) {
          speJitdumpLastIndexMap.put(uid, index);
        } else if (item.isJitdumpSamples()) {
          samplesJitdumpLastIndexMap.put(uid, index);
        } else {
          elfLastIndexMap.put(uid, index);
        }
      }
    }
  }

  /**
   * Appends records for one region list, taking each index from the shared counter. Symbols become
   * FunctionRecord, code regions become one InstructionRecord per decoded instruction, and any
   * other region becomes a single DataRecord.
   */
  @SuppressWarnings("null")
  private void addToRawInstructionsList(RegionsList.@NonNull IImageComponent[] regionsList,
      boolean isSpeJitdump, boolean isSamplesJitdump)
      throws IOException
  {
    for (IImageComponent item : regionsList) {

      if (item instanceof SymbolEntry) {
        SymbolEntry symbol = ((SymbolEntry) item);
        // The function record carries the symbol address, so an address lookup can match both it
        // and the instruction at that address.
        rawInstructionsList.add(new FunctionRecord(isSpeJitdump, isSamplesJitdump, index++,
            symbol.imageUid(), symbol.symbolEntryUid(), symbol.symbolAddress()));
      } else if (item instanceof RegionEntry) {
        RegionEntry region = ((RegionEntry) item);

        long imageUid = region.imageUid();
        long symbolEntryUid = region.symbolEntryUid();

        // Checked before the opcode test, so a region skipped for missing opcodes still counts.
        // Example: base 0x1_0000_0000 sets the flag; base 0xFFFF_0000 does not.
        has64BitAddress =
            has64BitAddress || ((region.regionBaseAddress() & 0xFFFFFFFF00000000L) != 0L);
        // Both jitdump kinds read one opcode buffer for all of their images, while ELF opcodes are
        // fetched per image uid.
        byte[] opcodes = isSpeJitdump
            ? opcodeProvider.getSPEJitdumpOpcodes()
            : isSamplesJitdump
                ? opcodeProvider.getSamplesJitdumpOpcodes()
                : opcodeProvider.getOpcodes(imageUid);

        // The region then adds no records and uses no index, so its function keeps only the
        // indices of its other regions.
        if (opcodes == null
            || opcodes.length == 0) {
          continue;
        }

        if (region.isThumb()
            || region.isArm32()
            || region.isArm64()) {

          // The stream runs from the region's offset to the end of the buffer; the slot loop
          // decides how much of it is actually read.
          final long offset = region.opcodeFileOffset();
          final long size = opcodes.length - offset;

          try (LittleEndianDataInputStream reader =
              new LittleEndianDataInputStream(
                  new ByteArrayInputStream(opcodes, (int) offset, (int) size))) {
            int slot = 0;
            int instructionsSize = -1;

            // Slots are counted in instruction units of the region: a 32-bit Thumb encoding uses
            // two, every other encoding uses one.
            while (slot < region.numberOfSlots()) {
              final int opcode;
              final IInstructionsFileInstructionEntry.@NonNull Type family;

              // The first halfword read forms the low 16 bits of the opcode.
              int opcodeLow16 = reader.readLEUnsignedShort();

              if (region.isThumb()) {
                if (opcodeLow16 >= THUMB32_OPCODES_RANGE_START) {
                  int opcodeHigh16 = reader.readLEUnsignedShort();

                  // The second halfword goes in the upper 16 bits. Example: first 0xF000, second
                  // 0xB800 gives 0xB800F000, which is negative as an int but keeps the bit pattern
                  // the disassembler expects.
                  opcode = opcodeHigh16 << 16 | opcodeLow16;
                  family = IInstructionsFileInstructionEntry.Type.T32_32BIT;
                  instructionsSize = 2;
                } else {
                  opcode = opcodeLow16;
                  family = IInstructionsFileInstructionEntry.Type.T32_16BIT;
                  instructionsSize = 1;
                }
              } else {
                // For A32 and A64, two little-endian halfwords read low then high form the same
                // value as one little-endian 32-bit word.
                int opcodeHigh16 = reader.readLEUnsignedShort();

                opcode = opcodeHigh16 << 16 | opcodeLow16;
                family = region.isArm64()
                    ? IInstructionsFileInstructionEntry.Type.A64
                    : IInstructionsFileInstructionEntry.Type.A32;
                instructionsSize = 1;
              }

              assert instructionsSize == 1
                  || instructionsSize == 2;

              // Address is base plus slot times the region's instruction size, and position is the
              // region's absolute base index plus slot. Example: base 0x8000, instruction size 2
              // and slot 3 give address 0x8006.
              rawInstructionsList
                  .add(new InstructionRecord(isSpeJitdump, isSamplesJitdump, index++, imageUid,
                      symbolEntryUid, region.absoluteRegionBaseIndex() + slot, family,
                      region.regionBaseAddress()
                          + slot * region.instructionSize(),
                      opcode));
              // Advancing by 2 after a 32-bit Thumb encoding keeps slot and address in step with
              // the two halfwords consumed.
              slot += instructionsSize;
            }
          }
        } else {
          // The size stored here is numberOfSlots, and the break entry later reports it as bytes
          // in break.
          rawInstructionsList.add(new DataRecord(isSpeJitdump, isSamplesJitdump, index++,
              region.imageUid(), region.symbolEntryUid(), region.regionBaseAddress(),
              (region.numberOfSlots())));
        }
      } else {
        // Only SymbolEntry and RegionEntry are accepted; any other component aborts construction.
        throw new UnsupportedOperationException("Entry type is not recognized");
      }
    }
  }

  /**
   * Wraps a data record as a break entry that points to its parent function entry in the cache for
   * the record's kind.
   */
  private @NonNull IInstructionsFileBreakEntry createBreakEntry(@NonNull DataRecord record)
  {
    FunctionUniqueID parentFunctionId =
        new FunctionUniqueID(record.imageUid(), record.symbolEntryUid());
    IInstructionsFileFunctionEntry parentInstructionsFileFunctionEntry;
    // If the parent has not been cached yet, createFunctionEntry scans the raw list for it and
    // throws NullPointerException if no matching symbol exists.
    if (record.isJitdumpSpe) {
      parentInstructionsFileFunctionEntry = speInstructionsFileFunctionEntryCache
          .computeIfAbsent(parentFunctionId, uid -> createFunctionEntry(uid, true, false));
    } else if (record.isJitdumpSamples) {
      parentInstructionsFileFunctionEntry = samplesInstructionsFileFunctionEntryCache
          .computeIfAbsent(parentFunctionId, uid -> createFunctionEntry(uid, false, true));
    } else {
      parentInstructionsFileFunctionEntry = elfInstructionsFileFunctionEntryCache
          .computeIfAbsent(parentFunctionId, uid -> createFunctionEntry(uid, false, false));
    }
    return new IInstructionsFileBreakEntry()
    {

      @Override
      public <T, R, E extends Throwable> @Nullable R accept(
          @NonNull IInstructionsFileEntryVisitor<T, R, E> visitor, T data) throws E
      {
        return visitor.visit(this, data);
      }

      @Override
      public int getIndex()
      {
        return record.recordIndex();
      }

      @Override
      public @NonNull IInstructionsFileFunctionEntry getFunction()
      {
        return parentInstructionsFileFunctionEntry;
      }

      @Override
      public long getBytesInBreak()
      {
        return record.size();
      }
    };
  }

  /**
   * Linear search of the raw list for the first FunctionRecord with the same uid and the same
   * jitdump flags. Checking the flags keeps equal uids from different kinds apart. Throws
   * NullPointerException when none matches.
   */
  private @NonNull IInstructionsFileFunctionEntry createFunctionEntry(
      @NonNull FunctionUniqueID functionUniqueID, boolean isJitdumpSpe, boolean isSamplesJitdump)
  {
    for (IImageEntry item : rawInstructionsList) {
      FunctionUniqueID itemFunctionUniqueID =
          new FunctionUniqueID(item.imageUid(), item.symbolEntryUid());
      if (item instanceof FunctionRecord) {
        FunctionRecord itemFunction = ((FunctionRecord) item);
        if (itemFunction.isSymbol()
            && itemFunctionUniqueID.equals(functionUniqueID)
            && itemFunction.isJitdumpSpe() == isJitdumpSpe
            && itemFunction.isJitdumpSamples() == isSamplesJitdump) {
          // Each call returns a new wrapper; computeIfAbsent stores it, so the scan runs at most
          // once per uid and kind.
          return createFunctionEntry(itemFunction);
        }
      }
    }

    throw new NullPointerException("Couldn't find parent symbol record.");
  }

  /**
   * The wrapper holds only the record. getFunction resolves the IFunction again on every call
   * through the lookup for the record's kind and throws NullPointerException if it is absent.
   */
  private @NonNull IInstructionsFileFunctionEntry createFunctionEntry(
      @NonNull FunctionRecord record)
  {
    return new IInstructionsFileFunctionEntry()
    {
      @Override
      public <T, R, E extends Throwable> @Nullable R accept(
          @NonNull IInstructionsFileEntryVisitor<T, R, E> visitor, T data) throws E
      {
        return visitor.visit(this, data);
      }

      @Override
      public int getIndex()
      {
        return record.recordIndex();
      }

      @Override
      public @NonNull IFunction getFunction()
      {
        FunctionUniqueID functionId =
            new FunctionUniqueID(record.imageUid(), record.symbolEntryUid());
        IFunction function = record.isJitdumpSpe
            ? instructionCounterFunctions.getJitdumpSpeFunction(functionId)
            : record.isJitdumpSamples
                ? instructionCounterFunctions.getJitdumpSamplesFunction(functionId)
                : instructionCounterFunctions.getFunction(functionId);
        if (function == null) {
          throw new NullPointerException("Function can't be null");
        }
        return function;
      }

      @SuppressWarnings("static-method")
      public @NonNull String getFunctionAddressDescription(long address)
      {
        return String.valueOf(record.address());
      }
    };
  }

  /**
   * Builds the entry for one instruction from its resolved parent function, the parent's entry and
   * optional source locations; a line of -1 means no source.
   */
  private @NonNull IInstructionsFileInstructionEntry createInstructionsFileInstructionEntry(
      @NonNull InstructionRecord record, @NonNull IFunction parentFunction,
      @NonNull IInstructionsFileFunctionEntry parentInstructionsFileFunctionEntry, boolean isInlined,
      @Nullable ISourceFile originalSourceFile, long originalSourceLine,
      @Nullable ISourceFile inlineSourceFile, long inlineSourceLine)
  {

    // Side effect at creation time: the parent function is registered with each source file the
    // instruction maps to, before any entry method is called.
    if (originalSourceFile != null) {
      originalSourceFile.add(parentFunction);
    }

    if (inlineSourceFile != null) {
      inlineSourceFile.add(parentFunction);
    }

    return new IInstructionsFileInstructionEntry()
    {
      @Override
      public <T, R, E extends Throwable> @Nullable R accept(
          @NonNull IInstructionsFileEntryVisitor<T, R, E> visitor, T data) throws E
      {
        return visitor.visit(this, data);
      }

      @Override
      public int getIndex()
      {
        return record.recordIndex();
      }

      @Override
      public long getAddress()
      {
        return record.address();
      }

      @Override
      public @NonNull String getDisassembly()
      {
        final StringBuilder buffer = new StringBuilder();
        // Each family goes to its own disassembler call; any other family returns an empty string.
        switch (record.family()) {
        case A32:
          disassembler.disassembleA32(getAddress(), getOpcode(), buffer,
              parentFunction.getSection());
          break;
        case T32_16BIT:
          disassembler.disassembleT32(getAddress(), (short) getOpcode(), (short) 0, false, buffer,
              parentFunction.getSection());
          break;
        // The first halfword read, held in the low 16 bits, is passed as the first halfword
        // argument, and the second halfword, held in the upper 16 bits, as the second.
        case T32_32BIT: {
          short lowBytes = (short) (getOpcode() >> 16);
          short highBytes = (short) (getOpcode() & 0xFFFF);
          disassembler.disassembleT32(getAddress(), highBytes, lowBytes, false, buffer,
              parentFunction.getSection());
        }
          break;
        case A64:
          disassembler.disassembleA64(getAddress(), getOpcode(), buffer,
              parentFunction.getSection());
          break;
        default:
          break;
        }
        return buffer.toString();
      }

      @Override
      public @NonNull IInstructionsFileFunctionEntry getFunction()
      {
        return parentInstructionsFileFunctionEntry;
      }

      public int getOpcode()
      {
        return record.opcode();
      }

      @Override
      public @NonNull Type getType()
      {
        return record.family();
      }

      @Override
      public boolean isInlined()
      {
        return isInlined;
      }

      @Override
      public @Nullable ISourceLineReference createOriginalSourceReference()
      {
        // Returns null when the instruction has no original source; the reference's line is
        // narrowed to int.
        if (originalSourceFile == null) {
          return null;
        }
        return new SimpleSourceReference(parentFunction, originalSourceFile,
            (int) originalSourceLine);
      }

      @Override
      public int getOriginalLine()
      {
        // Long line numbers are narrowed to int; -1 stays -1 when no source was found.
        return (int) originalSourceLine;
      }

      @Override
      public @Nullable ISourceFile getOriginalSourceFile()
      {
        return originalSourceFile;
      }

      @Override
      public @Nullable ISourceLineReference createInlinedSourceReference()
      {
        // Same rule as the original reference, applied to the inlined file and line.
        if (inlineSourceFile == null) {
          return null;
        }
        return new SimpleSourceReference(parentFunction, inlineSourceFile,
            (int) inlineSourceLine);
      }

      @Override
      public int getInlineLine()
      {
        return (int) inlineSourceLine;
      }

      @Override
      public @Nullable ISourceFile getInlineSourceFile()
      {
        return inlineSourceFile;
      }

    };
  }

  /**
   * The three branches differ only in the function lookup, the function entry cache, the line map
   * and the source locator for their kind. Each throws NullPointerException when the parent
   * function is missing.
   */
  private @NonNull IInstructionsFileInstructionEntry createInstructionEntry(
      @NonNull InstructionRecord record)
  {
    FunctionUniqueID parentFunctionId =
        new FunctionUniqueID(record.imageUid(), record.symbolEntryUid());
    // Boxed because the line maps are keyed by Long.
    Long imageUid = record.imageUid;
    Long address = record.address;
    if (record.isJitdumpSpe) {
      IFunction parentFunction =
          instructionCounterFunctions.getJitdumpSpeFunction(parentFunctionId);
      if (parentFunction == null) {
        throw new NullPointerException("Function can't be null");
      }
      IInstructionsFileFunctionEntry parentInstructionsFileFunctionEntry =
          speInstructionsFileFunctionEntryCache.computeIfAbsent(parentFunctionId,
              uid -> createFunctionEntry(uid, true, false));
      // getOrDefault with an empty map makes an image with no line data yield null, so it takes
      // the no-source path.
      SourceLineInfo sourceLineInfo = speJitdumpInstructionLineMap
          .getOrDefault(imageUid, Collections.emptyMap()).get(address);

      // Without line info the entry is not inlined, has null source files and uses -1 for both
      // lines.
      if (sourceLineInfo == null) {
        return createInstructionsFileInstructionEntry(record,
            parentFunction, parentInstructionsFileFunctionEntry,
            false,
            null, -1,
            null, -1);
      } else {
        return createInstructionsFileInstructionEntry(record,
            parentFunction, parentInstructionsFileFunctionEntry,
            sourceLineInfo.isInlined(),
            imagesAndSourcesLocator
                .getSpeJitdumpSource(sourceLineInfo.originalSourceFileUid()),
            sourceLineInfo.originalLineNumber(),
            imagesAndSourcesLocator
                .getSpeJitdumpSource(sourceLineInfo.inlinedSourceFileUid()),
            sourceLineInfo.inlinedLineNumber());
      }
    } else if (record.isJitdumpSamples) {
      IFunction parentFunction =
          instructionCounterFunctions.getJitdumpSamplesFunction(parentFunctionId);
      if (parentFunction == null) {
        throw new NullPointerException("Function can't be null");
      }
      IInstructionsFileFunctionEntry parentInstructionsFileFunctionEntry =
          samplesInstructionsFileFunctionEntryCache.computeIfAbsent(parentFunctionId,
              uid -> createFunctionEntry(uid, false, true));
      SourceLineInfo sourceLineInfo = samplesJitdumpInstructionLineMap
          .getOrDefault(imageUid, Collections.emptyMap()).get(address);

      if (sourceLineInfo == null) {
        return createInstructionsFileInstructionEntry(record,
            parentFunction, parentInstructionsFileFunctionEntry,
            false,
            null, -1,
            null, -1);
      } else {
        return createInstructionsFileInstructionEntry(record,
            parentFunction, parentInstructionsFileFunctionEntry,
            sourceLineInfo.isInlined(),
            imagesAndSourcesLocator
                .getSamplesJitdumpSource(sourceLineInfo.originalSourceFileUid()),
            sourceLineInfo.originalLineNumber(),
            imagesAndSourcesLocator
                .getSamplesJitdumpSource(sourceLineInfo.inlinedSourceFileUid()),
            sourceLineInfo.inlinedLineNumber());
      }
    } else {
      IFunction parentFunction = instructionCounterFunctions.getFunction(parentFunctionId);
      if (parentFunction == null) {
        throw new NullPointerException("Function can't be null");
      }
      IInstructionsFileFunctionEntry parentInstructionsFileFunctionEntry =
          elfInstructionsFileFunctionEntryCache.computeIfAbsent(parentFunctionId,
              uid -> createFunctionEntry(uid, false, false));
      SourceLineInfo sourceLineInfo =
          elfInstructionLineMap.getOrDefault(imageUid, Collections.emptyMap()).get(address);

      if (sourceLineInfo == null) {
        return createInstructionsFileInstructionEntry(record,
            parentFunction, parentInstructionsFileFunctionEntry,
            false,
            null, -1,
            null, -1);
      } else {
        // ELF sources are resolved by image uid plus file uid, whereas the jitdump locators take
        // only the file uid.
        return createInstructionsFileInstructionEntry(record,
            parentFunction, parentInstructionsFileFunctionEntry,
            sourceLineInfo.isInlined(),
            imagesAndSourcesLocator.getElfSource(record.imageUid,
                sourceLineInfo.originalSourceFileUid()),
            sourceLineInfo.originalLineNumber(),
            imagesAndSourcesLocator.getElfSource(record.imageUid,
                sourceLineInfo.inlinedSourceFileUid()),
            sourceLineInfo.inlinedLineNumber());
      }
    }

  }

  /**
   * Holds every decoded record in index order; the entry list, getAddressForIndex,
   * getIndexesForAddress and instructionPositionInImage all read it.
   */
  private final @NonNull List<@NonNull IImageEntry> rawInstructionsList;
  private final @NonNull OpcodeProvider opcodeProvider;
  private @NonNull DisassemblerFrontend disassembler;

  private final @NonNull InstructionCounterFunctionsV3 instructionCounterFunctions;
  private final @NonNull ImagesAndSourcesV3 imagesAndSourcesLocator;
  /**
   * Parallel to rawInstructionsList: entry i wraps raw record i.
   */
  private final @NonNull List<@NonNull IInstructionsFileEntry> instructionFileEntryList;

  /**
   * One decoded instruction: family tells how opcode packs its halfwords, and
   * instructionPositionInImage is the region's absolute base index plus slot.
   */
  private record InstructionRecord(boolean isJitdumpSpe,
      boolean isJitdumpSamples,
      int recordIndex,
      long imageUid,
      long symbolEntryUid,
      long instructionPositionInImage,
      IInstructionsFileInstructionEntry.@NonNull Type family,
      long address,
      int opcode) implements IImageEntry
  {
    @Override
    public boolean isSymbol()
    {
      return false;
    }

    @Override
    public boolean isData()
    {
      return false;
    }
  }

  /**
   * One symbol; address is the symbol address and it has no instruction position.
   */
  private record FunctionRecord(boolean isJitdumpSpe,
      boolean isJitdumpSamples,
      int recordIndex,
      long imageUid,
      long symbolEntryUid,
      long address) implements IImageEntry
  {
    @Override
    public boolean isSymbol()
    {
      return true;
    }

    @Override
    public boolean isData()
    {
      return false;
    }

    @Override
    public long instructionPositionInImage()
    {
      return -1;
    }

  }

  /**
   * One non-code region; size is the region's slot count and address is its base address.
   */
  private record DataRecord(boolean isJitdumpSpe,
      boolean isJitdumpSamples,
      int recordIndex,
      long imageUid,
      long symbolEntryUid,
      long address,
      long size) implements IImageEntry
  {
    @Override
    public boolean isSymbol()
    {
      return false;
    }

    @Override
    public boolean isData()
    {
      return true;
    }

    @Override
    public long instructionPositionInImage()
    {
      return -1;
    }

  }

  /**
   * Set while regions are read and never cleared, so it is true if any region base in any of the
   * three lists uses the upper 32 bits.
   */
  private boolean has64BitAddress = false;
  /**
   * Shared across the three addToRawInstructionsList calls and never reset, so the indices run on
   * from one list to the next.
   */
  private int index = 0;

  /**
   * Index of each function's FunctionRecord, kept per kind because the same uid can appear in more
   * than one list.
   */
  private final @NonNull Map<@NonNull FunctionUniqueID, @NonNull Integer> elfFirstIndexMap;
  private final @NonNull Map<@NonNull FunctionUniqueID, @NonNull Integer> speJitdumpFirstIndexMap;
  private final @NonNull Map<@NonNull FunctionUniqueID, @NonNull Integer> samplesJitdumpFirstIndexMap;
  /**
   * Index of each function's final instruction or data record, per kind.
   */
  private final @NonNull Map<@NonNull FunctionUniqueID, @NonNull Integer> elfLastIndexMap;
  private final @NonNull Map<@NonNull FunctionUniqueID, @NonNull Integer> speJitdumpLastIndexMap;
  private final @NonNull Map<@NonNull FunctionUniqueID, @NonNull Integer> samplesJitdumpLastIndexMap;
  private final @NonNull Map<@NonNull Long, @NonNull Map<@NonNull Long, @NonNull SourceLineInfo>> elfInstructionLineMap;
  private final @NonNull Map<@NonNull Long, @NonNull Map<@NonNull Long, @NonNull SourceLineInfo>> speJitdumpInstructionLineMap;
  private final @NonNull Map<@NonNull Long, @NonNull Map<@NonNull Long, @NonNull SourceLineInfo>> samplesJitdumpInstructionLineMap;
  /**
   * Function entries per kind, filled by the constructor's put and by computeIfAbsent in
   * createInstructionEntry and createBreakEntry.
   */
  private final @NonNull Map<@NonNull FunctionUniqueID, @NonNull IInstructionsFileFunctionEntry> elfInstructionsFileFunctionEntryCache;
  private final @NonNull Map<@NonNull FunctionUniqueID, @NonNull IInstructionsFileFunctionEntry> speInstructionsFileFunctionEntryCache;
  private final @NonNull Map<@NonNull FunctionUniqueID, @NonNull IInstructionsFileFunctionEntry> samplesInstructionsFileFunctionEntryCache;

  public int findFirstFunctionIndexAtOrBefore(int index)
  {
    return -1;
  }

  public int findFirstInstructionIndexOnOrAfter(int index)
  {
    return -1;
  }

  /**
   * Reads the raw record, so a function index gives the symbol address and a data index gives the
   * region base address.
   */
  public long getAddressForIndex(int index)
  {
    return rawInstructionsList.get(index).address();
  }

  /**
   * Returns -1 when the function has no recorded index in the given map.
   */
  private static int getFirstInstructionIndex(
      @NonNull Map<@NonNull FunctionUniqueID, @NonNull Integer> map,
      @NonNull FunctionUniqueID functionUniqueID)
  {
    Integer item = map.get(functionUniqueID);
    if (item == null) {
      return -1;
    }
    return item;
  }

  private static int getLastInstructionIndex(
      @NonNull Map<@NonNull FunctionUniqueID, @NonNull Integer> map,
      @NonNull FunctionUniqueID functionUniqueID)
  {
    Integer item = map.get(functionUniqueID);
    if (item == null) {
      return -1;
    }
    return item;
  }

  /**
   * The SPE flag is checked before the samples flag; with both false the ELF map is used.
   */
  public int getFirstInstructionIndex(@NonNull FunctionUniqueID functionUniqueID,
      boolean isSpeJitdump, boolean isSamplesJitdump)
  {
    if (isSpeJitdump) {
      return getFirstInstructionIndex(speJitdumpFirstIndexMap, functionUniqueID);
    }
    if (isSamplesJitdump) {
      return getFirstInstructionIndex(samplesJitdumpFirstIndexMap, functionUniqueID);
    }
    return getFirstInstructionIndex(elfFirstIndexMap, functionUniqueID);
  }

  public int getLastInstructionIndex(@NonNull FunctionUniqueID functionUniqueID,
      boolean isSpeJitdump, boolean isSamplesJitdump)
  {
    if (isSpeJitdump) {
      return getLastInstructionIndex(speJitdumpLastIndexMap, functionUniqueID);
    }
    if (isSamplesJitdump) {
      return getLastInstructionIndex(samplesJitdumpLastIndexMap, functionUniqueID);
    }
    return getLastInstructionIndex(elfLastIndexMap, functionUniqueID);
  }

  @Override
  public int getCount()
  {
    return rawInstructionsList.size();
  }

  /**
   * Indices run from 0 up to getCount() - 1, since both lists have the same size.
   */
  @Override
  public @NonNull IInstructionsFileEntry getEntry(int index)
  {
    if (index < 0 || index >= instructionFileEntryList.size()) {
      throw new IndexOutOfBoundsException();
    }
    return instructionFileEntryList.get(index);
  }

  /**
   * Linear scan over every record of all three kinds; the result is in index order and can hold
   * several matches, such as a function record and the instruction at the same address.
   */
  @Override
  public int[] getIndexesForAddress(long address)
  {
    @SuppressWarnings("null")
    final @NonNull List<@NonNull Integer> indexList = new ArrayList<>();
    for (IImageEntry entry : rawInstructionsList) {
      if (entry.address() == address) {
        indexList.add(Integer.valueOf(entry.recordIndex()));
      }
    }

    return indexList.stream().mapToInt(Integer::intValue).toArray();
  }

  @Override
  public boolean has64BitAddresses()
  {
    return has64BitAddress;
  }

  /**
   * Returns -1 for an index past the end, and -1 from the record itself for function and data
   * records.
   */
  @Override
  public long instructionPositionInImage(int index)
  {
    if (index >= rawInstructionsList.size()) {
      return -1;
    }

    return rawInstructionsList.get(index).instructionPositionInImage();
  }
}
// CheckStyle: start MagicNumberCheck
// CheckStyle: resume AbbreviationAsWordInNameCheck
