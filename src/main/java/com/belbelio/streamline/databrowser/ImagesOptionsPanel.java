/*
 * Shows the program images (ELF files or APKs) used for analysis as a checkable table with a
 * toolbar and a context menu. A view model connects the panel to an image store, the session's
 * image list and a dirty flag. Adding programs or loading the initial contents runs a background
 * Job that processes each image and adds table rows on the UI thread; while it runs, importingJob
 * is set, the toolbar is disabled and checkValidity reports it. After each change, adjustState
 * recomputes which buttons are usable and updateSettings writes the checked rows back into the
 * session.
 */
package com.belbelio.streamline.databrowser;

import com.belbelio.streamline.analysis.IDirtyFlag;
import com.belbelio.streamline.application.StreamlinePlugin;
import com.belbelio.streamline.common.utility.io.FilePath;
import com.belbelio.streamline.databrowser.ElfImage.Availability;
import com.belbelio.streamline.jni.common.CodecException;
import com.belbelio.streamline.jni.common.NativeException;
import com.belbelio.streamline.model.session.IAnalysisInputSettings;
import com.belbelio.streamline.model.session.SessionImage;
import com.belbelio.streamline.utility.io.Images;
import com.belbelio.streamline.utility.ui.ILastFilterPathStore;
import com.belbelio.streamline.utility.ui.SimpleLastFilterPathStore;
import com.belbelio.streamline.widget.BorderedComposite;
import com.belbelio.streamline.widget.Colors;
import com.belbelio.streamline.widget.Error;
import com.belbelio.utils.NullChecking;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;

public class ImagesOptionsPanel extends Composite implements ISelectionChangedListener {

	/** Enumeration: columns of the table of images. */
	private enum Column {

		/**
		 * Each constant's ordinal is used directly as a table column index, so the order of
		 * constants must stay the same as the order of the TableColumns the constructor creates.
		 */
		COLUMN_0_USE(DocumentsMessages.IMAGE_COLUMN_USE),
		COLUMN_1_NAME(DocumentsMessages.IMAGE_COLUMN_NAME),
		COLUMN_2_CODE(DocumentsMessages.IMAGE_COLUMN_CODE),
		COLUMN_3_SYMBOLS(DocumentsMessages.IMAGE_COLUMN_SYMBOLS),
		COLUMN_4_DEBUG_INFO(DocumentsMessages.IMAGE_COLUMN_DEBUG_INFO),
		COLUMN_5_DEBUG_CFI(DocumentsMessages.IMAGE_COLUMN_DEBUG_CFI),
		COLUMN_6_REMARKS(DocumentsMessages.IMAGE_COLUMN_REMARKS),
		;

		private final @NonNull String title;

		private Column(@NonNull String title) {
			this.title = title;
		}

		public @NonNull String getTitle() {
			return title;
		}
	};

	/**
	 * Everything the panel needs from outside goes through this interface, so the panel can be
	 * built with a different model than DefaultViewModel.
	 */
	public interface IImagesOptionsPanelViewModel {

		void appendSeparateDebugFile(@NonNull ElfImage selectedElfImage, @NonNull File file)
				throws IOException, InterruptedException, CodecException;

		@NonNull
		Collection<@NonNull ElfImage> getAvailableELFImages();

		@NonNull
		ILastFilterPathStore getLastFilterPathStore();

		@NonNull
		ElfImage importELFImage(@NonNull File file) throws IOException, InterruptedException;

		boolean isELFImageSelectedInSession(@NonNull ElfImage image);

		void markDirty();

		void removeELFImage(@NonNull ElfImage image);

		void setImagesSelectedInSession(@NonNull Set<@NonNull ElfImage> selectedImages);

	}

	public static final class DefaultViewModel implements IImagesOptionsPanelViewModel {

		/**
		 * Static, so every DefaultViewModel instance, and therefore every panel made through
		 * create, shares one remembered directory for its file dialogs.
		 */
		private static final @NonNull SimpleLastFilterPathStore LAST_PATH_STORE = new SimpleLastFilterPathStore();

		private final @NonNull IElfImageStore imagesStore;
		private final @NonNull IAnalysisInputSettings mSettings;
		private final @NonNull IDirtyFlag mDirtyFlag;

		public DefaultViewModel(@NonNull IElfImageStore imagesStore, @NonNull IAnalysisInputSettings settings,
				@NonNull IDirtyFlag dirtyFlag) {
			this.imagesStore = imagesStore;
			mSettings = settings;
			mDirtyFlag = dirtyFlag;
		}

