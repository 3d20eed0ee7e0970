/*
 * Models one profiled source file read from an XML element: it checks that the name is non-empty
 * and that the directory, image and sample values are not negative. Its displayed name and
 * directory come from the analysis's ImagesFile, where user overrides win over the recorded
 * values. open() builds an editor input from the full path and falls back to chooseFile() when
 * nothing is there. The path the user picks goes to updateTo(), which stores overrides, saves them
 * and notifies the analysis of every file sharing the directory. Equality, ordering and hashing
 * all use the full path, and per-line sample queries go to the analysis's counts file.
 */
package com.belbelio.streamline.model;

import com.belbelio.eclipse.toolkit.utility.io.EditorInputUtils;
import com.belbelio.eclipse.toolkit.utility.io.FilePath;
import com.belbelio.eclipse.toolkit.utility.io.FileUtils;
import com.belbelio.eclipse.toolkit.utility.io.XMLParser;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.content.IContentType;
import org.eclipse.jface.text.IDocument;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorDescriptor;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorRegistry;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.editors.text.EditorsUI;
import org.eclipse.ui.texteditor.ITextEditor;

/**
 * This class represents a source file, including handling updates.
 */
public class SourceFile implements Extractable, Comparable<SourceFile>, SourceReference {
	static final String TAG_FILE = "file";

	private static final String ATTR_NAME = "name";
	private static final String ATTR_DIR = "dir";
	private static final String ATTR_IMAGE = "image";
	private static final String ATTR_TIME_STAMP = "modified_time";
	private static final String ATTR_SAMPLES_OFFSET = "samples_offset";
	private static final String ATTR_SAMPLES_QUANTITY = "samples_quantity";

	/**
	 * Key for the name override in ImagesFile, and compared with mImageIndex by isBinary().
	 */
	private int mIndex;
	/**
	 * Index of the directory in ImagesFile; a directory override keyed by it moves every file that
	 * shares it.
	 */
	private int mDirIndex;
	/**
	 * When equal to mIndex the file counts as binary, and open() returns null without looking for
	 * the file.
	 */
	private int mImageIndex;
	private int mSamplesOffset;
	private int mSamplesQuantity;
	private Analysis mAnalysis;
	private long mTimeStamp;
	/**
	 * Name as recorded in the XML; getName() returns it only when no override exists for mIndex.
	 */
	private String mName;
	/**
	 * Filled through add() and read by the extract methods.
	 */
	private ArrayList<Function> mFunctions = new ArrayList<Function>();;

	/**
	 * Each missing integer attribute defaults to 0, and a negative value throws IOException naming
	 * this file's index, so a built instance never holds a negative index, offset or quantity.
	 */
	SourceFile(XMLParser in, Analysis analysis, int index) throws IOException {
		mAnalysis = analysis;
		mIndex = index;
		mName = in.getAttribute(ATTR_NAME);
		if (mName == null || mName.length() == 0) {
			throw new IOException(MessageFormat.format(SourceFile_LS.INVALID_NAME, mIndex));
		}
		mDirIndex = in.getIntegerAttribute(ATTR_DIR, 0);
		if (mDirIndex < 0) {
			throw new IOException(MessageFormat.format(SourceFile_LS.INVALID_DIRECTORY, mIndex, mDirIndex));
		}
		mImageIndex = in.getIntegerAttribute(ATTR_IMAGE, 0);
		if (mImageIndex < 0) {
			throw new IOException(MessageFormat.format(SourceFile_LS.INVALID_IMAGE, mIndex, mImageIndex));
		}
		mSamplesOffset = in.getIntegerAttribute(ATTR_SAMPLES_OFFSET, 0);
		if (mSamplesOffset < 0) {
			throw new IOException(MessageFormat.format(SourceFile_LS.INVALID_SAMPLES_OFFSET, mIndex, mSamplesOffset));
		}
		mSamplesQuantity = in.getIntegerAttribute(ATTR_SAMPLES_QUANTITY, 0);
		if (mSamplesQuantity < 0) {
			throw new IOException(MessageFormat.format(SourceFile_LS.INVALID_SAMPLES_QUANTITY, mIndex, mSamplesQuantity));
		}
		// The time stamp is not checked; a missing attribute gives 0.
		mTimeStamp = in.getLongAttribute(ATTR_TIME_STAMP, 0L);
		in.skip();
	}

