/*
 * Editor tab that shows the analysis summary in an embedded SWT Browser with JavaScript enabled.
 * refresh writes the summary HTML at the analysis input's location and points the browser at the
 * saved page. The toolbar gets a button for ExportSummaryAction. mBrowser exists only after
 * createContent, and both dispose and refresh use it without a null check.
 */
package com.belbelio.streamline.editortabs.summary.tabmain;

import com.belbelio.eclipse.toolkit.utility.io.EditorInputUtils;
import com.belbelio.streamline.editortabs.summary.SummaryHTMLGenerator;
import com.belbelio.streamline.editortabs.timeline.TimelineScene;
import com.belbelio.streamline.plugin.AnalysisEditor;
import com.belbelio.streamline.plugin.EditorTab;
import com.belbelio.streamline.plugin.EditorTabID;
import com.belbelio.streamline.visionwidgets.toolbar.ViToolbar;
import com.belbelio.streamline.visionwidgets.toolbar.ViToolbarButton;

import java.net.URI;
import java.util.HashMap;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.widgets.Composite;

public class SummaryTab extends EditorTab {
	private Browser mBrowser;
	private ExportSummaryAction mExportAction;
	
	public SummaryTab(AnalysisEditor editor) {
		super(editor);
	}

	@Override
	public void dispose() {
		mBrowser.dispose();
		super.dispose();
	}

	@Override
	protected String getHelpID() {
		return null;
	}

	@Override
	protected Composite createContent(Object... extra) {
		mBrowser = new Browser(this, 553648128);
		
		mBrowser.setJavascriptEnabled(true);
		
		return mBrowser;
	}

	public void refresh(TimelineScene scene) {
		SummaryHTMLGenerator htmlGenerator = new SummaryHTMLGenerator();
		
		// drop the URI scheme prefix to get a plain path
		htmlGenerator.generateHTML(URI.create(EditorInputUtils.getURI(getAnalysis().getInput()).toString()).getSchemeSpecificPart(), scene);
		
		String URL = htmlGenerator.saveHTML();

		// Loads the location that saveHTML returned, so the page's relative images and fade.js
		// resolve next to the saved file.
		mBrowser.setUrl(URL);
	}
	
	@Override
	public ISelectionProvider getSelectionProvider() {
		return null;
	}

	@Override
	public boolean setFocus() {
		// Focus is passed on only once the browser exists; the method reports false in every case.
		if (mBrowser != null) {
			mBrowser.setFocus();
		}
		return false;
	}

	@Override
	public void recomputeFromModel() {
		
	}

	@Override
	protected void fillToolbar(ViToolbar toolbar) {
		mExportAction = new ExportSummaryAction();
		ViToolbarButton exportButton = new ViToolbarButton(mExportAction, 16384);
		toolbar.addItem(exportButton);
	}

	@Override
	protected void initActionMap(HashMap<String, IAction> map) {
		
	}

	@Override
	protected EditorTabID getEditorTabID() {
		return null;
	}
}
