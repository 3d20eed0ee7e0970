/*
 * Workbench preference page with three checkboxes bound to the plug-in's preference store. Labels
 * come from PreferencePage_LS, and the field editors store values under the key strings given
 * here.
 */
package com.belbelio.streamline.plugin;

import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.PlatformUI;

@SuppressWarnings({ })
public class PreferencePage extends FieldEditorPreferencePage implements IWorkbenchPreferencePage {

	private static final String HELP_ID = "com.belbelio.streamline.preferences";

	public PreferencePage() {
		// GRID layout puts each checkbox on its own row, sized by the field editor parent.
		super(FieldEditorPreferencePage.GRID);
		// The store is set in the constructor so the field editors load and save against it.
		setPreferenceStore(StreamlinePlugin.getPreferences());
	}

	@Override
	public void init(IWorkbench workbench) {
	}

	@Override
	protected void createFieldEditors() {
		// These literal keys are how other code reads the settings, so renaming one changes which
		// stored value is used.
		addField(new BooleanFieldEditor("show_delete_confirm_dialog",
				PreferencePage_LS.SHOW_DELETE_CONFIRM_DIALOG, getFieldEditorParent()));
		addField(new BooleanFieldEditor("advanced_graphics",
				PreferencePage_LS.ADVANCED_GRAPHICS, getFieldEditorParent()));
		addField(new BooleanFieldEditor("disclose_annotations_on_open",
				PreferencePage_LS.DISCLOSE_ANNOTATIONS_ON_OPEN, getFieldEditorParent()));

		// Attaches the help context to the panel holding the field editors.
		PlatformUI.getWorkbench().getHelpSystem().setHelp(getFieldEditorParent(), HELP_ID);
	}
}
