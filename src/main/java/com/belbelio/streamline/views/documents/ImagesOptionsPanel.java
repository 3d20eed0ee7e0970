/*
 * Lets the user edit the session's list of program images through four toolbar buttons above a
 * list. The list's selection drives which buttons are enabled. Chosen files are checked against
 * their ELF header before they are added. Every change writes straight into the session's image
 * list and then calls the owner's markDirty. The list view is kept in step by hand: rows are added
 * with addData, rows are dropped with removeSelection, and the list is fully reloaded only by
 * initializeContent.
 */
package com.belbelio.streamline.views.documents;

import com.belbelio.eclipse.toolkit.utility.Platform;
import com.belbelio.eclipse.toolkit.utility.io.FilePath;
import com.belbelio.eclipse.toolkit.utility.io.FileUtils;
import com.belbelio.eclipse.toolkit.utility.text.VariableResolver;
import com.belbelio.eclipse.toolkit.widget.Images;
import com.belbelio.eclipse.toolkit.widget.list.ListDataHandler;
import com.belbelio.streamline.model.session.Session;
import com.belbelio.streamline.model.session.SessionImage;
import com.belbelio.streamline.application.StreamlinePlugin;

import java.io.RandomAccessFile;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.ui.dialogs.ElementTreeSelectionDialog;
import org.eclipse.ui.model.WorkbenchContentProvider;
import org.eclipse.ui.model.WorkbenchLabelProvider;

