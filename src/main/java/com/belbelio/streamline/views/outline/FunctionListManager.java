/*
 * Builds and drives the outline's function list for an analysis editor. It reads the functions of
 * the editor's currently selected instruction counter source and drops those with no associated
 * call paths unless a static toggle says otherwise. It then hands them to a FunctionList, passing
 * itself as the provider of each row's title and image. Selection events from the list are re-sent
 * to this manager's own listeners with the manager as source, then pushed to the editor's current
 * selection provider. It owns a toolbar toggle item and a select-all handler on the page site, and
 * takes the toolbar item off again when the list is disposed.
 */
package com.belbelio.streamline.views.outline;

import com.belbelio.eclipse.toolkit.utility.CommandAction;
import com.belbelio.eclipse.toolkit.utility.CommandTarget;
import com.belbelio.eclipse.toolkit.widget.list.KeyboardLookupListDataProvider;
import com.belbelio.streamline.model.Analysis;
import com.belbelio.streamline.jni.reportmodel.icounters.FunctionRowValue;
import com.belbelio.streamline.jni.reportmodel.icounters.IInstructionCounterSource;
import com.belbelio.streamline.plugin.AnalysisEditor;
import com.belbelio.streamline.plugin.StreamlineContextMenu;
import com.belbelio.streamline.application.StreamlinePlugin;

import java.text.MessageFormat;
import java.util.ArrayList;

import org.eclipse.core.runtime.ListenerList;
import org.eclipse.core.runtime.SafeRunner;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.util.SafeRunnable;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.help.IWorkbenchHelpSystem;
import org.eclipse.ui.part.IPageSite;

public class FunctionListManager implements DisposeListener, CommandTarget, ISelectionProvider, ISelectionChangedListener, KeyboardLookupListDataProvider<FunctionRowValue>
{
	private AnalysisEditor mEditor;
    private IPageSite mPageSite;
	private FunctionList mList;
	private ActionContributionItem mActionItem;
    /**
     * Listeners of this manager as a selection provider; selectionChanged re-sends each list event
     * to them with this manager as source.
     */
    private ListenerList mSelectionChangedListeners = new ListenerList();
	
	public FunctionListManager(IPageSite site, Composite parent, AnalysisEditor editor)
	{
	    mEditor = editor;
        mPageSite = site;

		Analysis analysis = mEditor.getAnalysis();
		
		// The list starts with the filtered functions, and this manager is passed as its data
		// provider, so getDataTitle and getDataImage format its rows.
		mList = new FunctionList(parent, analysis, getFunctions(), this);
		// Listening for disposal lets widgetDisposed take the toolbar item back off and clear
		// mList.
		mList.addSelectionChangedListener(this);
		mList.addDisposeListener(this);
		
		GridDataFactory.fillDefaults().grab(true, true).applyTo(mList);

		StreamlineContextMenu.createStdContextMenu(mEditor, mList);
		
		String selectAllID = ActionFactory.SELECT_ALL.getId();
		
		IActionBars actionBars = mPageSite.getActionBars();
		IToolBarManager mgr = actionBars.getToolBarManager();
		// Clearing the page site's toolbar first leaves only this manager's toggle; items
		// contributed earlier to that toolbar are dropped.
		mgr.removeAll();

		mActionItem = new ActionContributionItem(new ToggleUnusedFunctionsAction(this));
	    mgr.add(mActionItem);
	    
		mgr.update(true);		

		// Routes the workbench select-all command for this page site to a CommandAction bound to
		// this manager; obeyCommand handles that id.
		actionBars.setGlobalActionHandler(selectAllID, new CommandAction(selectAllID, this));
		
		IWorkbench workbench = PlatformUI.getWorkbench();
		IWorkbenchHelpSystem helpSystem = workbench.getHelpSystem();
    	helpSystem.setHelp(mList, "com.belbelio.streamline.outline.functions");          //$NON-NLS-1$
	}
	
	@Override
	public void widgetDisposed(DisposeEvent event)
	{
		// Takes the toggle item off the page toolbar and forgets the list, so getSelection,
		// setSelection and obeyCommand stop touching the disposed widget.
		IToolBarManager mgr = mPageSite.getActionBars().getToolBarManager();
		mgr.remove(mActionItem);
		mgr.update(true);		
		
		mList = null;
	}
	
	private ArrayList<FunctionRowValue> getFunctions()
	{
		ArrayList<FunctionRowValue> functions = new ArrayList<FunctionRowValue>();
		
		for (FunctionRowValue function : getSymbols())
		{
		    // A function is kept if unused ones are shown or it has at least one associated call
		    // path; for example, symbols with 2, 0 and 5 call paths give all three when shown and
		    // two when hidden.
		    if (UNUSED_FUNCTIONS_ARE_VISIBLE || !function.getAssociatedCallPaths().isEmpty())
		    {
		        functions.add(function);
		    }
		}
		
		return functions;
	}

