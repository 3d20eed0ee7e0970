package com.belbelio.streamline.widget;

import com.belbelio.utils.Platform;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Device;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;

/**
 * Provides access to standard Streamline fonts as derived from the JFace dialog
 * and editor fonts.
 */
public class Fonts implements IPropertyChangeListener {

	/**
	 * Create an {@link Font} whose height is as close as possible to
	 * <code>pixelHeight</code>, but NEVER more.
	 */
	public static final Font createFontWithPixelHeight(String typeface, int pixelHeight, int style) {
		// Start from a font whose point size equals the requested pixel height
		FontData fd = new FontData(typeface, pixelHeight, style);
		// Each probe size is measured through FontInfo.get, so every size tried stays in its
		// cache.
		Device device = JFaceResources.getDefaultFont().getDevice();
		Font font = new Font(device, fd);
		FontInfo fi = FontInfo.get(font);
		int height = fi.getHeight();

		// Grows the size until the font is too tall, then steps back one. Otherwise it shrinks
		// until the font fits. Each probe font is disposed before the next one is made.
		if (height <= pixelHeight) {
			do {
				fd.setHeight(fd.getHeight() + 1);
				font.dispose();
				font = new Font(device, fd);
				fi = FontInfo.get(font);
			} while (fi.getHeight() <= pixelHeight);
			// We've gone one point too many, so back down
			fd.setHeight(fd.getHeight() - 1);
		} else {
			do {
				fd.setHeight(fd.getHeight() - 1);
				font.dispose();
				font = new Font(device, fd);
				fi = FontInfo.get(font);
			} while (fi.getHeight() > pixelHeight);
		}

		font.dispose();
		// Returns a new font at the size that was found.
		return new Font(device, fd);
	}

	/**
	 * Returns a font identical to the one passed in that has a pixel height as
	 * close to <code>pixelHeight</code> as possible without exceeding it.
	 */
	public static final Font getFontWithPixelHeight(Font font, int pixelHeight) {
		// The key holds the first FontData's name and style plus the requested pixel height. The
		// input font's point size plays no part.
		FontKey key = new FontKey(font, pixelHeight);
		Font ret = null;
		synchronized (EXACT_CACHE) {
			ret = EXACT_CACHE.get(key);
			if (ret == null) {
				ret = createFontWithPixelHeight(key.mName, key.mPixelHeight, key.mStyle);
				EXACT_CACHE.put(key, ret);
			}
		}
		return ret;
	}

	/**
	 * Get a version of a font with the given style, scaled by the given factor.
	 * If the font already has the style and the scale is 1.0, it is returned
	 * unchanged.
	 */
	public static final Font getFontWithStyle(Font font, int style, double scale) {
		// Get the fontdata for the font we were passed
		FontData[] fontData = font.getFontData();

		// If the font's style is what we've been asked for, just return it
		if (scale == 1.0 && Arrays.stream(fontData).allMatch(fd -> fd.getStyle() == style)) {
			return font;
		}

		// Otherwise, modify the font's style
		for (FontData fd : fontData) {
			// Only the BOLD and ITALIC bits of style are kept. Heights round up, so 9 points at
			// 0.75 becomes 7.
			fd.setStyle(style & (SWT.BOLD | SWT.ITALIC));
			fd.setHeight((int) Math.ceil(fd.getHeight() * scale));
		}
		// Convert this to a font
		synchronized (SIMPLE_CACHE) {
			// The cache is keyed on the first FontData after the new style and height are applied.
			Font ret = SIMPLE_CACHE.get(fontData[0]);
			if (ret == null) {
				ret = new Font(font.getDevice(), fontData);
				SIMPLE_CACHE.put(fontData[0], ret);
			}

			// Return it
			return ret;
		}
	}

	/**
	 * Get the normal font
	 */
	public static final synchronized Font getNormal() {
		return NORMAL;
	}

	/**
	 * Get the normal font with SWT.BOLD standout style
	 */
	public static final synchronized Font getNormalStandout() {
		return STANDOUT;
	}

	/**
	 * Get the smaller, normal font
	 */
	public static final synchronized Font getSmall() {
		return SMALL;
	}

	/**
	 * Get the smallest font, two thirds of the normal font
	 */
	public static final Font getTiny() {
		return Fonts.getFontWithStyle(getNormal(), SWT.NORMAL, 2.0 / 3.0);
	}

	/**
	 * Get a version of a font with the given style (SWT.BOLD and/or SWT.ITALIC) at the same size
	 */
	public static final Font getStyledFont(Font font, int style) {
		return Fonts.getFontWithStyle(font, style, 1.0);
	}

	/**
	 * Get the editor font
	 */
	public static final Font getSource() {
		return SOURCE;
	}

	/**
	 * Generates the fonts derived from the dialog font.
	 */
	private static final synchronized void generateDialogFonts() {
		// The small font uses an operating-system dependent scale
		double smallScale = Platform.isWindows() ? 0.875 : 0.75;

		// Get the baseline font to start from based on the dialog font
		Font font = JFaceResources.getDialogFont();

		// Generate the registry fonts
		NORMAL = Fonts.getFontWithStyle(font, SWT.NORMAL, 1.0);
		STANDOUT = Fonts.getFontWithStyle(font, SWT.BOLD, 1.0);
		SMALL = Fonts.getFontWithStyle(font, SWT.NORMAL, smallScale);
	}

	/**
	 * Generates the editor font.
	 */
	private static final synchronized void generateEditorFonts() {

		double smallScale = 0.875;
		SOURCE = Fonts.getFontWithStyle(JFaceResources.getTextFont(), SWT.NORMAL, 0.875);
	}

	private static final Map<FontData, Font> SIMPLE_CACHE = new HashMap<FontData, Font>();

	private static Font NORMAL = null;

	private static Font STANDOUT = null;

	private static Font SMALL = null;

	private static Font SOURCE = null;

	static {
		// The listener is registered before the first generation, so later dialog or text font
		// changes rebuild the fonts. getNormal, getNormalStandout and getSmall share the class
		// lock with generateDialogFonts.
		JFaceResources.getFontRegistry().addListener(new Fonts());
		Fonts.generateDialogFonts();
		Fonts.generateEditorFonts();
	}

	/**
	 * Special hash key class for fonts
	 */
	private static class FontKey {

		FontKey(Font font, int pixelHeight) {
			FontData fontData = font.getFontData()[0];
			mName = fontData.getName();
			mPixelHeight = pixelHeight;
			mStyle = fontData.getStyle();
		}

		@Override
		public final boolean equals(Object obj) {
			if (obj == this) {
				return true;
			}

			if (obj instanceof FontKey) {
				FontKey other = (FontKey) obj;
				return mPixelHeight == other.mPixelHeight
						&& mStyle == other.mStyle
						&& mName.equals(other.mName);
			}

			return false;
		}

		@Override
		public final int hashCode() {
			// Uses the same three fields that equals compares.
			return mName.hashCode() ^ (mPixelHeight << 8) ^ mStyle;
		}

		String mName;
		int mPixelHeight;
		int mStyle;

	}

	private static final Map<FontKey, Font> EXACT_CACHE = new HashMap<FontKey, Font>();

	private Fonts() {
		// Only instantiated as the font registry listener
	}

	@Override
	public final void propertyChange(PropertyChangeEvent event) {
		String key = event.getProperty();
		if (JFaceResources.DIALOG_FONT.equals(key)) {
			Fonts.generateDialogFonts();
		} else if (JFaceResources.TEXT_FONT.equals(key)) {
			Fonts.generateEditorFonts();
		}
	}

}
