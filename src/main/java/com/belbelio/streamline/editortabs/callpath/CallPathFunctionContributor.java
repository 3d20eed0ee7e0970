/*
 * Builds cascade menus in the context menu of an outline with exactly one selected function row,
 * one menu per sort-property object the supplier returns. Each menu lists that function's call
 * paths ranked by one metric. Choosing an entry selects that call path in the editor's call path
 * tab. prepareMenu copies the call paths once and asks the supplier for the properties on every
 * menu opening. createMenuFor then re-sorts that shared copy in place for each column before
 * adding its items.
 */
package com.belbelio.streamline.editortabs.callpath;

import com.belbelio.streamline.common.utility.text.NumberUtils;
import com.belbelio.streamline.plugin.EditorTabID;
import com.belbelio.streamline.jni.apcdbgen.proto.CallPathNode;
import com.belbelio.streamline.jni.apcdbgen.proto.ISampleCounterColumnAccessorFactory.PercentAndLong;
import com.belbelio.streamline.jni.reportmodel.icounters.CallPathFunctionRowValue;
import com.belbelio.streamline.jni.reportmodel.icounters.CallPathRowValue;
import com.belbelio.streamline.widget.WidgetUtils;
import com.belbelio.streamline.widget.contextmenu.ContextMenu;
import com.belbelio.streamline.widget.contextmenu.IContextMenuContributor;
import com.belbelio.streamline.widget.outline.EnumColumn;
import com.belbelio.streamline.widget.outline.Outline;
import com.belbelio.streamline.widget.outline.OutlineModel;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.function.Supplier;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.MenuItem;

/**
 * Context menu contributor that links a function row to its call paths; ordering comes from
 * ICallPathFunctionContributorSortProperties.
 */
public class CallPathFunctionContributor implements IContextMenuContributor {

	public interface ICallPathFunctionContributorSortProperties extends Comparator<@NonNull CallPathRowValue> {

		@Nullable PercentAndLong getMetric(@NonNull CallPathNode callPathNode);

		@NonNull
		String getName();

		@Override
		default int compare(CallPathRowValue o1, CallPathRowValue o2) {
			PercentAndLong t1 = getMetric(o1.getCallPathNode());
			PercentAndLong t2 = getMetric(o2.getCallPathNode());
			// A missing metric ranks below every real value, so such paths sort last.
			long v1 = (t1 != null) ? t1.value() : Long.MIN_VALUE;
			long v2 = (t2 != null) ? t2.value() : Long.MIN_VALUE;
			// Arguments are swapped so larger values come first, e.g. 500 against 200 gives a
			// negative result and 500 is placed ahead.
			int result = Long.compare(v2, v1);
			if (result == 0) {
				// Equal metrics fall back to the row values' own ordering, so the sort gives a
				// fixed order across calls.
				result = o1.compareTo(o2);
			}
			return result;
		}
	}

	/**
	 * Produces the pretty-formatted count followed by the percentage in parentheses; the exact
	 * digits depend on NumberUtils.
	 */
	private static String formatPercent(double percent, long count) {
		StringBuilder buffer = new StringBuilder();
		buffer.append(NumberUtils.prettyFormat(count));
		buffer.append(" (");
		buffer.append(NumberUtils.formatPercentage(percent, false));
		buffer.append(")");
		return buffer.toString();
	}

	/**
	 * Used as the cascade menu ID, each item's command ID, and the only command handleCommand
	 * reacts to.
	 */
	private static final String CMD = "CallPathFunctionLink";
	private static final int MAX = 10;
	@NonNull
	private final Supplier<@NonNull List<@NonNull ICallPathFunctionContributorSortProperties>> columnPropertiesSupplier;

	public CallPathFunctionContributor(
			@NonNull Supplier<@NonNull List<@NonNull ICallPathFunctionContributorSortProperties>> columnPropertiesSupplier) {
		this.columnPropertiesSupplier = columnPropertiesSupplier;
	}

	@Override
	public void cleanup(ContextMenu cm) {
	}

	@Override
	public int getPriority() {
		return 0;
	}

