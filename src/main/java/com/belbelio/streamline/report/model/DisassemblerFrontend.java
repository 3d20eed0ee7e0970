package com.belbelio.streamline.report.model;

import com.belbelio.debug.disasslib.Disassembler;
import com.belbelio.debug.disasslib.swig.DisasslibCallbackBase;
import com.belbelio.debug.disasslib.swig.InstructionType;
import com.belbelio.streamline.common.CommonPlugin;
import com.belbelio.streamline.report.model.icounters.IInstructionCounterFunctions;

import org.eclipse.jdt.annotation.NonNull;

/**
 * Disassembles single A32, T32 and A64 instructions to text. Branch targets that fall in a known
 * function of the same image are annotated with the function's name. When the disassembler
 * library cannot be loaded, nothing is appended.
 */
public class DisassemblerFrontend
{
    /**
     * Names the targets of branches within one image.
     */
    private static final class BranchTargetCallBack extends DisasslibCallbackBase
    {
        private final @NonNull IInstructionCounterFunctions m_functions;
        private final long m_section;

        BranchTargetCallBack(@NonNull IInstructionCounterFunctions _functions, long _section)
        {
            m_functions = _functions;
            m_section = _section;
        }

        /**
         * A target at a function's start gives "name ; address", any other target in a function
         * "address ; name + 0xOFFSET".
         */
        @Override
        public String callback(InstructionType _type, int _offset, long _address, int _width)
        {
            final StringBuilder buffer = new StringBuilder();
            if (_type == InstructionType.D_BORBL)
            {
                final IFunction function = m_functions.getFunctionInSection(m_section, _address);
                if (function != null)
                {
                    final long functionAddress = function.getAddress();
                    if (_address == functionAddress)
                    {
                        buffer.append(function.getName()).append(" ; ").append(formatAddress(_address)); //$NON-NLS-1$
                    }
                    else
                    {
                        buffer.append(formatAddress(_address)).append(" ; ") //$NON-NLS-1$
                                .append(function.getName()).append(" + ") //$NON-NLS-1$
                                .append("0x").append(Long.toHexString(_address - functionAddress).toUpperCase()); //$NON-NLS-1$
                    }
                }
            }
            return buffer.toString();
        }
    }

    private final @NonNull IInstructionCounterFunctions m_functions;

    public DisassemblerFrontend(@NonNull IInstructionCounterFunctions _functions)
    {
        m_functions = _functions;
    }

    private static @NonNull String formatAddress(long _address)
    {
        return "0x" + Long.toHexString(_address).toUpperCase(); //$NON-NLS-1$
    }

    /**
     * @param _section the uid of the image the instruction is in
     */
    public void disassembleA32(long _address, int _opcode, @NonNull StringBuilder _result, long _section)
    {
        try
        {
            if (Disassembler.prepare())
            {
                final BranchTargetCallBack callback = new BranchTargetCallBack(m_functions, _section);
                try
                {
                    Disassembler.disassembleARM(_address, _opcode, callback, _result);
                }
                finally
                {
                    callback.delete();
                }
            }
        }
        catch (Throwable t)
        {
            CommonPlugin.error(t);
        }
    }

    /**
     * @param _halfword1 the first halfword of the instruction
     * @param _halfword2 the second halfword of a 32-bit instruction, 0 for a 16-bit one
     * @param _is32bit passed to the disassembler as is
     */
    public void disassembleT32(long _address, short _halfword1, short _halfword2, boolean _is32bit,
            @NonNull StringBuilder _result, long _section)
    {
        try
        {
            if (Disassembler.prepare())
            {
                final BranchTargetCallBack callback = new BranchTargetCallBack(m_functions, _section);
                try
                {
                    Disassembler.disassembleThumb(_address, _halfword1, _halfword2, _is32bit, callback, _result);
                }
                finally
                {
                    callback.delete();
                }
            }
        }
        catch (Throwable t)
        {
            CommonPlugin.error(t);
        }
    }

    public void disassembleA64(long _address, int _opcode, @NonNull StringBuilder _result, long _section)
    {
        try
        {
            if (Disassembler.prepare())
            {
                final BranchTargetCallBack callback = new BranchTargetCallBack(m_functions, _section);
                try
                {
                    Disassembler.disassembleAArch64(_address, _opcode, callback, _result);
                }
                finally
                {
                    callback.delete();
                }
            }
        }
        catch (Throwable t)
        {
            CommonPlugin.error(t);
        }
    }
}