		@Override
		public void appendSeparateDebugFile(@NonNull ElfImage selectedElfImage, @NonNull File file)
				throws IOException, InterruptedException, CodecException {
			imagesStore.appendSeparateDebugFile(selectedElfImage, file);
		}

		@Override
		public @NonNull Collection<@NonNull ElfImage> getAvailableELFImages() {
			return imagesStore.getAvailableImages();
		}

		@Override
		public @NonNull ILastFilterPathStore getLastFilterPathStore() {
			return LAST_PATH_STORE;
		}

		@Override
		public @NonNull ElfImage importELFImage(@NonNull File file) throws IOException, InterruptedException {
			return imagesStore.importImage(file);
		}

		/**
		 * Matches the session entry by name against the image file's name and returns that entry's
		 * loadSymbols flag; the first matching entry decides, and an image with no entry counts as
		 * unchecked.
		 */
		@Override
		public boolean isELFImageSelectedInSession(ElfImage image) {
			for(SessionImage sessionImage : mSettings.getImages()) {
				if(sessionImage.getImageName().equals(image.getFile().getName()))
					return sessionImage.loadSymbols();
			}
			return false;
		}

		@Override
		public void markDirty() {
			mDirtyFlag.markDirty();
		}

		@Override
		public void removeELFImage(@NonNull ElfImage image) {
			imagesStore.removeImage(image);
		}

		@Override
		public void setImagesSelectedInSession(@NonNull Set<@NonNull ElfImage> selectedImages) {
			mSettings.getImages().clear();
			for(ElfImage elfImage:imagesStore.getAvailableImages()) {
				final boolean selected = selectedImages.stream()
						.anyMatch(s->s.getFile().equals(elfImage.getFile()));
				final @NonNull SessionImage image = new SessionImage(elfImage.getName(), selected);
				mSettings.getImages().add(image);
			}
		}


	}

	/**
	 * Icon used in a status column for each Availability value, filled once by the static block
	 * below and read by updateItemColumn.
	 */
	private static Map<Availability, Image> statusImages = new HashMap<Availability, Image>();

	private static Map<Availability, String> statusTooltips = new HashMap<Availability, String>();

	/**
	 * Non-null only while an import Job is running; adjustState and checkValidity read it, and
	 * each job clears it on the UI thread when it finishes or is cancelled.
	 */
	private @Nullable Job importingJob;

	private final @NonNull ToolItem mAddProgramButton;
	private final @NonNull ToolItem mAddSeparateDebugImageButton;
	private final @NonNull ToolItem mCheckAllButton;
	private final @NonNull ToolItem mRemoveSelectedButton;
	private final @NonNull ToolItem mUncheckAllButton;
	private final @NonNull IImagesOptionsPanelViewModel mViewModel;
	private final @NonNull Table table;
	private final @NonNull ToolBar toolBar;
	static {
		addAvailabilityPresentation(Availability.AVAILABLE, "ElfDetailsAvailable.png", DocumentsMessages.IMAGE_STATUS_PRESENT); //$NON-NLS-1$ //$NON-NLS-2$
		addAvailabilityPresentation(Availability.BROKEN, "ElfDetailsBroken.png", DocumentsMessages.IMAGE_STATUS_NOT_AVAILABLE); //$NON-NLS-1$ //$NON-NLS-2$
		addAvailabilityPresentation(Availability.NOT_AVAILABLE, "ElfDetailsNotAvailable.png", DocumentsMessages.IMAGE_STATUS_NOT_AVAILABLE); //$NON-NLS-1$ //$NON-NLS-2$
		addAvailabilityPresentation(Availability.SEPARATE_FILE_REQUIRED, "ElfDetailsSeparate.gif", DocumentsMessages.IMAGE_STATUS_SEPARATE_FILE_REQUIRED); //$NON-NLS-1$ //$NON-NLS-2$
		addAvailabilityPresentation(Availability.UNKNOWN, "ElfDetailsUnknown.gif", DocumentsMessages.IMAGE_STATUS_UNKNOWN); //$NON-NLS-1$ //$NON-NLS-2$
		// UNSET gets an entry too, so a lookup for it finds a key rather than missing from the
		// map.
		addAvailabilityPresentation(Availability.UNSET, null, null); //$NON-NLS-1$ //$NON-NLS-2$
	}

