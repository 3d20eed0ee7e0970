package com.belbelio.streamline.barmancfg.wizard.utils;

import com.belbelio.streamline.barmancfg.wizard.BarmanWizardMessages;
import com.belbelio.streamline.widget.TextField;

import java.io.File;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;

/**
 * Helpers that build the input rows of wizard pages and dialogs.
 */
public final class WizardUtils {
    /**
     * Tells a file input how to check what is typed and how to set up its file dialog.
     */
    public interface IFileInputHelper {
        /**
         * @return the value to keep for what the user chose, or null when it names no usable file
         */
        @Nullable
        String onInputChanged(@NonNull String currentValue);

        /** The folder the file dialog opens in. */
        @NonNull
        String getFilterPath(@NonNull String currentValue);

        @NonNull
        String @NonNull [] getFilterNames();

        @NonNull
        String @NonNull [] getFilterExtensions();

        /** SWT.OPEN or SWT.SAVE, with SWT.MULTI to allow several files. */
        int getDialogStyle();
    }

    /**
     * A label and the text field beside it.
     */
    public static final class LabelAndTextField {
        public final @NonNull Label label;
        public final @NonNull TextField textField;

        public LabelAndTextField(@NonNull Label label, @NonNull TextField textField) {
            this.label = label;
            this.textField = textField;
        }
    }

    private WizardUtils() {
    }

    /**
     * Adds a label and a file name field with a browse button to a two-column parent. Several
     * files chosen at once are joined with the path separator.
     */
    public static @NonNull LabelAndTextField addFileInput(@NonNull Composite parent, @NonNull String labelText,
            @NonNull String labelToolTip, @NonNull String fieldToolTip, @Nullable String initialValue,
            @NonNull IFileInputHelper helper) {
        final Label label = new Label(parent, SWT.LEFT);
        label.setText(labelText);
        label.setToolTipText(labelToolTip);

        final Composite row = new Composite(parent, SWT.NONE);
        GridLayoutFactory.fillDefaults().numColumns(2).applyTo(row);
        GridDataFactory.fillDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).applyTo(row);

        final TextField field = new TextField(row, SWT.NONE);
        field.setText(initialValue != null ? initialValue : ""); //$NON-NLS-1$
        field.setToolTipText(fieldToolTip);
        GridDataFactory.fillDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).applyTo(field);

        final Button browse = new Button(row, SWT.PUSH);
        browse.setText(BarmanWizardMessages.PAGE_1_LABEL_BROWSE);
        browse.addListener(SWT.Selection, e -> {
            final int style = helper.getDialogStyle();
            final FileDialog dialog = new FileDialog(parent.getShell(), style);
            dialog.setFilterPath(helper.getFilterPath(field.getText()));
            dialog.setFilterNames(helper.getFilterNames());
            dialog.setFilterExtensions(helper.getFilterExtensions());
            if (dialog.open() == null) {
                return;
            }
            final StringBuilder chosen = new StringBuilder();
            for (String name : dialog.getFileNames()) {
                if (chosen.length() > 0) {
                    chosen.append(File.pathSeparator);
                }
                chosen.append(new File(dialog.getFilterPath(), name).getPath());
            }
            final String value = helper.onInputChanged(chosen.toString());
            if (value != null) {
                field.setText(value);
            }
        });
        return new LabelAndTextField(label, field);
    }
}
