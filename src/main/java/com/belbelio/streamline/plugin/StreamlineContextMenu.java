/*
 * Builds the standard context menu. It creates a ContextMenu on a click control and a handler
 * control, adds an outline contributor when the clicked control is an Outline, then adds the
 * select-in and open-source contributors in that order.
 */
package com.belbelio.streamline.plugin;

import com.belbelio.streamline.widget.contextmenu.ContextMenu;
import com.belbelio.streamline.widget.outline.Outline;
import com.belbelio.streamline.widget.outline.OutlineContributor;

import org.eclipse.swt.widgets.Control;

public class StreamlineContextMenu
{
    public static final ContextMenu createStdContextMenu(AnalysisEditor editor, final Control target,
                    EditorTabID ... exclude)
    {
        return createStdContextMenu(editor, target, target, exclude);
    }

    /**
     * The click target and the handler target may differ, and the excluded tabs are passed only to
     * the SelectInContributor.
     */
    public static final ContextMenu createStdContextMenu(AnalysisEditor editor, final Control clickTarget,
                    final Control handlerTarget, EditorTabID ... exclude)
    {
        ContextMenu cm = new ContextMenu(clickTarget, handlerTarget);

        if (clickTarget instanceof Outline) {
            cm.add(new OutlineContributor());
        }

        cm.add(new SelectInContributor(editor, exclude));
        cm.add(new OpenSourceContextMenuContributor());
        return cm;
    }
}