	/**
	 * Both indexes stay 0, so isBinary() is true and open() does nothing; the name is "<unknown>"
	 * unless an override exists for index 0.
	 */
	SourceFile(Analysis analysis) {
		mAnalysis = analysis;
		mName = "<unknown>";
	}

	/**
	 * Update the file name and directory (if required).
	 */
	public void updateTo(String path) {
		// An unchanged path returns at once, with no save and no notification.
		if (!path.equals(getFullPath())) {
			ImagesFile imagesFile = mAnalysis.getImagesFile();

			String name = FilePath.getLeafName(path);
			// Only the parts that differ become overrides; moving "/a/x.c" to "/b/x.c" sets only
			// the directory override.
			if (!name.equals(getName())) {
				// Name changed
				imagesFile.setFileNameOverride(mIndex, name);
			}

			String dir = FilePath.getParent(path);
			if (!dir.equals(imagesFile.getDirectory(mDirIndex))) {
				// Directory changed
				imagesFile.setDirectoryOverride(mDirIndex, dir);
			}

			// Overrides are saved against the analysis input before any listener is notified.
			imagesFile.saveOverrides(mAnalysis.getInput());

			// Collects every file with the same directory index, this one included, because the
			// directory override relocates them all.
			ArrayList<SourceFile> files = new ArrayList<SourceFile>();
			for (SourceFile file : imagesFile.getFiles()) {
				if (file.mDirIndex == mDirIndex) {
					files.add(file);
				}
			}
			mAnalysis.notifyOfSourceFilePathChange(files.toArray(new SourceFile[files.size()]));
		}
	}

	public int getIndex() {
		return mIndex;
	}

	public int getDirIndex() {
		return mDirIndex;
	}

	public int getImageIndex() {
		return mImageIndex;
	}

	/**
	 * Takes the ImagesFile as an argument; a null override means the recorded name is used.
	 */
	String getName(ImagesFile imgsFile) {
		String name = imgsFile.getFileNameOverride(mIndex);
		return (name == null) ? mName : name;
	}

	public String getName() {
		return getName(mAnalysis.getImagesFile());
	}

	@Override
	public String toString() {
		return getName();
	}

	/**
	 * Joins the directory, possibly overridden, with the name from getName(), so the result
	 * follows any override installed by updateTo().
	 */
	public String getFullPath() {
		return FilePath.getFullPath(mAnalysis.getImagesFile().getDirectory(mDirIndex), getName());
	}

