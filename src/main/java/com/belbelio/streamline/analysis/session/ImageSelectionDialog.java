/*
 * Shows the processes a capture has seen as a checkable table and, on OK, adds the files to fetch
 * for each checked process to a set owned by the caller. createDialogArea builds one row per
 * process whose executable is a concrete path, recording that process in m_processes at the same
 * index as its row. okPressed walks the rows by index, maps each checked row back to its process,
 * and passes the process's executable and mapped images through add, which keeps only file-or-zip
 * paths and trims a path inside an archive to the archive itself. m_table is created in
 * createDialogArea, so okPressed relies on that having run first.
 */
package com.belbelio.streamline.analysis.session;

import com.belbelio.streamline.analysis.model.threads.IExecutablePath;
import com.belbelio.streamline.analysis.model.threads.IUniqueThread;
import com.belbelio.streamline.model.live.ILiveProcessDataProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;

/**
 * Lets the user choose, at the end of a live capture, the processes whose executables and
 * libraries are fetched from the target. OK adds the chosen paths to the set given.
 */
public class ImageSelectionDialog extends TitleAreaDialog {

    /**
     * A file on the target to fetch, ordered by path.
     */
    public static final class ImageToDownload implements Comparable<ImageToDownload> {
        /**
         * The only state: ordering, equality and hashing all use it, so two instances with the
         * same path merge into one entry of a set.
         */
        public final @NonNull String path;

        public ImageToDownload(@NonNull String _path) {
            path = _path;
        }

        @Override
        public int compareTo(ImageToDownload _other) {
            return path.compareTo(_other.path);
        }

        @Override
        public boolean equals(Object _obj) {
            // instanceof is false for null, so equals(null) returns false without a null check.
            return _obj instanceof ImageToDownload && ((ImageToDownload) _obj).path.equals(path);
        }

        @Override
        public int hashCode() {
            return path.hashCode();
        }

        @Override
        public String toString() {
            return path;
        }
    }

    /**
     * Whether the live capture has seen any process to choose from.
     */
    public static boolean hasProcesses(@NonNull ILiveProcessDataProvider _provider) {
        // Delegates to the provider and needs no dialog instance, so it can be asked before a
        // dialog is built.
        return _provider.hasProcesses();
    }

    private final @NonNull IImageTransferCaptureDataSource m_dataSource;
    /**
     * The caller's set, filled in place on OK and never cleared, so entries already in it stay and
     * repeated paths merge.
     */
    private final @NonNull Set<ImageToDownload> m_imagesToDownload;
    /**
     * Parallel to the table rows: entry i is the process shown in row i, which okPressed depends
     * on when it maps checked rows back to processes.
     */
    private final @NonNull List<IUniqueThread> m_processes = new ArrayList<>();
    private Table m_table;

    public ImageSelectionDialog(Shell _shell, @NonNull IImageTransferCaptureDataSource _dataSource,
            @NonNull ILiveProcessDataProvider _provider, @NonNull Set<ImageToDownload> _imagesToDownload) {
        super(_shell);
        m_dataSource = _dataSource;
        m_imagesToDownload = _imagesToDownload;
        // Adds resizing to the default style; the table's grab-and-fill layout lets it grow with
        // the shell.
        setShellStyle(getShellStyle() | SWT.RESIZE);
    }

    @Override
    protected Control createDialogArea(Composite _parent) {
        Composite area = (Composite) super.createDialogArea(_parent);
        setTitle(SessionMessages.DIALOG_TITLE);
        setMessage(SessionMessages.DIALOG_MESSAGE);
        Composite container = new Composite(area, SWT.NONE);
        container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        container.setLayout(new GridLayout(1, false));

        m_table = new Table(container, SWT.CHECK | SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
        GridData tableData = new GridData(SWT.FILL, SWT.FILL, true, true);
        tableData.heightHint = 300;
        tableData.widthHint = 500;
        m_table.setLayoutData(tableData);
        // Rows follow the map's iteration order, and m_processes receives the same order because
        // both are appended in this loop.
        for (Map.Entry<IUniqueThread, IExecutablePath> entry : m_dataSource.getAllProcessExecutables().entrySet()) {
            IExecutablePath executable = entry.getValue();
            // Null or abstract executables get no row, so such processes can never be chosen.
            if (executable == null || executable.isAbstractPath()) {
                continue;
            }
            TableItem item = new TableItem(m_table, SWT.NONE);
            item.setText(entry.getKey().getNameOrUnknown() + " (" + executable.getFullPath() + ")"); //$NON-NLS-1$ //$NON-NLS-2$
            m_processes.add(entry.getKey());
        }
        return area;
    }

    @Override
    protected void okPressed() {
        Map<IUniqueThread, IExecutablePath> executables = m_dataSource.getAllProcessExecutables();
        Map<IUniqueThread, Set<IExecutablePath>> images = m_dataSource.getAllProcessImages();
        TableItem[] items = m_table.getItems();
        // Index i is valid in m_processes because a row and a process entry were only ever added
        // together.
        for (int i = 0; i < items.length; i++) {
            if (!items[i].getChecked()) {
                continue;
            }
            IUniqueThread process = m_processes.get(i);
            // add ignores null, so a process now missing from the executables map still
            // contributes its images.
            add(executables.get(process));
            Set<IExecutablePath> libraries = images.get(process);
            if (libraries != null) {
                for (IExecutablePath library : libraries) {
                    add(library);
                }
            }
        }
        // Closes with OK only after the set has been filled.
        super.okPressed();
    }

    private void add(IExecutablePath _path) {
        // Only concrete file-or-zip paths are queued; other kinds are dropped silently.
        if (_path != null && !_path.isAbstractPath() && _path.getType() == IExecutablePath.Type.FILE_OR_ZIP) {
            String fullPath = _path.getFullPath();
            // For a path of the form archive, separator, entry, only the archive part is kept, so
            // the whole archive is fetched once however many of its entries were mapped.
            int entry = fullPath.indexOf(IExecutablePath.ZIP_ENTRY_SEPARATOR);
            m_imagesToDownload.add(new ImageToDownload(entry >= 0 ? fullPath.substring(0, entry) : fullPath));
        }
    }
}