	public static @NonNull ImagesOptionsPanel create(Composite parent, @NonNull IElfImageStore imagesStore,
			@NonNull IAnalysisInputSettings settings, @NonNull IDirtyFlag dirtyFlag, boolean titleBorder) {
		return new ImagesOptionsPanel(parent, new DefaultViewModel(imagesStore, settings, dirtyFlag), titleBorder);
	}

	private static void addAvailabilityPresentation(Availability availability, String imageId, String tooltipText) {
		statusImages.put(availability, StreamlinePlugin.getImage(imageId));
		statusTooltips.put(availability, tooltipText);
	}

	/**
	 * Sorts a chosen path into results or badPaths. Paths ending in .apk are accepted without
	 * being opened; any other file must start with an 18-byte ELF header, enough to reach e_type
	 * at offsets 16 and 17. A file shorter than 18 bytes makes readFully throw, and that, like any
	 * failure to open, lands in badPaths.
	 */
	private static void addPathForPlatform(String pathForPlatform, List<String> results, List<String> badPaths) {
		if (pathForPlatform.endsWith(".apk")) { //$NON-NLS-1$
			// APK, assume it is OK
			results.add(pathForPlatform);
		} else {
			// ELF
			try {
				try (final RandomAccessFile raf = new RandomAccessFile(pathForPlatform, "r")) { //$NON-NLS-1$
					final byte[] bytes = new byte[18];
					raf.readFully(bytes);
					boolean add = false;
					// ELF magic number
					if(bytes[0]==0x7f&&bytes[1]==0x45&&bytes[2]==0x4c&&bytes[3] == 0x46) {
						int type = 0;
						// e_ident[EI_DATA]: 1 = little endian, 2 = big endian
						if(bytes[5]==1) {
							// Little endian puts the low byte first, so bytes 16 = 0x03 and 17 =
							// 0x00 give (0x00 << 8) | 0x03 = 3; masking with 0xFF stops sign
							// extension of negative bytes.
							type = ((bytes[17] & 0xFF) << 8) | (bytes[16] & 0xFF);
						} else if(bytes[5]==2) {
							// Big endian reverses the roles: bytes 16 = 0x00 and 17 = 0x02 give
							// type 2. Any other EI_DATA value leaves type at 0, which is rejected
							// below.
							type = ((bytes[16] & 0xFF) << 8) | (bytes[17] & 0xFF);
						}
						// e_type: shared object, executable or relocatable
						add |= type==3;
						add |= type==2;
						add |= type==1;
					}
					if (add) {
						results.add(pathForPlatform);
					} else {
						badPaths.add(pathForPlatform);
					}
				}
			} catch (Exception e) {
				badPaths.add(pathForPlatform);
			}
		}
	}

	/**
	 * Buttons are created disabled; adjustState is what later enables them based on the selection
	 * and the import state.
	 */
	private static @NonNull ToolItem createButton(@NonNull ToolBar parent, @Nullable Image image,
			@Nullable String title, @Nullable String tooltipText) {
		@NonNull
		final ToolItem button = new ToolItem(parent, SWT.PUSH);
		if (title != null) {
			button.setText(title);
		}

		if (tooltipText != null) {
			button.setToolTipText(tooltipText);
		}
		button.setImage(image);

		button.setEnabled(false);
		return button;
	}

	/**
	 * Shows one error listing every rejected path, each followed by a newline. For example, two
	 * bad paths give "a\nb\n" formatted into the plural message, while a single path uses the
	 * singular one. An empty list shows nothing.
	 */
	private static void reportAnyErrors(List<String> badPaths) {
		int count = badPaths.size();
		if (count > 0) {
			StringBuilder buffer = new StringBuilder();
			for (String path : badPaths) {
				buffer.append(path);
				buffer.append('\n');
			}
			String format = count > 1 ? DocumentsMessages.BAD_PROGRAMS : DocumentsMessages.BAD_PROGRAM;
			final String message = MessageFormat.format(format, buffer.toString());
			Error.show(message);
		}
	}

