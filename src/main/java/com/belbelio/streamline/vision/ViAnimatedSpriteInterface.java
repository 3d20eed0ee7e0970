/*
 * Frame accessors that an animator proxy interpolates; each setter needs a matching getter.
 */
package com.belbelio.streamline.vision;

public interface ViAnimatedSpriteInterface extends ViViewInterface
{
    public int getCurrentFrame();
    
    public void setCurrentFrame(int value);
}
