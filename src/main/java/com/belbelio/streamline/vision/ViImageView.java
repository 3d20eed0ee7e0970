/*
 * A view whose drawing consists of passing its stored SWT image to drawImage. The image is only
 * referenced and is set through setImage. The constructors that take just a parent view skip init.
 */
package com.belbelio.streamline.vision;

import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;

public class ViImageView extends ViView {
    // Variables
    protected Image mImage;

    // Initializers
    public ViImageView() {
        super();
        
        init();
    }
    
    public ViImageView(ViRect rect) {
        super();
        
        init(rect);        
    }
    
    public ViImageView(ViView parentView) {
        super(parentView);
    }

    public ViImageView(ViView parentView, ViRect rect) {
        super(parentView);
        
        init(rect);
    }

    // Accessors
    public Image image() {
        return mImage;
    }

    public void setImage(Image image) {
        mImage = image;
    }

    // Drawing
    @Override
    public void draw(GC gc, ViRect dirtyRect) {
        drawImage(gc, mImage);
    }    
}
