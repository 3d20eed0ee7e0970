/*
 * Builds the call graph's context menu from whatever was right-clicked and carries out the chosen
 * command. On empty space it offers two toggles for system and uncalled functions. On a collation
 * dot it lists that dot's functions. On a function box it lists callers and callees, plus commands
 * that select neighbours or whole caller and callee trees. prepareMenu copies the graph's
 * selection into mSelectedFunctions, handleCommand works from that copy, and cleanup empties it.
 */
package com.belbelio.streamline.editortabs.callgraph;

import com.belbelio.eclipse.toolkit.utility.text.TextFilter;
import com.belbelio.streamline.widget.contextmenu.ContextMenu;
import com.belbelio.streamline.widget.contextmenu.IContextMenuContributor;
import com.belbelio.streamline.model.Function;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

import org.eclipse.swt.widgets.MenuItem;

public class CallGraphContributor implements IContextMenuContributor {

	/**
	 * Command ID shared by every item that jumps to one function; the target box is stored on the
	 * menu item under FUNCTION_BOX_DATA rather than in the ID.
	 */
	private static final String SELECT_AND_SHOW_FUNCTION 	= "SELECT_AND_SHOW_FUNCTION";

	private static final String TOGGLE_SYSTEM_FUNCTIONS 	= "TOGGLE_SYSTEM_FUNCTIONS";
	private static final String TOGGLE_UNCALLED_FUNCTIONS = "TOGGLE_UNCALLED_FUNCTIONS";

	private static final String FUNCTION_BOX_DATA			 	= "FUNCTION_BOX_DATA";
	
	private CallGraphPanel mCallGraph;
	/**
	 * Selection taken when the menu is built, so the select commands act on what was selected at
	 * right-click time; filled in prepareMenu and emptied in cleanup.
	 */
	private ArrayList<FunctionBox> mSelectedFunctions = new ArrayList<>();
	
	public CallGraphContributor(CallGraphPanel callGraph) {
		this.mCallGraph = callGraph;
	}
		
	@Override
	public int getPriority() {
		return 0;
	}
	
