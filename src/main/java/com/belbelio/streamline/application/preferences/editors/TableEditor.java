/*
 * A FieldEditor that shows a list of T as table rows and keeps each row's T as that TableItem's
 * data, so while the page is open the table is the list. doLoad and doLoadDefault turn the stored
 * string into values through valuesFromString and rebuild the rows; doStore reads the rows back
 * top to bottom and stores valuesToString of them. The Add, Remove, Up and Down handlers edit the
 * rows directly and then call onSelectionChanged to set the buttons' enabled state. Dispose
 * listeners null the widget fields, and the handlers check those fields before touching a widget.
 */
package com.belbelio.streamline.application.preferences.editors;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.preference.FieldEditor;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

/**
 * A preference field editor for a list of values shown as table rows, one column per
 * ITableEditorColumn, with Add and Remove buttons and, if asked for, Up and Down. Subclasses make
 * new rows and convert the whole list to and from the stored string.
 */
public abstract class TableEditor<T> extends FieldEditor
{
    private final boolean m_allowUpDown;
    private final ITableEditorColumn<T> @NonNull [] m_columns;
    private @Nullable Table m_table;
    private @Nullable Composite m_buttonBox;
    private @Nullable Button m_addButton;
    private @Nullable Button m_removeButton;
    private @Nullable Button m_upButton;
    private @Nullable Button m_downButton;

    protected TableEditor(@NonNull String _name, @NonNull String _labelText, @NonNull Composite _parent, boolean _allowUpDown,
            ITableEditorColumn<T> @NonNull [] _columns)
    {
        m_allowUpDown = _allowUpDown;
        m_columns = _columns;
        // The two fields must be set before createControl, because createControl calls
        // doFillIntoGrid, which reads the columns and whether to build Up and Down.
        init(_name, _labelText);
        createControl(_parent);
    }

    /** A new row, usually asked of the user; null adds nothing. */
    protected abstract @Nullable T getNewRowValue();

    /**
     * Needed because a generic T[] cannot be created here; getValues asks for an array of exactly
     * the row count, and an empty one when there is no table.
     */
    protected abstract T @NonNull [] newValuesArray(int _length);

    /**
     * valuesFromString and valuesToString must round-trip: doLoad and doLoadDefault feed the
     * stored string to the first, and doStore stores the second's result.
     */
    protected abstract T @NonNull [] valuesFromString(@NonNull String _prefValue);

    protected abstract @NonNull String valuesToString(T @NonNull [] _values);

    @Override
    protected void adjustForNumColumns(int _numColumns)
    {
        // The label spans the whole grid row above; the table takes every column but the last,
        // which holds the button box. The casts rely on doFillIntoGrid having set GridData on both
        // controls.
        Control label = getLabelControl();
        if (label != null)
        {
            ((GridData) label.getLayoutData()).horizontalSpan = _numColumns;
        }
        Table table = m_table;
        if (table != null)
        {
            ((GridData) table.getLayoutData()).horizontalSpan = _numColumns - 1;
        }
    }