public class ImagesOptionsPanel extends Composite
		implements ListDataHandler<SessionImage>, SelectionListener, ISelectionChangedListener {
	/**
	 * Directory of the last file picked, shared by every panel instance because it is static; it
	 * is null until the first pick. It seeds the start folder of the file dialog and the initial
	 * selection of the workspace dialog.
	 */
	private static String LAST_PATH;

	private SessionOwner mOwner;
	private Button mAddProgramButton;
	private Button mAddWorkspaceProgramButton;
	private Button mSymbolsButton;
	private Button mRemoveButton;
	private ImagesList mList;

	public ImagesOptionsPanel(Composite parent, SessionOwner owner) {
		super(parent, SWT.NONE);

		GridLayoutFactory.fillDefaults().applyTo(this);

		mOwner = owner;

		Group group = new Group(this, SWT.SHADOW_NONE);
		group.setText(ImagesOptionsPanel_LS.IMAGES);

		GridLayoutFactory factory = GridLayoutFactory.fillDefaults().spacing(0, 0);
		if (Platform.isMacintosh()) {
			factory.extendedMargins(1, 2, 2, 3);
		}
		factory.applyTo(group);

		GridDataFactory.fillDefaults().grab(true, true).applyTo(group);

		// Buttons
		Composite wrapper = new Composite(group, SWT.NONE);
		// Four columns, so the four buttons sit in one row.
		factory = GridLayoutFactory.fillDefaults().numColumns(4);
		if (Platform.isMacintosh()) {
			factory.spacing(0, 0);
		} else {
			factory.spacing(2, 0).margins(2, 2);
		}
		factory.applyTo(wrapper);
		GridDataFactory.fillDefaults().applyTo(wrapper);

		mAddProgramButton = createButton(wrapper, StreamlinePlugin.getImage("ProgramFileNew.png"),
				ImagesOptionsPanel_LS.ADD_PROGRAM);
		mAddWorkspaceProgramButton = createButton(wrapper,
				StreamlinePlugin.getImage("ProgramWorkspaceFileNew.png"),
				ImagesOptionsPanel_LS.ADD_WORKSPACE_PROGRAM);
		mSymbolsButton = createButton(wrapper, StreamlinePlugin.getImage("Eye.png"),
				ImagesOptionsPanel_LS.TOGGLE_SYMBOLS);
		mRemoveButton = createButton(wrapper, Images.getEclipseSharedImage("IMG_TOOL_DELETE"),
				ImagesOptionsPanel_LS.REMOVE);

		// List
		mList = new ImagesList(group, this);
		mList.addSelectionChangedListener(this);
		GridDataFactory.fillDefaults().grab(true, true).minSize(100, 50).applyTo(mList);
	}

	/**
	 * Each button starts disabled and is enabled only by adjustState, so initializeContent must
	 * run after construction before anything can be clicked.
	 */
	private Button createButton(Composite parent, Image image, String title) {
		Button button = new Button(parent, SWT.PUSH);
		button.setImage(image);
		button.setToolTipText(title);
		button.addSelectionListener(this);
		button.setEnabled(false);
		GridDataFactory.fillDefaults().align(GridData.CENTER, GridData.CENTER).applyTo(button);
		return button;
	}

	/**
	 * Copies the session's images into a new list before handing them to the view, so the view
	 * never holds the session's own list object.
	 */
	public void initializeContent() {
		List<SessionImage> data = new ArrayList<>();
		for (SessionImage one : mOwner.getSession().getImages()) {
			data.add(one);
		}
		mList.setData(data);
		adjustState();
	}

	/**
	 * Empties the session's image list in place and then reloads the view from it.
	 */
	public void resetToLocalDefaults() {
		Session session = mOwner.getSession();

		session.getImages().clear();

		initializeContent();
	}

	@Override
	public void widgetDefaultSelected(SelectionEvent event) {
		// ignored
	}

	/**
	 * After any button action, focus goes back to the list so keyboard actions keep working on the
	 * selection.
	 */
	@Override
	public void widgetSelected(SelectionEvent event) {
		if (event.widget == mAddProgramButton) {
			addProgram(false);
		} else if (event.widget == mAddWorkspaceProgramButton) {
			addProgram(true);
		} else if (event.widget == mSymbolsButton) {
			toggleSymbols();
		} else if (event.widget == mRemoveButton) {
			deleteSelectionRequested();
		}

		mList.setFocus();
	}

	/**
	 * Each chosen path is matched by its sanitized form against the existing images. A match is
	 * reused rather than added again, so choosing a file already in the list just selects it.
	 * Because new images go into the session list inside the loop, a path repeated in one batch is
	 * also added only once. All new or matched images end up selected.
	 */
	private void addProgram(boolean fromWorkspace) {
		List<String> paths = chooseFile(ImagesOptionsPanel_LS.PROGRAM_PROMPT, fromWorkspace);
		if (!paths.isEmpty()) {
			List<SessionImage> images = mOwner.getSession().getImages();
			List<SessionImage> newImages = new ArrayList<>();
			for (String path : paths) {
				SessionImage image = null;
				String resolvedPath = Session.sanitizePath(path, true);
				for (SessionImage existing : images) {
					if (existing.getPath(true).equals(resolvedPath)) {
						image = existing;
						break;
					}
				}
				if (image == null) {
					image = new SessionImage();
					image.setPath(path);
					images.add(image);
					mList.addData(image);
				}
				newImages.add(image);
			}

			mList.setSelection(new StructuredSelection(newImages));
			mOwner.markDirty();
		}
	}

	private List<String> chooseFile(String prompt, boolean fromWorkspace) {
		if (fromWorkspace) {
			return chooseWorkspaceFile(prompt);
		} else {
			return chooseFile(prompt);
		}
	}

	/**
	 * The multi-select file dialog returns only file names, so each one is joined to the dialog's
	 * filter path and then checked. A cancel returns an empty list.
	 */
	private List<String> chooseFile(String prompt) {
		List<String> results = new ArrayList<>();
		FileDialog dialog = new FileDialog(getShell(), SWT.APPLICATION_MODAL | SWT.OPEN | SWT.MULTI);
		dialog.setText(prompt);
		dialog.setFilterPath(LAST_PATH);
		if (dialog.open() != null) {
			// The directory is remembered only when the user confirms, not on cancel.
			LAST_PATH = dialog.getFilterPath();
			List<String> badPaths = new ArrayList<>();
			for (String path : dialog.getFileNames()) {
				String pathForPlatform = FilePath.getPathForPlatform(
						FilePath.getFullPath(LAST_PATH, path));
				addPathForPlatform(pathForPlatform, results, badPaths);
			}
			reportAnyErrors(badPaths);
		}
		return results;
	}

	/**
	 * Accepts a file only if it is an ELF relocatable (1), executable (2) or shared object (3).
	 * Accepted paths are stored in the form returned by VariableResolver.reverseResolve.
	 * Unreadable or rejected files go into badPaths instead.
	 */
	private void addPathForPlatform(String pathForPlatform, List<String> results,
			List<String> badPaths) {
		RandomAccessFile raf = null;
		try {
			raf = new RandomAccessFile(pathForPlatform, "r");
			byte[] bytes = new byte[18];
			// A file shorter than 18 bytes leaves the trailing bytes zero, so its type stays 0 and
			// it is rejected.
			raf.read(bytes, 0, 18);

			boolean add = false;

			if (bytes[0] == 0x7f && bytes[1] == 'E' && bytes[2] == 'L' && bytes[3] == 'F') {
				int type = 0;
				// Byte 5 is the ELF data encoding. With 1 (little-endian), bytes 16 and 17 of 0x02
				// and 0x00 give type 0x0002. With 2 (big-endian), the byte order is reversed. Any
				// other encoding leaves type 0.
				if (bytes[5] == 1) {
					type = (bytes[17] & 0xff) << 8 | bytes[16] & 0xff;
				} else if (bytes[5] == 2) {
					type = (bytes[16] & 0xff) << 8 | bytes[17] & 0xff;
				}
				add |= type == 0x03;
				add |= type == 0x02;
				add |= type == 0x01;
			}

			if (add) {
				results.add(VariableResolver.reverseResolve(pathForPlatform));
			} else {
				badPaths.add(pathForPlatform);
			}
		} catch (Exception ex) {
			badPaths.add(pathForPlatform);
		} finally {
			FileUtils.ignoredClose(raf);
		}
	}

	/**
	 * Lists every rejected path on its own line in one error dialog, choosing the singular or
	 * plural message by count.
	 */
	private void reportAnyErrors(List<String> badPaths) {
		int count = badPaths.size();
		if (count > 0) {
			StringBuilder buffer = new StringBuilder();
			for (String path : badPaths) {
				buffer.append(path);
				buffer.append('\n');
			}

			String format = count > 1 ? ImagesOptionsPanel_LS.BAD_PROGRAMS
					: ImagesOptionsPanel_LS.BAD_PROGRAM;
			com.belbelio.streamline.widget.Error.show(MessageFormat.format(format, buffer.toString()));
		}
	}

	/**
	 * Opens a tree over the workspace root and preselects the container of the remembered
	 * directory when it lies inside the workspace. Only IFile results are checked; folders the
	 * user selected are skipped.
	 */
	private List<String> chooseWorkspaceFile(String prompt) {
		List<String> results = new ArrayList<>();
		ElementTreeSelectionDialog dialog = new ElementTreeSelectionDialog(getShell(),
				new WorkbenchLabelProvider(), new WorkbenchContentProvider());
		dialog.setTitle(prompt);
		dialog.setAllowMultiple(true);
		IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
		dialog.setInput(root);

		if (LAST_PATH != null) {
			IContainer container = root.getContainerForLocation(new Path(LAST_PATH));
			if (container != null) {
				dialog.setInitialSelection(container);
			}
		}

		dialog.create();
		if (dialog.open() != Window.CANCEL) {
			List<String> badPaths = new ArrayList<>();
			for (Object element : dialog.getResult()) {
				if (element instanceof IFile) {
					// The full path is resolved once and reused, both for the check and to set the
					// remembered directory to its parent. With several files, the last one picked
					// decides that directory.
					LAST_PATH = ((IFile) element).getLocation().toOSString();
					LAST_PATH = FilePath.getFullPath(LAST_PATH, null);
					String path = FilePath.getPathForPlatform(LAST_PATH);
					LAST_PATH = FilePath.getParent(LAST_PATH, false);
					LAST_PATH = FilePath.getPathForPlatform(LAST_PATH);

					addPathForPlatform(path, results, badPaths);
				}
			}
			reportAnyErrors(badPaths);
		}
		return results;
	}

	/**
	 * Returns the first non-null message from the session's images in list order, or null when
	 * every image passes or there are none.
	 */
	public String checkValidity(boolean debugInfoEnabled) {
		Session session = mOwner.getSession();

		for (SessionImage image : session.getImages()) {
			String msg = image.checkValidity(debugInfoEnabled);
			if (msg != null) {
				return msg;
			}
		}
		return null;
	}

	// Handler

	@Override
	public Image getImage(SessionImage data) {
		return StreamlinePlugin.getImage("ProgramFile.png");
	}

	@Override
	public String getTitle(SessionImage data) {
		return data.getPath(false);
	}

	@Override
	public int getIndent(SessionImage data) {
		return 0;
	}

	@Override
	public void deleteSelectionRequested() {
		// The selection is copied before anything is removed, because removing changes it.
		List<SessionImage> imgs = new ArrayList<>();
		for (Object obj : mList.getSelection().toArray()) {
			imgs.add((SessionImage) obj);
		}

		mOwner.getSession().getImages().removeAll(imgs);
		// The selection is set again to the exact images just removed from the session, so
		// removeSelection drops the same rows from the view.
		mList.setSelection(new StructuredSelection(imgs));
		mList.removeSelection();

		adjustState();
		mOwner.markDirty();
	}

	@Override
	public void openSelectionRequested() {
		toggleSymbols();
	}

	/**
	 * The first selected image decides the new value: its current flag is inverted and then
	 * applied to all selected images. A mixed selection whose first image loads symbols therefore
	 * turns symbols off for all of them. With nothing selected, no image changes but the owner is
	 * still marked dirty.
	 */
	private void toggleSymbols() {
		boolean first = true;
		boolean loadSymbols = true;
		for (Object obj : mList.getSelection().toArray()) {
			SessionImage image = (SessionImage) obj;
			if (first) {
				first = false;
				loadSymbols = !image.loadSymbols();
			}
			image.setLoadSymbols(loadSymbols);
		}

		mList.redraw();

		mOwner.markDirty();
	}

	@Override
	public void selectionChanged(SelectionChangedEvent event) {
		adjustState();
	}

	/**
	 * The add buttons become usable once this has run. Toggle and remove need at least one
	 * selected row.
	 */
	private void adjustState() {
		mAddProgramButton.setEnabled(true);
		mAddWorkspaceProgramButton.setEnabled(true);
		boolean enabled = !mList.getSelection().isEmpty();
		mSymbolsButton.setEnabled(enabled);
		mRemoveButton.setEnabled(enabled);
	}

}
