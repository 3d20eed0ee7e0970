/*
 * Callback that draws a counter value for a source file view into the cell at x, y of the given
 * size on a GC, using the given font.
 */
package com.belbelio.streamline.editortabs.code;

import com.belbelio.streamline.gcwrapper.GC;
import com.belbelio.streamline.report.model.icounters.IInstructionCounterSourcefileView;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.swt.graphics.Font;

@FunctionalInterface
public interface ISourcePanelInstructionCounterRenderer {
    void render(@NonNull IInstructionCounterSourcefileView sourcefile, GC gc, Font font, int bottomMargin, int x, int y,
            int width, int height);
}