	@Override
	public void prepareMenu(ContextMenu cm) {
		GraphicsElement rightClickedElement = mCallGraph.getRightClickedElement();
		FunctionBox rightClickedFunction = rightClickedElement instanceof FunctionBox ? (FunctionBox)rightClickedElement : null;
		CollationDot rightClickedDot = rightClickedElement instanceof CollationDot ? (CollationDot)rightClickedElement : null;
			
		// Nothing selectable was hit, so only the graph-wide visibility toggles are offered.
		if (rightClickedFunction == null && rightClickedDot == null) {
			cm.createConditionalSeparator();
			
			// The title is chosen from the current visibility state, so the label matches what the
			// click will switch to.
			cm.createMenuItem(this, TextFilter.filterForMenu(ToggleSystemFunctionsAction.getTitle(mCallGraph.areSystemFunctionsVisible())), TOGGLE_SYSTEM_FUNCTIONS, true);
			cm.createMenuItem(this, TextFilter.filterForMenu(ToggleUncalledFunctionsAction.getTitle(mCallGraph.areUncalledFunctionsVisible())), TOGGLE_UNCALLED_FUNCTIONS, true);
		} else if (rightClickedDot != null) {
			// A null cascade ID makes the dot's functions plain top-level items instead of a
			// submenu.
			createCallerCalleeMenuItems(cm, rightClickedDot.getFunctions(), null);	
		} else if (rightClickedFunction != null) {

			Collection<FunctionBox> selection = mCallGraph.getSelectedFunctions();
			
			// Cleared before refilling so a selection left from an earlier menu cannot add to this
			// one.
			mSelectedFunctions.clear();
			mSelectedFunctions.addAll(selection);
			boolean callerCalleeMenu = false;
			// Caller and callee submenus are built only when exactly one box is selected; with
			// several selected, only the select commands appear.
			if (mSelectedFunctions.size() == 1) {
				List<FunctionCall> calls = rightClickedFunction.getAllCalls();
				HashSet<FunctionBox> dottedCallers = new HashSet<>();
				HashSet<FunctionBox> dottedCallees = new HashSet<>();
				for (FunctionCall call: calls) {
					if (call.getCaller() == rightClickedFunction &&
					    call.getCallee() == rightClickedFunction) {
						continue;
					}
					
					if (!call.shouldBeDotted() && call.getCaller() == rightClickedFunction) {
						dottedCallees.add(call.getCallee());
					} else if (!call.shouldBeDotted() && call.getCallee() == rightClickedFunction) {
						dottedCallers.add(call.getCaller());
					}
				}
				List<FunctionBox> callers = rightClickedFunction.getAllCallers();
				// The cascade is disabled when there are no callers; the fill call that follows
				// then adds no items.
				cm.createCascadeMenu(CallGraphContributor_LS.CALLERS, CallGraphContributor_LS.CALLERS, callers.size() > 0);
				createCallerCalleeMenuItems(cm, callers, CallGraphContributor_LS.CALLERS);
				List<FunctionBox> callees = rightClickedFunction.getAllCallees();
				cm.createCascadeMenu(CallGraphContributor_LS.CALLEES, CallGraphContributor_LS.CALLEES, callees.size() > 0);
				createCallerCalleeMenuItems(cm, callees, CallGraphContributor_LS.CALLEES);	
				
				callerCalleeMenu = true;
			}
			// The select commands act on the whole selection, so with an empty selection none are
			// added.
			if (selection.size() > 0) {
				boolean anyVisibleCallers = false;
				boolean anyVisibleCallees = false;	
				boolean anyVisibleCallerTree = false;
				boolean anyVisibleCalleeTree = false;
				// Each flag is queried only while still false, and the loop stops once all four
				// are true. For example, if the first box already has visible callers,
				// hasVisibleCallers is not called for the rest.
				for (FunctionBox function: selection) {
					if (!anyVisibleCallers)
						anyVisibleCallers = function.hasVisibleCallers();
					if (!anyVisibleCallees)
						anyVisibleCallees = function.hasVisibleCallees();
					if (!anyVisibleCallerTree)
						anyVisibleCallerTree = function.hasVisibleCallerTree();
					if (!anyVisibleCalleeTree)
						anyVisibleCalleeTree = function.hasVisibleCalleeTree();
					if (anyVisibleCallers && anyVisibleCallees && anyVisibleCallerTree && anyVisibleCalleeTree)
						break;
				}
				// Nothing visible to select, so the menu ends here without adding a dangling
				// separator.
				if (!anyVisibleCallers &&
				    !anyVisibleCallees &&
				    !anyVisibleCallerTree &&
				    !anyVisibleCalleeTree) {
					return;
				}
				
				// The separator is needed only to split the caller and callee submenus from the
				// select commands below them.
				if (callerCalleeMenu) {
					cm.createConditionalSeparator();
				}
				// These localized strings are both label and command ID; handleCommand matches
				// them by equality.
				if (anyVisibleCallers)
					cm.createMenuItem(this, CallGraphContributor_LS.SELECT_CALLERS, CallGraphContributor_LS.SELECT_CALLERS, true);
				if (anyVisibleCallees)
					cm.createMenuItem(this, CallGraphContributor_LS.SELECT_CALLEES, CallGraphContributor_LS.SELECT_CALLEES, true);
				if (anyVisibleCallerTree)
					cm.createMenuItem(this, CallGraphContributor_LS.SELECT_CALLER_TREE, CallGraphContributor_LS.SELECT_CALLER_TREE, true);
				if (anyVisibleCalleeTree)
					cm.createMenuItem(this, CallGraphContributor_LS.SELECT_CALLEE_TREE, CallGraphContributor_LS.SELECT_CALLEE_TREE, true);
							
				if (anyVisibleCallees|| anyVisibleCallers) {
					cm.createMenuItem(this, CallGraphContributor_LS.SELECT_CALLERS_AND_CALLEES, CallGraphContributor_LS.SELECT_CALLERS_AND_CALLEES, true);
				}				
				// The combined trees item is shown only when at least one tree exists.
				if (!anyVisibleCalleeTree && !anyVisibleCallerTree) {
					return;
				}
				cm.createMenuItem(this, CallGraphContributor_LS.SELECT_CALLER_AND_CALLEE_TREES, CallGraphContributor_LS.SELECT_CALLER_AND_CALLEE_TREES, true);			
			}
		}
	}