	/**
	 * The functions of the instruction counter source the editor shows; none without one.
	 */
	private java.util.List<FunctionRowValue> getSymbols()
	{
		final IInstructionCounterSource source = mEditor.requireInstructionCountersViewModel().propertyCurrentSelectedSource().getValue();
		return (source != null) ? source.getSymbols() : new ArrayList<FunctionRowValue>();
	}

	private String getLargestFunctionName()
	{
		final IInstructionCounterSource source = mEditor.requireInstructionCountersViewModel().propertyCurrentSelectedSource().getValue();
		// With no selected source, an empty name is returned instead.
		return (source != null) ? source.getLargestFunctionName() : ""; //$NON-NLS-1$
	}

    public Control getControl()
    {
        return mList;
    }
    
    public Composite getAlternateFocusParent()
    {
        return mEditor.getAlternateFocusParent();
    }

	@Override
    public Image getDataImage(FunctionRowValue function)
    {
		// Every row gets the same function icon; the argument is not used.
		return StreamlinePlugin.getImage("Function.png"); //$NON-NLS-1$
    }

	@Override
    public String getDataTitle(FunctionRowValue function, boolean forSort)
    {
		// For a null function the title is formatted from getLargestFunctionName and the fixed
		// count 99999 rather than from a row.
		if (function != null)
		{
			// Display titles pass the name and the call path count to the localized NAME pattern;
			// sort keys use the bare name, so the count does not affect ordering.
			if (!forSort)
				return MessageFormat.format(FunctionListManager_LS.NAME, function.getName(), function.getAssociatedCallPaths().size());
			return function.getName();
		}
	    return MessageFormat.format(FunctionListManager_LS.NAME,  getLargestFunctionName(), Integer.valueOf(99999));
    }
	
    @Override
    public void selectionChanged(final SelectionChangedEvent event)
    {
        ISelection selection = event.getSelection();

        // The event is re-created with this manager as source, so listeners see the outline's
        // provider rather than the internal list.
        final SelectionChangedEvent fEvent = new SelectionChangedEvent(this, selection);

        // Notify all of our own listeners
        Object[] listeners = mSelectionChangedListeners.getListeners();
        
        for (int i = 0; i < listeners.length; i++)
        {
            final ISelectionChangedListener listener = (ISelectionChangedListener)listeners[i];
            // SafeRunner catches and logs an exception thrown by one listener, so the remaining
            // listeners are still notified.
            SafeRunner.run(new SafeRunnable()
            {
                @Override
                public void run()
                {
                    listener.selectionChanged(fEvent);
                }
            });
        }
        
        // Propagate selection to top-level editor
        ISelectionProvider current = mEditor.getCurrentSelectionProvider();
        // The editor may have no current selection provider, in which case the selection is not
        // forwarded.
        if (current != null)
        	current.setSelection(selection);
    }

    @Override
    public void addSelectionChangedListener(ISelectionChangedListener listener)
    {
        mSelectionChangedListeners.add(listener);
    }

    @Override
    public void removeSelectionChangedListener(ISelectionChangedListener listener)
    {
        mSelectionChangedListeners.remove(listener);
    }

    @Override
    public ISelection getSelection()
    {
        // After disposal mList is null, so an empty selection is reported.
        return mList != null ? mList.getSelection() : StructuredSelection.EMPTY;
    }

    @Override
    public void setSelection(ISelection selection)
    {
    	if (mList != null)
            mList.setSelection(selection);
    }

    /**
     * Only the select-all id is handled, and only while the list exists and is not disposed; other
     * commands are ignored.
     */
    @Override
    public void obeyCommand(String command)
    {
        // SELECT ALL Command
        if (ActionFactory.SELECT_ALL.getId().equals(command) && mList != null && !mList.isDisposed())
        	mList.selectAll();
    }

    /**
     * Static, so one setting is shared by every manager and survives the list being rebuilt; false
     * hides functions without associated call paths.
     */
    private static boolean UNUSED_FUNCTIONS_ARE_VISIBLE = false;

    public boolean areUnusedFunctionsVisible()
    {
       	return UNUSED_FUNCTIONS_ARE_VISIBLE;
    }
    
    public void setUnusedFunctionVisibility(boolean visible)
    {
    	// Refills the list only on a real change; getFunctions reads the flag, so it must be
    	// assigned before the list is refilled.
    	if (visible != UNUSED_FUNCTIONS_ARE_VISIBLE)
    	{
            UNUSED_FUNCTIONS_ARE_VISIBLE = visible;
            
            mList.setData(getFunctions());
    	}
    }
}
