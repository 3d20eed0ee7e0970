/*
 * Hosts the call graph as an editor tab: it wraps a CallGraphPanel in a VirtualScrollPanel and
 * gives the editor that panel as its selection provider, focus target and select-all handler. The
 * toolbar actions it builds all act on the same panel.
 */
package com.belbelio.streamline.editortabs.callgraph;

import com.belbelio.eclipse.toolkit.utility.CommandAction;
import com.belbelio.eclipse.toolkit.utility.task.UITask;
import com.belbelio.streamline.plugin.AnalysisEditor;
import com.belbelio.streamline.editortabs.EditorTab;
import com.belbelio.streamline.plugin.EditorTabID;
import com.belbelio.streamline.plugin.OpenSourceFileAction;
import com.belbelio.streamline.widget.CustomToolbar;

import java.util.Map;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.actions.ActionFactory;

public class CallGraphTab extends EditorTab
{
  private VirtualScrollPanel mScroller;
  private CallGraphPanel mCallGraph;

  public CallGraphTab(AnalysisEditor editor)
  {
    super(editor);
    init();
  }

  @Override
  protected String getHelpID()
  {
    return "com.belbelio.streamline.callgraph";
  }

  @Override
  protected Composite createContent()
  {
    // The scroller must exist first because the panel is created inside it and shares its focus
    // group; the scroller, not the panel, is returned as the tab content.
    mScroller = new VirtualScrollPanel(this);
    mCallGraph = new CallGraphPanel(mScroller, getEditor(), mScroller.getFocusGroup());
    mScroller.setContent(mCallGraph);
    return mScroller;
  }

  @Override
  public ISelectionProvider getSelectionProvider()
  {
    return mCallGraph;
  }

  @Override
  public boolean setFocus()
  {
    return mCallGraph.setFocus();
  }

  @Override
  protected void initActionMap(Map<String, IAction> actionMap)
  {
    String key = ActionFactory.SELECT_ALL.getId();
    actionMap.put(key, new CommandAction(key, mCallGraph));
  }

  @Override
  public void recomputeFromModel()
  {
    // The field is copied to a final local for the anonymous runnable. The work goes to the UI
    // thread because SWT widgets may only be touched there, and the disposal check covers a panel
    // closed before the runnable runs.
    final CallGraphPanel callGraph = mCallGraph;
    UITask.callOnUIThread(new Runnable() {
      @Override
      public void run()
      {
        if (!callGraph.isDisposed()) {
          callGraph.recomputeFunctionBoxColors();
          callGraph.mMiniMap.clear();
        }
      }
    });
  }

  @Override
  protected void fillToolbar(CustomToolbar toolbar)
  {
    // System functions
    ToggleSystemFunctionsAction tsfa = new ToggleSystemFunctionsAction(mCallGraph);
    toolbar.addAction(tsfa);

    // Uncalled functions
    ToggleUncalledFunctionsAction tufa = new ToggleUncalledFunctionsAction(mCallGraph);
    toolbar.addAction(tufa);
    // Both toggle actions are passed back to the panel so it holds a reference to each.
    mCallGraph.setToggleFunctionActions(tsfa, tufa);

    // Mini map
    toolbar.addAction(new ToggleMiniMapAction(mCallGraph));

    // Edit source
    toolbar.addAction(new OpenSourceFileAction(mCallGraph));
  }

  protected EditorTabID getEditorTabID()
  {
    return EditorTabID.CALL_GRAPH;
  }
}
