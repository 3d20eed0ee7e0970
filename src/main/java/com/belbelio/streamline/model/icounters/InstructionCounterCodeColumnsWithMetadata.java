package com.belbelio.streamline.model.icounters;

import com.belbelio.streamline.jni.apcdbgen.proto.IColumnDescriptor;
import com.belbelio.streamline.jni.reportmodel.icounters.IInstructionCounterSource;

import java.util.List;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * One column of the disassembly and source views, with the counter source it comes from. Nested
 * columns are offered one by one, titled below their parent.
 */
public final class InstructionCounterCodeColumnsWithMetadata
{
    public final @NonNull IInstructionCounterSource source;
    public final @NonNull IColumnDescriptor column;
    private final @NonNull String m_title;

    public InstructionCounterCodeColumnsWithMetadata(@NonNull IInstructionCounterSource _source,
            @NonNull IColumnDescriptor _column, @NonNull String _title)
    {
        source = _source;
        column = _column;
        m_title = _title;
    }

    public @NonNull String getTitle()
    {
        return m_title;
    }

    @Override
    public String toString()
    {
        return m_title;
    }

    /**
     * Adds each column and, after it, its sub-columns, depth first. Internal debug columns are
     * left out.
     */
    public static void extractSubcolumns(@NonNull List<? super InstructionCounterCodeColumnsWithMetadata> _result,
            @NonNull IInstructionCounterSource _source, @NonNull IColumnDescriptor @Nullable [] _columns)
    {
        extractSubcolumns(_result, _source, _columns, null);
    }

    private static void extractSubcolumns(@NonNull List<? super InstructionCounterCodeColumnsWithMetadata> _result,
            @NonNull IInstructionCounterSource _source, @NonNull IColumnDescriptor @Nullable [] _columns,
            @Nullable String _parentTitle)
    {
        if (_columns == null)
        {
            return;
        }
        for (IColumnDescriptor column : _columns)
        {
            if (column.isInternalDebug())
            {
                continue;
            }
            final String title = _parentTitle == null ? column.getTitle() : _parentTitle + " - " + column.getTitle(); //$NON-NLS-1$
            _result.add(new InstructionCounterCodeColumnsWithMetadata(_source, column, title));
            extractSubcolumns(_result, _source, column.getChildren(), title);
        }
    }
}
