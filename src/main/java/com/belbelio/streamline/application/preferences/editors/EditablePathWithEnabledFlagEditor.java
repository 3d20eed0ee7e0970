/*
 * A preference table editor for directories that each carry an enabled flag, shown as an "Enabled"
 * mark column and a "Path" column. The preference is one string in which each entry is '+' or '-'
 * followed by the path, with entries joined by the platform path separator. createPrefValue and
 * stringify write that form, while parsePrefValueAsPaths and splitItem read it back; the
 * TableEditor base reaches them through valuesToString and valuesFromString. New rows come from a
 * directory dialog that starts at the last chosen directory. An extra toggle button, enabled only
 * while rows are selected, inverts the flag of the selected rows.
 */
package com.belbelio.streamline.application.preferences.editors;

import static com.belbelio.utils.NullChecking.neverNull;

import com.belbelio.streamline.application.preferences.PreferencesMessages;
import com.belbelio.streamline.model.session.PathWithEnabledFlag;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.StringTokenizer;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;

/*
 * Editor for a list of paths, which can be toggled
 */
public class EditablePathWithEnabledFlagEditor extends TableEditor<PathWithEnabledFlag> {

	/**
	 * The array order sets the table's column order: the flag column first, then the path.
	 */
	@SuppressWarnings("nls")
	private static final ITableEditorColumn<PathWithEnabledFlag> @NonNull [] COLUMS = new ITableEditorColumn[] { //
			new ITableEditorColumn<PathWithEnabledFlag>() {
				@Override
				public @NonNull String getColumnLabel() {
					return "Enabled";
				}

				@Override
				public @Nullable Image getItemImage(@NonNull PathWithEnabledFlag value) {
					return null;
				}

				@Override
				public @NonNull String getItemLabel(@NonNull PathWithEnabledFlag value) {
					return value.isUsed() ? "\u2713" : "\u2717"; // check/cancel
				}

				@Override
				public int getSwtColumnStyle() {
					return SWT.CENTER;
				}
			}, //
			new ITableEditorColumn<PathWithEnabledFlag>() {
				@SuppressWarnings("nls")
				@Override
				public @NonNull String getColumnLabel() {
					return "Path";
				}

				@Override
				public @Nullable Image getItemImage(@NonNull PathWithEnabledFlag value) {
					return null;
				}

				@Override
				public @NonNull String getItemLabel(@NonNull PathWithEnabledFlag value) {
					return value.getPath();
				}

				@Override
				public int getSwtColumnStyle() {
					return SWT.LEFT;
				}
			} };

	/**
	 * Example on a platform whose separator is ':': enabled /a and disabled /b give "+/a:-/b"; an
	 * empty collection gives "".
	 */
	public static @NonNull String createPrefValue(@NonNull Collection<@NonNull PathWithEnabledFlag> items) {
		StringBuilder result = new StringBuilder();
		for (PathWithEnabledFlag item : items) {
			if (!result.isEmpty()) {
				result.append(File.pathSeparator);
			}
			result.append(stringify(item));
		}
		return result.toString();
	}

	public static @NonNull PathWithEnabledFlag @NonNull [] parsePrefValueAsPaths(@Nullable String stringList) {
		if (stringList == null) {
			return new PathWithEnabledFlag[0];
		}
		// Besides the path separator, CR and LF also split entries, so a value holding one entry
		// per line parses too; StringTokenizer skips empty tokens between delimiters.
		StringTokenizer st = new StringTokenizer(stringList, File.pathSeparator + "\n\r"); //$NON-NLS-1$
		ArrayList<@NonNull PathWithEnabledFlag> result = new ArrayList<>();
		while (st.hasMoreElements()) {
			final String entry = neverNull((String) st.nextElement());
			final PathWithEnabledFlag item = splitItem(entry);
			// With assertions enabled an unparsable entry throws AssertionError; without them the
			// entry is dropped and parsing continues.
			if (item == null) {
				assert false; // encountered invalid input
			} else {
				result.add(item);
			}
		}
		return result.toArray(i -> new PathWithEnabledFlag[i]);
	}

	/**
	 * Examples: "+/home/x" gives /home/x enabled, "-/tmp" gives /tmp disabled, "/tmp" gives null
	 * because '/' is not a flag, and "+" or "+  " gives null because the path is blank.
	 */
	public static @Nullable PathWithEnabledFlag splitItem(@Nullable String entry) {
		if ((entry == null) || entry.isEmpty()) {
			return null;
		}
		final char prefix = entry.charAt(0);
		final String path = entry.substring(1);
		if (path.isBlank() || ((prefix != '+') && (prefix != '-'))) {
			return null;
		}
		return new PathWithEnabledFlag(new File(path), prefix == '+');
	}

	private static @NonNull String stringify(@NonNull PathWithEnabledFlag item) {
		// Inverse of splitItem: the flag character comes first, with the path appended unchanged,
		// e.g. a disabled /b becomes "-/b".
		return String.format("%s%s", item.isUsed() ? "+" : "-", item.getPath()); //$NON-NLS-1$
	}

