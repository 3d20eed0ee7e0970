package com.belbelio.streamline.editortabs.callgraph;

import java.util.HashMap;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.widgets.Display;

/**
 * The dot at the end of a call line of the call graph. All dots have the same size; the more
 * calls a line stands for, the more of the dot is filled: an outlined ring for one call, a full
 * disc for 100 calls or more.
 */
public class Dot {
	/** Dots for 0 to 100 calls. */
	public static final int COUNT = 101;
	private static final int SIZE = 9;
	private static final HashMap<Color, Dot[]> DOT_MAP = new HashMap<Color, Dot[]>();

	/**
	 * @return the dots in the given colour, indexed by the number of calls (0 to 100)
	 */
	public static Dot[] get(Color color) {
		Dot[] dots = DOT_MAP.get(color);
		if (dots == null) {
			dots = new Dot[COUNT];
			for (int i = 0; i < COUNT; i++) {
				dots[i] = new Dot(color, i);
			}
			DOT_MAP.put(color, dots);
		}
		return dots;
	}

	private final Image mImage;

	private Dot(Color color, int calls) {
		final int rgb = (color.getRed() << 16) | (color.getGreen() << 8) | color.getBlue();
		final ImageData imageData = new ImageData(SIZE, SIZE, 32, new PaletteData(0xFF0000, 0x00FF00, 0x0000FF));
		final double outer = SIZE / 2.0;
		// The filled part grows with the logarithm of the count: 1 call fills the ring only,
		// 100 fill the whole dot.
		final double fill = (calls <= 1) ? 0.0 : Math.min(1.0, Math.log10(calls) / 2.0);
		final double inner = (outer - 1.5) * fill;
		for (int y = 0; y < SIZE; y++) {
			for (int x = 0; x < SIZE; x++) {
				final double dx = x + 0.5 - outer;
				final double dy = y + 0.5 - outer;
				final double r = Math.sqrt(dx * dx + dy * dy);
				imageData.setPixel(x, y, rgb);
				final boolean ring = (r <= outer) && (r >= outer - 1.5);
				final boolean filled = r <= inner;
				imageData.setAlpha(x, y, (ring || filled) ? 255 : 0);
			}
		}
		mImage = new Image(Display.getCurrent(), imageData);
	}

	public Image getImage() {
		return mImage;
	}

	public int getWidth() {
		return SIZE;
	}

	public int getHeight() {
		return SIZE;
	}
}
