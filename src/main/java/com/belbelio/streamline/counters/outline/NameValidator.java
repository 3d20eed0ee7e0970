/*
 * Validates a proposed name for an input dialog. The text is trimmed, then rejected when empty,
 * when its upper-cased form is in the given set, or when it is longer than 31 characters; null
 * means valid.
 */
package com.belbelio.streamline.counters.outline;

import java.util.HashSet;

import org.eclipse.jface.dialogs.IInputValidator;

public class NameValidator implements IInputValidator
{
    public static final int MAX_LENGTH = 31;

    private HashSet<String> mInvalidNames;

    public NameValidator(HashSet<String> invalidNames)
    {
        mInvalidNames = invalidNames;
    }

    @Override
    public String isValid(String newText)
    {
        newText = newText.trim();
        if (newText.isEmpty())
            return NameValidator_LS.MAY_NOT_BE_EMPTY;
        // Duplicates are found only if the set holds upper-case names; this check runs before the
        // length check.
        if (mInvalidNames.contains(newText.toUpperCase()))
            return NameValidator_LS.DUPLICATE_NAME;
        if (newText.length() > MAX_LENGTH)
            return String.format(NameValidator_LS.TOO_LONG, MAX_LENGTH);
        return null;
    }
}
