/*
 * Expands one wildcard pattern into concrete series. matchesSource turns the stored pattern into a
 * case-insensitive regular expression. The createSeries methods gather source names, keep those
 * that match, and build a SeriesConfig for each one that copies this config's description format,
 * display, units and colour. createSeriesFromSources takes the first valid match from each
 * selected bin-data provider and hands the names to createSeriesFromSourceNames. The pattern is
 * saved as the match_with attribute after the base-class attributes, and it takes part in matches
 * and hashCode.
 */
package com.belbelio.streamline.model.capture;

import com.belbelio.streamline.common.utility.io.XMLGenerator;
import com.belbelio.streamline.common.utility.io.XMLParser;
import com.belbelio.streamline.model.bindata.IAllBinDataProvider;
import com.belbelio.streamline.model.bindata.IBinDataProvider;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.IntPredicate;
import java.util.regex.Pattern;

import org.eclipse.jdt.annotation.NonNull;

/**
 * A series that stands for every source whose name matches a pattern, e.g.
 * "$ARM_Mali_*"; '*' matches any run of characters, '?' one. Each matching source
 * becomes a plain series named after it. Saved as &lt;wildcard_series match_with=".." .../&gt;.
 */
public class WildcardSeriesConfig extends AbstractSeriesConfig
{
    static final String TAG = "wildcard_series"; //$NON-NLS-1$
    private static final String ATTR_MATCH_WITH = "match_with"; //$NON-NLS-1$

    /**
     * Kept non-null by the empty default and by setMatchWith, so matchesSource can call startsWith
     * without a check.
     */
    private @NonNull String m_matchWith = ""; //$NON-NLS-1$

    public @NonNull String getMatchWith()
    {
        return m_matchWith;
    }

    public void setMatchWith(final String _matchWith)
    {
        // Null becomes empty, and an empty pattern matches only an empty name or a bare "$".
        m_matchWith = _matchWith == null ? "" : _matchWith; //$NON-NLS-1$
    }

    /**
     * Whether the source named _name (with or without '$') matches the pattern.
     */
    public boolean matchesSource(final @NonNull String _name)
    {
        // One leading '$' is dropped from both the name and the pattern, so "$X" and "X" compare
        // equal either way round.
        final String name = _name.startsWith("$") ? _name.substring(1) : _name; //$NON-NLS-1$
        final String pattern = m_matchWith.startsWith("$") ? m_matchWith.substring(1) : m_matchWith; //$NON-NLS-1$
        final StringBuilder regex = new StringBuilder();
        // '*' becomes ".*", '?' becomes '.', and every other character is quoted, so characters
        // such as '.' or '(' in a pattern match only themselves; e.g. "Mali_*" matches
        // "mali_core0" because case is ignored.
        for (final char c : pattern.toCharArray())
        {
            if (c == '*')
            {
                regex.append(".*"); //$NON-NLS-1$
            }
            else if (c == '?')
            {
                regex.append('.');
            }
            else
            {
                regex.append(Pattern.quote(String.valueOf(c)));
            }
        }
        // matches() needs the whole name to fit, not just a substring; the pattern is compiled
        // again on every call.
        return Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE).matcher(name).matches();
    }

    @Override
    public boolean isExpandedSeries()
    {
        return false;
    }

    @Override
    public @NonNull List<@NonNull SeriesConfig> createSeriesFromSources(final @NonNull IAllBinDataProvider _allBinData)
    {
        // The default filter accepts every cluster.
        return createSeriesFromSources(_allBinData, _cluster -> true);
    }

    /**
     * One series per selected source that matches, limited to the clusters _clusterFilter
     * accepts.
     */
    public @NonNull List<@NonNull SeriesConfig> createSeriesFromSources(final @NonNull IAllBinDataProvider _allBinData,
            final @NonNull IntPredicate _clusterFilter)
    {
        final List<@NonNull String> names = new ArrayList<>();
        for (final IBinDataProvider provider : _allBinData.getAllSelectedProviders())
        {
            // The break keeps only the first name in each provider that both matches and is valid
            // for the filtered clusters; later matches in that provider are not looked at.
            for (final String name : provider.getAllUniqueSourceNames())
            {
                if (matchesSource(name) && _allBinData.isValidSource(name, _clusterFilter))
                {
                    names.add(name);
                    break;
                }
            }
        }
        return createSeriesFromSourceNames(names);
    }

    /**
     * One series per name in _names that matches.
     */
    public @NonNull List<@NonNull SeriesConfig> createSeriesFromSourceNames(final @NonNull Collection<@NonNull String> _names)
    {
        final List<@NonNull SeriesConfig> result = new ArrayList<>();
        for (final String name : _names)
        {
            // Names that don't match are skipped, so a caller may pass any collection of names.
            if (!matchesSource(name))
            {
                continue;
            }
            final String bare = name.startsWith("$") ? name.substring(1) : name; //$NON-NLS-1$
            // The series name is the bare name and its expression is "$" plus that name, e.g.
            // "$Mali_X" gives name "Mali_X" and expression "$Mali_X".
            final SeriesConfig series = SeriesConfig.create(bare, getDescriptionFormat(), "$" + bare, getDisplay(), //$NON-NLS-1$
                    getUnits(), getColor(), true);
            // Links each created series back to this wildcard config.
            series.setExpandedFromWildCard(this);
            result.add(series);
        }
        return result;
    }

    @Override
    public WildcardSeriesConfig clone()
    {
        return (WildcardSeriesConfig) super.clone();
    }

    @Override
    public boolean matches(final @NonNull AbstractSeriesConfig _other, final boolean _ignoreColor)
    {
        // Because && short-circuits, the cast runs only after super.matches has returned true.
        return super.matches(_other, _ignoreColor) && m_matchWith.equals(((WildcardSeriesConfig) _other).m_matchWith);
    }

    @Override
    public int hashCode()
    {
        return 31 * super.hashCode() + m_matchWith.hashCode();
    }

    @Override
    public boolean equals(final Object _other)
    {
        return super.equals(_other);
    }

    void load(final @NonNull XMLParser _parser) throws IOException
    {
        loadAttributes(_parser);
        // A missing attribute gives an empty pattern.
        m_matchWith = _parser.getAttribute(ATTR_MATCH_WITH, ""); //$NON-NLS-1$
        // Consumes the rest of the element so the parser is left after it.
        _parser.skip();
    }

    @Override
    public void save(final @NonNull XMLGenerator _gen) throws IOException
    {
        // Base-class attributes are written first, then match_with.
        _gen.startEmptyTag(TAG);
        saveAttributes(_gen);
        _gen.addAttribute(ATTR_MATCH_WITH, m_matchWith);
    }
}
