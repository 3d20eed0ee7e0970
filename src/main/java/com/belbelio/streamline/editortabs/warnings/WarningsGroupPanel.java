/*
 * Builds one group of the warnings pop-up as a two-column grid. The constructor adds the type's
 * icon and standout title as the first row. Each addWarning call then appends a row with an empty
 * first cell and a wrapping text label, so every warning's text lines up under the title.
 * Backgrounds follow the parent's so the group blends into the pop-up.
 */
package com.belbelio.streamline.editortabs.warnings;

import com.belbelio.streamline.hacks.ControlHacks;
import com.belbelio.streamline.model.warnings.WarningItem;
import com.belbelio.streamline.model.warnings.Warnings.WarningType;
import com.belbelio.streamline.widget.Colors;
import com.belbelio.streamline.widget.Fonts;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * The warnings of one type in the warnings pop-up: the type's title, then each warning's title and
 * description.
 */
public class WarningsGroupPanel extends Composite
{
    /**
     * Width hint in pixels for the warning text. With SWT.WRAP, longer text breaks onto more lines
     * instead of widening the pop-up.
     */
    private static final int WRAP_WIDTH = 400;

    public WarningsGroupPanel(final Composite _parent, final WarningType _type)
    {
        super(_parent, SWT.NONE);
        ControlHacks.setBackground(this, _parent.getBackground());
        GridLayoutFactory.fillDefaults().numColumns(2).margins(6, 4).spacing(6, 2).applyTo(this);

        final Label icon = new Label(this, SWT.NONE);
        ControlHacks.setBackground(icon, _parent.getBackground());
        final Image image = _type.icon();
        // A type without an icon still gets the empty label, which keeps the title in the second
        // column.
        if (image != null)
        {
            icon.setImage(image);
        }
        final Label title = new Label(this, SWT.NONE);
        ControlHacks.setBackground(title, _parent.getBackground());
        title.setFont(Fonts.getNormalStandout());
        title.setText(_type.title());
        GridDataFactory.fillDefaults().grab(true, false).applyTo(title);
    }

    /** Adds a warning under the group's title. */
    public void addWarning(final WarningItem _warning)
    {
        // Empty filler for the icon column, so the text lands in the second column under the
        // title.
        new Label(this, SWT.NONE).setBackground(getBackground());
        final Label text = new Label(this, SWT.WRAP);
        ControlHacks.setBackground(text, getBackground());
        text.setForeground(Colors.getListForeground());
        final String title = _warning.getTitle();
        final String description = _warning.getDescription();
        final StringBuilder buffer = new StringBuilder();
        // A null or empty title or description is skipped, and the newline goes only between two
        // present parts. For example, title "A" and description "B" give "A\nB", a description
        // alone gives "B", and neither gives an empty label.
        if ((title != null) && !title.isEmpty())
        {
            buffer.append(title);
        }
        if ((description != null) && !description.isEmpty())
        {
            if (buffer.length() > 0)
            {
                buffer.append('\n');
            }
            buffer.append(description);
        }
        text.setText(buffer.toString());
        GridDataFactory.fillDefaults().grab(true, false).hint(WRAP_WIDTH, SWT.DEFAULT).applyTo(text);
    }
}
