/*
 * Wraps a capture directory as an Eclipse editor input, named after the directory's leaf name and
 * shown with a fixed live icon.
 */
package com.belbelio.streamline.live;

import com.belbelio.eclipse.toolkit.utility.io.FilePath;
import com.belbelio.streamline.application.StreamlinePlugin;

import java.io.File;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IPersistableElement;

public class CaptureInput implements IEditorInput {

	/**
	 * Instantiates a new capture input.
	 *
	 * @param captureDir
	 *            the capture dir
	 */
	public CaptureInput(File captureDir) {
		this.mCaptureDir = captureDir;
	}

	private File mCaptureDir;

	@Override
	public ImageDescriptor getImageDescriptor() {
		return StreamlinePlugin.getImageDescriptor("LiveIcon.gif");
	}

	@Override
	public Object getAdapter(@SuppressWarnings("rawtypes") Class adapter) {
		return null;
	}

	@Override
	public boolean exists() {
		// Returning false keeps this input out of the workbench's list of recently opened editors.
		return false;
	}

	@Override
	public String getName() {
		return FilePath.getLeafName(mCaptureDir.getName(), false);
	}

	@Override
	public IPersistableElement getPersistable() {
		// With no persistable element, the editor is not restored when the workbench restarts.
		return null;
	}

	@Override
	public String getToolTipText() {
		return "";
	}

}