	@Override
	public int compareTo(SourceFile other) {
		// The identity check avoids building two paths; otherwise the comparison is lexical on
		// full paths, so distinct instances with the same path compare as 0 and are equal.
		if (this == other) {
			return 0;
		} else {
			return getFullPath().compareTo(other.getFullPath());
		}
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		} else if (obj instanceof SourceFile) {
			if (compareTo((SourceFile) obj) == 0) {
				return true;
			} else {
				return false;
			}
		}
		return false;
	}

	@Override
	public int hashCode() {
		// Like equals(), this is derived from the full path, so its value changes when updateTo()
		// installs an override.
		return getFullPath().hashCode();
	}

	/**
	 * Open the given source reference.
	 * @param reference the source reference.
	 * @throws CoreException if the method failed
	 */
	public void open(SourceReference reference) throws CoreException {
		IEditorPart editorPart = open();
		int line = reference.getStartLine();
		// Line numbers count from 1, and 0 means no position, so a whole-file reference only opens
		// the editor; a null part fails the instanceof check.
		if (line > 0 && (editorPart instanceof ITextEditor)) {
			ITextEditor editor = (ITextEditor) editorPart;
			IDocument doc = editor.getDocumentProvider().getDocument(editor.getEditorInput());
			try {
				int offset = doc.getLineOffset(line - 1);
				int column = reference.getStartColumn();
				if (column > 0) {
					offset += column - 1;
				}
				editor.selectAndReveal(offset, 0);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Open the source file in a new editor.
	 * @return the editor part.
	 * @throws CoreException if the method failed
	 */
	public IEditorPart open() throws CoreException {
		// Stays null for binary files, or when no file is found and the user cancels the dialog.
		IEditorPart part = null;
		if (!isBinary()) {
			// assemble the name of the external file to open
			IEditorInput input = EditorInputUtils.createWorkspaceInput(new File(getFullPath()));
			// A choice made in the dialog has already gone through updateTo(), so the second
			// getFullPath() call yields the chosen location.
			if (input == null || !input.exists()) {
				// Try user-override
				if (chooseFile()) {
					input = EditorInputUtils.createWorkspaceInput(new File(getFullPath()));
				}
			}
			if (input != null && input.exists()) {
				IWorkbench workbench = PlatformUI.getWorkbench();
				IWorkbenchWindow window = workbench.getActiveWorkbenchWindow();

				IWorkbenchPage page = window.getActivePage();
				String id = getEditorID(EditorInputUtils.getFileStore(input));
				part = page.openEditor(input, id);
			}
		}
		return part;
	}

	/**
	 * Gets a full path to source file with an interactive dialog
	 * @return true if a file is found
	 */
	public boolean chooseFile() {
		// Returns false without showing a dialog when there is no active window or shell.
		IWorkbench workbench = PlatformUI.getWorkbench();
		IWorkbenchWindow window = workbench.getActiveWorkbenchWindow();
		if (window != null) {
			Shell shell = window.getShell();
			if (shell != null) {
				FileDialog dialog = new FileDialog(shell, SWT.OPEN | SWT.APPLICATION_MODAL);
				String fullPath = getFullPath();
				String name = FilePath.getLeafName(fullPath);
				// The dialog opens preset to the current name and directory.
				String locateSourceFile_title = MessageFormat.format(SourceFile_LS.LOCATE_SOURCE_FILE_TITLE, name);
				dialog.setText(locateSourceFile_title);
				dialog.setFileName(name);
				String dir = FilePath.getParent(fullPath);
				dialog.setFilterPath(dir);
				String selected = dialog.open();
				if (selected != null) {
					// Any selection counts as found, even the unchanged path, for which updateTo()
					// does nothing.
					updateTo(selected);
					return true;
				}
			}
		}
		return false;
	}

	// Get the editor ID for the given file store
	private String getEditorID(IFileStore fileStore) {
		IWorkbench workbench = PlatformUI.getWorkbench();
		IEditorRegistry editorRegistry = workbench.getEditorRegistry();

		// Fallback order: default editor for the name and content type, then the system in-place
		// editor, then the system external editor, then the default text editor.
		IEditorDescriptor editorDescriptor = editorRegistry.getDefaultEditor(fileStore.getName(), getContentType(fileStore));
		if (editorDescriptor == null && editorRegistry.isSystemInPlaceEditorAvailable(fileStore.getName())) {
			editorDescriptor = editorRegistry.findEditor(IEditorRegistry.SYSTEM_INPLACE_EDITOR_ID);
		}
		if (editorDescriptor == null && editorRegistry.isSystemExternalEditorAvailable(fileStore.getName())) {
			editorDescriptor = editorRegistry.findEditor(IEditorRegistry.SYSTEM_EXTERNAL_EDITOR_ID);
		}
		return editorDescriptor != null ? editorDescriptor.getId() : EditorsUI.DEFAULT_TEXT_EDITOR_ID;
	}

	// Determine the content type
	private IContentType getContentType(IFileStore fileStore) {
		// Sniffs the content type from the file's bytes; any failure returns null, and the stream
		// is closed in every case.
		if (fileStore != null) {
			InputStream stream = null;
			try {
				stream = fileStore.openInputStream(EFS.NONE, null);
				return Platform.getContentTypeManager().findContentTypeFor(stream, fileStore.getName());
			} catch (Exception e) {
			} finally {
				FileUtils.ignoredClose(stream);
			}
		}
		return null;
	}

	public static String getLineColumnDescription(SourceReference sourceRef) {
		return getLineColumnDescription(sourceRef.getStartLine(), sourceRef.getStartColumn());
	}

	/**
	 * (12, 4) gives ":12:4"; (12, 1) gives ":12" because column 1 is omitted; any line of 0 or
	 * less gives "".
	 */
	public static String getLineColumnDescription(int line, int column) {
		StringBuilder buffer = new StringBuilder();
		if (line > 0) {
			buffer.append(':');
			buffer.append(line);
			if (column > 1) {
				buffer.append(':');
				buffer.append(column);
			}
		}
		return buffer.toString();
	}

	public boolean exists() {
		File file = new File(getFullPath());
		return file.exists();
	}

	public boolean isBinary() {
		return mImageIndex == mIndex;
	}

	public Analysis getAnalysis() {
		return mAnalysis;
	}

	public long getTimeStamp() {
		return mTimeStamp;
	}

	public void setTimeStamp(long timeStamp) {
		mTimeStamp = timeStamp;
	}

	@Override
	public void extractCallChainLinks(Collection<CallPath> links) {
		for (Function function : mFunctions) {
			function.extractCallChainLinks(links);
		}
	}

	@Override
	public void extractFunctions(Collection<Function> functions) {
		functions.addAll(mFunctions);
	}

	@Override
	public void extractSourceFiles(Collection<SourceFile> sourceFiles) {
		sourceFiles.add(this);
	}

	@Override
	public void extractSourceReferences(Collection<SourceReference> sourceRefs) {
		sourceRefs.add(this);
	}

	@Override
	public void extractDisassemblyLines(BitSet lines) {
		for (Function function : mFunctions) {
			function.extractDisassemblyLines(lines);
		}
	}

	public void add(Function function) {
		mFunctions.add(function);
	}

	/**
	 * Returns a copy, so callers cannot change the list used by the extract methods.
	 */
	public ArrayList<Function> getFunctions() {
		return new ArrayList<Function>(mFunctions);
	}

	@Override
	public SourceFile getSourceFile() {
		return this;
	}

	@Override
	public int getStartColumn() {
		// A whole-file reference has no position, so open(this) only opens the editor and the
		// line/column description is empty.
		return 0;
	}

	@Override
	public int getStartLine() {
		return 0;
	}

	public int getSamplesOffset() {
		return mSamplesOffset;
	}

	public int getSamplesQuantity() {
		return mSamplesQuantity;
	}

	/**
	 * Get whether samples are present for the given line number in the file.
	 * @param line the line number, counting from 1
	 * @return <code>true</code> if any samples are present for the given line number, otherwise <code>false</code>.
	 */
	public boolean hasSamples(int line) {
		// Like the three queries below, this is answered by the analysis's counts file for this
		// file and line.
		return mAnalysis.getCountsFile().hasSamples(this, line);
	}

	/**
	 * Get whether the given line number in the file is inlined.
	 * @param line the line number, counting from 1
	 * @return <code>true</code> if the given line number is inlined, otherwise <code>false</code>.
	 */
	public boolean isInlined(int line) {
		return mAnalysis.getCountsFile().isInlined(this, line);
	}

	/**
	 * Get the number of samples present for the given line number in the file.
	 * @param line the line number, counting from 1
	 * @return the number of samples for the given line number.
	 */
	public long getSamples(int line) {
		return mAnalysis.getCountsFile().getSamples(this, line);
	}

	/**
	 * Get the function present for the given line number in the file.
	 * @param line the line number, counting from 1
	 * @return the function for the given line number.
	 */
	public Function getFunction(int line) {
		return mAnalysis.getCountsFile().getFunction(this, line);
	}
}
