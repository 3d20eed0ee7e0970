/*
 * A grid-laid preference page whose field editors each bind one StreamlinePreferences key to a
 * label from PreferencesMessages. The field editor framework loads every field from the shared
 * store when the page opens, shows the defaults StreamlinePreferences.initialize set on Restore
 * Defaults, and writes the fields back on Apply or OK. The page's editor area also gets the help
 * context registered under the page id.
 */
package com.belbelio.streamline.application.preferences;

import com.belbelio.streamline.application.StreamlineTheme;
import com.belbelio.streamline.application.preferences.editors.EditablePathWithEnabledFlagEditor;

import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.FileFieldEditor;
import org.eclipse.jface.preference.PathEditor;
import org.eclipse.jface.preference.RadioGroupFieldEditor;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.PlatformUI;

/**
 * The program's preference page (id StreamlinePreferences.ID): tools, capture, data folders, source
 * search paths, appearance and confirmations.
 */
public class StreamlinePreferencePage extends FieldEditorPreferencePage implements IWorkbenchPreferencePage
{
    public StreamlinePreferencePage()
    {
        super(FieldEditorPreferencePage.GRID);
        // Using the same store as StreamlinePreferences makes the values edited here the ones its
        // getters return, including when it falls back to its own scoped store.
        setPreferenceStore(StreamlinePreferences.getPreferenceStore());
    }

    /**
     * Nothing to set up: the store is chosen in the constructor and the fields are built in
     * createFieldEditors.
     */
    @Override
    public void init(IWorkbench _workbench)
    {
    }

    @Override
    protected void createFieldEditors()
    {
        addField(new FileFieldEditor(StreamlinePreferences.ADB_PATH, PreferencesMessages.ADB_PATH, getFieldEditorParent()));
        addField(new FileFieldEditor(StreamlinePreferences.TARGET_SETUP_SCRIPT_PATH, PreferencesMessages.TARGET_SETUP_SCRIPT_PATH,
                getFieldEditorParent()));
        addField(new BooleanFieldEditor(StreamlinePreferences.RETRIEVE_IMAGES, PreferencesMessages.RETRIEVE_IMAGES, getFieldEditorParent()));
        addField(new PathEditor(StreamlinePreferences.DATA_LOCATIONS, PreferencesMessages.DATA_LOCATIONS, PreferencesMessages.CHOOSE_FOLDER,
                getFieldEditorParent()));
        addField(new EditablePathWithEnabledFlagEditor(StreamlinePreferences.SOURCE_SEARCH_PATHS, PreferencesMessages.SOURCE_SEARCH_PATHS,
                PreferencesMessages.CHOOSE_FOLDER, getFieldEditorParent(), true));
        // Each pair is a label and the value stored, the enum name, which is what
        // StreamlinePreferences.getTheme matches; 2 lays the two choices out in two columns and
        // the final true draws them inside a group box.
        addField(new RadioGroupFieldEditor(StreamlinePreferences.THEME, PreferencesMessages.THEME, 2,
                new String[][] { { PreferencesMessages.THEME_DARK, StreamlineTheme.DARK.name() },
                        { PreferencesMessages.THEME_LIGHT, StreamlineTheme.LIGHT.name() } },
                getFieldEditorParent(), true));
        addField(new BooleanFieldEditor(StreamlinePreferences.SHOW_REMOVE_CHART_CONFIRM_DIALOG, PreferencesMessages.SHOW_REMOVE_CHART_CONFIRM_DIALOG,
                getFieldEditorParent()));
        addField(new BooleanFieldEditor(StreamlinePreferences.SHOW_DELETE_TEMPLATE_CONFIRM_DIALOG,
                PreferencesMessages.SHOW_DELETE_TEMPLATE_CONFIRM_DIALOG, getFieldEditorParent()));
        addField(new BooleanFieldEditor(StreamlinePreferences.ANALYTICS_ENABLED, PreferencesMessages.ANALYTICS_ENABLED, getFieldEditorParent()));

        PlatformUI.getWorkbench().getHelpSystem().setHelp(getFieldEditorParent(), StreamlinePreferences.ID);
    }
}
