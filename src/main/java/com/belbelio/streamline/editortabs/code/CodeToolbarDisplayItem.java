package com.belbelio.streamline.editortabs.code;

import com.belbelio.eclipse.toolkit.utility.text.NumberUtils;
import com.belbelio.streamline.editortabs.report.ToolbarInfoDisplayIndicator;
import com.belbelio.streamline.editortabs.report.ToolbarInfoDisplayItem;
import com.belbelio.streamline.model.SourceReference;
import com.belbelio.streamline.model.iterable.SourceReferenceSelectionIterator;
import com.belbelio.streamline.vision.ViRect;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;

/**
 * CodeToolbarDisplayItem class.
 */
public class CodeToolbarDisplayItem extends ToolbarInfoDisplayItem {
    /**
     * Parent
     */
    private CodeTab mOwner;

    /**
     * Create a line item display in the indicated alignment
     *
     * @param alignment the toolbar alignment
     */
    public CodeToolbarDisplayItem(int alignment, CodeTab owner) {
        super(alignment);
        mOwner = owner;
        createFields();
        // Registered only after createFields, so a selection event never finds mDisplay unset.
        mOwner.addSelectionChangedListener(this);
    }

    /*
     * the indicator fields
     */
    private ToolbarInfoDisplayIndicator mDisplay;

    /**
     * Factory method for subclasses to build up their custom item indicators.
     * <p>
     * Results are added to mIndicators.
     */
    @Override
    protected void createFields() {
        mDisplay = new ToolbarInfoDisplayIndicator(this, CodeToolbarDisplayItem_LS.TOTAL, CodeToolbarDisplayItem_LS.TOTAL_TOOLTIP, CodeToolbarDisplayItem_LS.NA);
        mIndicators.add(mDisplay);
        arrangeIndicators();
    }

    /**
     * Arrange all the indicators in the frame to fill the entire space.
     * <p>
     * The default implementation lays out its indicators to fill the width which are aligned to the middle.
     */
    @Override
    protected void arrangeIndicators() {
        // The indicator starts 8 px in, is 15 px tall and sits about the middle: a height of 30
        // gives y = 7. The width never drops below 1, even when the item is under 6 px wide.
        mDisplay.setFrame(new ViRect(8, getBounds().size.height / 2 - 8, Math.max(1, getBounds().size.width - 6), 15));

        setAlignIndicators(true);
    }

    /**
     * Update the item according to the selection
     */
    public void updateSummary(ISelection selection) {
        long samples = 0;
        SourceReferenceSelectionIterator iterator = new SourceReferenceSelectionIterator(selection);
        // Each reference adds only the sample count of its start line.
        for (SourceReference srcRef : iterator)
            samples += srcRef.getSourceFile().getSamples(srcRef.getStartLine());
        // Zero samples, including an empty selection, shows the not-available text. Otherwise the
        // share of total cycles is shown, e.g. 250 of 10,000 gives 2.5.
        if (samples > 0)
            mDisplay.setValue(NumberUtils.format(samples) + "  (" + NumberUtils.formatPercentage(100 * samples / (double) mOwner.getAnalysis().getStateFile().getCycles()) + ')');
        else mDisplay.setValue(CodeToolbarDisplayItem_LS.NA);
    }

    @Override
    public void selectionChanged(SelectionChangedEvent event) {
        updateSummary(event.getSelection());
    }

    @Override
    public void updateSummary() { }
}
