/*
 * Hands out shared SWT Color objects from one static cache keyed by an int, so that equal requests
 * return the same instance. Requests by channel values go through create(int,int,int), which keys
 * on RGBUtils.toInt. SWT system colors go through getSystemColor, which keys on the constant with
 * the top bit set and also files the color under its RGB key. Derived colors (lighten, darken,
 * blend, adjust, heat, grayscale) compute an RGB with RGBUtils and then resolve it through the
 * same cache. The theme-aware getters choose between a derived and a fixed value by calling
 * isDarkModeUI.
 */
package com.belbelio.streamline.widget;

import com.belbelio.streamline.application.StreamlinePlugin;
import com.belbelio.streamline.utility.RGBUtils;

import gnu.trove.map.hash.TIntObjectHashMap;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;

public class Colors {
    /**
     * Shared cache for every Color handed out here. It is read and written only inside the two
     * static synchronized methods create(int,int,int) and getSystemColor, which serialize access
     * on the class lock. Because every caller gets the same instance, a caller must not dispose a
     * returned Color.
     */
    private static final TIntObjectHashMap<Color> MAP = new TIntObjectHashMap<Color>();

    public static final @NonNull Color adjust(Color color, float hueAdjustment, float saturationAdjustment,
            float brightnessAdjustment) {
        // Reads the color's RGB, adjusts it through RGBUtils and returns the cached Color for the
        // result, so the Color passed in is left unchanged.
        return create(RGBUtils.adjust(color.getRGB(), hueAdjustment, saturationAdjustment, brightnessAdjustment));
    }

    public static final @NonNull Color adjust(RGB color, float hueAdjustment, float saturationAdjustment,
            float brightnessAdjustment) {
        return create(RGBUtils.adjust(color, hueAdjustment, saturationAdjustment, brightnessAdjustment));
    }

    public static @NonNull Color blend(Color color1, Color color2, int percentage) {
        return create(RGBUtils.blend(color1.getRGB(), color2.getRGB(), percentage));
    }

    public static @NonNull Color blend(RGB color1, RGB color2, int percentage) {
        return create(RGBUtils.blend(color1, color2, percentage));
    }

    /**
     * Unpacks a 0xRRGGBB int. For 0x3061bf this gives red 0x30, green 0x61 and blue 0xbf; bits
     * above bit 23 are masked off and ignored.
     */
    public static @NonNull Color create(int rgb) {
        return create((rgb >> 16) & 0xff, (rgb >> 8) & 0xff, rgb & 0xff);
    }

    /**
     * Returns the cached Color for these channels and creates it on the first request. Channels
     * are expected in 0..255, the range SWT's RGB accepts. The lookup and the insert happen under
     * the class lock, so two threads asking for the same new color cannot both create one.
     */
    public static synchronized @NonNull Color create(int red, int green, int blue) {
        int rgb = RGBUtils.toInt(red, green, blue);
        Color color = MAP.get(rgb);
        if (color == null) {
            Display display = Display.getCurrent();
            // Off the UI thread, Display.getCurrent() is null. This branch only logs a warning and
            // then builds the Color with that null display. getSystemColor differs: it falls back
            // to Display.getDefault().
            if (display == null) {
                warnNonUIThread();
            }
            color = new Color(display, new RGB(red, green, blue));
            MAP.put(rgb, color);
        }
        return color;
    }

    public static @NonNull Color create(RGB rgb) {
        return create(rgb.red, rgb.green, rgb.blue);
    }

    /**
     * Resolves each RGB through the cache in order. Duplicate entries yield the same instance, and
     * an empty argument gives an empty array.
     */
    public static @NonNull Color @NonNull [] create(RGB... rs) {
        @NonNull Color @NonNull [] colors = new Color[rs.length];
        for (int i = 0; i < rs.length; i++) {
            colors[i] = create(rs[i]);
        }
        return colors;
    }

    public static @NonNull Color darken(Color color, int percentage) {
        return create(RGBUtils.darken(color.getRGB(), percentage));
    }

