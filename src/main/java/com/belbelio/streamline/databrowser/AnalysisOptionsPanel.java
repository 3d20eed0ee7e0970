/*
 * A bordered panel for editing analysis input settings: a resolution-mode combo plus checkboxes
 * for debug-info parsing, call-stack filtering and image search, all reporting to this panel as
 * their SelectionListener. initializeContent copies the current settings into the controls with
 * mSyncAllowed turned off, so selection events raised during that update are not written back. A
 * user change in widgetSelected writes the matching setting and marks the dirty flag. A warning
 * beside the combo is visible only while ULTRAHIGH is selected.
 */
package com.belbelio.streamline.databrowser;

import com.belbelio.streamline.analysis.IDirtyFlag;
import com.belbelio.streamline.application.StreamlinePlugin;
import com.belbelio.streamline.common.report.model.ResolutionMode;
import com.belbelio.streamline.model.session.IAnalysisInputSettings;
import com.belbelio.streamline.utility.SWTUtils;
import com.belbelio.streamline.widget.BorderedComposite;
import com.belbelio.utils.NullChecking;
import com.belbelio.utils.text.SWTLabelFilter;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * A panel which contains a diverse set of analysis options.
 */
public class AnalysisOptionsPanel extends Composite implements SelectionListener
{
	/**
	 * Contains the session settings.
	 */
	final @NonNull IAnalysisInputSettings mSettings;
	/**
	 * Flag to be set when some setting has changed.
	 */
	final @NonNull IDirtyFlag mDirtyFlag;

	private BorderedComposite mTypeGroup;
	private Button mFilterCallStacksDataButton;
	private Button mParseDebugInfoButton;
	private Button mImageSearchEnabledButton;
	private Combo mResolutionModeCombo;
	private Label mWarningsIconLabel;
	private Composite mWarning;

	/**
	 * When false, widgetSelected ignores all events; it is turned off only for the duration of
	 * initializeContent.
	 */
	private boolean mSyncAllowed = true;

	/**
	 * A panel which contains a diverse set of analysis options.
	 *
	 * @param parent The parent.
	 * @param settings The settings which can be changed with the options.
	 * @param dirtyFlag The flag to be set when changes are performed.
	 */
	public AnalysisOptionsPanel(Composite parent, @NonNull IAnalysisInputSettings settings, @NonNull IDirtyFlag dirtyFlag) {
		super(parent, SWT.NONE);
		GridLayoutFactory.fillDefaults().applyTo(this);
		mSettings = settings;
		mDirtyFlag = dirtyFlag;
		mTypeGroup = new BorderedComposite(this, DocumentsMessages.ANALYSIS);
		GridLayout layout = new GridLayout(1, false);
		mTypeGroup.setLayout(layout);
		GridDataFactory.fillDefaults().grab(true, false).applyTo(mTypeGroup);

		Composite row = new Composite(mTypeGroup, SWT.NONE);
		// Three columns: the label, the combo, and the warning composite added into the same row
		// further down.
		GridLayoutFactory.fillDefaults().numColumns(3).applyTo(row);

		SWTUtils.createLabel(row, DocumentsMessages.RESOLUTION_LABEL, DocumentsMessages.RESOLUTION_TOOLTIP,
				SWT.NONE);
		// Items are built from ResolutionMode.values() in order, so combo index i stands for
		// values()[i]; widgetSelected and updateWarningLabel rely on this.
		mResolutionModeCombo = SWTUtils.createCombo(row, DocumentsMessages.RESOLUTION_TOOLTIP,
				ResolutionMode.values(), this);

		mParseDebugInfoButton = createCheckbox(mTypeGroup, DocumentsMessages.PARSE_DEBUG_INFO,
				DocumentsMessages.PARSE_DEBUG_INFO_TOOLTIP);
		mFilterCallStacksDataButton = createCheckbox(mTypeGroup, DocumentsMessages.FILTER_CALL_STACKS,
				DocumentsMessages.FILTER_CALL_STACKS_TOOLTIP);
		mImageSearchEnabledButton = createCheckbox(mTypeGroup, DocumentsMessages.SEARCH_FOR_IMAGES,
				DocumentsMessages.SEARCH_FOR_IMAGES_TOOLTIP);

		// Placed in the combo's row as its third column; updateWarningLabel toggles its
		// visibility.
		mWarning = new Composite(row, SWT.NONE);
		GridLayoutFactory.fillDefaults().numColumns(2).applyTo(mWarning);

		mWarningsIconLabel = SWTUtils.createLabel(mWarning, "", "", SWT.NONE);
		Image image = StreamlinePlugin.getImage("Warning.png");
		mWarningsIconLabel.setImage(image);
		SWTUtils.createLabel(mWarning, DocumentsMessages.RESOLUTION_ULTRA_WARNING, "", SWT.NONE);

	}