	@Override
	public void handleCommand(ContextMenu cm, MenuItem menuItem, String menuID, String commandID) {
		if (CMD.equals(commandID)) {
			// Walks up from the clicked control to the enclosing CallPathTab; the menu item's data
			// is the CallPathRowValue stored by createMenuFor.
			CallPathTab tab = WidgetUtils.getAncestorOfType(cm.getClickControl(), CallPathTab.class);
			tab.requireEditor().select(EditorTabID.CALL_PATH, new StructuredSelection(menuItem.getData()));
		}
	}

	@Override
	public void prepareMenu(ContextMenu cm) {
		Control control = cm.getClickControl();
		if (!(control instanceof Outline)) {
			return;
		}
		// The cast assumes any Outline clicked here holds function rows; the row cast below relies
		// on the same assumption.
		@SuppressWarnings("unchecked")
		OutlineModel<EnumColumn<CallPathFunctionRowValue>> model = (OutlineModel<EnumColumn<CallPathFunctionRowValue>>) ((Outline) control).getModel();
		if (model.getSelectionCount() != 1) {
			return;
		}
		CallPathFunctionRow cpfRow = (CallPathFunctionRow) model.getSelectionAsList().get(0);
		CallPathFunctionRowValue cpf = cpfRow.getModelObject();

		// Create one menu per counter column
		ArrayList<@NonNull CallPathRowValue> callPaths = new ArrayList<>(cpf.getCallPaths());
		@NonNull
		List<@NonNull ICallPathFunctionContributorSortProperties> columnPropertiesList = columnPropertiesSupplier.get();
		// No menu is added when the function has no call paths or there are no metric columns.
		if (callPaths.isEmpty() || columnPropertiesList.isEmpty()) {
			return;
		}
		// All columns share the one copied list; each call re-sorts it, so the order left by a
		// previous column does not matter.
		for (ICallPathFunctionContributorSortProperties columnProperties : columnPropertiesList) {
			createMenuFor(cm, callPaths, columnProperties);
		}
	}

	private void createMenuFor(@NonNull ContextMenu cm, @NonNull List<@NonNull CallPathRowValue> callPaths,
			@NonNull ICallPathFunctionContributorSortProperties columnProperties) {
		// Sorting mutates callPaths in place, which is why prepareMenu passes a copy rather than
		// the function's own list.
		Collections.sort(callPaths, columnProperties);
		cm.createConditionalSeparator();
		cm.createCascadeMenu(columnProperties.getName(), CMD, true);
		int max;
		boolean needRemainder;
		// With 15 paths that all have metrics, max is 11, so counts 1 to 10 become items and paths
		// 11 to 15 are summed into the remainder, labelled with 15 - 10 = 5. With exactly 11
		// paths, max is 12, all 11 are listed and no remainder is added.
		if (callPaths.size() > MAX + 1) {
			max = MAX + 1;
			needRemainder = true;
		} else {
			max = callPaths.size() + 1;
			needRemainder = false;
		}
		long remainderValue = 0;
		double remainderPercent = 0;
		int count = 0;
		for (CallPathRowValue callPath : callPaths) {
			PercentAndLong metric = columnProperties.getMetric(callPath.getCallPathNode());
			// Paths without this metric are neither listed nor counted; the comparator puts them
			// at the end.
			if (metric == null) {
				continue;
			}
			count++;
			if (count < max) {
				// The call path is stored on the item so handleCommand can turn it into the
				// selection.
				MenuItem item = cm.createCascadeMenuItem(this, CMD, formatPercent(metric.percent(), metric.value()), CMD, true);
				item.setData(callPath);
			} else {
				remainderValue += metric.value();
				remainderPercent += metric.percent();
			}
		}
		// The remainder entry shows the summed value and percent of the unlisted paths and how
		// many of them there were.
		if (needRemainder) {
			cm.createCascadeMenuItem(this, CMD, MessageFormat.format(CallPathMessages.REMAINDER,
					formatPercent(remainderPercent, remainderValue), NumberUtils.format(count - MAX)), CMD, false);
		}
	}
}
