/*
 * Holds the settings of one chart series (name, expression, description, color and units) and
 * reads or writes them as attributes of a single series XML element. reset sets empty strings and
 * the default color, and both the constructor and load start from it, so every field has a value
 * before any attributes are applied. The color is one RGB object that the setters change in place,
 * which is why clone builds a new one. matches compares field values, not object identity.
 */
package com.belbelio.streamline.model.timeline;

import com.belbelio.eclipse.toolkit.utility.RGBUtils;
import com.belbelio.eclipse.toolkit.utility.io.XMLGenerator;
import com.belbelio.eclipse.toolkit.utility.io.XMLParser;

import java.io.IOException;

import org.eclipse.swt.graphics.RGB;

public class SeriesConfig implements Cloneable {
    public static final String TAG = "series";

    private static final String ATTR_NAME = "name";
    private static final String ATTR_EXPRESSION = "expression";
    private static final String ATTR_DESCRIPTION = "description";
    private static final String ATTR_COLOR = "color";
    private static final String ATTR_UNITS = "units";

    private static final String DEFAULT_COLOR = "white";

    private String          mName;
    private String          mExpression;
    private String          mDescription;
    private RGB             mRGB;
    private String          mUnits;

    public SeriesConfig() {
        reset();
    }

    @Override
    public SeriesConfig clone() {
        SeriesConfig copy = new SeriesConfig();
        copy.mName = mName;
        copy.mExpression = mExpression;
        copy.mDescription = mDescription;
        // A new RGB is needed because the setColor methods write into mRGB in place. If the object
        // were shared, a color change on the copy would also change the original.
        copy.mRGB = new RGB(mRGB.red, mRGB.green, mRGB.blue);
        copy.mUnits = mUnits;
        return copy;
    }

    /**
     * @return
     *         <code>true</code> if the series matches the same configuration
     */
    public boolean matches(SeriesConfig cfg) {
        // Strings are compared with equals and the color with RGB equals, so two separate objects
        // holding the same values match.
        return mName.equals(cfg.mName)
                && mExpression.equals(cfg.mExpression)
                && mDescription.equals(cfg.mDescription)
                && mRGB.equals(cfg.mRGB)
                && mUnits.equals(cfg.mUnits);
    }

    public void reset() {
        mName = "";
        mExpression = "";
        mDescription = "";
        // The default color name is decoded on every reset, so each instance gets its own RGB
        // object.
        mRGB = RGBUtils.decode(DEFAULT_COLOR);
        mUnits = "";
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getExpression() {
        return mExpression;
    }

    public void setExpression(String expression) {
        mExpression = expression;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    public String getUnits() {
        return mUnits;
    }

    public void setUnits(String units) {
        mUnits = units;
    }

    public RGB getColor() {
        return mRGB;
    }

    public void setColor(RGB color) {
        // The three components are copied into the existing RGB instead of keeping the argument,
        // so later changes to the caller's object do not reach this series.
        setColor(color.red, color.green, color.blue);
    }

    public void setColor(String color) {
        // The decoded RGB is used only for its components, through the overload above.
        setColor(RGBUtils.decode(color));
    }

    public void setColor(int r, int g, int b) {
        mRGB.red = r;
        mRGB.green = g;
        mRGB.blue = b;
    }

    /**
     * Loads the series configuration from the supplied input stream. It is
     * assumed that a start element of name {@link #TAG} has already been
     * consumed.
     *
     * @param in
     *            a non-<code>null</code> input stream.
     */
    public void load(XMLParser in) throws IOException {
        reset();
        mName = in.getAttribute(ATTR_NAME, "");
        mExpression = in.getAttribute(ATTR_EXPRESSION, "");
        mDescription = in.getAttribute(ATTR_DESCRIPTION, "");
        // The color is decoded into the existing mRGB; a missing attribute falls back to the
        // default color name.
        RGBUtils.decode(in.getAttribute(ATTR_COLOR, DEFAULT_COLOR), mRGB);
        mUnits = in.getAttribute(ATTR_UNITS, "");

        // Skip the rest of this element
        in.skip();
    }

    /**
     * Saves a series configuration to the supplied output stream.
     *
     * @param out
     *            a non-<code>null</code> output stream.
     */
    public void save(XMLGenerator out) throws IOException {
        // An empty tag is used because a series has no child elements and everything it holds goes
        // into attributes.
        out.startEmptyTag(TAG);
        out.addAttribute(ATTR_NAME, mName);
        out.addAttribute(ATTR_EXPRESSION, mExpression);
        out.addAttribute(ATTR_DESCRIPTION, mDescription);
        out.addAttribute(ATTR_COLOR, RGBUtils.encode(mRGB));
        // Units are written through addAttributeNotEmpty, unlike the other four attributes; when
        // reading, a missing units attribute loads as an empty string.
        out.addAttributeNotEmpty(ATTR_UNITS, mUnits);
    }
}
