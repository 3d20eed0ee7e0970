/*
 * Supplies proposals for the snippet name combo, returning each snippet in the current category
 * whose name starts with the typed text, ignoring case. The category is set from outside through
 * setCategory, and while it is null no proposals are returned.
 */
package com.belbelio.streamline.editortabs.timeline.graph.configuration;

import com.belbelio.streamline.editortabs.timeline.graph.configuration.snippets.model.GraphConfigSnippet;
import com.belbelio.streamline.editortabs.timeline.graph.configuration.snippets.model.GraphConfigSnippetCategory;
import com.belbelio.streamline.model.timeline.VariableContentProposalProvider;

import java.util.ArrayList;

import org.eclipse.jface.fieldassist.ContentProposal;
import org.eclipse.jface.fieldassist.IContentProposal;

public class GraphConfigurationSnippetContentProvider extends VariableContentProposalProvider {

    public static final String DESCRIPTION = "snippet";

    private GraphConfigSnippetCategory mCategory = null;

    /**
     * Compares the text from 0 to position against a same-length prefix of each name. A name must
     * be strictly longer than the typed text, so typing "cp" proposes "CPU load" but not a snippet
     * named "cp".
     */
    public IContentProposal[] getProposals(String contents, int position) {
        ArrayList<IContentProposal> proposals = new ArrayList<IContentProposal>();

        if (mCategory != null) {
            int start = findStart(contents, position);
            int length = position - start;

            String searchContents = contents.substring(start, position).toLowerCase();

            for (GraphConfigSnippet snippet : mCategory.getSnippets()) {
                if (snippet.getName().length() > length
                        && snippet.getName().substring(0, length).toLowerCase().equals(searchContents)) {
                    // Each proposal inserts the full snippet name and carries the fixed "snippet"
                    // description.
                    proposals.add(new ContentProposal(snippet.getName(), DESCRIPTION));
                }
            }
        }
        return proposals.toArray(new IContentProposal[proposals.size()]);
    }

    private int findStart(String contents, int position) {
        // The whole text before position is the typed name, spaces included, so the start is
        // always 0 and never past position.
        return 0;
    }

    /**
     * The range to replace runs from findStart to position, which is the whole typed text; at
     * position 5 it is [0, 5].
     */
    public int[] findRange(String contents, int position) {
        return new int[] { findStart(contents, position), position };
    }

    public GraphConfigSnippetCategory getCategory() {
        return mCategory;
    }

    public void setCategory(GraphConfigSnippetCategory category) {
        mCategory = category;
    }
}
