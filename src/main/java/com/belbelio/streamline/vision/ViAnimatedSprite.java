package com.belbelio.streamline.vision;

import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;

/**
 * A timing-mapped sprite for BW Vision
 */
public class ViAnimatedSprite extends ViView implements ViAnimatedSpriteInterface
{
    /**
     * Frames run along a row of the atlas. mCurrentFrame picks the column and mY picks the row.
     */
    private		int			mFrameCount = 0;
    private		int			mCurrentFrame = 0;
    private		int			mY 	= 0;
    
    //AnimatedSprite implementation
    private		ViSpriteAtlas		mSpriteAtlas;
      
    /**
     * The destination is always one tile in size. Only its origin moves, through setOffset, and
     * draw ignores the inRect it is given.
     */
    private		ViRect			outputRect;
    
    /*
     * @param image=The SWT image for the sprite atlas
     * @param spriteWidth=The width of an individual sprite tile
     * @param spriteHeight=The height of an indivial sprite tile
     * @param spacing=The horizontal spacing between columns
     * @param rowNumber=The row number of the first sprite in the atlas - zero index
     * @param frameCount=The number of frames in the animation
     */
    public ViAnimatedSprite(ViView hostView, final ViRect frame, final Image image, int spriteWidth, int spriteHeight, int spacing,
	    int rowNumber, int frameCount)
	{
	    super(hostView);
	    init(frame);
	    
	    setFrameCount(frameCount);
	    
	    //Set up the base spriate atlas
	    mSpriteAtlas = new ViSpriteAtlas(image, spriteWidth, spriteHeight, spacing);
	    // rowNumber is zero-based and is kept as the atlas row for every frame.
	    setY(rowNumber);
	    
	    outputRect = new ViRect(0.0, 0.0, spriteWidth, spriteHeight);
	}
    
    
    /**
     * Does the animation frame by frame, forwards or backwards
     * @param use_forward - true to run from the first frame to the last, false for the reverse
     */
    public void animate(boolean use_forward)
	{
	    if (use_forward)
		{
		    // The view jumps to the start frame before the target is set on the animator, because
		    // the animator reads its start value back through getCurrentFrame.
		    setCurrentFrame(0);
		    animator().setCurrentFrame(frameCount() - 1);
		}
	    else
		{
		    setCurrentFrame(frameCount() - 1);
		    animator().setCurrentFrame(0);
		}
	}

    /**
     * Does the animation, frame by frame, using percentage position 0 = first 100% = last
     */
    public void animate(double animation_position)
	{
	    // The result is truncated. With 9 frames, 0.5 gives frame 4 and 0.99 gives frame 7, so
	    // only 1.0 reaches the last frame.
	    animator().setCurrentFrame((int)((frameCount() - 1)*animation_position));
	}
    
    public void draw(GC gc, ViRect inRect)
	{
	    drawImage(gc, mSpriteAtlas.image(), mSpriteAtlas.getSpriteSourceRect(getCurrentFrame(), getY()), 
		outputRect);
	}
    
    public ViAnimatedSpriteInterface animator()
    {
	// This cast holds only if the base animator proxy implements ViAnimatedSpriteInterface.
	return (ViAnimatedSpriteInterface)super.animator();
    }
    
    public int frameCount() 
	{ 
	    return mFrameCount; 
	}
    public void setFrameCount(int value) 
	{ 
	    mFrameCount = value; 
	}
    
    public int getCurrentFrame() 
	{ 
	    return mCurrentFrame; 
	}
    public void setCurrentFrame(int value) 
	{
	    // Negative frames clamp to 0. There is no upper bound against frameCount.
	    if (value < 0)
		value = 0;
	    mCurrentFrame = value; 
	}
    
    public int getY()
	{
	    return mY;
	}
    public void setY(int y)
	{
	    mY = y;
	}
    
    public void setOffset(double x, double y)
	{
	    outputRect.point.x = x;
	    outputRect.point.y = y;
	}
}
