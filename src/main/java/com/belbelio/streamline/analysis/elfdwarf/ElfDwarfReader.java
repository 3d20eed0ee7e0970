/*
 * Parses an ELF image's identification bytes, file header and section headers, then turns its
 * sections and symbols into section and function records and writes them to an output folder. All
 * of the work runs inside the constructor. A first pass over the section headers records each
 * non-empty section and notes the file ranges of the DWARF sections and the symbol string table. A
 * second pass reads `.symtab`, or `.dynsym` when there is no `.symtab`, into function records and
 * gives each function its ARM mapping-symbol types. When debug info is enabled, DWARF line and
 * frame data are then parsed into shared lists and written beside the functions. The byte readers
 * all consult `mIsBigEndian`, so the byte order must be set before any multi-byte field is read.
 */
package com.belbelio.streamline.analysis.elfdwarf;

import com.belbelio.eclipse.toolkit.utility.io.FileUtils;
import com.belbelio.streamline.analysis.AnalysisHandler;
import com.belbelio.streamline.analysis.elfdwarf.dwarf.DwarfFrame;
import com.belbelio.streamline.analysis.elfdwarf.dwarf.DwarfInfo;
import com.belbelio.streamline.analysis.elfdwarf.dwarf.InlinedSubroutineList;
import com.belbelio.streamline.analysis.fileio.OffsetFileReader;
import com.belbelio.streamline.analysis.fileio.PseudoByteBuffer;
import com.belbelio.streamline.model.warnings.WarningItem;
import com.belbelio.streamline.model.warnings.Warnings;

