package com.belbelio.streamline.editortabs.callgraph;

import java.util.HashMap;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.widgets.Display;

/**
 * Represents an arrow head (the triangle shape that connects to a function box).
 */
public class ArrowHead {
	/**
	 * Arrow heads cached by color (first level) and direction (second level).
	 */
	private static final HashMap<Color, ArrowHead[]> LARGE_ARROWHEAD_MAP = new HashMap<Color, ArrowHead[]>();
	/**
	 * Each color and size gets one set of three images, built on first use and then returned for
	 * every later call.
	 */
	private static final HashMap<Color, ArrowHead[]> SMALL_ARROWHEAD_MAP = new HashMap<Color, ArrowHead[]>();

	public enum Direction {
		RIGHT, LEFT, UP
	}

	/**
	 * Returns the arrowhead images for the specified color.
	 *
	 * @param color The color of the arrow head.
	 * @return An array of arrowheads, indexed by the ordinals of Direction.RIGHT,
	 *         Direction.LEFT and Direction.UP.
	 */
	public static ArrowHead[] getLarge(Color color) {
		return get(color, LARGE_ARROWHEAD_MAP, false);
	}

	/**
	 * Returns the small arrowhead images for the specified color.
	 *
	 * @param color The color of the arrow head.
	 * @return An array of small arrowheads, indexed by the ordinals of
	 *         Direction.RIGHT, Direction.LEFT and Direction.UP.
	 */
	public static ArrowHead[] getSmall(Color color) {
		return get(color, SMALL_ARROWHEAD_MAP, true);
	}

	/**
	 * @return arrow head images, either small or large depending on if the input
	 *         map parameter is the small or large.
	 */
	private static ArrowHead[] get(Color color, HashMap<Color, ArrowHead[]> map, boolean small) {
		ArrowHead[] arrowHeads = map.get(color);
		if (arrowHeads == null) {
			// The array length 3 matches the number of Direction values, and the array is indexed
			// by ordinal, so adding a direction means growing it.
			arrowHeads = new ArrowHead[3];
			arrowHeads[Direction.RIGHT.ordinal()] = (new ArrowHead(color, Direction.RIGHT, small));
			arrowHeads[Direction.LEFT.ordinal()] = (new ArrowHead(color, Direction.LEFT, small));
			arrowHeads[Direction.UP.ordinal()] = (new ArrowHead(color, Direction.UP, small));

			map.put(color, arrowHeads);
		}
		return arrowHeads;
	}

	/**
	 * Shapes are drawn pointing right. Each inner array is a row (y) and each entry is a column
	 * (x). A 1 is an opaque pixel in the arrow color and a 0 is transparent. The large shape is 10
	 * wide and 7 tall.
	 */
	private static final int[][] ARROW_HEAD = new int[][] {
			//@formatter:off
			new int[] { 1, 1, 0, 0, 0, 0, 0, 0, 0, 0 },
			new int[] { 1, 1, 1, 1, 1, 0, 0, 0, 0, 0 },
			new int[] { 1, 1, 1, 1, 1, 1, 1, 1, 0, 0 },
			new int[] { 1, 1, 1, 1, 1, 1, 1, 1, 1, 1 },
			new int[] { 1, 1, 1, 1, 1, 1, 1, 1, 0, 0 },
			new int[] { 1, 1, 1, 1, 1, 0, 0, 0, 0, 0 },
			new int[] { 1, 1, 0, 0, 0, 0, 0, 0, 0, 0 }
			//@formatter:on
	};

	private static final int[][] ARROW_HEAD_SMALL = new int[][] {
			//@formatter:off
			new int[] { 1, 1, 1, 0, 0, 0, 0, 0 }, 
			new int[] { 1, 1, 1, 1, 1, 1, 0, 0 }, 
			new int[] { 1, 1, 1, 1, 1, 1, 1, 1 }, 
			new int[] { 1, 1, 1, 1, 1, 1, 0, 0 }, 
			new int [] { 1, 1, 1, 0, 0, 0, 0, 0 }
			//@formatter:on
	};

	// Private Members
	private Image mImage;
	private int mWidth;
	private int mHeight;

	/**
	 * Constructor
	 */
	private ArrowHead(Color color, Direction direction, boolean small) {
		// Packs the color as 0xRRGGBB to match the red, green and blue masks of the palette below.
		int rgb = (color.getRed() << 16) | (color.getGreen() << 8) | color.getBlue();

		int[][] shape = small ? ARROW_HEAD_SMALL : ARROW_HEAD;

		// UP turns the shape by a quarter, so width and height swap: the large arrow becomes 7
		// wide and 10 tall.
		if (direction == Direction.RIGHT || direction == Direction.LEFT) {
			mWidth = shape[0].length;
			mHeight = shape.length;
		} else { // Direction.UP
			mWidth = shape.length;
			mHeight = shape[0].length;
		}

		final PaletteData palette = new PaletteData(0xFF0000, 0x00FF00, 0x0000FF);
		ImageData imageData = new ImageData(mWidth, mHeight, 32, palette);

		for (int y = 0; y < mHeight; y++) {
			for (int x = 0; x < mWidth; x++) {
				int shapePixel;
				switch (direction) {
				case RIGHT:
					shapePixel = shape[y][x];
					break;
				case LEFT:
					shapePixel = shape[y][mWidth - x - 1];
					break;
				case UP:
					// UP reads the shape transposed, with y flipped. At y = 0 it reads the shape's
					// last column, so the tip ends up at the top.
					shapePixel = shape[x][mHeight - y - 1];
					break;
				default:
					shapePixel = shape[y][x];
					break;
				}

				if (shapePixel == 0) {
					// Transparent pixels keep their default pixel value and only get alpha 0.
					imageData.setAlpha(x, y, 0);
				} else {
					imageData.setPixel(x, y, rgb);
					imageData.setAlpha(x, y, 255);
				}
			}
		}

		// Display.getCurrent() returns null off the SWT UI thread, so the first request for a
		// color has to come from that thread.
		mImage = new Image(Display.getCurrent(), imageData);
	}

	/**
	 * @return The arrow head's width.
	 */
	public int getWidth() {
		return mWidth;
	}

	/**
	 * @return The arrow head's height.
	 */
	public int getHeight() {
		return mHeight;
	}

	/**
	 * @return The arrow head's image.
	 */
	public Image getImage() {
		return mImage;
	}
}
