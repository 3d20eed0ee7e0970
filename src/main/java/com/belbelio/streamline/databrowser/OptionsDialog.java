/*
 * A resizable title-area dialog with three tabs edits one Session. The capture tab is built from
 * the session's target address, sample rate, buffer mode, duration limit and four flags, and the
 * analysis and images tabs are separate panels given the same session. okPressed checks the
 * analysis panel and then any non-blank target address, and shows the first problem while keeping
 * the dialog open. If there is no problem, it copies the capture widgets into the session before
 * the base class closes the dialog. m_read records that copy, so saveChanges does it only when OK
 * has not. The images tab uses a store that keeps the default image paths in the preferences.
 */
package com.belbelio.streamline.databrowser;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Text;

import com.belbelio.streamline.application.preferences.StreamlinePreferences;
import com.belbelio.streamline.jni.common.CodecException;
import com.belbelio.streamline.model.session.BufferMode;
import com.belbelio.streamline.model.session.SampleRate;
import com.belbelio.streamline.model.session.Session;

/**
 * The capture options: target, capture settings, analysis settings and the images given with every
 * capture. Edits a session; {@link #saveChanges()} writes the fields into it.
 */
public class OptionsDialog extends TitleAreaDialog
{
    private final @NonNull Session m_session;
    private Text m_targetAddress;
    private Combo m_sampleRate;
    private Combo m_bufferMode;
    private Spinner m_duration;
    private Button m_callStackUnwinding;
    private Button m_captureLog;
    private Button m_discard;
    private Button m_stopGator;
    private AnalysisOptionsPanel m_analysisPanel;
    private ImagesOptionsPanel m_imagesPanel;
    /**
     * Set by readFields; saveChanges checks it so the capture fields are not copied into the
     * session a second time after OK.
     */
    private boolean m_read;

    public OptionsDialog(Shell _shell, @NonNull Session _session)
    {
        super(_shell);
        // Adds SWT.RESIZE to the style the base dialog already uses, so the user can resize the
        // tabbed area.
        setShellStyle(SWT.RESIZE | getShellStyle());
        m_session = _session;
    }

    public @NonNull Session getSession()
    {
        return m_session;
    }

    @Override
    protected void configureShell(Shell _shell)
    {
        super.configureShell(_shell);
        _shell.setText(DocumentsMessages.OPTIONS_TITLE);
    }

    @Override
    protected Control createDialogArea(Composite _parent)
    {
        Composite area = (Composite) super.createDialogArea(_parent);
        // Doubling each & makes the title area show it literally instead of taking it as a
        // mnemonic marker; configureShell gives the shell the unescaped string.
        setTitle(DocumentsMessages.OPTIONS_TITLE.replace("&", "&&")); //$NON-NLS-1$ //$NON-NLS-2$
        setMessage(DocumentsMessages.OPTIONS_MESSAGE);

        TabFolder folder = new TabFolder(area, SWT.TOP);
        GridDataFactory.fillDefaults().grab(true, true).applyTo(folder);

        TabItem captureItem = new TabItem(folder, SWT.NONE);
        captureItem.setText(DocumentsMessages.OPTIONS_CAPTURE);
        captureItem.setControl(createCapturePanel(folder));

        TabItem analysisItem = new TabItem(folder, SWT.NONE);
        analysisItem.setText(DocumentsMessages.ANALYSIS);
        // Each panel is created on the folder, filled by initializeContent and then attached to
        // its tab; the empty callback means nothing in this dialog reacts to edits as they happen.
        m_analysisPanel = new AnalysisOptionsPanel(folder, m_session, () -> {
            // the fields are read on save
        });
        m_analysisPanel.initializeContent();
        analysisItem.setControl(m_analysisPanel);

        TabItem imagesItem = new TabItem(folder, SWT.NONE);
        imagesItem.setText(DocumentsMessages.IMAGES);
        // The store reads and writes the default image list in the preferences, while the panel is
        // also handed the session.
        m_imagesPanel = ImagesOptionsPanel.create(folder, new DefaultImagesStore(), m_session, () -> {
            // the selection is kept in the session as it changes
        }, false);
        m_imagesPanel.initializeContent();
        imagesItem.setControl(m_imagesPanel);
        return area;
    }

