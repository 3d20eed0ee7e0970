/*
 * Toolbar action whose drop-down offers Thread, Process and System Wide check items that set the
 * analysis's profile grouping mode. The menu is rebuilt on every opening, after disposing the
 * previous one, and the item matching the current mode is checked. Each item stores its mode under
 * GROUP_BY. The shared listener reads that mode back and hands it to the analysis with a
 * processing-dialog supplier. Clicking the action itself is not expected; run only asserts.
 */
package com.belbelio.streamline.editortabs.callpath;

import com.belbelio.streamline.application.StreamlinePlugin;
import com.belbelio.streamline.common.utility.Task;
import com.belbelio.streamline.editortabs.ProcessingDialog;
import com.belbelio.streamline.jni.apcdbgen.ProfilingLoadOptions.GroupingMode;
import com.belbelio.streamline.model.Analysis;
import com.belbelio.utils.NullChecking;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuCreator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

public final class ToggleCallStacksGroupingAction extends Action {

	/**
	 * Data key under which each menu item keeps its GroupingMode.
	 */
	private static final @NonNull String GROUP_BY = "group_by";
	private final @NonNull Analysis analysis;

	private final @NonNull IMenuCreator menuCreator = new IMenuCreator() {

		private static void addMenu(@NonNull Menu menu, @NonNull String title, @NonNull GroupingMode itemGroupingMode,
				@NonNull SelectionListener listener, @NonNull GroupingMode currentGroupingMode) {
			MenuItem item = new MenuItem(menu, SWT.CHECK);
			item.setText(title);
			item.setEnabled(true);
			// Only the item equal to the current mode is checked; in a mode with no item, such as
			// INVERTED_SYSTEM_WIDE, none is checked.
			item.setSelection(itemGroupingMode == currentGroupingMode);
			item.setData(GROUP_BY, itemGroupingMode);
			item.addSelectionListener(listener);
		}

		// Holds the most recent menu so the next getMenu or dispose can release it.
		private Menu lastMenu;

		@Override
		public void dispose() {
			if (lastMenu != null && !lastMenu.isDisposed()) {
				lastMenu.dispose();
			}
			lastMenu = null;
		}

		@Override
		public Menu getMenu(Control parent) {
			GroupingMode currentGroupingMode = analysis.profileGroupingMode();
			// The previous menu is disposed first, so at most one drop-down menu exists at a time.
			dispose();
			Menu result = new Menu(parent);
			lastMenu = result;
			addMenu(result, "Thread", GroupingMode.THREAD, menuListener, currentGroupingMode);
			addMenu(result, "Process", GroupingMode.PROCESS, menuListener, currentGroupingMode);
			addMenu(result, "System Wide", GroupingMode.SYSTEM_WIDE, menuListener, currentGroupingMode);
			return result;
		}

		@Override
		public Menu getMenu(Menu parent) {
			// A nested submenu form is not provided.
			return null;
		}
	};

	private final @NonNull SelectionListener menuListener = new SelectionListener() {

		@Override
		public void widgetSelected(SelectionEvent e) {
			MenuItem value = (MenuItem) e.getSource();
			// The mode was attached by addMenu, so it should always be present.
			GroupingMode groupBy = (GroupingMode) NullChecking.neverNull(value.getData(GROUP_BY));
			analysis.setProfileGroupingMode(groupBy, ProcessingDialog.asClosableSupplier(analysis));
		}

		@Override
		public void widgetDefaultSelected(SelectionEvent e) {
			assert false;
		}
	};

	public ToggleCallStacksGroupingAction(@NonNull Analysis analysis) {
		super(CallPathMessages.TOGGLE_CALLPATH_GROUPS_ACTION, StreamlinePlugin.getImageDescriptor("callpath-top-to-bottom.png")); //$NON-NLS-1$
		this.analysis = analysis;
		setMenuCreator(menuCreator);
		// INVERTED_SYSTEM_WIDE has no entry in the drop-down, so the constructor queues a switch
		// to THREAD on the UI thread.
		if (analysis.profileGroupingMode() == GroupingMode.INVERTED_SYSTEM_WIDE) {
			// If the grouping mode is inverted, switch back to thread.
			Task.callOnUIThread(() -> analysis.setProfileGroupingMode(GroupingMode.THREAD, ProcessingDialog.asClosableSupplier(analysis)));
		}
	}

	@Override
	public void run() {
		// The action is used only through its menu creator.
		assert false;
	}
}
