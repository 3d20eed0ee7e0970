/*
 * Binds the import ASTF texts: on first use of the class, the static block loads the bundle named
 * by BUNDLE_NAME and sets each public static String field to the bundle entry with the same key. A
 * field must keep its exact key name, or Eclipse NLS substitutes a missing-message text. Several
 * texts are MessageFormat patterns. ImportASTFWizard_Destination_Title takes the page number and
 * page count. Capture_Exists and Import_Failed take the capture folder. Cluster_Name and Core_Name
 * take the cluster id and the core id.
 */
package com.belbelio.streamline.wizard.import_astf;

import org.eclipse.osgi.util.NLS;

/**
 * Texts of com.belbelio.streamline.wizard.import_astf.
 */
public class Messages extends NLS {
    /**
     * Base name of the properties bundle, in dotted form, matching this class's package and name.
     */
    private static final String BUNDLE_NAME = "com.belbelio.streamline.wizard.import_astf.Messages"; //$NON-NLS-1$

    /**
     * Used by the file list page and its view models rather than by the wizard class.
     */
    public static String ImportASTFCapture_MultiCoreButton_Tooltip;
    public static String ImportASTFCapture_SingleCoreButton_Tooltip;
    public static String ImportASTFFile_Add_Button;
    public static String ImportASTFFile_Add_Button_tooltip;
    public static String ImportASTFFile_ClusterAndCoresNonNegative;
    public static String ImportASTFFile_Down_Button;
    public static String ImportASTFFile_Down_Button_tooltip;
    public static String ImportASTFFile_Remove_Button;
    public static String ImportASTFFile_Remove_Button_tooltip;
    public static String ImportASTFFile_Up_Button;
    public static String ImportASTFFile_Up_Button_tooltip;
    public static String ImportASTFWizard_Add_ASTF_Title;
    public static String ImportASTFWizard_ClusterId_Title;
    public static String ImportASTFWizard_CoreId_Title;
    public static String ImportASTFWizard_Description;
    public static String ImportASTFWizard_MultiCore_AutoFill_Explanation;
    public static String ImportASTFWizard_MultiCore_Description;
    public static String ImportASTFWizard_Multi_Core_Button;
    public static String ImportASTFWizard_Single_Core_Button;
    public static String ImportASTFWizard_Trace_File_Title;
    public static String ImportASTF_AstfFilesToolTip;
    public static String ImportASTF_AtleastOne_ASTF_file;
    public static String ImportASTF_ClustersAndCoresNotSet;
    /**
     * From here on, the texts are used by ImportASTFWizard and its destination page.
     */
    public static String ImportASTFWizard_Window_Title;
    public static String ImportASTFWizard_Destination_Title;
    public static String ImportASTFWizard_Destination_Description;
    public static String ImportASTFWizard_Destination_Folder;
    public static String ImportASTFWizard_Capture_Name;
    public static String ImportASTFWizard_Processor;
    public static String ImportASTFWizard_Browse;
    public static String ImportASTFWizard_Destination_Missing;
    public static String ImportASTFWizard_Capture_Exists;
    public static String ImportASTFWizard_Import_Failed;
    public static String ImportASTFWizard_Cluster_Name;
    public static String ImportASTFWizard_Core_Name;

    static {
        // Must run before any field is read; the static block runs when the class is initialized.
        NLS.initializeMessages(BUNDLE_NAME, Messages.class);
    }

    /**
     * No instances; only the static fields are used.
     */
    private Messages() {
    }
}
