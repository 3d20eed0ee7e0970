/*
 * Offers "select in" context-menu items that move the current selection to other editor tabs, and
 * performs the move when one is chosen. The constructor fixes which tabs are never offered.
 * prepareMenu lists each remaining tab whose iterable finds items in the selection, and uses the
 * tab's enum name as the command ID. handleCommand resolves the analysis again, locates its editor
 * and selects the named tab with those items. An extra time-index item appears only for clicks on
 * a LogOutline.
 */
package com.belbelio.streamline.plugin;

import com.belbelio.streamline.widget.contextmenu.ContextMenu;
import com.belbelio.streamline.widget.contextmenu.IContextMenuContributor;
import com.belbelio.streamline.editortabs.log.LogOutline;
import com.belbelio.streamline.model.Analysis;
import com.belbelio.streamline.model.AnalysisProvider;
import com.belbelio.streamline.model.iterable.AnalysisProviderSelectionIterator;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashSet;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.MenuItem;

public class SelectInContributor implements IContextMenuContributor
{
    /**
     * Command ID for the time-index item. handleCommand checks it before tab names, so it must not
     * equal any EditorTabID name.
     */
    private static final String SELECT_TIME_INDEX_CMD = "SelectTimeIndex"; //$NON-NLS-1$

    private HashSet<EditorTabID> mExclude = new HashSet<EditorTabID>();

    public SelectInContributor(AnalysisEditor editor, EditorTabID ... exclude)
    {
        for (EditorTabID part : exclude) {
            mExclude.add(part);
        }

        // Tabs whose okToAdd rejects the constructor's editor are excluded as well, and the set is
        // not changed after construction.
        for (EditorTabID part : EditorTabID.values()) {
            if (!part.okToAdd(editor)) {
                mExclude.add(part);
            }
        }
    }

    public int getPriority()
    {
        return 1000;
    }

    public void prepareMenu(ContextMenu cm)
    {
        Analysis analysis = getAnalysis(cm);
        if (analysis == null) {
            return;
        }

        ArrayList<EditorTabID> pages = new ArrayList<EditorTabID>();
        ISelection selection = cm.getSelection();
        for (EditorTabID page : EditorTabID.values()) {
            if (!mExclude.contains(page)) {
                // Only hasNext is checked here; the items themselves are collected again in
                // handleCommand.
                if (page.getIterable(selection).iterator().hasNext()) {
                    pages.add(page);
                }
            }
        }
        // With no qualifying tab there is no separator and no time-index item either.
        if (!pages.isEmpty()) {

            cm.createConditionalSeparator();

            if (cm.getClickControl() instanceof LogOutline) {
                cm.createMenuItem(this, SelectInContributor_LS.SELECT_TIME_INDEX,
                        EditorTabID.TIMELINE.getImage(), SELECT_TIME_INDEX_CMD, true);
            }

            for (EditorTabID page : pages) {
                // TIMELINE gets its own format string. The tab fills {0}, and its enum name
                // becomes the command ID that handleCommand matches.
                cm.createMenuItem(this, MessageFormat.format(page == EditorTabID.TIMELINE ?
                                SelectInContributor_LS.SELECT_PROCESS_THREAD_IN_FORMAT : SelectInContributor_LS.SELECT_IN_FORMAT, page),
                                page.getImage(), page.name(), true);
            }
        }
    }

    /**
     * Uses the handler control's analysis if that control is an AnalysisProvider returning
     * non-null. Otherwise it takes the first provider in the selection, and returns null if there
     * is none.
     */
    private Analysis getAnalysis(ContextMenu cm)
    {
        Analysis analysis = null;
        if (cm.getHandlerControl() instanceof AnalysisProvider) {
            analysis = ((AnalysisProvider) cm.getHandlerControl()).getAnalysis();
        }
        if (analysis == null) {
            AnalysisProviderSelectionIterator iterable = new AnalysisProviderSelectionIterator(cm.getSelection());
            if (iterable.iterator().hasNext()) {
                analysis = iterable.iterator().next().getAnalysis();
            }
        }
        return analysis;
    }

    public void handleCommand(final ContextMenu cm, final MenuItem menuItem, final String menuID, final String commandID)
    {
        final Analysis analysis = getAnalysis(cm);
        if (analysis == null) {
            return;
        }

        // The editor is found from the analysis, not taken from the constructor's editor; if none
        // is found, the command does nothing.
        final AnalysisEditor editor = AnalysisEditor.locate(analysis);
        if (editor == null) {
            return;
        }

        if (SELECT_TIME_INDEX_CMD.equals(commandID)) {
            editor.select(EditorTabID.TIMELINE, cm.getSelection());
            return;
        }

        // A command ID that matches no tab name is ignored.
        for (EditorTabID page : EditorTabID.values()) {
            if (page.name().equals(commandID)) {
                ArrayList<Object> list = new ArrayList<Object>();
                for (Object one : page.getIterable(cm.getSelection())) {
                    list.add(one);
                }

                editor.select(page, new StructuredSelection(list));
                break;
            }
        }
    }

    public void cleanup(ContextMenu cm)
    {
    }
}
