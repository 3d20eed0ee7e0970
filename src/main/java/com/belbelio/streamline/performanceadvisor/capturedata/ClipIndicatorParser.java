package com.belbelio.streamline.performanceadvisor.capturedata;

/**
 * Parses a clip value: a whole number of milliseconds such as "2500", or a frame number
 * followed by "f" such as "120f". Whitespace is ignored; negative values are refused.
 */
public final class ClipIndicatorParser {

    private ClipIndicatorParser() {
    }

    public static ClipIndicator parse(String _text) throws ClipIndicatorParseException {
        String text = _text.replaceAll("\\s", ""); //$NON-NLS-1$ //$NON-NLS-2$
        ClipIndicator.Kind kind = ClipIndicator.Kind.MILLISECONDS;
        if (text.endsWith("f") || text.endsWith("F")) { //$NON-NLS-1$ //$NON-NLS-2$
            kind = ClipIndicator.Kind.FRAME;
            text = text.substring(0, text.length() - 1);
        }
        if (text.isEmpty() || !text.chars().allMatch(Character::isDigit)) {
            throw new ClipIndicatorParseException("Invalid clip value: " + _text);
        }
        try {
            return new ClipIndicator(kind, Integer.parseInt(text));
        } catch (NumberFormatException e) {
            throw new ClipIndicatorParseException("Invalid clip value: " + _text);
        }
    }
}