    @Override
    protected void doFillIntoGrid(Composite _parent, int _numColumns)
    {
        Control label = getLabelControl(_parent);
        GridData labelData = new GridData();
        labelData.horizontalSpan = _numColumns;
        label.setLayoutData(labelData);

        // MULTI lets Remove delete several rows at once; Up and Down are enabled only for a single
        // selected row.
        Table table = new Table(_parent, SWT.BORDER | SWT.MULTI | SWT.FULL_SELECTION | SWT.V_SCROLL | SWT.H_SCROLL);
        table.setHeaderVisible(true);
        table.setFont(_parent.getFont());
        for (ITableEditorColumn<T> column : m_columns)
        {
            TableColumn tableColumn = new TableColumn(table, column.getSwtColumnStyle());
            tableColumn.setText(column.getColumnLabel());
            tableColumn.pack();
        }
        table.addListener(SWT.Selection, e -> onSelectionChanged());
        // After disposal the field is null, so the handlers and setEnabled skip the table instead
        // of touching a disposed widget.
        table.addDisposeListener(e -> m_table = null);
        GridData tableData = new GridData(GridData.FILL_HORIZONTAL);
        tableData.verticalAlignment = GridData.FILL;
        // One column less than the grid leaves the last column for the button box;
        // getNumberOfControls asks for two columns for this pair.
        tableData.horizontalSpan = _numColumns - 1;
        tableData.grabExcessHorizontalSpace = true;
        // 80 dialog units tall, converted with the table's font.
        tableData.heightHint = convertVerticalDLUsToPixels(table, 80);
        table.setLayoutData(tableData);
        m_table = table;

        Composite buttonBox = new Composite(_parent, SWT.NULL);
        GridLayout layout = new GridLayout();
        layout.marginWidth = 0;
        buttonBox.setLayout(layout);
        buttonBox.setFont(_parent.getFont());
        buttonBox.addDisposeListener(e -> {
            m_buttonBox = null;
            m_addButton = m_removeButton = m_upButton = m_downButton = null;
        });
        GridData boxData = new GridData();
        boxData.verticalAlignment = GridData.BEGINNING;
        buttonBox.setLayoutData(boxData);
        m_buttonBox = buttonBox;

        // The button texts come from JFace's own ListEditor strings, so they read like the
        // standard list editors.
        m_addButton = createPushButton(buttonBox, JFaceResources.getString("ListEditor.add"), this::addPressed); //$NON-NLS-1$
        m_removeButton = createPushButton(buttonBox, JFaceResources.getString("ListEditor.remove"), this::removePressed); //$NON-NLS-1$
        if (m_allowUpDown)
        {
            m_upButton = createPushButton(buttonBox, JFaceResources.getString("ListEditor.up"), () -> move(-1)); //$NON-NLS-1$
            m_downButton = createPushButton(buttonBox, JFaceResources.getString("ListEditor.down"), () -> move(1)); //$NON-NLS-1$
        }
        // With nothing selected yet, this leaves Remove, Up and Down disabled.
        onSelectionChanged();
    }

    private @NonNull Button createPushButton(@NonNull Composite _parent, String _text, @NonNull Runnable _action)
    {
        Button button = new Button(_parent, SWT.PUSH);
        button.setText(_text);
        button.setFont(_parent.getFont());
        GridData data = new GridData(GridData.FILL_HORIZONTAL);
        int widthHint = convertHorizontalDLUsToPixels(button, IDialogConstants.BUTTON_WIDTH);
        // At least the standard dialog button width, wider when the text needs more.
        data.widthHint = Math.max(widthHint, button.computeSize(SWT.DEFAULT, SWT.DEFAULT, true).x);
        button.setLayoutData(data);
        button.addListener(SWT.Selection, e -> _action.run());
        return button;
    }

    @Override
    protected void doLoad()
    {
        setValues(valuesFromString(getPreferenceStore().getString(getPreferenceName())));
    }

    @Override
    protected void doLoadDefault()
    {
        setValues(valuesFromString(getPreferenceStore().getDefaultString(getPreferenceName())));
    }

    @Override
    protected void doStore()
    {
        // Rows are read top to bottom, so the stored order is the order shown, including moves
        // made with Up and Down.
        String value = valuesToString(getValues());
        getPreferenceStore().setValue(getPreferenceName(), value);
    }

    @Override
    public int getNumberOfControls()
    {
        // Two grid columns, the table and the button box beside it; the label spans both in the
        // row above.
        return 2;
    }

    protected @Nullable Composite getButtonBox()
    {
        return m_buttonBox;
    }

    protected @Nullable Table getTable()
    {
        return m_table;
    }

    protected @Nullable Shell getShell()
    {
        Composite buttonBox = m_buttonBox;
        // Null before the controls are built and after the button box is disposed.
        return buttonBox != null ? buttonBox.getShell() : null;
    }

    /**
     * Shows _value in the row: its text and image in every column, and the value as the row's data.
     */
    protected void populateItemFromValue(@NonNull TableItem _item, @NonNull T _value)
    {
        // getValues and move read this data back, so every row must get it through this method.
        _item.setData(_value);
        for (int i = 0; i < m_columns.length; i++)
        {
            _item.setText(i, m_columns[i].getItemLabel(_value));
            // A null image leaves the cell without one.
            _item.setImage(i, m_columns[i].getItemImage(_value));
        }
    }

