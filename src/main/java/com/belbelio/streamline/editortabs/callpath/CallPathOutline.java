package com.belbelio.streamline.editortabs.callpath;

import com.belbelio.streamline.editortabs.report.AnalysisOutline;
import com.belbelio.streamline.jni.reportmodel.icounters.CallPathRowValue;
import com.belbelio.streamline.model.Analysis;
import com.belbelio.streamline.widget.outline.EnumColumn;
import com.belbelio.streamline.widget.outline.OutlineModel;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.swt.widgets.Composite;

/**
 * The call path tree. Call paths and functions selected elsewhere select the matching call path
 * rows, disclosing them.
 */
public class CallPathOutline extends AnalysisOutline<CallPathRowValue>
{
    public CallPathOutline(final @NonNull Analysis _analysis, final @NonNull Composite _parent,
            final @NonNull OutlineModel<EnumColumn<CallPathRowValue>> _model, final boolean _showIndent)
    {
        super(_analysis, _parent, _model, ISelectionMatcher.forCallPaths(), _showIndent);
    }
}
