package com.belbelio.streamline.model.icounters.v3;

import com.belbelio.streamline.jni.common.MMappedFile;

import java.io.File;
import java.io.IOException;

import org.eclipse.jdt.annotation.NonNull;

/**
 * Class encapsulating ELF image file reader for fetching opcode instruction bytes, for ELF image files found in the
 * report.
 */
public final class ElfImageOpcodeFetcher implements AutoCloseable {
    /** The 0xE800 32-bit thumb encoding base */
    private static final int FOUR_BYTE_THUMB_ENCODING_BASE = 0xE800;
    /** The underlying, memory-mapped ELF image file. */
    private final @NonNull MMappedFile mmap;

    /**
     * Construct a new ElfImageOpcodeFetcher
     * 
     * @param elfFilePath The path of the ELF image file currently used for assigning opcode instructions.
     * @throws IOException Thrown when the read fails.
     */
    public ElfImageOpcodeFetcher(@NonNull File elfFilePath) throws IOException {
        // The file stays mapped until close is called.
        mmap = new MMappedFile(elfFilePath);
    }

    @Override
    public void close() throws Exception {
        mmap.close();
    }

    /**
     * Fetch a 32-bit ARM Opcode from the ELF file image.
     * 
     * @param fileOffset The offset within the file image.
     * @return The opcode value
     * @throws IOException Thrown when the read fails.
     */
    public int fetchArmOpcode(long fileOffset) throws IOException {
        // All four bytes must lie inside the mapping. For example, a size of 100 allows offsets 0
        // to 96.
        if (fileOffset < 0 || fileOffset + Integer.BYTES > mmap.size()) {
            throw new IllegalArgumentException("Invalid file offset passed");
        }

        return mmap.read32(fileOffset, true);
    }

    /**
     * Fetch a 16-bit or 32-bit Thumb opcode from the ELF file image.
     * 
     * @param fileOffset The offset within the file image.
     * @return The opcode value
     * @throws IOException Thrown when the read fails.
     */
    public int fetchThumbOpcode(long fileOffset) throws IOException {
        if (fileOffset < 0 || fileOffset + Short.BYTES > mmap.size()) {
            throw new IllegalArgumentException("Invalid file offset passed");
        }

        // Read as unsigned so halfwords of 0x8000 and above compare correctly against the base
        // instead of going negative.
        int op1 = Short.toUnsignedInt(mmap.read16(fileOffset, true));

        // If this is a full 4 byte Thumb instruction encoding, the first codeword should be 0xE, so we use >=
        if (op1 >= FOUR_BYTE_THUMB_ENCODING_BASE) {
            // The earlier check only covered two bytes, and the second halfword needs four.
            if (fileOffset + 4 > mmap.size()) {
                throw new IllegalArgumentException("Invalid file offset passed");
            }

            int op2 = Short.toUnsignedInt(mmap.read16(fileOffset + 2, true));
            // First halfword goes in the low 16 bits, second in the high. For example, op1 0xF000
            // and op2 0xF800 give 0xF800F000.
            return op2 << 16 | op1;
        } else {
            return op1;
        }
    }
}