    /** Enables Remove, Up and Down according to the selection. */
    protected void onSelectionChanged()
    {
        Table table = m_table;
        if (table == null)
        {
            return;
        }
        int[] selection = table.getSelectionIndices();
        Button removeButton = m_removeButton;
        if (removeButton != null)
        {
            removeButton.setEnabled(selection.length > 0);
        }
        Button upButton = m_upButton;
        if (upButton != null)
        {
            // Up needs one selected row that is not the first, Down one that is not the last: with
            // three rows and row 2 selected, Up is enabled and Down is not, since 2 < 3 - 1 fails.
            upButton.setEnabled(selection.length == 1 && selection[0] > 0);
        }
        Button downButton = m_downButton;
        if (downButton != null)
        {
            downButton.setEnabled(selection.length == 1 && selection[0] < table.getItemCount() - 1);
        }
    }

    private void setValues(T @NonNull [] _values)
    {
        Table table = m_table;
        if (table == null)
        {
            return;
        }
        // The table is cleared first so rows from an earlier load do not remain; the columns are
        // then packed to the new content and the emptied selection disables Remove, Up and Down.
        table.removeAll();
        for (T value : _values)
        {
            populateItemFromValue(new TableItem(table, SWT.NONE), value);
        }
        for (TableColumn column : table.getColumns())
        {
            column.pack();
        }
        onSelectionChanged();
    }

    @SuppressWarnings("unchecked")
    private T @NonNull [] getValues()
    {
        Table table = m_table;
        if (table == null)
        {
            // Without a table, an empty array is passed on to valuesToString.
            return newValuesArray(0);
        }
        TableItem[] items = table.getItems();
        T[] values = newValuesArray(items.length);
        for (int i = 0; i < items.length; i++)
        {
            // The unchecked cast holds because every row's data was set by populateItemFromValue
            // from a T.
            values[i] = (T) items[i].getData();
        }
        return values;
    }

    private void addPressed()
    {
        Table table = m_table;
        T value = getNewRowValue();
        // A null from getNewRowValue adds no row.
        if (table == null || value == null)
        {
            return;
        }
        int index = table.getSelectionIndex();
        // The new row goes just after the selected row, or at the end when nothing is selected:
        // with rows 0 to 3 and row 1 selected, it becomes row 2 and the old rows 2 and 3 move
        // down.
        TableItem item = index >= 0 ? new TableItem(table, SWT.NONE, index + 1) : new TableItem(table, SWT.NONE);
        populateItemFromValue(item, value);
        // Only the new row is selected afterwards, so Up, Down and Remove act on it.
        table.setSelection(item);
        for (TableColumn column : table.getColumns())
        {
            column.pack();
        }
        onSelectionChanged();
    }

    private void removePressed()
    {
        Table table = m_table;
        if (table == null)
        {
            return;
        }
        // All selected rows go at once; with the selection then empty, onSelectionChanged disables
        // Remove, Up and Down.
        table.remove(table.getSelectionIndices());
        onSelectionChanged();
    }

    @SuppressWarnings("unchecked")
    private void move(int _offset)
    {
        Table table = m_table;
        // Checked again here even though the buttons are disabled in these cases.
        if (table == null || table.getSelectionCount() != 1)
        {
            return;
        }
        int index = table.getSelectionIndex();
        int target = index + _offset;
        if (target < 0 || target >= table.getItemCount())
        {
            return;
        }
        // The two rows swap their values, text and images rather than the TableItems moving; the
        // selection then follows the moved value to the target row.
        T moved = (T) table.getItem(index).getData();
        T other = (T) table.getItem(target).getData();
        populateItemFromValue(table.getItem(index), other);
        populateItemFromValue(table.getItem(target), moved);
        table.setSelection(target);
        onSelectionChanged();
    }

    @Override
    public void setEnabled(boolean _enabled, Composite _parent)
    {
        // The label is handled by the superclass; the table and Add follow _enabled directly.
        super.setEnabled(_enabled, _parent);
        Table table = m_table;
        if (table != null)
        {
            table.setEnabled(_enabled);
        }
        Button addButton = m_addButton;
        if (addButton != null)
        {
            addButton.setEnabled(_enabled);
        }
        if (_enabled)
        {
            // Enabling goes back through onSelectionChanged so Remove, Up and Down match the
            // selection instead of all turning on; disabling turns all three off.
            onSelectionChanged();
        }
        else
        {
            for (Button button : new Button[] { m_removeButton, m_upButton, m_downButton })
            {
                if (button != null)
                {
                    button.setEnabled(false);
                }
            }
        }
    }
}
