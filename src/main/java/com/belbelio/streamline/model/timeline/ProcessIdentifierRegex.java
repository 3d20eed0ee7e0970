package com.belbelio.streamline.model.timeline;

import com.belbelio.utils.collections.Pair;

import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Picks processes or threads by a specifier "name-regex", "name-regex#id" or "#id": the
 * name must contain a match of the regular expression (when given) and the process or
 * thread id must equal id (when given).
 */
public final class ProcessIdentifierRegex
{
    /** Matches every process or thread. */
    public static final @NonNull ProcessIdentifierRegex MATCH_ANY = new ProcessIdentifierRegex(null, null);

    /** "name #123" as process and thread rows are named. */
    private static final Pattern NAME_AND_ID = Pattern.compile("^(.*?)\\s*#(-?\\d+)$"); //$NON-NLS-1$

    private final @Nullable Pattern m_name;
    private final @Nullable Integer m_id;

    private ProcessIdentifierRegex(final @Nullable Pattern _name, final @Nullable Integer _id)
    {
        m_name = _name;
        m_id = _id;
    }

    /**
     * @throws PatternSyntaxException when the name part is no valid regular expression or
     *             the id part no number
     */
    public static @NonNull ProcessIdentifierRegex parse(final @NonNull String _specifier) throws PatternSyntaxException
    {
        final int hash = _specifier.lastIndexOf('#');
        final String namePart = hash < 0 ? _specifier : _specifier.substring(0, hash);
        Integer id = null;
        if (hash >= 0)
        {
            final String idPart = _specifier.substring(hash + 1).trim();
            try
            {
                id = Integer.valueOf(idPart);
            }
            catch (final NumberFormatException e)
            {
                throw new PatternSyntaxException("Not a process or thread id: " + idPart, _specifier, hash + 1); //$NON-NLS-1$
            }
        }
        final Pattern name = namePart.isEmpty() ? null : Pattern.compile(namePart);
        return new ProcessIdentifierRegex(name, id);
    }

    /**
     * Whether _nameAndId (name, id) is picked.
     */
    public boolean match(final @NonNull Pair<@NonNull String, @NonNull Integer> _nameAndId)
    {
        final Pattern name = m_name;
        final Integer id = m_id;
        return (name == null || name.matcher(_nameAndId.first).find()) && (id == null || id.equals(_nameAndId.second));
    }

    /**
     * Splits a row name "name #id" into name and id; without an id, the id is -1.
     */
    public static @NonNull Pair<@NonNull String, @NonNull Integer> getNameAndPidPair(final @NonNull String _name)
    {
        final Matcher matcher = NAME_AND_ID.matcher(_name);
        if (matcher.matches())
        {
            return new Pair<>(matcher.group(1), Integer.valueOf(matcher.group(2)));
        }
        return new Pair<>(_name, Integer.valueOf(-1));
    }
}
