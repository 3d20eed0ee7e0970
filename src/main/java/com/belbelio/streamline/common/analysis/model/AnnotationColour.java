package com.belbelio.streamline.common.analysis.model;

/**
 * The colour word of an annotation, and what it asks for: a colour of its own, one of the four
 * palette colours, or the next colour of the rotation.
 */
public final class AnnotationColour
{
    /** What a colour word asks for. */
    public enum AnnotationColourClassification
    {
        /** No colour: the next colour of the rotation. */
        ROTATE,
        /** Palette colour 0 to 3, from a top byte of 1 to 4 with no colour below it. */
        TEMPLATE_0,
        TEMPLATE_1,
        TEMPLATE_2,
        TEMPLATE_3,
        /** A top byte with no colour below it that names no palette entry: the default colour. */
        DEFAULT,
        /** A colour given in the low 24 bits, as 0xRRGGBB. */
        RGB;
    }

    /** The four palette colours, as 0xRRGGBB, chosen to read well on a dark background. */
    public static final int[] DARK_COLOR_PALETTE = { 0x4f9de8, 0xe8a33d, 0x6cc46c, 0xd96ad9 };

    private final int m_colour;

    public AnnotationColour(int _colour)
    {
        m_colour = _colour;
    }

    public static AnnotationColourClassification classify(int _colour)
    {
        if (_colour == 0)
        {
            return AnnotationColourClassification.ROTATE;
        }
        if ((_colour & 0xffffff) == 0)
        {
            switch ((_colour >>> 24) & 0xff)
            {
                case 1:
                    return AnnotationColourClassification.TEMPLATE_0;
                case 2:
                    return AnnotationColourClassification.TEMPLATE_1;
                case 3:
                    return AnnotationColourClassification.TEMPLATE_2;
                case 4:
                    return AnnotationColourClassification.TEMPLATE_3;
                default:
                    return AnnotationColourClassification.DEFAULT;
            }
        }
        return AnnotationColourClassification.RGB;
    }

    public AnnotationColourClassification getClassification()
    {
        return classify(m_colour);
    }

    /** The colour as 0xRRGGBB when the word gives one, else null. */
    public Integer mapCounterColour()
    {
        return getClassification() == AnnotationColourClassification.RGB ? Integer.valueOf(m_colour & 0xffffff) : null;
    }
}