    public static @NonNull Color darken(RGB color, int percentage) {
        return create(RGBUtils.darken(color, percentage));
    }

    public static @NonNull Color getBlack() {
        return getSystemColor(SWT.COLOR_BLACK);
    }

    public static @NonNull Color getBlue() {
        return getSystemColor(SWT.COLOR_BLUE);
    }

    public static @NonNull Color getClusterColor(int cluster) {
        // Uses the absolute value modulo the four cluster colors, so cluster 6 and cluster -6 both
        // map to index 2.
        return CLUSTER_COLORS[(cluster >= 0 ? cluster : -cluster) % CLUSTER_COLORS.length];
    }

    /**
     * Non-negative cores cycle through the eight core colors; for example, core 10 gives index 2.
     * Any negative core gets dark gray.
     */
    public static @NonNull Color getCoreColor(int core) {
        if (core >= 0) {
            return CORE_COLORS[core % CORE_COLORS.length];
        } else {
            return getDarkGray();
        }
    }

    public static @NonNull Color getCyan() {
        return getSystemColor(SWT.COLOR_CYAN);
    }

    public static @NonNull Color getDarkBlue() {
        return getSystemColor(SWT.COLOR_DARK_BLUE);
    }

    public static @NonNull Color getDarkCyan() {
        return getSystemColor(SWT.COLOR_DARK_CYAN);
    }

    public static @NonNull Color getDarkGray() {
        return getSystemColor(SWT.COLOR_DARK_GRAY);
    }

    public static @NonNull Color getDarkGreen() {
        return getSystemColor(SWT.COLOR_DARK_GREEN);
    }

    public static @NonNull Color getDarkMagenta() {
        return getSystemColor(SWT.COLOR_DARK_MAGENTA);
    }

    public static @NonNull Color getDarkRed() {
        return getSystemColor(SWT.COLOR_DARK_RED);
    }

    public static @NonNull Color getDarkYellow() {
        return getSystemColor(SWT.COLOR_DARK_YELLOW);
    }

    public static @NonNull Color getDivider() {
        return getWidgetNormalShadow();
    }

    public static @NonNull Color getGray() {
        return getSystemColor(SWT.COLOR_GRAY);
    }

    public static @NonNull Color getGreen() {
        return getSystemColor(SWT.COLOR_GREEN);
    }

    public static @NonNull Color getInfoBackground() {
        return getSystemColor(SWT.COLOR_INFO_BACKGROUND);
    }

    public static @NonNull Color getInfoForeground() {
        return getSystemColor(SWT.COLOR_INFO_FOREGROUND);
    }

    public static @NonNull Color getInstructionHighlight() {
        // Fixed channel values resolved through the cache, so repeated calls return the same
        // instance.
        return Colors.create(0xd8, 0xff, 0xd8);
    }

    public static @NonNull Color getLink() {
        return getSystemColor(SWT.COLOR_LINK_FOREGROUND);
    }

    public static @NonNull Color getLinkPressed() {
        // The system link color darkened by 50 percent, then cached like any other derived color.
        return darken(getLink(), 50);
    }

    public static @NonNull Color getListBackground() {
        return getSystemColor(SWT.COLOR_LIST_BACKGROUND);
    }

    public static @NonNull Color getListForeground() {
        return getSystemColor(SWT.COLOR_LIST_FOREGROUND);
    }

    public static @NonNull Color getListSelection() {
        return getSystemColor(SWT.COLOR_LIST_SELECTION);
    }

    public static @NonNull Color getListSelectionText() {
        return getSystemColor(SWT.COLOR_LIST_SELECTION_TEXT);
    }

    public static @NonNull Color getMagenta() {
        return getSystemColor(SWT.COLOR_MAGENTA);
    }

    public static @NonNull Color getMarker() {
        return Colors.create(0x33, 0x33, 0x33);
    }

    /**
     * In dark mode the divider is the widget background darkened by 40 percent. Otherwise a fixed
     * light gray is used.
     */
    public static @NonNull Color getOutlineDivider() {
        if (isDarkModeUI()) {
            return darken(getWidgetBackground(), 40);
        } else {
            return Colors.create(0xe0, 0xe0, 0xe0);
        }
    }

