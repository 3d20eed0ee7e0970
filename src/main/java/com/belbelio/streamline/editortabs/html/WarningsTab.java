package com.belbelio.streamline.editortabs.html;

import com.belbelio.streamline.model.Analysis;
import com.belbelio.streamline.plugin.AnalysisEditor;
import com.belbelio.streamline.plugin.EditorTabID;
import com.belbelio.streamline.application.StreamlinePlugin;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * The tab displaying warning information.
 */
public class WarningsTab extends HtmlTab
{
	/**
	 * @return file holding the warnings, based on the input of the Analysis passed in parameter
	 */
	public static final File getWarningsFile(final Analysis analysis)
	{
		// The warnings page sits alongside the analysis input, under the fixed name
		// "warnings.html".
		return new File(analysis.getReportDirectory(), "warnings.html"); //$NON-NLS-1$
	}

	/**
	 * Create a tab.
	 *
	 * @param editor
	 *            editor with which the tab is associated
	 */
	public WarningsTab(AnalysisEditor editor)
	{
		// false hides the optional toolbar badges.
		super(editor, false);
	}

	@Override
	protected URL getInitialURL()
	{
		File file = getWarningsFile(getAnalysis());
		// With no warnings file, null is returned and the browser loads nothing.
		if (file.exists())
		{
			try
			{
				return file.toURI().toURL();
			}
			catch (MalformedURLException e)
			{
				StreamlinePlugin.warning(e);
			}
		}
		return null;
	}

	@Override
	protected String getHelpID()
	{
		return "com.belbelio.streamline.warnings";
	}

	protected EditorTabID getEditorTabID()
	{
		return EditorTabID.WARNINGS;
	}
}
