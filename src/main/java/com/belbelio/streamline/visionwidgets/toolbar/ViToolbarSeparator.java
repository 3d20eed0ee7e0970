/*
 * Gives a toolbar item a fixed size as a gap between items, defaulting to 5 by 28.
 */
package com.belbelio.streamline.visionwidgets.toolbar;

import com.belbelio.streamline.vision.ViSize;

public class ViToolbarSeparator extends ViToolbarItem {
    private static final ViSize DEFAULT_SIZE=new ViSize(5,28);
    /**
     * Shares the static default until a width is given.
     */
    private ViSize mSize=DEFAULT_SIZE;
    public ViToolbarSeparator() {}
    public ViToolbarSeparator(int alignment) {
        super();
        setAlignment(alignment);
    }

    public ViToolbarSeparator(double width) {
        super();
        // Cloned first so that setting the width does not change the shared DEFAULT_SIZE seen by
        // other separators.
        mSize=mSize.clone();
        mSize.width=width;
    }
    public ViToolbarSeparator(double width,int alignment) {
        this(width);
        setAlignment(alignment);
    }
    
    @Override
    public ViSize defaultSize() { return mSize; }
}
