/*
 * Measures a font's vertical metrics in pixels by drawing probe strings in black on a white
 * offscreen image and scanning for the first and last rows that differ from the background. Text
 * widths come from a private GC that holds the font. get builds one instance per distinct first
 * FontData and shares it through a synchronized cache. Height, baseline and extent are then
 * derived from the scanned leading, ascent and descent, while width and character-offset queries
 * go through stringExtent on the measurement GC.
 */
package com.belbelio.streamline.widget;

import com.belbelio.streamline.gcwrapper.GC;
import com.belbelio.streamline.utility.text.TextDrawingState;

import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Device;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Point;

/**
 * Contains information about a font.
 */
public class FontInfo {

    /**
     * Only the first FontData of the font is used as the key. Fonts whose first entries are equal
     * therefore share one instance, measured with whichever Font arrived first. Lookup and
     * insertion happen under a single lock, so each FontData is measured once.
     */
    public static final @NonNull FontInfo get(Font font) {
        FontData fd = font.getFontData()[0];
        FontInfo fi = null;
        synchronized (CACHE) {
            fi = CACHE.get(fd);
            if (fi == null) {
                fi = new FontInfo(font, fd);
                CACHE.put(fd, fi);
            }
        }
        return fi;
    }

    private static final Map<FontData, FontInfo> CACHE = new HashMap<FontData, FontInfo>();