    public static @NonNull Color getOutlineHierarchy() {
        return Colors.create(0xaa, 0xaa, 0xaa);
    }

    public static @NonNull Color getPrimaryBanding() {
        return getListBackground();
    }

    public static @NonNull Color getRed() {
        return getSystemColor(SWT.COLOR_RED);
    }

    public static @NonNull Color getSecondaryBanding() {
        // In dark mode the second band is the widget background lightened by 5 percent, set
        // against the list background used for the primary band.
        if (isDarkModeUI()) {
            return lighten(getWidgetBackground(), 5);
        } else {
            return Colors.create(0xe8, 0xf8, 0xff);
        }
    }

    /**
     * Without focus, the selection color is lightened by 50 percent, so an unfocused selection
     * looks paler than a focused one.
     */
    public static @NonNull Color getSelection(boolean hasFocus) {
        Color color = getListSelection();
        if (!hasFocus) {
            color = lighten(color, 50);
        }
        return color;
    }

    public static @NonNull Color getSourceComments() {
        return Colors.create(0x3f, 0x7f, 0x5f);
    }

    public static @NonNull Color getSourceKeywords() {
        return Colors.create(0x7f, 0, 0x55);
    }

    public static @NonNull Color getSourceStrings() {
        return Colors.create(0, 0, 0xa0);
    }

    public static @NonNull Color getText(boolean isSelectedAndFocused) {
        return isSelectedAndFocused ? getListSelectionText() : getListForeground();
    }

    public static @NonNull Color getTitleBackground() {
        return getSystemColor(SWT.COLOR_TITLE_BACKGROUND);
    }

    public static @NonNull Color getTitleBackgroundGradient() {
        return getSystemColor(SWT.COLOR_TITLE_BACKGROUND_GRADIENT);
    }

    public static @NonNull Color getTitleForeground() {
        return getSystemColor(SWT.COLOR_TITLE_FOREGROUND);
    }

    public static @NonNull Color getTitleInactiveBackground() {
        return getSystemColor(SWT.COLOR_TITLE_INACTIVE_BACKGROUND);
    }

    public static @NonNull Color getTitleInactiveBackgroundGradient() {
        return getSystemColor(SWT.COLOR_TITLE_INACTIVE_BACKGROUND_GRADIENT);
    }

    public static @NonNull Color getTitleInactiveForeground() {
        return getSystemColor(SWT.COLOR_TITLE_INACTIVE_FOREGROUND);
    }

    public static @NonNull Color getWhite() {
        return getSystemColor(SWT.COLOR_WHITE);
    }

    public static @NonNull Color getWidgetBackground() {
        return getSystemColor(SWT.COLOR_WIDGET_BACKGROUND);
    }

    public static @NonNull Color getWidgetBorder() {
        return getSystemColor(SWT.COLOR_WIDGET_BORDER);
    }

    public static @NonNull Color getWidgetDarkShadow() {
        return getSystemColor(SWT.COLOR_WIDGET_DARK_SHADOW);
    }

    public static @NonNull Color getWidgetForeground() {
        return getSystemColor(SWT.COLOR_WIDGET_FOREGROUND);
    }

    public static @NonNull Color getWidgetHighlightShadow() {
        return getSystemColor(SWT.COLOR_WIDGET_HIGHLIGHT_SHADOW);
    }

    public static @NonNull Color getWidgetLightShadow() {
        return getSystemColor(SWT.COLOR_WIDGET_LIGHT_SHADOW);
    }

    public static @NonNull Color getWidgetNormalShadow() {
        return getSystemColor(SWT.COLOR_WIDGET_NORMAL_SHADOW);
    }

    public static @NonNull Color getYellow() {
        return getSystemColor(SWT.COLOR_YELLOW);
    }

    public static final Color grayscale(Color color) {
        return create(RGBUtils.grayscale(color.getRGB()));
    }

    public static final Color grayscale(RGB color) {
        return create(RGBUtils.grayscale(color));
    }

