package com.belbelio.streamline.editortabs.timeline.graph.configuration.snippets.model;

import com.belbelio.eclipse.toolkit.utility.io.XMLGenerator;

import java.io.IOException;
import java.util.ArrayList;

/**
 * A named group of snippets. The controller keeps user and report-specific groups apart from the
 * sticky group.
 */
public class GraphConfigSnippetCategory {


    private boolean mReportSpecific = false;                // It is a 'temporary' category that is only for a specific report
    private String mName;                                   // The name of the category
    private String mXMLName;                                // The name of the category in the xml document (if it differs substantially from the actual name)
    private String mTooltip = "";                           // The tooltip that describes the category
    private ArrayList<GraphConfigSnippet> mSnippets = new ArrayList<GraphConfigSnippet>(); // The snippets of the category

    public GraphConfigSnippetCategory(String name) {
        setName(name);
    }

    public void setName(String value) {
        mName = value;
    }

    public String getName() {
        return mName;
    }

    public String getXMLName() {
        return mXMLName;
    }

    public void setXMLName(String value) {
        mXMLName = value;
    }

    public ArrayList<GraphConfigSnippet> getSnippets() {
        return mSnippets;
    }

    public String getTooltip() {
        return mTooltip;
    }

    public void setTooltip(String value) {
        mTooltip = value;
    }

    public boolean isReportSpecific() {
        return mReportSpecific;
    }

    public void setReportSpecific(boolean reportSpecific) {
        mReportSpecific = reportSpecific;
    }

    /**
     * Keeps the back-reference in step with the list. Duplicates are detected by identity, so two
     * equal but separate snippets are both added.
     */
    public void addSnippet(GraphConfigSnippet snippet) {
        if (snippet != null && !mSnippets.contains(snippet)) {
            mSnippets.add(snippet);
            snippet.setCategory(this);
        }
    }

    /**
     * The category is cleared even if the snippet was not in this list.
     */
    public void removeSnippet(GraphConfigSnippet snippet) {
        if (snippet != null) {
            mSnippets.remove(snippet);
            snippet.setCategory(null);
        }
    }

    /**
     * mXMLName overrides the display name when set. This lets the sticky category be written under
     * a fixed name, whatever its display name is.
     */
    public void save(XMLGenerator xml) throws IOException {
        xml.startTag(GraphConfigSnippetController.TAG_CATEGORY);
        if (mXMLName == null) {
            xml.addAttribute(GraphConfigSnippetController.ATTR_NAME, mName.trim());
        } else {
            xml.addAttribute(GraphConfigSnippetController.ATTR_NAME, mXMLName.trim());
        }
        //iterate over a copy of the snippet list
        ArrayList<GraphConfigSnippet> snippetsCopy = (ArrayList<GraphConfigSnippet>) this.mSnippets.clone();
        for (GraphConfigSnippet snippet : snippetsCopy) {
            snippet.save(xml);
        }
        xml.endTag();
    }


}
