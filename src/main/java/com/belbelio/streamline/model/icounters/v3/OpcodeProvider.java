/*
 * Loads the per-image opcode tables that sit beside an APC capture and serves them as raw byte
 * arrays. The constructor reads one table for each ELF image known to the locator that has an
 * opcodes.bin under the image-metadata folder. It also reads one table each for the SPE and
 * samples jitdump folders. Any table whose file is absent is simply left out, and its getter
 * returns null.
 */
package com.belbelio.streamline.model.icounters.v3;

import com.belbelio.eclipse.toolkit.utility.io.CountedInputStream;
import com.belbelio.eclipse.toolkit.utility.io.LittleEndianDataInputStream;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

public class OpcodeProvider {

    private static final @NonNull String OPCODES_BIN = "opcodes.bin";

    private static final int OPCODES_BIN_FILE_VERSION = 1;
    /**
     * Each table entry is a two-byte value.
     */
    private static final int OPCODES_BIN_ENTRY_SIZE = Short.BYTES;

    private final @NonNull Map<@NonNull Long, byte @NonNull []> elfImageUidToOpcodes =
            new HashMap<>();
    private final byte @Nullable [] speJitdumpOpcodes;
    private final byte @Nullable [] samplesJitdumpOpcodes;

    private static byte @NonNull [] loadOpcodes(@NonNull File file) throws IOException {
        // The entry count is the file length divided by two; a 3-byte file gives 1 entry and is
        // rejected, so at least 4 bytes are needed.
        int numberOfEntries = (int) (file.length() / (long) (OPCODES_BIN_ENTRY_SIZE));
        if (numberOfEntries <= 1) {
            throw new RuntimeException("Unexpected number of entries");
        }

        try (CountedInputStream countStaticIn = new CountedInputStream(file);
                LittleEndianDataInputStream staticIn =
                        new LittleEndianDataInputStream(countStaticIn)) {

            // Reads the leading little-endian version int and then rewinds. The returned array
            // therefore still starts with those version bytes.
            staticIn.mark(Integer.BYTES);
            if (staticIn.readLEInt() != OPCODES_BIN_FILE_VERSION) {
                throw new RuntimeException("Wrong opcode file version");
            }
            staticIn.reset();

            byte[] opcodes = staticIn.readAllBytes();
            return opcodes == null ? new byte[0] : opcodes;
        }
    }

    public OpcodeProvider(@NonNull File apcDir, @NonNull ImagesAndSourcesV3 imagesAndSources) throws IOException {

        for (Map.Entry<Long, ImageFileV3> entry : imagesAndSources.getElfImages().entrySet()) {
            String apcImageFolder = apcDir.getAbsolutePath() + File.separator + "images" + File.separator;
            String subPathToImage = getPathToImageMetadata(apcImageFolder, entry.getValue());
            // For example, if the image path is apcDir/images/lib/foo.so, subPathToImage is
            // lib/foo.so and the file looked up is
            // apcDir/db/image-metadata/lib/foo.so/opcodes.bin.
            String imageDir = "/db/image-metadata" + File.separatorChar + subPathToImage;

            File opcodeFile = new File(apcDir, imageDir +
                    File.separatorChar + OPCODES_BIN);
            // Images without an opcode file get no map entry, so getOpcodes returns null for their
            // uid.
            if (!opcodeFile.exists()) {
                continue;
            }

            Long imageUid = entry.getKey();
            elfImageUidToOpcodes.put(imageUid, loadOpcodes(opcodeFile));
        }

        // Each jitdump table is optional and loaded at most once, apart from the per-image tables.
        File speJitdumpFile = new File(ReportsV3.getSpeJitdumpPath(apcDir),
                OPCODES_BIN);
        if (speJitdumpFile.exists()) {
            speJitdumpOpcodes = loadOpcodes(speJitdumpFile);
        } else {
            speJitdumpOpcodes = null;
        }

        File samplesJitdumpFile = new File(ReportsV3.getSamplesJitdumpPath(apcDir),
                OPCODES_BIN);
        if (samplesJitdumpFile.exists()) {
            samplesJitdumpOpcodes = loadOpcodes(samplesJitdumpFile);
        } else {
            samplesJitdumpOpcodes = null;
        }
    }

    /**
     * Get the relative path from apcImageFolder to imageFile
     */
    public static final String getPathToImageMetadata(final String apcImageFolder, final @NonNull ImageFileV3 imageFile) {
        String imagePath = imageFile.getUnadjustedFullPath();
        // Pattern.quote makes separators and dots in the folder match literally. A path not
        // containing the folder comes back unchanged.
        return imagePath.replaceFirst(Pattern.quote(apcImageFolder), "");
    }

    public byte @Nullable [] getOpcodes(long imageUid) {
        return elfImageUidToOpcodes.get(imageUid);
    }

    public byte @Nullable [] getSPEJitdumpOpcodes() {
        return speJitdumpOpcodes;
    }

    public byte @Nullable [] getSamplesJitdumpOpcodes() {
        return samplesJitdumpOpcodes;
    }
}
