/*
 * Shows an Analyze group with two checkboxes that mirror the parse-debug-info and high-resolution
 * flags of the Session held by a SessionOwner. adjustControls copies the session flags into the
 * checkboxes, and widgetSelected copies a toggled checkbox back into the session and marks the
 * owner dirty. mSyncAllowed guards between the two directions. initializeContent clears it while
 * refreshing the controls, so a refresh is not written back as a user edit.
 */
package com.belbelio.streamline.views.documents;

import com.belbelio.eclipse.toolkit.utility.text.TextFilter;
import com.belbelio.streamline.model.session.BufferMode;
import com.belbelio.streamline.model.session.SampleRate;
import com.belbelio.streamline.model.session.Session;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;

public class AnalysisOptionsPanel extends Composite implements SelectionListener
{
	private SessionOwner mOwner;
	private Group mTypeGroup;
	private Button mParseDebugInfoButton;
	private Button mHighResolutionButton;
	private boolean mSyncAllowed = true;
	
	public AnalysisOptionsPanel(final Composite parent, final SessionOwner owner) {
		super(parent,SWT.NONE);
		GridLayoutFactory.fillDefaults().applyTo(this);
		mOwner = owner;
		
		mTypeGroup = new Group(this,SWT.SHADOW_NONE);
		mTypeGroup.setText(AnalysisOptionsPanel_LS.ANALYZE);
		GridLayoutFactory.swtDefaults().applyTo(mTypeGroup);
		GridDataFactory.fillDefaults().grab(true,false).applyTo(mTypeGroup);
		mParseDebugInfoButton = createCheckbox(mTypeGroup, AnalysisOptionsPanel_LS.PARSE_DEBUG_INFO, AnalysisOptionsPanel_LS.PARSE_DEBUG_INFO_TOOLTIP);
		mHighResolutionButton = createCheckbox(mTypeGroup, AnalysisOptionsPanel_LS.HIGH_RESOLUTION, AnalysisOptionsPanel_LS.HIGH_RESOLUTION_TOOLTIP);
	}

	/**
	 * Every checkbox reports to this panel, so widgetSelected tells them apart by event.widget.
	 */
	private Button createCheckbox(final Composite parent, final String text, final String tooltip) {
		final Button button  = new Button(parent,SWT.CHECK);
		button.setText(text);
		button.setToolTipText(TextFilter.filterForToolTip(tooltip));
		button.addSelectionListener(this);
		GridDataFactory.fillDefaults().align(SWT.BEGINNING,SWT.CENTER).applyTo(button);
		return button;
	}
	
	public void initializeContent() {
		final boolean sync = mSyncAllowed;
		// Restored in finally so nested calls keep the outer setting and an exception still
		// re-enables syncing.
		mSyncAllowed = false;
		try {
			
			adjustControls();
		}
		finally {
			mSyncAllowed = sync;
		}
	}
	
	/**
	 * Resets sample rate, buffer mode and call-stack unwinding on the shared session, then
	 * refreshes both checkboxes from it.
	 */
	protected void resetToLocalDefaults() {
		final Session session = mOwner.getSession();
		session.setSampleRate(SampleRate.DEFAULT);
		session.setBufferMode(BufferMode.DEFAULT);
		session.setCallStackUnwindingEnabled(true);
		adjustControls();
	}
	
	private void adjustControls() {
		final Session session = mOwner.getSession();
		mParseDebugInfoButton.setSelection(session.isParseDebugInfoEnabled());
		mHighResolutionButton.setSelection(session.isHighResolutionEnabled());
	}

	@Override
	public void widgetDefaultSelected(SelectionEvent event) {
		// Nothing to do
	}

	@Override
	public void widgetSelected(SelectionEvent event) {
		if(mSyncAllowed) {
			final Session session = mOwner.getSession();
			if(event.widget == mParseDebugInfoButton) {
				session.setParseDebugInfoEnabled(mParseDebugInfoButton.getSelection());
			}
			else if(event.widget == mHighResolutionButton) {
				session.setHighResolutionEnabled(mHighResolutionButton.getSelection());
			}
			// The owner is marked dirty on any selection event while syncing is allowed.
			mOwner.markDirty();
		}
	}
	
	public String checkValidity() {
		// Always returns null.
		return null;
	}

}
