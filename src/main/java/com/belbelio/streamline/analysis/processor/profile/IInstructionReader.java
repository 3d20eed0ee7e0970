package com.belbelio.streamline.analysis.processor.profile;

import java.io.IOException;

import org.eclipse.jdt.annotation.NonNull;

/**
 * Random access to a decoded instruction stream by position.
 */
public interface IInstructionReader {
    /**
     * Read the instruction associated to the given instructionIndex
     * 
     * @param instructionIndex 0-based index of the requested instruction, i.e. is equivalent to the number of
     *        instructions to skip from the beginning of the instruction stream
     * @return read entry
     * @throws IOException if an error occurs reading the entry
     */
    @NonNull
    InstructionReaderEntry get(int instructionIndex) throws IOException;

    /**
     * One instruction or marker read from the stream. The source fields keep the original location
     * apart from the inline location.
     */
    public static class InstructionReaderEntry {
        public enum Type {
            A32, A64, MARKER, T32
        }

        public final int index;
        public final @NonNull Type type;
        public final long address;
        public final int opcode;
        public final int instructionLength;
        public final int originalSourceFileID;
        public final int originalSourceLine;
        public final int inlineFileId;
        public final int inlineLine;

        public InstructionReaderEntry(int index, @NonNull Type type, long address, int opcode,
                int instructionLength, int originalSourceFileID, int originalSourceLine, int inlineFileId,
                int inlineLine) {
            // Length is 0, 2 or 4. This is checked only when assertions are enabled, so other
            // values pass through silently otherwise.
            assert instructionLength == 0 || instructionLength == 2 || instructionLength == 4;

            this.index = index;
            this.type = type;
            this.address = address;
            this.opcode = opcode;
            this.instructionLength = instructionLength;
            this.originalSourceFileID = originalSourceFileID;
            this.originalSourceLine = originalSourceLine;
            this.inlineFileId = inlineFileId;
            this.inlineLine = inlineLine;
        }

        @Override
        public String toString() {
            return String.format(
                    "InstructionReaderEntry [index=%s, address=%s, type=%s, opcode=%s, originalSourceFileID=%s, "
                            + "originalSourceLine=%s, instructionLength=%s, inlineFileId=%s, inlineLine=%s]",
                    index, address, type, opcode, originalSourceFileID, originalSourceLine,
                    instructionLength, inlineFileId, inlineLine);
        }
    }
}
