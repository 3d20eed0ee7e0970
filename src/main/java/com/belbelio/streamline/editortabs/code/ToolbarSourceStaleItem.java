package com.belbelio.streamline.editortabs.code;

import com.belbelio.eclipse.toolkit.utility.text.TextFilter;
import com.belbelio.streamline.vision.ViSize;
import com.belbelio.streamline.visionwidgets.toolbar.ViToolbarLabel;

/**
 * Class ToolbarSourceStaleItem.
 * It tracks the stale state of the Source view panel
 */
public class ToolbarSourceStaleItem extends ViToolbarLabel {
    /**
     * Track the change for this panel
     */
    private SourcePanel mSourcePanel;

    /**
     * Create a line item display in the indicated alignment
     * @param alignment the toolbar alignment
     */
    public ToolbarSourceStaleItem(int alignment, SourcePanel sourcePanel) {
        super(alignment);
        setFillAvailableSpace(true);
        mSourcePanel = sourcePanel;
        // Hands itself to the panel as stale tracker during construction, so the panel holds it
        // from the start.
        mSourcePanel.setStaleTracker(this);
    }

    /**
     * Mark the change
     * @param stale message flag
     */
    public void setStale(boolean stale) {
        // When not stale, both text and tooltip are cleared to empty rather than the label being
        // hidden.
        setValue(stale ? ToolbarSourceStaleItem_LS.STALE : "");
        mTooltip = TextFilter.filterForToolTip(stale ? ToolbarSourceStaleItem_LS.STALE_TOOLTIP : ""); //$NON-NLS-1$
    }

    @Override
    public ViSize defaultSize() {
        return new ViSize(10, 20);
    }
}
