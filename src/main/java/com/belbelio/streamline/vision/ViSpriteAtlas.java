package com.belbelio.streamline.vision;

import com.belbelio.streamline.widget.Colors;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.graphics.RGB;

/**
 * A class that represents a sprite atlas, a collection of small bitmaps (sprites) 
 * that are unified into a single larger image file.
 */
public class ViSpriteAtlas
{
	/** The image that contains all of the sprites. */
	private Image mImage;
	private int mSpriteWidth;
	private int mSpriteHeight;
	private int mSpacing;
	
	/** Two-color image data the size of one sprite. */
	private ImageData mSourceData;
	
	/**
	 * Creates a new sprite atlas instance, given a source image and
	 * sprite parameters.
	 *
	 * @param image The image containing a two-dimensional layout of sprites.
	 * @param width The width of each individual sprite in the layout.
	 * @param height The height of each individual sprite in the layout.
	 * @param spacing The spacing, in pixels, between individual sprites.
	 */
	public ViSpriteAtlas(Image image, int width, int height, int spacing)
	{
		mImage = image;
		mSpriteWidth = width;
		mSpriteHeight = height;
		mSpacing = spacing;
		createImageData();
	}
	
	/**
	 * Creates a white/black ImageData of one sprite's size whose
	 * first palette entry (white) is transparent.
	 */
	private void createImageData()
	{
		PaletteData palette = new PaletteData(
			new RGB[] {
				Colors.WHITE,
				Colors.BLACK
			});
		
		// 8-bit pixels index the two-entry palette. Index 0 (white) is drawn transparent.
		mSourceData = new ImageData(spriteWidth(), spriteHeight(), 8, palette);
		mSourceData.transparentPixel = 0;
	}
	
	public Image image() { return mImage; }
	public int spriteWidth() { return mSpriteWidth; }
	public int spriteHeight() { return mSpriteHeight; }
	public int spacing() { return mSpacing; }
	
	/**
	 * @return A rectangle at the origin with the size of a single sprite.
	 */
	public ViRect spriteRect() {
		return new ViRect(0.0, 0.0, spriteWidth(), spriteHeight());	
	}
	
	/**
	 * x and y are a column and a row, not pixels. Each step advances one sprite plus the spacing.
	 * For example, width 16, spacing 2 and column 3 give x = 54.
	 */
	public ViRect getSpriteSourceRect(int x, int y) {
		x *= (mSpriteWidth + mSpacing);
		y *= (mSpriteHeight + mSpacing);
		return new ViRect(x, y, spriteWidth(), spriteHeight());
	}
	
	public void dispose()
	{
		// Disposes the image passed to the constructor, so the atlas owns it.
		mImage.dispose();
	}

}
