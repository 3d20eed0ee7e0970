/*
 * A bordered panel that shows a target counter's name on one standout line with its wrapped
 * description below, or blanks both when given null.
 */
package com.belbelio.streamline.counters;

import com.belbelio.eclipse.toolkit.utility.text.TextMeasurer;
import com.belbelio.streamline.widget.Fonts;
import com.belbelio.streamline.counters.model.TargetCounter;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class DescriptionPanel extends Composite {
	private Label mTitle;
	private Label mDescription;
	
	public DescriptionPanel(Composite parent) {
		super(parent, SWT.BORDER | SWT.DOUBLE_BUFFERED);
		
		GridLayoutFactory.swtDefaults().applyTo(this);
		mTitle = new Label(this, SWT.LEFT);
		mTitle.setFont(Fonts.getNormalStandout());
		// The title's height hint is one line of its own font.
		GridDataFactory.fillDefaults().grab(true, false).hint(SWT.DEFAULT, TextMeasurer.getHeight(mTitle.getFont())).applyTo(mTitle);

		mDescription = new Label(this, SWT.LEFT | SWT.WRAP);
		mDescription.setFont(Fonts.getNormal());
		// The description reserves three lines of its font's height, so wrapped text of up to
		// three lines fits.
		GridDataFactory.fillDefaults().grab(true, false).hint(SWT.DEFAULT, TextMeasurer.getHeight(mDescription.getFont()) * 3).applyTo(mDescription);
	}

	public void setCounter(TargetCounter counter) {
		if (counter != null) {
			mTitle.setText(counter.toString());
			mDescription.setText(counter.getDescription());
		} else {
			mTitle.setText(""); //$NON-NLS-1$
			mDescription.setText(""); //$NON-NLS-1$
		}
		// The parent is laid out again so the new text sizes take effect.
		getParent().layout(true);
	}
}
