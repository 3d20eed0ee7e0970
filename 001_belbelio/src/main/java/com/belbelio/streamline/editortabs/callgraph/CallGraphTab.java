package com.belbelio.streamline.editortabs.callgraph;

import com.belbelio.eclipse.toolkit.utility.CommandAction;
import com.belbelio.eclipse.toolkit.utility.task.UITask;
import com.belbelio.streamline.plugin.AnalysisEditor;
import com.belbelio.streamline.plugin.EditorTab;
import com.belbelio.streamline.plugin.EditorTabID;
import com.belbelio.streamline.plugin.OpenSourceFileAction;
import com.belbelio.streamline.visionwidgets.toolbar.ViToolbar;
import com.belbelio.streamline.visionwidgets.toolbar.ViToolbarButton;
import com.belbelio.streamline.visionwidgets.toolbar.ViToolbarSeparator;

import java.util.HashMap;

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
  }

  @Override
  protected String getHelpID()
  {
    return "com.belbelio.streamline.callgraph";
  }

  @Override
  protected Composite createContent(Object... initData)
  {
    mScroller = new VirtualScrollPanel(this);
    // The panel uses the scroller as both its parent and its focus group.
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
  protected void initActionMap(HashMap<String, IAction> actionMap)
  {
    String key = ActionFactory.SELECT_ALL.getId();
    // Select All is routed to the call graph panel.
    actionMap.put(key, new CommandAction(key, mCallGraph));
  }

  @Override
  public void recomputeFromModel()
  {
    // Copied into a final local so the anonymous Runnable can use it.
    final CallGraphPanel callGraph = mCallGraph;
    UITask.callOnUIThread(new Runnable() {
      @Override
      public void run()
      {
        // The task runs later on the UI thread, when the panel may already be disposed.
        if (!callGraph.isDisposed()) {
          callGraph.recomputeFunctionBoxColors();
          callGraph.mMiniMap.clear();
        }
      }
    });
  }

  @Override
  protected void fillToolbar(ViToolbar toolbar)
  {
    // System functions
    ToggleSystemFunctionsAction tsfa = new ToggleSystemFunctionsAction(mCallGraph);
    toolbar.addItem(new ViToolbarButton(tsfa));

    // Uncalled functions
    ToggleUncalledFunctionsAction tufa = new ToggleUncalledFunctionsAction(mCallGraph);
    toolbar.addItem(new ViToolbarButton(tufa));
    // The panel keeps both toggle actions so it can work with them later.
    mCallGraph.setToggleFunctionActions(tsfa, tufa);

    // Mini map
    toolbar.addItem(new ViToolbarButton(new ToggleMiniMapAction(mCallGraph)));

    toolbar.addItem(new ViToolbarSeparator());

    // Edit source
    toolbar.addItem(new ViToolbarButton(new OpenSourceFileAction(mCallGraph)));
  }

  @Override
  protected EditorTabID getEditorTabID()
  {
    return EditorTabID.CALL_GRAPH;
  }
}
