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
        // findStart returns 0, so the search below uses all the text before the cursor; category
        // names may contain spaces.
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
     * The whole text before position is the typed name, spaces included, as in "Sticky Snippets",
     * so the start is always 0 and never past position.
     */
    private int findStart(String contents, int position) {
        return 0;
    }

    @Override
    public int[] findRange(String contents, int position) {
        // Uses the same start as getProposals, so the reported range and the matched prefix cover
        // the same text.
        return new int[] { findStart(contents, position), position };
    }
}