    /**
     * Scans rows downward from 2, because the probes are drawn at y=2. It returns the first row
     * holding a pixel that lacks some bit of the top-left background value, shifted back by 2 so
     * the result is relative to the text origin. Returns 2 when no row has ink.
     */
    private static final int findFirstPixel(ImageData d, int w, int h) {
        int clear = d.getPixel(0, 0);
        for (int y = 2; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int pixel = d.getPixel(x, y);
                if ((pixel & clear) != clear) {
                    return y - 2;
                }
            }
        }
        return 2;
    }

    /**
     * Applies the same ink test, scanning from the bottom row up to row 2. Returns the last inked
     * row relative to the text origin, or h-3 when nothing was drawn.
     */
    private static final int findLastPixel(ImageData d, int w, int h) {
        int clear = d.getPixel(0, 0);
        for (int y = h - 1; y >= 2; y--) {
            for (int x = 0; x < w; x++) {
                int pixel = d.getPixel(x, y);
                if ((pixel & clear) != clear) {
                    return y - 2;
                }
            }
        }
        return h - 3;
    }

    /**
     * The whole image is filled white before drawing, so one image can be reused for a second
     * probe without leftover pixels. The GC and both colors are disposed before the pixels are
     * read back.
     */
    private static final ImageData getImageData(Image img, int w, int h, Font font, String probe) {
        GC bufferGC = new GC(img);
        TextDrawingState.enable(bufferGC);
        Device device = bufferGC.getDevice();
        Color white = new Color(device, 255, 255, 255);
        bufferGC.setBackground(white);
        bufferGC.fillRectangle(0, 0, w, h);
        Color black = new Color(device, 0, 0, 0);
        bufferGC.setForeground(black);
        bufferGC.setFont(font);
        bufferGC.drawString(probe, 2, 2);
        bufferGC.dispose();
        white.dispose();
        black.dispose();

        return img.getImageData();
    }

    private FontData mFontData;
    private int mLeading;
    private int mAscent;
    private int mDescent;
    private double mAverageCharWidth;
    /**
     * Holds this font for stringExtent and font metrics. This class draws nothing on it, so the
     * small backing image size does not matter.
     */
    private GC mMeasurementGC = new GC(new Image(null, 8, 8));

    private FontInfo(Font font, FontData fd) {
        // The average width comes from a new Font built from the FontData, while the pixel probes
        // below draw with the caller's font.
        mMeasurementGC.setFont(new Font(mMeasurementGC.getDevice(), fd));
        mAverageCharWidth = mMeasurementGC.getFontMetrics().getAverageCharacterWidth();
        TextDrawingState.enable(mMeasurementGC);
        mFontData = fd;

        int fontHeight = mFontData.getHeight();
        // The probe image is sized as multiples of the point height; for example, 12 pt gives a
        // 60x48 pixel image.
        int w = fontHeight * 5;
        int h = fontHeight * 4;
        Image img = new Image(null, w, h);
        // "MTyg" spans capital tops and descender bottoms, so its first inked row gives the
        // leading and its last inked row gives the lowest descent.
        ImageData d = getImageData(img, w, h, font, "MTyg");
        mLeading = findFirstPixel(d, w, h);
        int maxDescent = findLastPixel(d, w, h);

        // Text without descenders ends at the baseline
        int baseline = findLastPixel(getImageData(img, w, h, font, "MT"), w, h);
        // Rows are counted inclusively. For example, leading 3, baseline row 12 and maxDescent 15
        // give ascent 1+12-3 = 10 and descent 15-12 = 3, so getHeight returns 16 and getBaseline
        // returns 12.
        mAscent = 1 + baseline - mLeading;
        mDescent = maxDescent - baseline;

        img.dispose();
    }

    /**
     * Gets the number of pixels between the font's baseline and top of the Ascent.
     */
    public final int getAscent() {
        return mAscent;
    }

    public final double getAverageCharWidth() {
        return mAverageCharWidth;
    }

    /**
     * Gets the distance between the top of the leading and the text baseline.
     */
    public final int getBaseline() {
        return mLeading            // Top of leading
                + mAscent - 1; // Baseline
    }

    /**
     * Gets the character index closest to the given x position.
     */
    public final int getCharOffset(String s, int x) {
        // Walks prefixes of growing length and compares x with the midpoint between consecutive
        // prefix widths: at or left of the midpoint snaps to the earlier boundary, right of it to
        // the later one. With "ab" at prefix widths 6 and 12, x=2 gives 0, x=5 gives 1, x=6 gives
        // 1, and x>=12 leaves the loop and returns 2.
        if (x <= 0) {
            return 0;
        }
        int len = s.length();
        if (len > 0) {
            int prev = 0;
            for (int i = 1; i <= len; i++) {
                String sub = s.substring(0, i);
                int nextX = getWidth(sub);
                int pivotX = prev + (nextX - prev) / 2;
                if (x >= prev && x <= pivotX) {
                    return i - 1;
                } else if (x < nextX && x > pivotX) {
                    return i;
                }
                prev = nextX;
            }
        }
        return len;
    }

    /**
     * Gets the number of pixels between the font's baseline and the bottom of the descent.
     */
    public final int getDescent() {
        return mDescent;
    }

    /**
     * Returns the Point containing the x and y extent of the given text.
     */
    public final Point getExtent(String text) {
        // A null text measures as 0x0.
        if (text == null) {
            return new Point(0, 0);
        }

        // lineBreak starts true, so a leading newline counts as an empty line. A newline directly
        // after text only ends that line, while each further newline adds an empty line. For
        // example, "a\n\nb" gives three line heights and "a\n" gives one.
        boolean lineBreak = true;
        int w = 0;
        int h = 0;
        int lineHeight = getHeight();
        for (StringTokenizer tok = new StringTokenizer(text, "\n", true); tok.hasMoreTokens();) {
            String t = tok.nextToken();
            if (t.equals("\n")) {
                if (lineBreak == true) {
                    h += lineHeight;
                } else {
                    lineBreak = true;
                }
            } else {
                lineBreak = false;
                h += lineHeight;
                // The extent's width is that of the widest line.
                int tw = getWidth(t);
                if (tw > w) {
                    w = tw;
                }
            }
        }

        return new Point(w, h);
    }

    /**
     * Gets the height of the font according to this {@link FontInfo} collector.
     */
    public final int getHeight() {
        return mLeading            // Top of leading
                + mAscent + mDescent;
    }

    /**
     * Returns the leading value of this font.
     */
    public final int getLeading() {
        return mLeading;
    }

    /**
     * Returns the maximum width of a character.
     */
    public final int getMaxWidth() {
        // Takes the width of "M" as the maximum character width.
        return getWidth("M");
    }

    /**
     * Returns a {@link GC} that belongs to this {@link FontInfo} for measurement purposes only.
     */
    public final GC getMeasurementGC() {
        return mMeasurementGC;
    }

    /**
     * Returns the width of the given text according to this font.
     */
    public final int getWidth(String text) {
        // Measured through the measurement GC, so the result uses the Font built from this
        // instance's FontData.
        return mMeasurementGC.stringExtent(text).x;
    }

    @Override
    public final String toString() {
        StringBuilder buf = new StringBuilder();
        buf.append("FontInfo[name: ");
        buf.append(mFontData.getName());
        buf.append(", point size: ");
        buf.append(mFontData.getHeight());
        buf.append(", style: ");
        buf.append(mFontData.getStyle());
        buf.append(", leading: ");
        buf.append(mLeading);
        buf.append(", ascent: ");
        buf.append(mAscent);
        buf.append(", descent: ");
        buf.append(mDescent);
        buf.append(", baseline: ");
        buf.append(getBaseline());
        buf.append(", height: ");
        buf.append(getHeight());
        buf.append(", maximum character width: ");
        buf.append(getMaxWidth());
        buf.append("]");
        return buf.toString();
    }
}
