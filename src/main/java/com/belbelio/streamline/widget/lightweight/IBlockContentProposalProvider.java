package com.belbelio.streamline.widget.lightweight;

import org.eclipse.jface.fieldassist.IContentProposalProvider;

/**
 * Offers completions for the text of a block text field.
 */
public interface IBlockContentProposalProvider extends IContentProposalProvider
{
    /**
     * @return the start and end of the word around the range _left .. _right of _contents that
     *         a chosen proposal replaces
     */
    int[] findRange(String _contents, int _left, int _right);

    /**
     * @return the characters that open the proposals when typed
     */
    char[] getAutoActivationCharacters();
}
