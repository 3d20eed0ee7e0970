package com.belbelio.streamline.barmancfg.wizard.events;

import com.belbelio.streamline.counterconfig.outline.BaseRowCell;

/**
 * Draws the processor and event rows, events already selected in grey.
 */
public class ProcessorPmuCell extends BaseRowCell {
    public ProcessorPmuCell() {
        super();
    }
}
