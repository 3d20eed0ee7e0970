/*
 * Callback that draws one instruction's counter value into the cell at x, y of the given size on a
 * GC, using the given font; one renderer exists per counter column.
 */
package com.belbelio.streamline.editortabs.code;

import com.belbelio.streamline.gcwrapper.GC;
import com.belbelio.streamline.report.model.IInstructionsFile;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.swt.graphics.Font;

@FunctionalInterface
public interface IDisasmPanelInstructionCounterRenderer {
    void render(IInstructionsFile.@NonNull IInstructionsFileInstructionEntry instruction, @NonNull GC gc,
            @NonNull Font font, int bottomMargin, int x, int y, int width, int height);
}
