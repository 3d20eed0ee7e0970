package com.belbelio.streamline.common.model.chart;

/**
 * Makes the aliases by which expressions refer to generated series. An alias holds only
 * letters, digits and underscores, so it is also usable as a file name.
 */
public final class SeriesAliasUtils
{
    private SeriesAliasUtils()
    {
    }

    /** The alias of series _name of chart _category, e.g. "CPU_Activity_User". */
    public static String createAlias(String _category, String _name)
    {
        return toIdentifier(_category + '_' + _name);
    }

    /** The alias of series _name of chart _category for cluster _clusterIndex, e.g. "CPU_Activity_User_1". */
    public static String createAlias(String _category, String _name, int _clusterIndex)
    {
        return createAlias(_category, _name) + '_' + _clusterIndex;
    }

    private static String toIdentifier(String _text)
    {
        final StringBuilder result = new StringBuilder(_text.length());
        for (int i = 0; i < _text.length(); i++)
        {
            final char c = _text.charAt(i);
            result.append(Character.isLetterOrDigit(c) || c == '_' ? c : '_');
        }
        return result.toString();
    }
}