	/**
	 * Adds one jump item per box, sorted by the Function's own ordering, either into the cascade
	 * named by cascadeMenuID or at top level when it is null. Items for hidden boxes are created
	 * disabled.
	 */
	private void createCallerCalleeMenuItems(ContextMenu cm, List<FunctionBox> boxes, String cascadeMenuID) {
		// Sorts the list it is given in place, so the caller's list is reordered as well.
		Collections.sort(boxes, new Comparator<FunctionBox>() {
			@Override
			public int compare(FunctionBox o1, FunctionBox o2) {
				return o1.getFunction().compareTo(o2.getFunction());
			}			
		});
		for (FunctionBox box: boxes) {
			Function function = box.getFunction();
			MenuItem menuItem;
			if (cascadeMenuID != null) {
				menuItem = cm.createCascadeMenuItem(this, cascadeMenuID, function.getName(), SELECT_AND_SHOW_FUNCTION, box.isVisible());
			} else {
				menuItem = cm.createMenuItem(this, function.getName(), SELECT_AND_SHOW_FUNCTION, box.isVisible());
			}
			// Lets handleCommand find the target box from the clicked item alone.
			menuItem.setData(FUNCTION_BOX_DATA, box);
		}
	}

	@Override
	public void handleCommand(ContextMenu cm, MenuItem menuItem, String menuID, String commandID) {
		// A set, so a function reached from several selected boxes is selected only once. For
		// example, if A and B are both called by C, SELECT_CALLERS yields {C}.
		HashSet<FunctionBox> functions = new HashSet<>();
		// Set only by the group-select commands, which share the single setSelectionAndScroll call
		// at the end.
		boolean select = false;
		
		if (TOGGLE_SYSTEM_FUNCTIONS.equals(commandID)) {
			// Flips one flag and passes the other on unchanged.
			mCallGraph.setFunctionVisibility(!mCallGraph.areSystemFunctionsVisible(), mCallGraph.areUncalledFunctionsVisible());
		} else if (TOGGLE_UNCALLED_FUNCTIONS.equals(commandID)) {
			mCallGraph.setFunctionVisibility(mCallGraph.areSystemFunctionsVisible(), !mCallGraph.areUncalledFunctionsVisible());
		} else if (SELECT_AND_SHOW_FUNCTION.equals(commandID)) {
			// Reads back the box that createCallerCalleeMenuItems attached to this item.
			FunctionBox function = (FunctionBox)menuItem.getData(FUNCTION_BOX_DATA);
			mCallGraph.setSelectionAndScroll(function);
		} else if (CallGraphContributor_LS.SELECT_CALLERS.equals(commandID)) {
			for (FunctionBox function: mSelectedFunctions) {
				functions.addAll(function.getCallers());
			}	
			select = true;
		} else if (CallGraphContributor_LS.SELECT_CALLEES.equals(commandID)) {
			for (FunctionBox function: mSelectedFunctions) {
				functions.addAll(function.getCallees());
			}
			select = true;
		} else if (CallGraphContributor_LS.SELECT_CALLER_TREE.equals(commandID)) {
			for (FunctionBox function: mSelectedFunctions) {
				functions.addAll(function.getCallerTree());
			}
			select = true;
		} else if (CallGraphContributor_LS.SELECT_CALLEE_TREE.equals(commandID)) {
			for (FunctionBox function: mSelectedFunctions) {
				functions.addAll(function.getCalleeTree());
			}	
			select = true;
		} else if (CallGraphContributor_LS.SELECT_CALLERS_AND_CALLEES.equals(commandID)) {
			for (FunctionBox function: mSelectedFunctions) {
				functions.addAll(function.getCallers());
				functions.addAll(function.getCallees());
			}	
			select = true;
		} else if (CallGraphContributor_LS.SELECT_CALLER_AND_CALLEE_TREES.equals(commandID)) {
			for (FunctionBox function: mSelectedFunctions) {
				functions.addAll(function.getCallerTree());
				functions.addAll(function.getCalleeTree());
			}	
			select = true;
		}
		if (select) {
			mCallGraph.setSelectionAndScroll(functions);
		}
	}

	@Override
	public void cleanup(ContextMenu cm) {
		// Drops the snapshot so the boxes are not held until the next menu is built.
		mSelectedFunctions.clear();
	}
}
