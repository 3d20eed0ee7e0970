package com.belbelio.streamline.plugin;

import com.belbelio.streamline.application.StreamlinePlugin;
import com.belbelio.streamline.widget.contextmenu.ContextMenu;
import com.belbelio.streamline.editortabs.code.CodeTab;
import com.belbelio.streamline.editortabs.code.SourcePanel;
import com.belbelio.streamline.jni.apcdbgen.proto.CallPathNode;
import com.belbelio.streamline.jni.apcdbgen.proto.IBasicSourceReference;
import com.belbelio.streamline.jni.apcdbgen.proto.IOptionalSourceLineReference;
import com.belbelio.streamline.jni.apcdbgen.proto.ISourceLineReference;
import com.belbelio.streamline.jni.apcdbgen.proto.SourceFile;
import com.belbelio.streamline.jni.reportmodel.icounters.CallPathFunctionRowValue;
import com.belbelio.streamline.jni.reportmodel.icounters.CallPathRowValue;
import com.belbelio.streamline.jni.reportmodel.icounters.FunctionRowValue;
import com.belbelio.streamline.model.IAnalysisProvider;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.texteditor.ITextEditor;

@SuppressWarnings({ })
public class OpenSourceFileAction extends Action implements ISelectionChangedListener {

	private ISelectionProvider mProvider;
	private ContextMenu mContextMenu;
	/** Maps a source file to its path on this machine; null to ask the handler control's analysis. */
	private Function<SourceFile, String> mFullPath;
	/** Lets the user fix the path prefixes when a file is not found; may be null. */
	private Runnable mPathSubstitution;

	public OpenSourceFileAction(ISelectionProvider provider) {
		super(OpenSourceFileAction_LS.TITLE, StreamlinePlugin
				.getImageDescriptor("ToolbarIconEditSource.png"));
		mProvider = provider;
		// The enabled state is computed from the current selection before listening starts.
		selectionChanged(null);
		mProvider.addSelectionChangedListener(this);
	}

	public OpenSourceFileAction(Function<SourceFile, String> fullPath, ISelectionProvider provider, Runnable pathSubstitution) {
		super(OpenSourceFileAction_LS.TITLE, StreamlinePlugin
				.getImageDescriptor("ToolbarIconEditSource.png"));
		mFullPath = fullPath;
		mPathSubstitution = pathSubstitution;
		mProvider = provider;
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
		if (selection == null || selection.isEmpty()) {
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
				SourceFile sourceFile = ((SourcePanel)handlerControl).getActiveSourceFile();
				if (sourceFile != null) {
					selection = new StructuredSelection(sourceFile);
				}
			}
		}
		return selection;
	}

	/**
	 * The source line of a selected item, or just its file (line 0); null when it has none.
	 */
	private static IBasicSourceReference toSourceReference(Object element) {
		if (element instanceof FunctionRowValue) {
			return ((FunctionRowValue) element).getReferencedSymbol().asSourceLineReference();
		}
		if (element instanceof CallPathFunctionRowValue) {
			return ((CallPathFunctionRowValue) element).getReferencedSymbol().asSourceLineReference();
		}
		if (element instanceof CallPathRowValue) {
			CallPathNode node = ((CallPathRowValue) element).getCallPathNode();
			return node.asSourceLineReference();
		}
		ISourceLineReference line = IOptionalSourceLineReference.mapObject(element);
		if (line != null) {
			return line;
		}
		return (element instanceof IBasicSourceReference) ? (IBasicSourceReference) element : null;
	}

	/**
	 * The first line selected in each file; files without a line map to 0.
	 */
	private Map<SourceFile, Integer> collectFiles() {
		Map<SourceFile, Integer> files = new LinkedHashMap<>();
		ISelection selection = getSelection();
		if (selection instanceof IStructuredSelection) {
			for (Object element : ((IStructuredSelection) selection).toArray()) {
				IBasicSourceReference reference = toSourceReference(element);
				if (reference != null) {
					int line = (reference instanceof ISourceLineReference) ? ((ISourceLineReference) reference).getStartLine() : 0;
					Integer known = files.get(reference.getSourceFile());
					if (known == null || (line > 0 && (known.intValue() == 0 || line < known.intValue()))) {
						files.put(reference.getSourceFile(), Integer.valueOf(line));
					}
				}
			}
		}
		return files;
	}

	private String computeFullPath(SourceFile sourceFile) {
		if (mFullPath != null) {
			return mFullPath.apply(sourceFile);
		}
		// From a context menu the path comes from the analysis of the tab around the control.
		Object handler = mContextMenu != null ? mContextMenu.getHandlerControl() : null;
		for (Control control = (handler instanceof Control) ? (Control) handler : null; control != null; control = control.getParent()) {
			if (control instanceof IAnalysisProvider) {
				return ((IAnalysisProvider) control).getAnalysis().computeFullPath(sourceFile);
			}
		}
		return sourceFile.filePath;
	}

	@Override
	public void selectionChanged(SelectionChangedEvent event) {
		// Enabled as soon as one selected item points into a source file.
		setEnabled(!collectFiles().isEmpty());
	}

	@Override
	public void run() {
		try {
			// Each file opens once, at its first selected line.
			for (Map.Entry<SourceFile, Integer> entry : collectFiles().entrySet()) {
				File file = new File(computeFullPath(entry.getKey()));
				if (!file.isFile()) {
					// A missing file is a cue to fix the path substitutions.
					if (mPathSubstitution != null) {
						mPathSubstitution.run();
					}
					continue;
				}
				IFileStore store = EFS.getLocalFileSystem().getStore(file.toURI());
				IEditorPart part = IDE.openEditorOnFileStore(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage(), store);
				int line = entry.getValue().intValue();
				if (line > 0 && (part instanceof ITextEditor)) {
					ITextEditor editor = (ITextEditor) part;
					IDocument doc = editor.getDocumentProvider().getDocument(editor.getEditorInput());
					try {
						editor.selectAndReveal(doc.getLineOffset(line - 1), 0);
					} catch (Exception e) {
						// A line past the end of the document leaves the editor at its start.
					}
				}
			}
		} catch (Exception e) {
			// Files opened before a failure stay open.
			com.belbelio.streamline.widget.Error.show(e);
		}
	}
}