	/**
	 * Builds the layout, the toolbar buttons and the table, then wires the listeners. The table
	 * starts empty; initializeContent must be called to fill it from the view model.
	 */
	public ImagesOptionsPanel(Composite parent, @NonNull IImagesOptionsPanelViewModel viewModel,
			boolean titleBorder) {
		super(parent, SWT.NONE);
		GridLayoutFactory.fillDefaults().applyTo(this);
		mViewModel = viewModel;
		// With titleBorder the images sit in a titled bordered group, otherwise in a plain
		// composite; the rest of the layout is the same either way.
		final @NonNull Composite group = titleBorder ? new BorderedComposite(this, DocumentsMessages.IMAGES)
				: new Composite(this, SWT.NONE);
		GridLayoutFactory.fillDefaults().spacing(2, 2).applyTo(group);
		GridDataFactory.fillDefaults().grab(true, true).applyTo(group);

		toolBar = new ToolBar(group, SWT.FLAT | SWT.RIGHT | SWT.WRAP);
		GridLayoutFactory.fillDefaults().numColumns(5).spacing(2, 0).applyTo(toolBar);
		GridDataFactory.fillDefaults().applyTo(toolBar);

		mCheckAllButton = createButton(toolBar, StreamlinePlugin.getImage("CheckAll.gif"), //$NON-NLS-1$
				null, DocumentsMessages.IMAGE_USE_ALL_TOOLTIP);

		mCheckAllButton.addListener(SWT.Selection, new Listener() {

			@Override
			public void handleEvent(Event event) {
				selectAll(true);
			}
		});

		mUncheckAllButton = createButton(toolBar, StreamlinePlugin.getImage("CheckNone.gif"), //$NON-NLS-1$
				null, DocumentsMessages.IMAGE_USE_NONE_TOOLTIP);

		mUncheckAllButton.addListener(SWT.Selection, new Listener() {

			@Override
			public void handleEvent(Event event) {
				selectAll(false);
			}
		});

		mAddProgramButton = createButton(toolBar, StreamlinePlugin.getImage("ProgramFileNew.png"), //$NON-NLS-1$
				DocumentsMessages.ADD_PROGRAM, DocumentsMessages.IMAGE_ADD_PROGRAM_TOOLTIP);

		mAddSeparateDebugImageButton = createButton(toolBar, StreamlinePlugin.getImage("ProgramFileNewSeparate.png"), //$NON-NLS-1$
				DocumentsMessages.IMAGE_SELECT_SEPARATE_FILE,
				DocumentsMessages.IMAGE_IMAGE_SELECT_SEPARATE_FILE_TOOLTIP);

		@SuppressWarnings("null")
		final @NonNull ImageDescriptor desc = Images.getEclipseSharedImageDescriptor(ISharedImages.IMG_TOOL_DELETE);

		// The delete icon is created here rather than shared, so it is disposed together with the
		// button that owns it.
		final Image removeImage = desc.createImage();
		mRemoveSelectedButton = createButton(toolBar, removeImage, DocumentsMessages.IMAGE_REMOVE,
				DocumentsMessages.IMAGE_IMAGE_REMOVE_TOOLTIP);
		mRemoveSelectedButton.addListener(SWT.Dispose, e -> removeImage.dispose());

		mRemoveSelectedButton.addListener(SWT.Selection, new Listener() {

			@Override
			public void handleEvent(Event event) {
				removeSelectionAndUpdateSettings();
			}
		});

		mAddProgramButton.addListener(SWT.Selection, new Listener() {

			@Override
			public void handleEvent(Event event) {
				addPrograms();
			}
		});

		mAddSeparateDebugImageButton.addListener(SWT.Selection, new Listener() {

			@Override
			public void handleEvent(Event event) {
				addSeparateDebugImage();
			}
		});

		table = new Table(group, SWT.MULTI | SWT.CHECK | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER | SWT.FULL_SELECTION);
		table.setHeaderVisible(true);

		for (Column column : Column.values()) {
			TableColumn tableColumn = new TableColumn(table, SWT.NONE);
			tableColumn.setText(column.getTitle());
		}

		// Packing before the table has rows gives the columns widths from their header titles
		// alone; repackColumns is run again after rows are added.
		pack();

		repackColumns();

		GridDataFactory.fillDefaults().grab(true, true).minSize(100, 150).applyTo(table);

		// A checkbox toggle arrives as a Selection event with detail CHECK and is saved to the
		// session. Any other selection change only affects which buttons apply, so it just
		// refreshes the toolbar state.
		table.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event) {
				switch (event.detail) {
				case SWT.CHECK:
					updateSettings();
					break;

				default:
					adjustState();
					break;
				}
			}
		});

		table.addListener(SWT.MeasureItem, new Listener() {
			@Override
			public void handleEvent(Event event) {
				switch (event.type) {

				case SWT.MeasureItem:
					if (event.index == Column.COLUMN_1_NAME.ordinal()) {
						// The name column also draws the program icon, so measured width gets 16
						// extra pixels to keep the text from being cut off.
						event.width += 16; // ensure enough space for the image
					}
					break;
				}
			}
		});

		// The context menu is built anew on each request and only when rows are selected.
		table.addListener(SWT.MenuDetect, new Listener() {

			@Override
			public void handleEvent(Event event) {
				if (table.getSelectionCount() > 0) {
					final Menu menu = new Menu(table);

					final MenuItem selectSeparateDebugGileItem = new MenuItem(menu, SWT.NONE);
					selectSeparateDebugGileItem.setText(DocumentsMessages.IMAGE_SELECT_SEPARATE_FILE);
					selectSeparateDebugGileItem
							.setImage(StreamlinePlugin.getImage("ProgramFileNewSeparate.png"));
					selectSeparateDebugGileItem.addSelectionListener(new SelectionListener() {

						@Override
						public void widgetDefaultSelected(SelectionEvent e) {
						}

						@Override
						public void widgetSelected(SelectionEvent e) {
							addSeparateDebugImage();
						}
					});
					// Mirrors the toolbar button, so the item is usable only when adjustState
					// found exactly one selected image that has a separate debug file.
					selectSeparateDebugGileItem.setEnabled(mAddSeparateDebugImageButton.isEnabled());

					@SuppressWarnings("null")
					final @NonNull ImageDescriptor removeItemImageDescriptor = Images
							.getEclipseSharedImageDescriptor(ISharedImages.IMG_TOOL_DELETE);

					final MenuItem itemRemoveSelected = new MenuItem(menu, SWT.NONE);
					itemRemoveSelected.setText(DocumentsMessages.REMOVE);
					final Image removeItemImage = removeItemImageDescriptor.createImage();
					// This icon is owned by the menu and is released when the menu is disposed.
					menu.addListener(SWT.Dispose, e -> removeItemImage.dispose());
					itemRemoveSelected.setImage(removeItemImage);
					itemRemoveSelected.addSelectionListener(new SelectionListener() {

						@Override
						public void widgetDefaultSelected(SelectionEvent e) {
							// Nothing yet
						}

						@Override
						public void widgetSelected(SelectionEvent e) {
							removeSelectionAndUpdateSettings();
						}
					});

					// Disposal is deferred with asyncExec so that an item selection delivered
					// after the Hide event still reaches a live menu.
					menu.addListener(SWT.Hide, e -> menu.getDisplay().asyncExec(menu::dispose));
					menu.setLocation(event.x, event.y);
					menu.setVisible(true);
				}
			}
		});
	}

	/**
	 * Appends one row for the image with its check state. Returns false when the table is already
	 * disposed, which the import jobs take as a signal to cancel the rest of their loop.
	 */
	public boolean addData(ElfImage image, boolean isCheked) {
		if (table.isDisposed()) {
			return false;
		}

		TableItem item = new TableItem(table, SWT.NONE);
		updateItem(image, item);
		item.setData(image);
		item.setChecked(isCheked);
		return true;
	}

	/**
	 * Returns an error text while an import Job is running and null otherwise, so a caller can
	 * block actions until the import is done.
	 */
	public String checkValidity() {
		if (importingJob != null) {
			return DocumentsMessages.IMPORTING_IMAGES_IN_PROGRESS;
		}

		return null;
	}

	/**
	 * Removes every selected image from the store and from the table. The first removeSelected
	 * call removes all selected rows and clears the selection, so later passes of the loop remove
	 * no more rows. The session list is not touched here; removeSelectionAndUpdateSettings follows
	 * with updateSettings.
	 */
	public void deleteSelectionRequested() {
		Set<@NonNull ElfImage> images = getSelectedImges();
		for (@NonNull ElfImage image : images) {
			mViewModel.removeELFImage(image);
			removeSelected();
		}
		mViewModel.markDirty();
	}

	public Set<@NonNull ElfImage> getSelectedImges() {
		Set<@NonNull ElfImage> result = new HashSet<@NonNull ElfImage>();

		for (int index : table.getSelectionIndices()) {
			TableItem item = table.getItem(index);
			// Every row is created by addData with its ElfImage as data, so the cast and the
			// non-null assertion hold for any row.
			@NonNull ElfImage image = NullChecking.neverNull((ElfImage) item.getData());
			result.add(image);
		}
		return result;
	}

	/**
	 * With images in the store, schedules a Job that runs processFile on each one off the UI
	 * thread and adds each row synchronously on the UI thread, checked according to the session.
	 * With an empty store it only refreshes the button state and column widths.
	 */
	public void initializeContent() {
		final Collection<@NonNull ElfImage> images = mViewModel.getAvailableELFImages();

		if (!images.isEmpty()) {
			final @NonNull Job job = new Job(DocumentsMessages.IMAGES_IMPORTING_JOB) {
				final @NonNull Display display = NullChecking.neverNull(PlatformUI.getWorkbench().getDisplay());

				@Override
				protected IStatus run(final IProgressMonitor monitor) {
					final SubMonitor subMonitor = SubMonitor.convert(monitor, images.size());

					for (final ElfImage image : images) {
						if (subMonitor.isCanceled()) {
							break;
						}

						subMonitor.setTaskName(image.getName());

						try {
							// A processing failure is reported but the row is still added below,
							// showing whatever status the image has.
							image.processFile();
						} catch (NativeException | CodecException | IOException e) {
							Error.show(e.getMessage());
						}
						final boolean selected = mViewModel.isELFImageSelectedInSession(image);
						// syncExec makes the worker wait for the row to be added, so a disposed
						// table is noticed before the next image is processed.
						display.syncExec(() -> {
							if (!addData(image,selected)) {
								subMonitor.setCanceled(true);
								subMonitor.done();
							}
						});
						subMonitor.worked(1);
					}

					// On cancel importingJob is cleared and the toolbar state is restored; markDirty
					// and repackColumns are not run.
					if (subMonitor.isCanceled()) {
						display.syncExec(() -> {
							importingJob = null;
							if (!table.isDisposed()) {
								adjustState();
							}
						});
						return Status.CANCEL_STATUS;
					}

					display.syncExec(() -> {
						importingJob = null;
						adjustState();
						mViewModel.markDirty();
						repackColumns();
					});

					return Status.OK_STATUS;
				}
			};
			// The job is recorded and the toolbar disabled before scheduling, so the UI is locked
			// before the worker can start touching the table.
			importingJob = job;
			adjustState();
			mViewModel.markDirty();
			job.schedule();
		} else {
			adjustState();
			repackColumns();
		}
	}

	/**
	 * Order matters: rows are deleted first, then buttons are re-evaluated against the now empty
	 * selection, and only then are the remaining check states saved to the session.
	 */
	private void removeSelectionAndUpdateSettings() {
		deleteSelectionRequested();
		adjustState();

		table.setFocus();
		updateSettings();
	}

	/**
	 * Removes rows only; the store and the session are left unchanged.
	 */
	public void removeSelected() {
		table.remove(table.getSelectionIndices());
		table.deselectAll();
	}

	@Override
	public void selectionChanged(SelectionChangedEvent event) {
		adjustState();
	}

	/**
	 * Collects the images of all checked rows and passes them as the full selected set, so the
	 * session is rewritten each time rather than patched.
	 */
	public void updateSettings() {
		Set<@NonNull ElfImage> sessionImages = new HashSet<@NonNull ElfImage>();

		for (final TableItem item : table.getItems()) {
			final @NonNull ElfImage elfImage = NullChecking.neverNull((ElfImage) item.getData());

			if (item.getChecked()) {
				sessionImages.add(elfImage);
			}
		}
		mViewModel.setImagesSelectedInSession(sessionImages);
	}

	/**
	 * Lets the user pick several files, which chooseFile has already filtered to APK or ELF paths.
	 * A Job then imports each into the store, processes it and adds it as a checked row. A file
	 * that fails to import or process is reported and gets no row, and the loop moves on to the
	 * next path.
	 */
	private void addPrograms() {
		final List<String> paths = chooseFile(DocumentsMessages.PROGRAM_PROMPT, null, SWT.MULTI);

		if (paths.size() > 0) {
			@NonNull Job job = new Job(DocumentsMessages.IMAGES_IMPORTING_JOB) {
				final @NonNull Display display = NullChecking.neverNull(PlatformUI.getWorkbench().getDisplay());

				@Override
				protected IStatus run(final IProgressMonitor monitor) {
					SubMonitor subMonitor = SubMonitor.convert(monitor, paths.size());

					for (String path : paths) {
						if (subMonitor.isCanceled()) {
							break;
						}

						subMonitor.setTaskName(path);

						File file = new File(path);
						try {
							@NonNull ElfImage image = mViewModel.importELFImage(file);
							image.processFile();

							display.syncExec(() -> {
								if (!addData(image,true)) {
									subMonitor.setCanceled(true);
									subMonitor.done();
								}
							});

						} catch (IOException | InterruptedException | NativeException | CodecException e) {
							Error.show(e.getMessage());
						}
						subMonitor.worked(1);
					}

					// After a cancel the rows added so far are still saved to the session, unless
					// the table has been disposed.
					if (subMonitor.isCanceled()) {
						display.syncExec(() -> {
							importingJob = null;
							if (!table.isDisposed()) {
								adjustState();
								mViewModel.markDirty();
								updateSettings();
							}
						});
						return Status.CANCEL_STATUS;
					}

					// Focus is restored and columns are repacked for the new rows before the check
					// states are written to the session.
					display.syncExec(() -> {
						table.setFocus();
						repackColumns();
						importingJob = null;
						adjustState();
						mViewModel.markDirty();
						updateSettings();
					});

					return Status.OK_STATUS;
				}
			};
			// Locks the toolbar before the job runs, as initializeContent does.
			importingJob = job;
			adjustState();
			mViewModel.markDirty();
			job.schedule();
		}
	}

	/**
	 * Expects exactly one selected image; both the toolbar button and the menu item are enabled
	 * only in that case, because an empty selection would make next() throw.
	 */
	private void addSeparateDebugImage() {
		@NonNull final ElfImage selectedElfImage = getSelectedImges().iterator().next();
		@Nullable
		final File separateDebugFile = selectedElfImage.getSeparateDebugFile();
		if (separateDebugFile != null) {
			@NonNull
			final String imageName = separateDebugFile.getName();

			// The separate debug file's name and the image's name are passed as filter patterns,
			// so the dialog lists just files with those exact names, and only one file can be
			// picked.
			final List<String> paths = chooseFile(DocumentsMessages.PROGRAM_PROMPT,
					new String[] { imageName, selectedElfImage.getName() }, SWT.NONE);

			if (paths.size() > 0) {
				final File file = new File(paths.get(0));
				try {
					mViewModel.appendSeparateDebugFile(selectedElfImage, file);

					// Only the selected row showing this image is redrawn, so its status icons
					// reflect the added debug file.
					updateTableItem(selectedElfImage);
				} catch (IOException | InterruptedException | NativeException | CodecException e) {
					Error.show(e.getMessage());
				}
				// The model is marked dirty whether or not appending succeeded.
				mViewModel.markDirty();
				table.setFocus();
			}
		}
	}

	/**
	 * Recomputes all toolbar state from the current selection and import state. Disabling the
	 * whole toolbar during an import overrides the per-button enabled flags set below.
	 */
	private void adjustState() {
		toolBar.setEnabled(importingJob == null);

		mAddProgramButton.setEnabled(true);

		final Set<@NonNull ElfImage> selectedImages = getSelectedImges();

		final boolean isSomethingSelected = !selectedImages.isEmpty();
		final boolean isOneItemSelected = selectedImages.size() == 1;

		mRemoveSelectedButton.setEnabled(isSomethingSelected);

		if (isOneItemSelected) {
			@NonNull final ElfImage selectedElfImage = getSelectedImges().iterator().next();
			// One selected image enables the separate-debug action only if it has a separate debug
			// file to look for.
			mAddSeparateDebugImageButton.setEnabled(selectedElfImage.getSeparateDebugFile() != null);
		} else {
			mAddSeparateDebugImageButton.setEnabled(false);
		}

		// Enabled buttons take the toolbar's own foreground and disabled ones are drawn dark gray,
		// so their text visibly reflects their state.
		mAddProgramButton.setForeground(mAddProgramButton.getParent().getForeground());

		if (mRemoveSelectedButton.isEnabled()) {
			mRemoveSelectedButton.setForeground(mRemoveSelectedButton.getParent().getForeground());
		} else {
			mRemoveSelectedButton.setForeground(Colors.getDarkGray());
		}

		if (mAddSeparateDebugImageButton.isEnabled()) {
			mAddSeparateDebugImageButton.setForeground(mAddSeparateDebugImageButton.getParent().getForeground());
		} else {
			mAddSeparateDebugImageButton.setForeground(Colors.getDarkGray());
		}

		mCheckAllButton.setEnabled(true);
		mUncheckAllButton.setEnabled(true);
	}

	/**
	 * Opens a modal open dialog that starts in the shared remembered directory. Returns the
	 * accepted full paths, or an empty list when the dialog is cancelled. After OK, the chosen
	 * directory is remembered and every rejected file is reported in a single error.
	 */
	private List<String> chooseFile(String prompt, @NonNull String @Nullable [] nameFilter, int style) {

		List<String> results = new ArrayList<String>();
		FileDialog dialog = new FileDialog(getShell(), SWT.OPEN | SWT.APPLICATION_MODAL | style);

		if (nameFilter != null) {
			dialog.setFilterExtensions(nameFilter);
		}

		dialog.setText(prompt);
		dialog.setFilterPath(mViewModel.getLastFilterPathStore().getLastFilterPath().getAbsolutePath());

		if (dialog.open() != null) {
			String lastPath = dialog.getFilterPath();
			mViewModel.getLastFilterPathStore().setLastFilterPath(new File(lastPath));

			List<String> badPaths = new ArrayList<String>();
			for (String name : dialog.getFileNames()) {
				// The dialog returns bare file names, so each one is joined to the chosen
				// directory before it is checked.
				String pathForPlatform = FilePath.getPathForPlatform(FilePath.getFullPath(lastPath, name));
				addPathForPlatform(pathForPlatform, results, badPaths);
			}

			reportAnyErrors(badPaths);
		}

		return results;
	}

	/**
	 * Sizes each column to its header and current cell contents; it is called after rows change
	 * because column widths do not follow content on their own.
	 */
	private void repackColumns() {
		for (int i = 0; i < table.getColumnCount(); i++) {
			table.getColumn(i).pack();
		}
	}

	/**
	 * Changes every row's check state at once and then saves the result to the session in one
	 * update.
	 */
	private void selectAll(boolean checked) {
		for (final TableItem item : table.getItems()) {
			item.setChecked(checked);
		}
		updateSettings();
	}

	/**
	 * Fills a row from the image: its name and program icon, then a status icon in each of the
	 * four status columns. Remarks use the first matching rule: a required separate debug file,
	 * then a missing code section, otherwise an empty string.
	 */
	private void updateItem(ElfImage image, TableItem item) {
		item.setText(Column.COLUMN_1_NAME.ordinal(), image.getName());
		item.setImage(Column.COLUMN_1_NAME.ordinal(), StreamlinePlugin.getImage("ProgramFile.png")); //$NON-NLS-1$
		Availability code = image.getExecSectionStatus();
		updateItemColumn(Column.COLUMN_2_CODE, item, code);
		Availability symbols = image.getSymbolsStatus();
		updateItemColumn(Column.COLUMN_3_SYMBOLS, item, symbols);
		Availability debugInfo = image.getDebugInfoStatus();
		updateItemColumn(Column.COLUMN_4_DEBUG_INFO, item, debugInfo);
		Availability debugFrames = image.getDebugFrameStatus();
		updateItemColumn(Column.COLUMN_5_DEBUG_CFI, item, debugFrames);
		final Availability execStatus = image.getExecSectionStatus();
		@NonNull String remarks = image.getDebugInfoStatus() == Availability.SEPARATE_FILE_REQUIRED
				? DocumentsMessages.IMAGES_SEPARATE_DEBUG_FILES
				: execStatus == Availability.NOT_AVAILABLE ? DocumentsMessages.IMAGES_NO_TEXT_SECTION : ""; //$NON-NLS-1$
		item.setText(Column.COLUMN_6_REMARKS.ordinal(), remarks);
	}

	/**
	 * The last parameter can be any column's status, not just symbols; it picks the icon from the
	 * table filled in the static block.
	 */
	private void updateItemColumn(Column column, TableItem item, Availability symbols) {
		item.setImage(column.ordinal(), statusImages.get(symbols));
	}

	/**
	 * Compares by identity among selected rows only, so just the row holding this exact ElfImage
	 * object is redrawn.
	 */
	private void updateTableItem(ElfImage selectedElfImage) {
		for (int index : table.getSelectionIndices()) {
			@NonNull TableItem item = NullChecking.neverNull(table.getItem(index));
			@NonNull ElfImage image = NullChecking.neverNull((ElfImage) item.getData());

			if (image == selectedElfImage) {
				updateItem(image, item);
			}
		}
	}
}
