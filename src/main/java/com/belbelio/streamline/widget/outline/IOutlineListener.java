package com.belbelio.streamline.widget.outline;

/**
 * Hears requests and changes from an {@link Outline}.
 *
 * @param <C> the column type
 */
public interface IOutlineListener<C extends Column<C>>
{
    void selectionChanged(Outline<C> _outline);

    void openSelectionRequested(Outline<C> _outline);

    void deleteSelectionRequested(Outline<C> _outline);

    void editorChanged(Outline<C> _outline);
}