    public static @NonNull Color heat(double percentage) {
        return create(RGBUtils.heat(percentage));
    }

    public static boolean isDark(Color color) {
        return RGBUtils.isDark(color.getRGB());
    }

    public static boolean isLight(Color color) {
        return RGBUtils.isLight(color.getRGB());
    }

    /**
     * Returns the difference of the two perceived brightness values. A negative result means the
     * first color is darker, and zero means equal brightness.
     */
    public static int compareBrightness(Color one, Color two) {
        return RGBUtils.perceivedBrightness(one.getRGB()) - RGBUtils.perceivedBrightness(two.getRGB());
    }

    /**
     * Treats the UI as dark when the system widget background is perceived as darker than the
     * widget foreground. getOutlineDivider, getSecondaryBanding, getGrid, getGroupTitle and
     * getFunctionBoxFill branch on this test.
     */
    public static boolean isDarkModeUI() {
        if (compareBrightness(getWidgetBackground(), getWidgetForeground()) < 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * True only when red, green and blue are all equal, as for black, white and every gray.
     */
    public static boolean isMonochrome(Color color) {
        if (color.getRed() == color.getGreen()
                && color.getGreen() == color.getBlue()) {
            return true;
        } else {
            return false;
        }
    }

    public static @NonNull Color lighten(Color color, int percentage) {
        return create(RGBUtils.lighten(color.getRGB(), percentage));
    }

    public static @NonNull Color lighten(RGB color, int percentage) {
        return create(RGBUtils.lighten(color, percentage));
    }

    public static int perceivedBrightness(Color color) {
        return RGBUtils.perceivedBrightness(color.getRGB());
    }

    /**
     * Looks up or fetches the Display's system color for an SWT constant and caches it. After
     * caching under the flagged key, it also stores the same instance under RGBUtils.toInt of its
     * RGB, unless that key is already taken. A later create whose key matches then returns the
     * system color instead of allocating a new one.
     */
    private static synchronized @NonNull Color getSystemColor(int swtSystemColorConstant) {
        // system colors are keyed with the top bit set so they never clash with RGB keys
        Color color = MAP.get(0x80000000 | swtSystemColorConstant);
        if (color == null) {
            Display display = Display.getCurrent();
            // Off the UI thread this warns and falls back to Display.getDefault(), so a system
            // color can still be read.
            if (display == null) {
                warnNonUIThread();
                display = Display.getDefault();
            }
            color = display.getSystemColor(swtSystemColorConstant);
            // An unknown constant yields null from the Display. It is logged and replaced by
            // system red, which is then cached under the unknown constant's key as well.
            if (color == null) {
                StreamlinePlugin.warning("Invalid system color constant: " + swtSystemColorConstant);
                color = display.getSystemColor(SWT.COLOR_RED);
            }
            MAP.put(0x80000000 | swtSystemColorConstant, color);
            final int rgb = RGBUtils.toInt(color.getRGB());
            if (!MAP.contains(rgb)) {
                MAP.put(rgb, color);
            }
        }
        return color;
    }

    static {
        // Runs at class load, before CORE_COLORS and CLUSTER_COLORS are built. It fetches the
        // system colors for constants 1 through 35 so their RGB keys are filed first. It relies on
        // MAP being declared above, because static initializers run in textual order. Its Display
        // calls happen on whichever thread first touches this class.
        for (int i = 1; i < 36; i++) {
            getSystemColor(i);
        }
    }
    /**
     * Eight fixed colors cycled by getCoreColor. They are built through create, so they sit in the
     * shared cache like any other color.
     */
    private static final @NonNull Color @NonNull [] CORE_COLORS = new Color[] {
            create(0x30, 0x61, 0xbf),
            create(0x30, 0xbf, 0x8e),
            create(0x8e, 0x30, 0xbf),
            create(0xbf, 0x76, 0x30),
            create(0xf0, 0xe6, 0x8c),
            create(0x8c, 0xe6, 0xf0),
            create(0xc0, 0, 0xc0),
            create(0x80, 0x80, 0)
    };
    /**
     * Four fixed colors indexed by getClusterColor.
     */
    private static final @NonNull Color @NonNull [] CLUSTER_COLORS = new Color[] {
            create(0xf2, 0, 0),
            create(0xff, 0xe6, 0),
            create(0, 0xf2, 0),
            create(0x3d, 0x3d, 0xf4)
    };

    /**
     * Creates colours for callers that hold a colour factory object.
     */
    public static final class ColorFactory {
        /**
         * Private, so the only instance is COLORS below. Its methods only delegate to the static
         * ones, so its colors come from the same cache.
         */
        private ColorFactory() {
        }

        public @NonNull Color create(RGB rgb) {
            return Colors.create(rgb);
        }

        public @NonNull Color createLighter(Color color, int percentage) {
            return Colors.lighten(color, percentage);
        }
    }

    public static final @NonNull ColorFactory COLORS = new ColorFactory();

    /**
     * Plain RGB values rather than Colors, so they need no Display.
     */
    public static final RGB BLACK = new RGB(0, 0, 0);

    public static final RGB WHITE = new RGB(255, 255, 255);

    public static @NonNull Color getSystemBlack() {
        return getBlack();
    }

    public static @NonNull Color getSystemWhite() {
        return getWhite();
    }

    public static @NonNull Color getSystemGray() {
        return getGray();
    }

    public static @NonNull Color getSystemDarkGray() {
        return getDarkGray();
    }

    public static @NonNull Color getSystemRed() {
        return getRed();
    }

    public static @NonNull Color getSystemDarkRed() {
        return getDarkRed();
    }

    public static @NonNull Color getSystemBlue() {
        return getBlue();
    }

    public static @NonNull Color getSystemCyan() {
        return getCyan();
    }

    public static @NonNull Color getSystemYellow() {
        return getYellow();
    }

    public static @NonNull Color getSystemWidgetBackground() {
        return getWidgetBackground();
    }

    public static @NonNull Color getSystemDivider() {
        return getDivider();
    }

    public static @NonNull Color getSystemSelection(boolean hasFocus) {
        return getSelection(hasFocus);
    }

    public static @NonNull Color getSystemText(boolean isSelectedAndFocused) {
        return getText(isSelectedAndFocused);
    }

    /**
     * The fill of an area being dragged out: the selection colour, lightened.
     */
    public static @NonNull Color getSystemDragFill() {
        return lighten(getListSelection(), 60);
    }

    public static @NonNull Color getProgressBarFill() {
        return getListSelection();
    }

    public static @NonNull Color getGrid() {
        // In dark mode, grid lines are the widget background lightened by 15 percent. Otherwise
        // they use the same fixed light gray as the light-mode outline divider.
        return isDarkModeUI() ? lighten(getWidgetBackground(), 15) : Colors.create(0xe0, 0xe0, 0xe0);
    }

    public static @NonNull Color getGroupTitle() {
        // Dark mode uses the widget foreground; light mode uses the system dark blue.
        return isDarkModeUI() ? getWidgetForeground() : getDarkBlue();
    }

    public static @NonNull Color getNonSelectedGraphLine() {
        return getOutlineHierarchy();
    }

    /**
     * The fill of a function box in the call graph.
     */
    public static @NonNull Color getFunctionBoxFill() {
        return isDarkModeUI() ? lighten(getWidgetBackground(), 10) : Colors.create(0xf0, 0xf4, 0xfc);
    }

    /**
     * @return the heat colour for a percentage from 0 to 100
     */
    public static @NonNull Color getColorForPercentage(double percentage) {
        return heat(percentage);
    }

    /**
     * Unlike lighten, returns an RGB and touches neither the cache nor a Display.
     */
    public static RGB lighter(RGB color, int percentage) {
        return RGBUtils.lighten(color, percentage);
    }

    private Colors() {
    }

    /**
     * Only logs through StreamlinePlugin; the caller goes on creating the color after the warning.
     */
    private static final void warnNonUIThread() {
        StreamlinePlugin
                .warning("Colors should only be created on the UI thread. Use RGB objects instead if you need to create color information on a non-UI thread.");
    }
}
