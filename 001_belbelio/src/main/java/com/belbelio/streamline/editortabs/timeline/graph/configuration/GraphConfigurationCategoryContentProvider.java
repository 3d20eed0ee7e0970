package com.belbelio.streamline.editortabs.timeline.graph.configuration;

import com.belbelio.streamline.editortabs.timeline.graph.configuration.snippets.model.GraphConfigSnippetCategory;
import com.belbelio.streamline.editortabs.timeline.graph.configuration.snippets.model.GraphConfigSnippetController;
import com.belbelio.streamline.model.timeline.VariableContentProposalProvider;

import java.util.ArrayList;

import org.eclipse.jface.fieldassist.ContentProposal;
import org.eclipse.jface.fieldassist.IContentProposal;

/**
 * Offers category names that match the word being typed, always followed by a fixed "Sticky
 * Snippets" entry.
 */
public class GraphConfigurationCategoryContentProvider extends VariableContentProposalProvider {
    public static final String DESCRIPTION = "category";

    @Override
    public IContentProposal[] getProposals(String contents, int position) {
        final GraphConfigSnippetController controller = GraphConfigSnippetController.getInstance();
        final ArrayList<IContentProposal> proposals = new ArrayList<IContentProposal>();
        // findStart returns either 0 or an index at or after position, so the search below runs
        // only when start is 0 or a space sits exactly at the cursor.
        final int start = findStart(contents, position);
        final int length = position - start;
        if (position >= start && start >= 0) {
            // have content; search
            final String searchContents = contents.substring(start, position).toLowerCase();
            for (GraphConfigSnippetCategory category : controller.getCategories()) {
                // The name must be strictly longer than the typed prefix, so a name typed out in
                // full is not offered again; report-specific categories are never offered.
                if (category.getName().length() > length && !category.isReportSpecific()) {
                    // Case-insensitive prefix match; with an empty prefix (length 0) every
                    // eligible category matches.
                    if (category.getName().substring(0, length).toLowerCase().equals(searchContents)) {
                        proposals.add(new ContentProposal(category.getName(), DESCRIPTION));
                    }
                }
            }
        }
        // Added whether or not any category matched, so the result is never empty.
        proposals.add(new ContentProposal("Sticky Snippets", DESCRIPTION));
        return proposals.toArray(new IContentProposal[proposals.size()]);
    }

    /**
     * Scans from the end of contents back to position and returns the first space found, which is
     * the last space at or after position. For "ab cd" with position 2 the scan checks indexes 4,
     * 3 and 2, and returns 2.
     */
    private int findStart(String contents, int position) {
        if (position > 0) {
            char ch;
            for (int i = contents.length() - 1; i >= position; i--) {
                ch = contents.charAt(i);
                if (ch == ' ') {
                    return i;
                }
            }
            return 0;
        }
        return 0;
    }

    @Override
    public int[] findRange(String contents, int position) {
        // Uses the same start as getProposals, so the reported range and the matched prefix cover
        // the same text.
        return new int[] { findStart(contents, position), position };
    }
}