    private @NonNull Composite createCapturePanel(@NonNull Composite _parent)
    {
        Composite panel = new Composite(_parent, SWT.NONE);
        // Two columns: each setting is a label followed by its control, and the check boxes span
        // both columns.
        GridLayoutFactory.swtDefaults().numColumns(2).applyTo(panel);

        new Label(panel, SWT.NONE).setText(DocumentsMessages.OPTIONS_TARGET);
        m_targetAddress = new Text(panel, SWT.BORDER);
        // Starts from the session address as a string; okPressed and readFields parse the edited
        // text again as a TargetAddressString.
        m_targetAddress.setText(m_session.getTargetAddress().toString());
        GridDataFactory.fillDefaults().grab(true, false).applyTo(m_targetAddress);

        new Label(panel, SWT.NONE).setText(DocumentsMessages.SAMPLE_RATE);
        m_sampleRate = new Combo(panel, SWT.READ_ONLY);
        for (SampleRate rate : SampleRate.values())
        {
            m_sampleRate.add(rate.toString());
        }
        // Items were added in SampleRate.values() order, so combo index i is values()[i];
        // selecting by ordinal and readFields' reverse lookup both rely on that.
        m_sampleRate.select(m_session.getSampleRate().ordinal());

        new Label(panel, SWT.NONE).setText(DocumentsMessages.OPTIONS_BUFFER_MODE);
        m_bufferMode = new Combo(panel, SWT.READ_ONLY);
        for (BufferMode mode : BufferMode.values())
        {
            m_bufferMode.add(mode.toString());
        }
        m_bufferMode.select(m_session.getBufferMode().ordinal());

        new Label(panel, SWT.NONE).setText(DocumentsMessages.OPTIONS_DURATION);
        m_duration = new Spinner(panel, SWT.BORDER);
        // Arguments are selection, minimum, maximum, digits, increment and page increment: 0 to
        // 86400 seconds (24 × 3600), step 1, page 60; a negative session limit such as -1 is shown
        // as 0.
        m_duration.setValues(Math.max(0, m_session.getDurationLimitInSecs()), 0, 24 * 3600, 0, 1, 60);
        m_duration.setToolTipText(DocumentsMessages.OPTIONS_DURATION_TOOLTIP);

        m_callStackUnwinding = checkBox(panel, DocumentsMessages.OPTIONS_CALL_STACK_UNWINDING, m_session.isCallStackUnwindingEnabled());
        m_captureLog = checkBox(panel, DocumentsMessages.OPTIONS_CAPTURE_LOG, m_session.isCaptureLogFileEnabled());
        m_stopGator = checkBox(panel, DocumentsMessages.OPTIONS_STOP_GATOR, m_session.isStopGator());
        m_discard = checkBox(panel, DocumentsMessages.OPTIONS_DISCARD, m_session.isDiscardEnabled());
        return panel;
    }

    private static @NonNull Button checkBox(@NonNull Composite _parent, @NonNull String _text, boolean _selected)
    {
        Button button = new Button(_parent, SWT.CHECK);
        button.setText(_text);
        button.setSelection(_selected);
        // Spanning both columns gives each check box a full row.
        GridDataFactory.fillDefaults().span(2, 1).applyTo(button);
        return button;
    }

    @Override
    protected void okPressed()
    {
        // An analysis problem takes precedence, and the target is only checked when there is none;
        // a blank target skips the check and readFields still stores its text.
        String problem = m_analysisPanel.checkValidity();
        if (problem == null && !m_targetAddress.getText().isBlank() && !new TargetAddressString(m_targetAddress.getText()).isValid())
        {
            problem = DocumentsMessages.OPTIONS_TARGET_INVALID;
        }
        if (problem != null)
        {
            // The dialog stays open with the message, and nothing is written to the session.
            setErrorMessage(problem);
            return;
        }
        // the fields are read while the widgets still exist
        readFields();
        // The base okPressed sets the OK return code and closes the dialog, which disposes the
        // widgets, so it has to come after readFields.
        super.okPressed();
    }

