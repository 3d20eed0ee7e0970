/*
 * Lets a listener handle the outline callbacks with the non-generic Outline type. Each default
 * method of the generic interface casts its outline argument to Outline and forwards it to the
 * abstract method of the same name. An outline of any other class makes the cast throw
 * ClassCastException.
 */
package com.belbelio.eclipse.toolkit.widget.outline;

import com.belbelio.streamline.widget.outline.IOutlineListener;

/**
 * Hears an {@link Outline}'s selection, open, delete and edit requests.
 */
public interface OutlineListener extends IOutlineListener<Column>
{
    /**
     * Implementers supply these four abstract methods, and the generic defaults below forward to
     * them.
     */
    void selectionChanged(Outline _outline);

    void openSelectionRequested(Outline _outline);

    void deleteSelectionRequested(Outline _outline);

    void editorChanged(Outline _outline);

    @Override
    default void selectionChanged(com.belbelio.streamline.widget.outline.Outline<Column> _outline)
    {
        selectionChanged((Outline) _outline);
    }

    @Override
    default void openSelectionRequested(com.belbelio.streamline.widget.outline.Outline<Column> _outline)
    {
        openSelectionRequested((Outline) _outline);
    }

    @Override
    default void deleteSelectionRequested(com.belbelio.streamline.widget.outline.Outline<Column> _outline)
    {
        deleteSelectionRequested((Outline) _outline);
    }

    @Override
    default void editorChanged(com.belbelio.streamline.widget.outline.Outline<Column> _outline)
    {
        editorChanged((Outline) _outline);
    }
}
