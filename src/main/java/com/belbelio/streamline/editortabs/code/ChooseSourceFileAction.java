/*
 * Action that, when run, asks its owning SourcePanel for the current SourceFile and calls
 * chooseFile on it. Its label comes from ChooseSourceFileAction_LS.
 */
package com.belbelio.streamline.editortabs.code;

import com.belbelio.streamline.model.SourceFile;
import com.belbelio.streamline.application.StreamlinePlugin;

import org.eclipse.jface.action.Action;

/**
 * Choose file action
 */
public class ChooseSourceFileAction extends Action {

    /**
     * Source panel
     */
    private SourcePanel mOwner;

    /**
     * Constructor
     * @param owner source panel
     */
    public ChooseSourceFileAction(SourcePanel owner) {
        super(ChooseSourceFileAction_LS.CHOOSE_SOURCE_FILE, StreamlinePlugin.getImageDescriptor("ToolbarIconFind.png"));
        mOwner = owner;
    }

    @Override
    public void run() {
        SourceFile file = mOwner.getSourceFile();
        // getSourceFile may return null, and in that case running the action does nothing.
        if (file != null) file.chooseFile();
    }
}
