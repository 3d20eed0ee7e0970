package com.belbelio.streamline.widget.selection;

/**
 * The owner of a {@link StdSelection}: told before and after the selection changes, and asked for
 * the object that stands at a selected index.
 */
public interface IStdSelectionOwner
{
    void selectionAboutToChange();

    void selectionDidChange();

    Object getSelectableObjectAtIndex(int _index);
}
