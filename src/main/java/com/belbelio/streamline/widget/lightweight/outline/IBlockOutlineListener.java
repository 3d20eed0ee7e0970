package com.belbelio.streamline.widget.lightweight.outline;

/**
 * Hears requests and changes from a {@link BlockOutline}.
 */
public interface IBlockOutlineListener
{
    void selectionChanged(BlockOutline _outline);

    void openSelectionRequested(BlockOutline _outline);

    void deleteSelectionRequested(BlockOutline _outline);

    void editorChanged(BlockOutline _outline);
}
