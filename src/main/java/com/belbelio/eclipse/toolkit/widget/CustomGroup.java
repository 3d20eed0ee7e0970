package com.belbelio.eclipse.toolkit.widget;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

/**
 * A titled group: a header row for the title controls above a panel for the content, separated
 * by a {@link Divider}.
 */
public class CustomGroup extends Composite
{
    private final Composite mHeader;
    private final Composite mPanel;

    public CustomGroup(Composite _parent)
    {
        super(_parent, SWT.NONE);
        GridLayoutFactory.fillDefaults().spacing(0, 0).applyTo(this);
        mHeader = new Composite(this, SWT.NONE);
        GridLayoutFactory.fillDefaults().numColumns(1).margins(4, 2).applyTo(mHeader);
        GridDataFactory.fillDefaults().grab(true, false).applyTo(mHeader);
        Divider divider = new Divider(this, false);
        GridDataFactory.fillDefaults().grab(true, false).applyTo(divider);
        mPanel = new Composite(this, SWT.NONE);
        GridDataFactory.fillDefaults().grab(true, true).applyTo(mPanel);
    }

    /**
     * @return the composite to put the title controls in
     */
    public Composite getHeader()
    {
        return mHeader;
    }

    /**
     * @return the composite to put the content in
     */
    public Composite getPanel()
    {
        return mPanel;
    }
}