import gnu.trove.TIntObjectHashMap;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ElfDwarfReader {
    /**
     * Image names starting with this prefix mark a kernel, as do names ending in `.ko` for
     * modules; either one makes the constructor create `FunctionWriter` in kernel mode.
     */
    private static final String KERNEL_NAME = "vmlinux"; //$NON-NLS-1$

    protected File mInputFile;
    protected File mOutputFolder;
    private boolean mIsKernel;
    private boolean mIsKernelModule;
    private boolean mIs64Bit;
    /**
     * Set from `e_ident` before the file header is read, because `read2bytes`, `read4bytes` and
     * `read8bytes` choose their byte order from it.
     */
    private boolean mIsBigEndian;

    /**
     * Pairs an address with a type code from `classifySymbol`. Equality, hashing and ordering all
     * use the address alone, so the `HashSet` in `processSymtab` keeps one entry per address, and
     * whichever symbol was added first at an address stays.
     */
    private static class MappingSymbol implements Comparable<MappingSymbol> {
        public final long address;
        public final int type;

        public MappingSymbol(long address, int type) {
            // For example, 0x8001 is stored as 0x8000, so a symbol whose address carries the Thumb
            // bit matches an ARM symbol at the same address.
            this.address = address & ~1; // clear the Thumb bit
            this.type = type;
        }

        @Override
		public int compareTo(MappingSymbol other) {
            if (other.address == address) {
                return 0;
            }
            if (UnsignedUtil.lessThan(address, other.address)) {
                return -1;
            }
            return 1;
        }

        @Override
		public int hashCode() {
            // Folds the upper 32 bits into the lower 32 and uses only the address, which keeps it
            // consistent with `equals`.
            return (int) (address ^ (address >>> 32));
        }

        @Override
		public boolean equals(Object obj) {
            if (!(obj instanceof MappingSymbol)) {
                return false;
            }
            MappingSymbol entry = (MappingSymbol) obj;
            if (address == entry.address) {
                return true;
            }
            return false;
        }

        @Override
		public String toString() {
            StringBuilder buffer = new StringBuilder();
            buffer.append("0x"); //$NON-NLS-1$
            buffer.append(Long.toHexString(address));
            buffer.append(" "); //$NON-NLS-1$
            switch (type) {
            case DATA:
                buffer.append("DATA"); //$NON-NLS-1$
                break;
            case THUMB:
                buffer.append("THUMB"); //$NON-NLS-1$
                break;
            case ARM:
                buffer.append("ARM"); //$NON-NLS-1$
                break;
            case AARCH64:
                buffer.append("AARCH64"); //$NON-NLS-1$
                break;
            }
            return buffer.toString();
        }
    }

    /**
     * Holds the sections keyed by load address; `fixOffsets` runs on it after the first header
     * pass.
     */
    private SectionRecordList mSectionRecordList = new SectionRecordList();
    /**
     * Holds the functions keyed by address. `processSymtab` reads it by index, which relies on the
     * list staying ordered by address.
     */
    private FunctionRecordMap mFunctionRecordList = new FunctionRecordMap();
    /**
     * Maps a section-header index to its record, but only for sections that `addSectionRecord`
     * accepted; a symbol's `st_shndx` is resolved through it.
     */
    private TIntObjectHashMap<SectionRecord> mIndexToSectionMap = new TIntObjectHashMap<SectionRecord>();
    /**
     * These three collections are filled by `DwarfInfo` and read later by the source-file and
     * function writers.
     */
    private SourceFileList mSourceFileList = new SourceFileList();
    private LineInfoMap mLineInfoMap = new LineInfoMap();
    private InlinedSubroutineList mInlinedSubroutineList = new InlinedSubroutineList();

    /**
     * Each start/size pair is a file offset (`sh_offset`) and a length. A start of 0 means the
     * section was not found; `.debug_info` and `.debug_frame` are checked against that value.
     */
    private long mDebugAbbrevStart;

    private long mDebugAbbrevSize;

    private long mDebugFrameStart;

    private long mDebugFrameSize;

    private long mDebugInfoStart;

    private long mDebugInfoSize;

    private long mDebugLineStart;

    private long mDebugLineSize;

    private long mDebugRangeStart;

    private long mDebugRangeSize;

    private long mDebugStrStart;

    private long mDebugStrSize;

    // Start of ELF-specific data declarations

    private static final int ET_REL = 1;
    /**
     * The only ELF file types the constructor accepts are relocatable, executable and
     * shared-object files.
     */
    private static final int ET_EXEC = 2;
    private static final int ET_DYN = 3;

    private static final int EV_CURRENT = 1;

    /**
     * Length of `e_ident`; any file shorter than this is rejected before the magic number is
     * checked.
     */
    private static final int EI_NIDENT = 16;

    private static final int ELFCLASS32 = 1;
    private static final int ELFCLASS64 = 2;

    private static final int ELFDATA2LSB = 1;
    private static final int ELFDATA2MSB = 2;

    /**
     * Reads the ELF file header that follows `e_ident`. The caller must position the file at
     * offset 16 and set the byte order first.
     */
    public class Elf_Ehdr {
        public short e_type;
        public short e_machine;
        public int e_version;
        public long e_entry;
        public long e_phoff;
        public long e_shoff;
        public int e_flags;
        public short e_ehsize;
        public short e_phentsize;
        public short e_phnum;
        public short e_shentsize;
        public short e_shnum;
        public short e_shstrndx;

        /**
         * Entry, program-header and section-header offsets are 4-byte unsigned values in 32-bit
         * files and 8-byte values in 64-bit files. The fields before and after them are the same
         * width in both classes.
         */
        public Elf_Ehdr(RandomAccessFile rfile, boolean elf64) throws IOException {
            e_type = read2bytes(rfile);
            e_machine = read2bytes(rfile);
            e_version = read4bytes(rfile);
            if (!elf64) {
                // 32-bit
                e_entry = read4bytesUnsigned(rfile);
                e_phoff = read4bytesUnsigned(rfile);
                e_shoff = read4bytesUnsigned(rfile);
            } else {
                // 64-bit
                e_entry = read8bytes(rfile);
                e_phoff = read8bytes(rfile);
                e_shoff = read8bytes(rfile);
            }
            e_flags = read4bytes(rfile);
            e_ehsize = read2bytes(rfile);
            e_phentsize = read2bytes(rfile);
            e_phnum = read2bytes(rfile);
            e_shentsize = read2bytes(rfile);
            e_shnum = read2bytes(rfile);
            e_shstrndx = read2bytes(rfile);
        }
    }

    /**
     * Reads a single section header. It also loads that section's contents on request and tests
     * its flag bits.
     */
    public class Elf_Shdr {
        public int sh_name;
        public int sh_type;
        public long sh_flags;
        public long sh_addr;
        public long sh_offset;
        public long sh_size;
        public int sh_link;
        public int sh_info;
        public long sh_addralign;
        public long sh_entsize;
        public PseudoByteBuffer data_buffer;
        public boolean is64bit;

        public Elf_Shdr(RandomAccessFile rfile, int index, boolean elf64, Elf_Ehdr header) throws IOException {

            // An index equal to or greater than `e_shnum` would seek past the section header
            // table, so it is rejected here.
            if (index >= header.e_shnum) {
                throw new IOException(MessageFormat.format(ElfDwarfReader_LS.INVALID_SECTION_HEADER, mInputFile.getName()));
            }

            // The entry position is the table offset plus the entry size times the index. For
            // example, with `e_shoff` 0x1000, entry size 40 and index 3, the position is 0x1078.
            seek(rfile, header.e_shoff + (header.e_shentsize * index));

            is64bit = elf64;

            sh_name = read4bytes(rfile);
            sh_type = read4bytes(rfile);
            if (elf64) {
                // 64-bit
                sh_flags = read8bytes(rfile);
                sh_addr = read8bytes(rfile);
                sh_offset = read8bytes(rfile);
                sh_size = read8bytes(rfile);
            } else {
                // 32-bit
                sh_flags = read4bytesUnsigned(rfile);
                sh_addr = read4bytesUnsigned(rfile);
                sh_offset = read4bytesUnsigned(rfile);
                sh_size = read4bytes(rfile);
            }
            sh_link = read4bytes(rfile);
            sh_info = read4bytes(rfile);
            if (elf64) {
                // 64-bit
                sh_addralign = read8bytes(rfile);
                sh_entsize = read8bytes(rfile);
            } else {
                // 32-bit
                sh_addralign = read4bytes(rfile);
                sh_entsize = read4bytes(rfile);
            }
        }

        /**
         * A `SHT_NOBITS` section takes up no bytes in the file, so its buffer is created from the
         * size alone. Any other section gets a buffer over its file range.
         */
        public void read(RandomAccessFile rfile) throws IOException {
            if (sh_type == SHT_NOBITS) {
                data_buffer = new PseudoByteBuffer(sh_size);
            } else {
                // The file offset is masked to its low 32 bits before it is given to the buffer.
                data_buffer = new PseudoByteBuffer(rfile, (sh_offset & 0xFFFFFFFFL), sh_size);
            }
        }

        /**
         * Moves the file to the start of this section's contents. `processSymtab` calls it and
         * then reads the symbol entries one after another.
         */
        public void jump(RandomAccessFile rfile) throws IOException {
            seek(rfile, sh_offset);
        }

        /**
         * `sh_name` is a byte offset into the section-name string table. The name ends at the
         * first NUL byte, and the scan stops at the table size. Any failure is rethrown as an
         * `IOException`.
         */
        public String name(PseudoByteBuffer indata) throws IOException {
            try {
                int nlen = 0;
                while (nlen < indata.getSize() && indata.get(sh_name + nlen) != 0x00) {
                    nlen++;
                }
                byte[] sectionName = new byte[nlen];
                if (nlen > 0) {
                    indata.get(sh_name, sectionName);
                }
                return new String(sectionName);
            } catch (Exception exception) {
                throw new IOException(exception);
            }
        }

        /**
         * `PROGBIT_WRITE`, `PROGBIT_ALLOC` and `PROGBIT_EXEC` are the values 1, 2 and 4 of the ELF
         * write, alloc and execute section flags.
         */
        public boolean isWrite() {
            if ((sh_flags & PROGBIT_WRITE) == PROGBIT_WRITE) {
                return true;
            } else {
                return false;
            }
        }

        public boolean isAlloc() {
            if ((sh_flags & PROGBIT_ALLOC) == PROGBIT_ALLOC) {
                return true;
            } else {
                return false;
            }
        }

        public boolean isExec() {
            if ((sh_flags & PROGBIT_EXEC) == PROGBIT_EXEC) {
                return true;
            } else {
                return false;
            }
        }
    }

    private static final int SHN_UNDEF = 0;
    /**
     * Sections of this type hold no file data; see `Elf_Shdr.read`.
     */
    private static final int SHT_NOBITS = 8;

    private static final int STB_WEAK = 2;

    private static final int STT_NOTYPE = 0;
    private static final int STT_FUNC = 2;
    /**
     * Reads one symbol-table entry at the current file position. In 32-bit files the value and
     * size come before info, other and section index; in 64-bit files they come after. This gives
     * entries of 16 and 24 bytes, the divisors used in `processSymtab`.
     */
    public class SymbolTable {
        public int st_name;
        public long st_addr;
        public long st_size;
        public int st_info;
        public int st_other;
        public int st_shndx;

        public SymbolTable(RandomAccessFile rfile, boolean is64Bit) throws IOException {

            st_name = read4bytes(rfile);
            if (!is64Bit) {
                st_addr = read4bytesUnsigned(rfile);
                st_size = read4bytesUnsigned(rfile);
            }
            st_info = read1byte(rfile);
            st_other = read1byte(rfile);
            st_shndx = read2bytes(rfile);
            if (is64Bit) {
                st_addr = read8bytes(rfile);
                st_size = read8bytes(rfile);
            }
        }

        /**
         * The type is the low 4 bits of `st_info` and the binding is the high 4 bits. For example,
         * 0x12 gives binding 1 and type 2 (`STT_FUNC`).
         */
        public int elf32_type() {
            return st_info & 0Xf;
        }

        public int elf32_bind() {
            return st_info >> 4;
        }

        public int elf64_type() {
            return st_info & 0Xf;
        }

        public int elf64_bind() {
            return st_info >>> 4;
        }

        /**
         * Uses the same NUL-terminated scan as `Elf_Shdr.name`, here over the symbol string table.
         * Unlike that method, it lets buffer exceptions pass through unwrapped.
         */
        public String name(PseudoByteBuffer data) throws IOException {
            int nlen = 0;
            while (nlen < data.getSize() && data.get(st_name + nlen) != 0x00) {
                nlen++;
            }
            byte[] name = new byte[nlen];
            data.get(st_name, name);
            return new String(name);
        }

    }

    private static final int PROGBIT_WRITE = 1;
    private static final int PROGBIT_ALLOC = 2;
    private static final int PROGBIT_EXEC = 4;

    /**
     * Mapping-symbol type codes returned by `classifySymbol`. THUMB2EE is never returned by it,
     * but `addMapping` treats it the same as THUMB.
     */
    private static final int DATA = 0x1;
    private static final int THUMB = 0x2;
    private static final int THUMB2EE = 0x3;
    private static final int ARM = 0x4;
    private static final int AARCH64 = 0x5;

    // End of ELF-specific data definitions

    public static final boolean is64Bit(File elfImageFile) {
        RandomAccessFile file = null;
        try {
            file = new RandomAccessFile(elfImageFile, "r"); //$NON-NLS-1$
            long length = file.length();
            if (length < EI_NIDENT) {
                // File is too small...
                return false;
            }

            file.seek(4);
            return file.read() == ELFCLASS64;
        } catch (Exception e) {
            // Ignored
        } finally {
            FileUtils.ignoredClose(file);
        }
        return false;
    }

    /**
     * Does the whole analysis while it is being constructed. `shdrFile` is used for section
     * headers and section data, and `rfile` for the identification bytes, the file header and
     * symbol entries. Because they are separate handles, seeking in one does not move the other.
     */
    public ElfDwarfReader(File inputFile, File outputFolder, boolean debugInfoEnabled, AnalysisHandler handler) throws Exception {

        RandomAccessFile shdrFile = null;
        RandomAccessFile rfile = null;

        mInputFile = inputFile;
        mOutputFolder = outputFolder;
        String imageName = inputFile.getName();
        // A name starting with `vmlinux` is treated as a kernel. Otherwise a name ending in `.ko`
        // is treated as a kernel module.
        if (imageName.startsWith(KERNEL_NAME)) {
            mIsKernel = true;
        } else if (imageName.endsWith(".ko")) { //$NON-NLS-1$
            mIsKernelModule = true;
        }

        try {

            shdrFile = new RandomAccessFile(mInputFile, "r");
            rfile = new RandomAccessFile(mInputFile, "r");

            // Files shorter than the 16-byte `e_ident` fail here, before any other field is read.
            long len = fileLength(rfile);
            if (len <= 0 || len < EI_NIDENT) {
                throw new IOException(MessageFormat.format(ElfDwarfReader_LS.FILE_SIZE, mInputFile.getName()));
            }

            // Read the "e_ident" data
            byte[] ei_magic = readNbytes(rfile, 4);
            // These are the standard ELF magic bytes: 0x7f followed by 'E', 'L' and 'F'.
            if (ei_magic[0] != 0x7f || ei_magic[1] != 0x45 || ei_magic[2] != 0x4c || ei_magic[3] != 0x46) {
                throw new IOException(MessageFormat.format(ElfDwarfReader_LS.NOT_ELF, mInputFile.getName()));
            }
            // These are `e_ident` bytes 4, 5 and 6: class, data encoding and version. Skipping the
            // next 9 bytes brings the file to offset 16, where `Elf_Ehdr` expects to start.
            byte ei_class = read1byte(rfile);
            byte ei_data = read1byte(rfile);
            byte ei_version = read1byte(rfile);
            readNbytes(rfile, 9);
            if (ei_class == ELFCLASS32) {
                mIs64Bit = false;
            } else if (ei_class == ELFCLASS64) {
                mIs64Bit = true;
            } else {
                throw new IOException(MessageFormat.format(ElfDwarfReader_LS.ELF_CLASS_SUPPORTED, ei_class));
            }
            // Only version `EV_CURRENT` (1) is accepted.
            if (ei_version != EV_CURRENT) {
                throw new IOException(MessageFormat.format(ElfDwarfReader_LS.ELF_VERSION,
                        mInputFile.getName(),
                        new Integer(ei_version),
                        new Integer(EV_CURRENT)));
            }
            // This must run before `Elf_Ehdr` is built, because every multi-byte read after this
            // point depends on `mIsBigEndian`.
            if (ei_data == ELFDATA2MSB) {
                mIsBigEndian = true;
            } else if (ei_data == ELFDATA2LSB) {
                mIsBigEndian = false;
            } else {
                throw new IOException(MessageFormat.format(ElfDwarfReader_LS.ELF_DATA_ENCODING,
                        mInputFile.getName(),
                        new Integer(ei_data)));
            }

            Elf_Ehdr header = new Elf_Ehdr(rfile, mIs64Bit);

            // Big-endian images are rejected, but only after the header has already been parsed
            // with big-endian reads.
            if (mIsBigEndian) {
                throw new IOException(MessageFormat.format(ElfDwarfReader_LS.ELF_BIG_ENDIAN, mInputFile.getName()));
            }

            // 40 bytes is the size of a 32-bit section header, and it is the minimum enforced for
            // both classes.
            if (header.e_shentsize < 40) {
                throw new IOException(MessageFormat.format(ElfDwarfReader_LS.ELF_SECTION_HEADERS,
                        mInputFile.getName(),
                        new Integer(header.e_shentsize)));
            }
            // The analysis cannot proceed without a section header table and a section-name string
            // table index, so both are required.
            if (header.e_shoff == 0 || header.e_shnum == 0) {
                throw new IOException(MessageFormat.format(ElfDwarfReader_LS.ELF_NO_SECTION_HEADERS, mInputFile.getName()));
            }
            if (header.e_shstrndx == 0) {
                throw new IOException(MessageFormat.format(ElfDwarfReader_LS.ELF_NO_SECTION_MAPPING_STRING, mInputFile.getName()));
            }

            // A program header table, if present, must use entries of at least 32 bytes, which is
            // the size of a 32-bit program header.
            if (header.e_phoff != 0 && header.e_phnum != 0 && header.e_phentsize < 32) {
                throw new IOException(MessageFormat.format(ElfDwarfReader_LS.ELF_SMALL_PROGRAM_HEADER, mInputFile.getName()));
            }


            // The error message shows the type as four hex digits followed by a newline.
            if (header.e_type != ET_REL && header.e_type != ET_DYN && header.e_type != ET_EXEC ) {
                throw new IOException(MessageFormat.format(ElfDwarfReader_LS.ELF_UNSUPPORTED_FILE_TYPE, String.format("%04x\n", header.e_type))); //$NON-NLS-1$
        }

        // The section-name string table is loaded first so that every header read afterwards can
        // be given a name.
        Elf_Shdr section = new Elf_Shdr(shdrFile, header.e_shstrndx, mIs64Bit, header);
            section.read(shdrFile);
            PseudoByteBuffer sectionNamesTable = section.data_buffer;

            PseudoByteBuffer stringTable = null;
            boolean symtabExists = false;

        // First pass: sections of size 0 are skipped completely. They get no record and their
        // names are never read.
        for (int i = 0; i < header.e_shnum; i++) {
            section = new Elf_Shdr(shdrFile, i, mIs64Bit, header);

            if (section.sh_size > 0) {
                String sectionName = section.name(sectionNamesTable);

                // Contents are loaded for every non-empty section. For `SHT_NOBITS` this gives a
                // size-only buffer.
                section.read(shdrFile);

                    SectionRecord sectionRecord = new SectionRecord(sectionName,
                            section.sh_addr,
                            section.sh_size,
                            section.sh_offset,
                            section.isExec(),
                            mIs64Bit,
                            section.data_buffer,
                            section.sh_type);

                    // Only sections that were accepted are placed in the index map. A section
                    // rejected because a `.text*` section already sits at its address therefore
                    // cannot resolve symbols later.
                    if (addSectionRecord(sectionRecord)) {
                        mIndexToSectionMap.put(i, sectionRecord);
                    }

                    // Executable sections never reach the name checks below. Only `.plt` becomes a
                    // function record, named after the image; for example, a file called
                    // `libfoo.so` gives `.plt [libfoo.so]`.
                    if (section.isExec()) {
                        String name = sectionRecord.getName();
                        if (name.equals(".plt")) { //$NON-NLS-1$
                            name += String.format(" [%s]", mInputFile.getName()); //$NON-NLS-1$
                            FunctionRecord function = new FunctionRecord(name,
                                    sectionRecord.getAddress(),
                                    sectionRecord.getSize(),
                                    sectionRecord);
                            mFunctionRecordList.add(sectionRecord.getAddress(), function);
                        }
                    } else if (sectionName.contentEquals(".debug_abbrev")) { //$NON-NLS-1$
                        // These checks record where each debug section sits in the file, so that
                        // an `OffsetFileReader` can open it later.
                        mDebugAbbrevStart = section.sh_offset;
                        mDebugAbbrevSize = section.sh_size;
                    } else if (sectionName.contentEquals(".debug_frame")) { //$NON-NLS-1$
                        mDebugFrameStart = section.sh_offset;
                        mDebugFrameSize = section.sh_size;
                    } else if (sectionName.contentEquals(".debug_info")) { //$NON-NLS-1$
                        mDebugInfoStart = section.sh_offset;
                        mDebugInfoSize = section.sh_size;
                    } else if (sectionName.contentEquals(".debug_line")) { //$NON-NLS-1$
                        mDebugLineStart = section.sh_offset;
                        mDebugLineSize = section.sh_size;
                    } else if (sectionName.contentEquals(".debug_ranges")) { //$NON-NLS-1$
                        mDebugRangeStart = section.sh_offset;
                        mDebugRangeSize = section.sh_size;
                    } else if (sectionName.contentEquals(".debug_str")) { //$NON-NLS-1$
                        mDebugStrStart = section.sh_offset;
                        mDebugStrSize = section.sh_size;
                    } else if (sectionName.contentEquals(".strtab")) { //$NON-NLS-1$
                        // A `.strtab` section always becomes the string table, even if a `.dynstr`
                        // seen earlier had already been chosen.
                        section.read(shdrFile);
                        stringTable = section.data_buffer;
                    } else if (sectionName.contentEquals(".dynstr")) { // in case
                                                             // .strtab does not
                                                             // exist
                        if (stringTable == null) {
                            section.read(shdrFile);
                            stringTable = section.data_buffer;
                        }
                    } else if (sectionName.contentEquals(".symtab")) { //$NON-NLS-1$
                        // When a `.symtab` section exists, the second pass ignores `.dynsym`.
                        symtabExists = true;
                    }

                }
            }

            // Runs once, after every section record has been added.
            mSectionRecordList.fixOffsets(handler, imageName);

        // This must be a separate second pass, because it needs `symtabExists` and `stringTable`
        // to be fully settled. Each symbol table found is processed against the final string
        // table.
        for (int i = 0; i < header.e_shnum; i++) {
            section = new Elf_Shdr(shdrFile, i, mIs64Bit, header);

            if (section.sh_size > 0) {

                    String sectionName = section.name(sectionNamesTable);

                    if (sectionName.contentEquals(".symtab") || (!symtabExists && sectionName.contentEquals(".dynsym"))) { //$NON-NLS-1$ //$NON-NLS-2$
                        processSymtab(rfile, section, stringTable);
                    }
                }
            }

            ElfDwarf.usedMemory("DwarfInfo"); //$NON-NLS-1$
            if (debugInfoEnabled) {
                // If `.debug_info` is missing, only a low-severity warning is raised and the rest
                // of the analysis continues.
                if (mDebugInfoStart == 0) {
                    WarningItem item = new WarningItem(Warnings.WarningType.ELF_DWARF,
                            Warnings.WarningSeverity.LOW,
                            ElfDwarfReader_LS.DEBUG_INFO_MISSING_TITLE,
                            MessageFormat.format(ElfDwarfReader_LS.DEBUG_INFO_MISSING_DESCRIPTION, mInputFile.getName())
                    );
                    handler.warning(item);
                } else {
                    // Each reader covers one debug section's file range, with the offset and size
                    // narrowed to int. Sections that were not found are opened with a start and
                    // size of 0. The try-with-resources block closes all five readers.
                    try (OffsetFileReader debugAbbrev = new OffsetFileReader(mInputFile, (int) mDebugAbbrevStart, (int) mDebugAbbrevSize);
                            OffsetFileReader debugInfo = new OffsetFileReader(mInputFile, (int) mDebugInfoStart, (int) mDebugInfoSize);
                            OffsetFileReader debugLine = new OffsetFileReader(mInputFile, (int) mDebugLineStart, (int) mDebugLineSize);
                            OffsetFileReader debugRange = new OffsetFileReader(mInputFile, (int) mDebugRangeStart, (int) mDebugRangeSize);
                            OffsetFileReader debugStr = new OffsetFileReader(mInputFile, (int) mDebugStrStart, (int) mDebugStrSize)) {
                        // The object is not kept. It matters only for how its constructor fills
                        // the source-file list, the line map and the inlined-subroutine list.
                        new DwarfInfo(mInputFile,
                                mSourceFileList,
                                mLineInfoMap,
                                mInlinedSubroutineList,
                                debugAbbrev,
                                debugInfo,
                                debugLine,
                                debugRange,
                                debugStr,
                                true);
                    }
                }
            }

            ElfDwarf.usedMemory("DwarfFrame"); //$NON-NLS-1$
            // Frame data is parsed only when debug info is enabled and a `.debug_frame` section
            // exists. Addresses default to 8 bytes in 64-bit images and 4 bytes otherwise.
            if (debugInfoEnabled && mDebugFrameStart != 0) {
                int defaultAddrSize = mIs64Bit ? 8 : 4;
                try (OffsetFileReader debugFrame = new OffsetFileReader(mInputFile, (int) mDebugFrameStart, (int) mDebugFrameSize)) {
                    // Receives the function map, so the frame data it parses is tied to the
                    // functions already collected.
                    new DwarfFrame(debugFrame, mFunctionRecordList, defaultAddrSize);
                }
            }

            ElfDwarf.usedMemory("Write XML"); //$NON-NLS-1$
            // The source-file list is written whether or not debug info was enabled.
            mSourceFileList.write(mOutputFolder, mInputFile);

            ElfDwarf.usedMemory();
            // `fixSizes` runs before any function is written. The thread's interrupt flag is
            // checked once for each function, and the writer is closed even if writing fails.
            if (mFunctionRecordList.size() > 0) {
                mFunctionRecordList.fixSizes();
                int length = mFunctionRecordList.size();
                FunctionWriter functionWriter = null;
                try {
                    functionWriter = new FunctionWriter(mOutputFolder, mIsKernel || mIsKernelModule);
                    for (int i = 0; i < length; i++) {
                        checkInterrupted();
                        FunctionRecord function = mFunctionRecordList.getElement(i);
                        functionWriter.write(function, mLineInfoMap, mInlinedSubroutineList);
                    }
                } finally {
                    if (functionWriter != null) {
                        functionWriter.close();
                    }
                }
            }
        } finally {
            // Both file handles are closed whether the constructor succeeds or throws.
            FileUtils.ignoredClose(rfile);
            FileUtils.ignoredClose(shdrFile);
        }
        ElfDwarf.usedMemory();
    }

    // MAPPING_SYMBOLS FROM ARM COMPILER

    public int classifySymbol(String name) {
        char mappingChar;
        if (name.length() > 1 && name.charAt(0) == '$') {
            mappingChar = name.charAt(1);
        } else if (name.length() == 7 && name.startsWith("__dl_$")) { //$NON-NLS-1$
            // "__dl_$x" style mapping symbols
            mappingChar = name.charAt(6);
        } else {
            return -1;
        }
        switch (mappingChar) {
        case 'a':
            return ARM;
        case 'x':
            return AARCH64;
        case 't':
            return THUMB;
        case 'd':
            return DATA;
        }
        return -1;
    }

    /**
     * Reads every entry of a symbol table. Mapping symbols are collected by address, and
     * function-like symbols in executable sections are added to the function map. The mapping
     * types are then collapsed into runs and assigned to the function that each run covers.
     */
    private void processSymtab(RandomAccessFile rfile, Elf_Shdr section, PseudoByteBuffer stringTable) throws IOException, InterruptedException {
        // Because `MappingSymbol` equality is by address, two mapping symbols at the same address
        // keep only the first one added.
        Set<MappingSymbol> mappingSet = new HashSet<MappingSymbol>();

        section.jump(rfile);

        // The entry count is the section size divided by the entry size. For example, 0x300 bytes
        // gives 48 entries in a 32-bit file (16 bytes each) or 32 entries in a 64-bit file (24
        // bytes each).
        for (int j = 0; j < section.sh_size / (section.is64bit ? 24 : 16); j++) {
            checkInterrupted();
            SymbolTable symbolEntry = new SymbolTable(rfile, section.is64bit);

            // Symbols whose section index is not in the map are skipped. These include sections of
            // size 0 and sections rejected by `addSectionRecord`.
            SectionRecord sectionRecord = mIndexToSectionMap.get(symbolEntry.st_shndx);

            // Check that the symbol's address is in an executable section
            if (sectionRecord != null && sectionRecord.isExec()) {
                String name = symbolEntry.name(stringTable);
                // Unnamed symbols cannot be classified or recorded, so they are skipped.
                if (name == null || name.isEmpty()) {
                    continue;
                }
                // Check for a mapping symbol
                int symbolType = classifySymbol(name);
                // Mapping symbols are only collected here and never become functions.
                if (symbolType >= 0) {
                    MappingSymbol m = new MappingSymbol(symbolEntry.st_addr, symbolType);
                    mappingSet.add(m);
                    continue;
                }

                // The type mask is the same for both ELF classes, so the 32-bit accessor is used
                // for 64-bit files as well.
                int elf32_type = symbolEntry.elf32_type();
                // Functions may be tagged STT_NOTYPE as well as STT_FUNC
                if (elf32_type == STT_FUNC || elf32_type == STT_NOTYPE) {
                    if (name.compareTo("__switch$$") != 0) { //$NON-NLS-1$
                        SymbolRecord symbolRecord = new SymbolRecord(name,
                                symbolEntry.st_addr,
                                symbolEntry.st_size,
                                sectionRecord);

                        // Skip weak symbols at address 0 and undefined symbols
                        if (symbolEntry.elf32_bind() != STB_WEAK || symbolEntry.st_addr != 0) {
                            if (symbolEntry.st_shndx != SHN_UNDEF) {
                                mFunctionRecordList.add(symbolRecord.getAddress(), symbolRecord);
                            }
                        }

                    }
                }
            }
        }

        // With no functions there is nothing to assign mapping types to, and the synthetic entry
        // below would have no address.
        if(mFunctionRecordList.size() == 0) {
            return;
        }

        // insert first symbol into mappingSymbols (if missing)
        MappingSymbol synthetic;
        // A synthetic mapping is placed at the lowest function address: ARM for 32-bit files and
        // AARCH64 for 64-bit files. If a real mapping symbol already sits at that address, the set
        // keeps the real one.
        long firstFunc = mFunctionRecordList.getAddress(0);
        if (mIs64Bit) {
            synthetic = new MappingSymbol(firstFunc, AARCH64);
        } else {
            synthetic = new MappingSymbol(firstFunc, ARM);
        }
        mappingSet.add(synthetic);
        // The mappings are sorted by unsigned address.
        List<MappingSymbol> mappingSymbolList = new ArrayList<MappingSymbol>(mappingSet);
        Collections.sort(mappingSymbolList);

        // Collapse consecutive mappings of the same type

        int insertPoint = 1;
        // Compacts the list in place, keeping the first mapping of each run of the same type. For
        // example, ARM@0x100, ARM@0x140, THUMB@0x180, THUMB@0x1C0, ARM@0x200 becomes ARM@0x100,
        // THUMB@0x180, ARM@0x200, with `insertPoint` ending at 3.
        MappingSymbol previous = mappingSymbolList.get(0);
        for (int index = 1; index < mappingSymbolList.size(); index++) {
            MappingSymbol current = mappingSymbolList.get(index);
            if (current.type != previous.type) {
                previous = current;
                mappingSymbolList.set(insertPoint, current);
                insertPoint++;
            }
        }
        // This is a view of the first `insertPoint` entries; the entries after it are left over
        // from the compaction.
        mappingSymbolList = mappingSymbolList.subList(0, insertPoint);

        // AND NOW ASSIGN MAPPING SYMBOLS TO FUNCTIONS

        int i;
        for (i = 0; i < mappingSymbolList.size(); i++) {
            MappingSymbol mappingSymbol = mappingSymbolList.get(i);
            long mappingAddress = mappingSymbol.address;

            // A mapping for which `findUpto` returns null is not assigned to any function.
            FunctionRecord function = mFunctionRecordList.findUpto(mappingAddress);
            if (function != null) {
                long funcAddr = function.getAddress();

                // close off previous function
                if (i > 0) {
                    MappingSymbol lastMapping = mappingSymbolList.get(i - 1);

                    int currentFuncIndex = mFunctionRecordList.getIndex(funcAddr);
                    for(int j=currentFuncIndex; j > 0; j--) {
                        FunctionRecord interveningFunc = mFunctionRecordList.getElement(j);

                        if (!UnsignedUtil.lessThan(lastMapping.address, interveningFunc.getAddress())) {
                            break;
                        }
                        addMapping(interveningFunc, lastMapping.type, interveningFunc.getAddress());
                    }
                }
                long funcSize = function.getSize();
                // A mapping below the function's address is recorded at the function's start.
                // Otherwise it is recorded at its own address, but only if the function has size 0
                // or the mapping is no further than its end. For example, with a function at
                // 0x1000 of size 0x40, a mapping at 0x1040 is kept and one at 0x1044 is ignored.
                if (UnsignedUtil.lessThan(mappingAddress, funcAddr)) {
                    addMapping(function, mappingSymbol.type, funcAddr);
                } else {
                    // MAPPING SYMBOL MUST BE INSIDE (OR IMMEDIATELY FOLLOWING FUNCTION)
                    if (funcSize == 0) {
                        addMapping(function, mappingSymbol.type, mappingAddress);
                    } else if (UnsignedUtil.lessOrEqualTo(mappingAddress, funcAddr + funcSize)) {
                        addMapping(function, mappingSymbol.type, mappingAddress);
                    }
                }
            }
        }

        // close off previous function
        if (i > 0) {
            MappingSymbol lastMapping = mappingSymbolList.get(i - 1);

            int currentFuncIndex = mFunctionRecordList.size() - 1;
            for(int j=currentFuncIndex; j >= 0; j--) {
                FunctionRecord interveningFunc = mFunctionRecordList.getElement(j);

                if (!UnsignedUtil.lessThan(lastMapping.address, interveningFunc.getAddress())) {
                    break;
                }
                addMapping(interveningFunc, lastMapping.type, interveningFunc.getAddress());
            }
        }
    }

    /**
     * Routes a mapping type to the matching method on the function record. THUMB2EE is recorded as
     * Thumb, and any unknown code is ignored.
     */
    private void addMapping(FunctionRecord function, int mappingType, long mappingAddress) {
        switch (mappingType) {
        case DATA:
            function.addData(mappingAddress);
            break;
        case THUMB:
        case THUMB2EE:
            function.addThumb(mappingAddress);
            break;
        case ARM:
            function.addARM(mappingAddress);
            break;
        case AARCH64:
            function.addAArch64(mappingAddress);
            break;
        }
    }

    /**
     * `Thread.interrupted()` clears the interrupt flag, so the flag is consumed when this
     * exception is thrown.
     */
    private void checkInterrupted() throws InterruptedException {
        if (Thread.interrupted()) {
            throw new InterruptedException();
        }
    }

    /**
     * If a section whose name starts with `.text` already sits at the same address, the new record
     * is refused and false is returned. Otherwise the record is added and true is returned, and
     * the caller then maps its index.
     */
    public boolean addSectionRecord(SectionRecord sectionRecord) {
        SectionRecord current = mSectionRecordList.findAt(sectionRecord.getAddress());
            if (current != null && current.getName().startsWith(".text")) { //$NON-NLS-1$
            return false;
        }
        mSectionRecordList.add(sectionRecord.getAddress(), sectionRecord);
        return true;
    }

    protected long fileLength(RandomAccessFile rfile) throws IOException {
        return rfile.length();
    }

    /**
     * When the file is at its end, `read` fills nothing, so this returns 0.
     */
    protected byte read1byte(RandomAccessFile rfile) throws IOException {
        byte[] b1 = new byte[1];
        rfile.read(b1);

        return b1[0];
    }

    /**
     * Assembles the 2 bytes in the file's byte order. For example, little-endian bytes 0x34 0x12
     * give 0x1234.
     */
    protected short read2bytes(RandomAccessFile rfile) throws IOException {
        byte[] b2 = new byte[2];
        rfile.read(b2);

        if (mIsBigEndian) {
            return (short) (((b2[1]) & 0x00FF) | ((b2[0] << 8) & 0xFF00));
        } else {
            return (short) (((b2[0]) & 0x00FF) | ((b2[1] << 8) & 0xFF00));
        }
    }

    /**
     * The result is signed: little-endian bytes FF FF FF FF give -1.
     */
    protected int read4bytes(RandomAccessFile rfile) throws IOException {
        byte[] b4 = new byte[4];
        rfile.read(b4);

        if (mIsBigEndian) {
            return (((b4[3]) & 0x00FF) | ((b4[2] << 8) & 0xFF00) | ((b4[1] << 16) & 0xFF0000) | ((b4[0] << 24) & 0xFF000000));
        } else {
            return (((b4[0]) & 0x00FF) | ((b4[1] << 8) & 0xFF00) | ((b4[2] << 16) & 0xFF0000) | ((b4[3] << 24) & 0xFF000000));
        }
    }

    /**
     * In the little-endian branch the int result is masked to 32 bits, so bytes FF FF FF FF give
     * 4294967295 instead of -1.
     */
    protected long read4bytesUnsigned(RandomAccessFile rfile) throws IOException {
        byte[] b4 = new byte[4];
        rfile.read(b4);

        if (mIsBigEndian) {
            return (((b4[3]) & 0x00FF) | ((b4[2] << 8) & 0xFF00) | ((b4[1] << 16) & 0xFF0000) | ((b4[0] << 24) & 0xFF000000));
        } else {
            return (((b4[0]) & 0x00FF) | ((b4[1] << 8) & 0xFF00) | ((b4[2] << 16) & 0xFF0000) | ((b4[3] << 24) & 0xFF000000)) & 0xFFFFFFFFL;
        }
    }

    /**
     * Each byte is widened to long and masked before shifting, so a high byte such as 0x80 becomes
     * bit 63 and is not sign-extended across the value.
     */
    protected long read8bytes(RandomAccessFile rfile) throws IOException {
        byte[] b8 = new byte[8];
        rfile.read(b8);

        if (mIsBigEndian) {
            return (((b8[0] & 0x00FFL) << 56) | ((b8[1] & 0x00FFL) << 48) | ((b8[2] & 0x00FFL) << 40) | ((b8[3] & 0x00FFL) << 32)
                    | ((b8[4] & 0x00FFL) << 24) | ((b8[5] & 0x00FFL) << 16) | ((b8[6] & 0x00FFL) << 8) | ((b8[7]) & 0x00FFL));
        } else {
            return (((b8[7] & 0x00FFL) << 56) | ((b8[6] & 0x00FFL) << 48) | ((b8[5] & 0x00FFL) << 40) | ((b8[4] & 0x00FFL) << 32)
                    | ((b8[3] & 0x00FFL) << 24) | ((b8[2] & 0x00FFL) << 16) | ((b8[1] & 0x00FFL) << 8) | ((b8[0]) & 0x00FFL));
        }
    }

    /**
     * A short read leaves the bytes that were not filled at 0.
     */
    protected byte[] readNbytes(RandomAccessFile rfile, int n) throws IOException {
        byte[] bn = new byte[n];
        rfile.read(bn);
        return bn;
    }

    protected void seek(RandomAccessFile rfile, long pos) throws IOException {
        rfile.seek(pos);
    }

}