	/**
	 * Always returns null; this panel performs no validation.
	 */
	public String checkValidity() {
		// Nothing
		return null;
	}

	public void initializeContent()
	{
		// The previous value is saved and restored in finally, so a nested call or an exception in
		// adjustControls still leaves the flag as it was.
		boolean allowSync = mSyncAllowed;
		mSyncAllowed = false;
		try
		{
			adjustControls();
		}
		finally
		{
			mSyncAllowed = allowSync;
		}
	}

	/**
	 * @see org.eclipse.swt.events.SelectionListener#widgetDefaultSelected(org.eclipse.swt.events.SelectionEvent)
	 */
	public void widgetDefaultSelected(SelectionEvent e)
	{
		// Nothing
	}

	/**
	 * @see org.eclipse.swt.events.SelectionListener#widgetSelected(org.eclipse.swt.events.SelectionEvent)
	 */
	public void widgetSelected(SelectionEvent e)
	{
		// Adjust settings
		if (mSyncAllowed)
		{
			// Separate checks, but each event comes from one widget, so at most one setting is
			// written per event.
			if (e.widget == mFilterCallStacksDataButton)
			{
				mSettings.setFilterCallStacksData(mFilterCallStacksDataButton.getSelection());
			}
			if (e.widget == mImageSearchEnabledButton)
			{
				mSettings.setImageSearchEnabled(mImageSearchEnabledButton.getSelection());
			}
			if (e.widget == mParseDebugInfoButton)
			{
				mSettings.setParseDebugInfoEnabled(mParseDebugInfoButton.getSelection());
			}

			if (e.widget == mResolutionModeCombo) {
				final int index = mResolutionModeCombo.getSelectionIndex();
				// The selection index maps directly to the enum constant because the items were
				// built from values() in order.
				mSettings.setResolutionMode(NullChecking.neverNull(ResolutionMode.values()[index]));
				// Changing the mode must also refresh the ULTRAHIGH warning.
				updateWarningLabel();
			}

			// The flag is marked for every event handled while syncing is allowed, even one from a
			// widget not matched above.
			mDirtyFlag.markDirty();
		}
	}

	/**
	 * Adjusts the state of all configuration controls.
	 */
	private void adjustControls()
	{
		mFilterCallStacksDataButton.setSelection(mSettings.isFilterCallStacksDataEnabled());
		// Image search can be toggled only where supported; it shows as checked whenever search
		// paths exist, not from a separate boolean.
		mImageSearchEnabledButton.setEnabled(mSettings.isImageSearchingSupported());
		mImageSearchEnabledButton.setSelection(mSettings.getImageSearchPaths()!=null);
		mParseDebugInfoButton.setSelection(mSettings.isParseDebugInfoEnabled());

		ResolutionMode mode = mSettings.getResolutionMode();
		// Selects the item whose text equals mode.toString(); if none matches, the combo keeps its
		// previous selection.
		for (int i = 0; i < mResolutionModeCombo.getItemCount(); i ++) {
			if (mResolutionModeCombo.getItem(i).equals(mode.toString())) {
				mResolutionModeCombo.select(i);
				break;
			}
		}
		updateWarningLabel();
	}

	/**
	 * Helper method to create a button that represents a checkbox.
	 *
	 * @param parent The parent component.
	 * @param title The label for the checkbox.
	 * @param tooltip The tooltip for the checkbox.
	 * @return The newly created checkbox.
	 */
	private Button createCheckbox(Composite parent, String title, String tooltip)
	{
		Button result;
		result = new Button(parent, SWT.CHECK);
		result.setText(title);
		result.setToolTipText(SWTLabelFilter.filterForToolTip(tooltip));
		// Every checkbox reports to this panel, which tells widgets apart by identity in
		// widgetSelected.
		result.addSelectionListener(this);
		return result;
	}

	private void updateWarningLabel() {
		int selectedIndex = mResolutionModeCombo.getSelectionIndex();
		ResolutionMode resolutionMode = ResolutionMode.values()[selectedIndex];
		// Selecting ULTRAHIGH shows the warning composite; any other mode hides it.
		mWarning.setVisible(resolutionMode == ResolutionMode.ULTRAHIGH);
	}
}