    private void readFields()
    {
        m_session.setTargetAddress(new TargetAddressString(m_targetAddress.getText()));
        // getSelectionIndex gives -1 when nothing is selected; Math.max turns that into index 0,
        // the first constant, instead of an ArrayIndexOutOfBoundsException.
        m_session.setSampleRate(SampleRate.values()[Math.max(0, m_sampleRate.getSelectionIndex())]);
        m_session.setBufferMode(BufferMode.values()[Math.max(0, m_bufferMode.getSelectionIndex())]);
        // The spinner holds whole seconds from 0 to 86400 and is passed on unchanged, 0 included.
        m_session.setDurationLimit(m_duration.getSelection());
        m_session.setCallStackUnwindingEnabled(m_callStackUnwinding.getSelection());
        m_session.setCaptureLogFile(m_captureLog.getSelection());
        m_session.setStopGator(m_stopGator.getSelection());
        m_session.setDiscard(m_discard.getSelection());
        m_read = true;
    }

    /**
     * Writes what the dialog shows into the session; after OK the fields have been read already.
     */
    public void saveChanges()
    {
        // m_targetAddress is null before createDialogArea has run and disposed once the dialog has
        // closed; in both cases, and after OK, the session is left as it is.
        if (!m_read && m_targetAddress != null && !m_targetAddress.isDisposed())
        {
            readFields();
        }
    }

    /**
     * The images given with every capture, kept in the preferences.
     */
    private static final class DefaultImagesStore implements IElfImageStore
    {
        /**
         * Joins the image file paths with File.pathSeparator into one preference value; on Linux
         * /a/x.so and /b/y.so become "/a/x.so:/b/y.so".
         */
        private static void save(@NonNull Collection<@NonNull ElfImage> _images)
        {
            List<String> paths = new ArrayList<>();
            for (ElfImage image : _images)
            {
                paths.add(image.getFile().getPath());
            }
            StreamlinePreferences.getPreferenceStore().setValue(StreamlinePreferences.DEFAULT_IMAGES, String.join(File.pathSeparator, paths));
        }

        @Override
        public @NonNull Collection<@NonNull ElfImage> getAvailableImages()
        {
            // LinkedHashSet keeps the preference order and drops any image equal to an earlier
            // one.
            Set<@NonNull ElfImage> images = new LinkedHashSet<>();
            for (ElfImage image : StreamlinePreferences.getDefaultImages())
            {
                try
                {
                    // A failed processFile is swallowed so one unreadable image does not hide the
                    // rest; the image is still listed.
                    image.processFile();
                }
                catch (Exception e)
                {
                    // its status stays unset
                }
                images.add(image);
            }
            return images;
        }

        @Override
        public @NonNull ElfImage importImage(@NonNull File _file) throws IOException, InterruptedException
        {
            // Starts from the current preference list; if an equal image is already there, the set
            // keeps only one.
            Set<@NonNull ElfImage> images = new LinkedHashSet<>(StreamlinePreferences.getDefaultImages());
            ElfImage image = new ElfImage(_file);
            images.add(image);
            // The path is saved before processFile runs, so an image whose processing fails stays
            // in the preferences when the IOException is thrown.
            save(images);
            try
            {
                image.processFile();
            }
            catch (Exception e)
            {
                // Any failure, runtime exceptions included, is rethrown as an IOException carrying
                // the cause and its message.
                throw new IOException(e.getMessage(), e);
            }
            return image;
        }

        @Override
        public void removeImage(@NonNull ElfImage _image)
        {
            Set<@NonNull ElfImage> images = new LinkedHashSet<>(StreamlinePreferences.getDefaultImages());
            // Removes by equality from a fresh copy of the preference list and writes the
            // remainder back; an image that is not in the list leaves the contents unchanged.
            images.remove(_image);
            save(images);
        }

        @Override
        public void appendSeparateDebugFile(@NonNull ElfImage _image, @NonNull File _file) throws IOException, InterruptedException, CodecException
        {
            // the debug file is read from beside the image, so it must be there already
            if (!_file.getParentFile().equals(_image.getFile().getParentFile()))
            {
                // Nothing is copied or recorded: image /lib/x.so with /lib/x.debug returns
                // normally, while /tmp/x.debug ends here; the parent folders are compared as File
                // objects, that is as pathnames.
                throw new IOException(_file + " must be in the folder of " + _image.getFile()); //$NON-NLS-1$
            }
        }
    }
}
