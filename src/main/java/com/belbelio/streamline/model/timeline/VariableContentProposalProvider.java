/*
 * Offers '$' variable completion for text fields, drawing its candidates from a capture data
 * provider. findLeftEdge locates the word that ends at the caret: letters, digits, '_' and '.',
 * plus a '$' directly before it. findRange widens that span to the right to give the replacement
 * range. getProposals keeps the proposals whose content starts with the typed text, compared
 * case-insensitively, and sorts them with this class's compare.
 */
package com.belbelio.streamline.model.timeline;

import com.belbelio.streamline.model.capture.ICaptureDataProvider;
import com.belbelio.streamline.widget.lightweight.IBlockContentProposalProvider;
import com.belbelio.utils.text.NumericStringComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.eclipse.jface.fieldassist.ContentProposal;
import org.eclipse.jface.fieldassist.IContentProposal;

public class VariableContentProposalProvider implements IBlockContentProposalProvider, Comparator<IContentProposal> {
    private static final char[] ACTIVATION_CHARS = new char[] { '$' };

    /**
     * For example, in "a+$foo.b" from pos 8 the walk stops at '$' and returns 2. In "x foo" from
     * pos 5 it stops at the space and returns 2. Reaching the start of the text returns 0.
     */
    private static final int findLeftEdge(String contents, int pos) {
        char ch;
        while (--pos >= 0) {
            // Walk left over letters, digits, '_' and '.'.
            // A preceding '$' is included in the range.
            ch = contents.charAt(pos);
            if (ch == '_' || ch == '.' || Character.isLetterOrDigit(ch)) {
                continue;
            }
            return (ch == '$') ? pos : pos + 1;
        }
        return 0;
    }

    private ICaptureDataProvider mDataProvider;

    public VariableContentProposalProvider(ICaptureDataProvider provider) {
        mDataProvider = provider;
    }

    @Override
    public final int compare(IContentProposal o1, IContentProposal o2) {
        // A null label falls back to the proposal's content, so proposals without labels still
        // sort by text.
        String t1 = o1.getLabel();
        if (t1 == null) {
            t1 = o1.getContent();
        }

        String t2 = o2.getLabel();
        if (t2 == null) {
            t2 = o2.getContent();
        }

        return NumericStringComparator.caselessCompareStrings(t1, t2);
    }

    @Override
    public final int[] findRange(String contents, int left, int right) {
        left = findLeftEdge(contents, left);
        int max = contents.length();
        // Extends right across the same characters findLeftEdge accepts, so the range covers the
        // whole word around the caret.
        for (; right < max; right++) {
            char ch = contents.charAt(right);
            if ((ch == '_') || (ch == '.') || Character.isLetterOrDigit(ch)) {
                continue;
            }
            break;
        }

        // Keeps the range from inverting, so a right edge before the left edge gives an empty
        // range at left.
        if (right < left) {
            right = left;
        }

        return new int[] { left, right };
    }

    @Override
    public char[] getAutoActivationCharacters() {
        return ACTIVATION_CHARS;
    }

    @Override
    public IContentProposal[] getProposals(String contents, int position) {
        List<ContentProposal> all = mDataProvider.getContentProposals();
        if ((all == null) || all.isEmpty()) {
            return new IContentProposal[0];
        }

        List<IContentProposal> proposals = new ArrayList<IContentProposal>();
        int left = findLeftEdge(contents, position);
        // Only text left of the caret forms the prefix; Math.max keeps right from falling below
        // left.
        int right = Math.max(position, left);
        if (left != right) {
            contents = contents.substring(left, right);
            // We allow lazily terminated variables
            if (!contents.startsWith("$")) { //$NON-NLS-1$
                // "cpu" is matched as "$cpu", so typing without the '$' still finds variables
                // whose content begins with '$'.
                contents = "$" + contents; //$NON-NLS-1$
            }
            contents = contents.toLowerCase();

            for (IContentProposal one : all) {
                if (one.getContent().toLowerCase().startsWith(contents)) {
                    proposals.add(one);
                }
            }
        } else {
            // With nothing typed before the caret, every proposal is offered.
            proposals.addAll(all);
        }

        Collections.sort(proposals, this);
        return proposals.toArray(new IContentProposal[proposals.size()]);
    }
}
