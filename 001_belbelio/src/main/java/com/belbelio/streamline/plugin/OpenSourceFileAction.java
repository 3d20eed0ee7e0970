package com.belbelio.streamline.plugin;

import com.belbelio.streamline.widget.contextmenu.ContextMenu;
import com.belbelio.streamline.editortabs.code.CodeTab;
import com.belbelio.streamline.editortabs.code.SourcePanel;
import com.belbelio.streamline.model.SourceFile;
import com.belbelio.streamline.model.SourceReference;
import com.belbelio.streamline.model.iterable.SourceReferenceSelectionIterator;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;

@SuppressWarnings({ })
public class OpenSourceFileAction extends Action implements ISelectionChangedListener {

	private ISelectionProvider mProvider;
	private ContextMenu mContextMenu;

	public OpenSourceFileAction(ISelectionProvider provider) {
		super(OpenSourceFileAction_LS.TITLE, StreamlinePlugin
				.getImageDescriptor("ToolbarIconEditSource.png"));
		mProvider = provider;
		// The enabled state is computed from the current selection before listening starts.
		selectionChanged(null);
		mProvider.addSelectionChangedListener(this);
	}

	public OpenSourceFileAction(ContextMenu contextMenu) {
		super(OpenSourceFileAction_LS.TITLE, StreamlinePlugin
				.getImageDescriptor("ToolbarIconEditSource.png"));
		mContextMenu = contextMenu;
		selectionChanged(null);
	}

	private ISelection getSelection() {
		// Exactly one of mProvider and mContextMenu is set, depending on which constructor ran.
		ISelection selection = mProvider != null ? mProvider.getSelection() : mContextMenu.getSelection();
		if (selection.isEmpty()) {
			Object handlerControl = mProvider;
			if (handlerControl == null) {
				handlerControl = mContextMenu.getHandlerControl();
			}
			if (handlerControl instanceof CodeTab) {
		    	// Use the source panel of the code tab.
				handlerControl = ((CodeTab)handlerControl).getSourcePanel();
			}
			if (handlerControl instanceof SourcePanel) {
		    	// Without a selection, fall back to the file shown in the panel.
				SourceFile sourceFile = ((SourcePanel)handlerControl).getSourceFile();
				if (sourceFile != null) {
					selection = new StructuredSelection(sourceFile);
				}
			}
		}
		return selection;
	}

	@Override
	public void selectionChanged(SelectionChangedEvent event) {
		// Enabled as soon as one selected reference is in a non-binary file.
		for (SourceReference reference : new SourceReferenceSelectionIterator(getSelection())) {
			SourceFile sourceFile = reference.getSourceFile();
			if (!sourceFile.isBinary()) {
				setEnabled(true);
				return;
			}
		}
		setEnabled(false);
	}

	@Override
	public void run() {
		try {
			// Keeps the earliest reference per file, by start line and then start column, so each
			// file opens once at its first selected position. Refs at line 12 col 4 and line 12
			// col 2 keep col 2.
			HashMap<SourceFile, SourceReference> highlightFiles = new HashMap<SourceFile, SourceReference>();
			for (SourceReference reference : new SourceReferenceSelectionIterator(getSelection())) {
				SourceFile sourceFile = reference.getSourceFile();
				if (!sourceFile.isBinary()) {
					SourceReference match = highlightFiles.get(sourceFile);
					if (match == null) {
						highlightFiles.put(sourceFile, reference);
					} else {
						int ldiff = match.getStartLine() - reference.getStartLine();
						if (ldiff > 0) {
							highlightFiles.put(sourceFile, reference);
						} else if (ldiff == 0) {
							int cdiff = match.getStartColumn() - reference.getStartColumn();
							if (cdiff > 0) {
								highlightFiles.put(sourceFile, reference);
							}
						}
					}
				}
			}
			for (Map.Entry<SourceFile, SourceReference> entry : highlightFiles.entrySet()) {
				entry.getKey().open(entry.getValue());
			}
		} catch (Exception e) {
			// Files opened before a failure stay open.
			com.belbelio.streamline.widget.Error.show(e);
		}
	}
}