	/**
	 * Optional message for the directory dialog; null leaves the dialog's default prompt.
	 */
	private @Nullable String dirChooserLabelText;
	/**
	 * Last directory picked in the dialog, offered as its starting folder next time.
	 */
	private @Nullable String lastPath;
	/**
	 * Null until doFillIntoGrid creates the button and again after the button box is disposed;
	 * onSelectionChanged and the toggle code check for this.
	 */
	private @Nullable Button toggleStateButton;

	public EditablePathWithEnabledFlagEditor(@NonNull String name, @NonNull String labelText,
			@Nullable String dirChooserLabelText, @NonNull Composite parent, boolean allowUpDown) {
		super(name, labelText, parent, allowUpDown, COLUMS);
		this.dirChooserLabelText = dirChooserLabelText;
	}

	@Override
	protected void doFillIntoGrid(Composite parent, int numColumns) {
		super.doFillIntoGrid(parent, numColumns);
		final Composite buttonBox = neverNull(getButtonBox());
		final Button toggleStateButton = new Button(buttonBox, SWT.PUSH);
		toggleStateButton.setText(PreferencesMessages.TOGGLE_STATE_LABEL);
		toggleStateButton.setFont(parent.getFont());
		final GridData data = new GridData(GridData.FILL_HORIZONTAL);
		// The button is at least the standard dialog button width and widens if its label needs
		// more.
		int widthHint = this.convertHorizontalDLUsToPixels(toggleStateButton, IDialogConstants.BUTTON_WIDTH);
		data.widthHint = Math.max(widthHint, toggleStateButton.computeSize(SWT.DEFAULT, SWT.DEFAULT, true).x);
		toggleStateButton.setLayoutData(data);
		this.toggleStateButton = toggleStateButton;
		final Control[] bbChildren = buttonBox.getChildren();
		// Expects the base button box to hold at least two children with a Button second; the
		// toggle button is placed directly below that one.
		assert ((bbChildren.length > 1) && (bbChildren[1] instanceof Button));
		toggleStateButton.moveBelow(bbChildren[1]);

		// self removal
		buttonBox.addDisposeListener(e -> this.toggleStateButton = null);

		// on-click => doToggleStateSelection
		toggleStateButton.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}

			@Override
			public void widgetSelected(SelectionEvent e) {
				doToggleStateSelection();
			}
		});

		// enable state of toggle button depending on selection
		onSelectionChanged();
	}

	@Override
	protected @Nullable PathWithEnabledFlag getNewRowValue() {

		// Fields are copied into locals so the null checks below hold for the values actually
		// used.
		final String dirChooserLabelText = this.dirChooserLabelText;
		final String lastPath = this.lastPath;

		DirectoryDialog dialog = new DirectoryDialog(getShell(), SWT.SHEET);
		if (dirChooserLabelText != null) {
			dialog.setMessage(dirChooserLabelText);
		}
		// A remembered path is reused only while it still names an existing directory.
		if ((lastPath != null) && new File(lastPath).isDirectory()) {
			dialog.setFilterPath(lastPath);
		}
		final String dir = dialog.open();
		// The dialog returns null when cancelled, and no value is produced.
		if (dir == null) {
			return null;
		}
		this.lastPath = dir;
		// Rows added through the dialog always start enabled.
		return new PathWithEnabledFlag(new File(dir), true);
	}

	@Override
	protected @NonNull PathWithEnabledFlag @NonNull [] newValuesArray(int length) {
		return new PathWithEnabledFlag[length];
	}

	@Override
	protected void onSelectionChanged() {
		super.onSelectionChanged();
		Button toggleStateButton = this.toggleStateButton;
		if (toggleStateButton == null) {
			return;
		}
		Table table = getTable();
		if (table == null) {
			return;
		}
		toggleStateButton.setEnabled(table.getSelectionCount() > 0);
	}

	@Override
	protected @NonNull PathWithEnabledFlag @NonNull [] valuesFromString(@NonNull String prefValue) {
		return parsePrefValueAsPaths(prefValue);
	}

	@Override
	protected @NonNull String valuesToString(@NonNull PathWithEnabledFlag @NonNull [] values) {
		return createPrefValue(Arrays.asList(values));
	}

	/**
	 * Each selected row gets a new value with the flag inverted, written back through
	 * populateItemFromValue; every item's data is required to hold its current
	 * PathWithEnabledFlag.
	 */
	private void doToggleStateSelection() {
		Table table = getTable();
		if (table == null) {
			return;
		}
		final int[] is = table.getSelectionIndices();
		for (int n = 0; n < is.length; n++) {
			final int index = is[n];
			final TableItem tableItem = table.getItem(index);
			final PathWithEnabledFlag oldValue = neverNull((PathWithEnabledFlag) tableItem.getData());
			final PathWithEnabledFlag newValue = new PathWithEnabledFlag(oldValue.getFile(), !oldValue.isUsed());
			populateItemFromValue(tableItem, newValue);
		}
	}
}
