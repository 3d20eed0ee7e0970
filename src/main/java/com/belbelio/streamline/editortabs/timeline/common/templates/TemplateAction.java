/*
 * Builds the drop-down menu of a timeline toolbar action that applies chart templates, and carries
 * out saving, renaming, deleting and installing template files. Each time the menu opens, getMenu
 * reads the modifier keys held at mouse-down, disposes the previous menu and builds a new one. The
 * menu lists the two default templates, the templates captured with the data, and user and stock
 * templates from the template directory that suit the capture's CPUs, GPUs and SPE keys. It checks
 * the entry that matches the current chart layout. Each template entry calls applyTemplate, which
 * may remove existing charts and then adds the template's charts. Save, Save As, Rename and Delete
 * each start from a template built fresh from the current charts.
 */
package com.belbelio.streamline.editortabs.timeline.common.templates;

import com.belbelio.streamline.application.StreamlinePlugin;
import com.belbelio.streamline.application.preferences.StreamlinePreferences;
import com.belbelio.streamline.common.CommonPlugin;
import com.belbelio.streamline.common.model.counters.SeriesComposition;
import com.belbelio.streamline.common.utility.ClusterNameUtils;
import com.belbelio.streamline.common.utility.WorkspaceUtils;
import com.belbelio.streamline.common.utility.io.FilePath;
import com.belbelio.streamline.editortabs.timeline.common.BaseTimelineContent;
import com.belbelio.streamline.editortabs.timeline.common.charts.ChartHandlePanel;
import com.belbelio.streamline.editortabs.timeline.common.charts.ChartsPanel;
import com.belbelio.streamline.model.bindata.IAllBinDataProvider;
import com.belbelio.streamline.model.bindata.IBinDataProvider;
import com.belbelio.streamline.model.capture.ChartAndSeriesConfig;
import com.belbelio.streamline.model.capture.ICaptureDataProvider;
import com.belbelio.streamline.model.capture.IChartDataProvider;
import com.belbelio.streamline.model.templates.TemplateFile;
import com.belbelio.streamline.model.templates.TemplatePath;
import com.belbelio.streamline.model.templates.TemplateUtils;
import com.belbelio.streamline.report.model.topology.IClustersInfo;
import com.belbelio.streamline.widget.IProvidesStateMaskAtMouseDown;
import com.belbelio.streamline.widget.contextmenu.ContextMenu;
import com.belbelio.streamline.widget.lightweight.Block;
import com.belbelio.utils.NullChecking;
import com.belbelio.utils.StreamUtils;

import gnu.trove.set.TIntSet;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.IntPredicate;
import java.util.regex.Matcher;
import java.util.stream.Collectors;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuCreator;
import org.eclipse.jface.bindings.keys.KeyStroke;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.MessageDialogWithToggle;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

/**
 * The action is its own IMenuCreator, so it shows as a drop-down whose contents are rebuilt on
 * every opening.
 */
public class TemplateAction extends Action implements IMenuCreator {

    /**
     * Holding this modifier (Shift on most platforms) when opening the menu makes a chosen
     * template add charts to the existing ones instead of replacing them.
     */
    private static final int ADD_MODIFIER = SWT.MOD2;

    /**
     * Holding this modifier (Ctrl, or Command on Mac) makes a chosen template also bring in series
     * missing from the capture, through includeMissingSeries.
     */
    private static final int INCLUDE_MISSING_SOURCES_MODIFIER = SWT.MOD1;

    private final @NonNull BaseTimelineContent mContent;

    /**
     * The menu built by the last getMenu call; it is disposed and replaced on the next call and
     * released in dispose.
     */
    private Menu mMenu;

    /**
     * Templates captured with the data, listed under their own heading; when one of them is
     * current, Rename and Delete are disabled.
     */
    private @NonNull List<@NonNull TemplateFile> mTemplates;

    /**
     * Keys passed to TemplateUtils.templateShouldBeAdded to decide which directory templates are
     * offered.
     */
    private @NonNull Collection<@NonNull String> mSpeKeys;

    /**
     * Returns user templates from the template directory plus every stock template, sorted by
     * TemplateFile's natural order. User files load only if their name ends in ".st" in any case
     * and is permitted. A file that fails to load is dropped without notice, while a stock
     * template that fails is logged.
     */
    public static final List<TemplateFile> getAvailableTemplates(
            @NonNull Map<@NonNull String, @NonNull TIntSet> sourceToClusterIds) {
        List<TemplateFile> list = new ArrayList<>();
        // File.listFiles returns null when the directory is missing or unreadable; the null check
        // below then yields only stock templates.
        final @NonNull File[] files = TemplatePath.DEFAULT_DIR.listFiles((file, name) -> name.toLowerCase().endsWith(".st")); //$NON-NLS-1$
        if (files != null) {
            for (File file : files) {
                if (TemplatePath.isNamePermitted(file)) {
                    try {
                        list.add(new TemplateFile(file, sourceToClusterIds));
                    } catch (Exception ex) {
                        // ignore silently
                    }
                }
            }
        }
        for (final String one : TemplatePath.STOCK_NAMES) {
            try {
                list.add(new TemplateFile(new TemplatePath(one, true), sourceToClusterIds));
            } catch (Exception e) {
                CommonPlugin.error(e);
            }
        }

        Collections.sort(list);
        return list;
    }

    /**
     * Opens an input dialog and returns the entered name, or null if the user cancels. The
     * validator returns a message to block OK and null to allow it. It rejects names that are not
     * valid file names. It accepts the unchanged starting name without checking whether it exists.
     * It rejects any other name that is not permitted, or whose ".st" file already exists in any
     * letter case.
     */
    private static final String askForNewName(String title, String msg, String name) {
        final InputDialog dialog = new InputDialog(WorkspaceUtils.getShell(), title, msg, name, newName -> {
            if (!FilePath.isNameValidForFile(newName))
                return TemplatesMessages.INVALID_FILE_NAME;
            if (!newName.equals(name)) {
                if (!TemplatePath.isNamePermitted(newName))
                    return String.format(TemplatesMessages.EXISTS, newName);
                // Names are compared ignoring case, so "foo" is rejected when "Foo.st" or "FOO.ST"
                // is already in the directory.
                final String[] list = TemplatePath.DEFAULT_DIR.list();
                if (list != null) {
                    final String matchTo = newName + ".st"; //$NON-NLS-1$
                    for (final String one : list) {
                        if (one.equalsIgnoreCase(matchTo))
                            return String.format(TemplatesMessages.EXISTS, newName);
                    }
                }
            }
            return null;
        });
        if (dialog.open() == Window.OK)
            return dialog.getValue();
        return null;
    }

    /**
     * The tooltip shows the formatted keys of both modifiers, so the add and include-missing modes
     * can be discovered.
     */
    public TemplateAction(@NonNull BaseTimelineContent content, @NonNull List<@NonNull TemplateFile> templates,
            @NonNull Collection<@NonNull String> speKeys) {
        mContent = content;
        mTemplates = templates;
        mSpeKeys = speKeys;
        setImageDescriptor(StreamlinePlugin.getImageDescriptor("Templates.png")); //$NON-NLS-1$
        setToolTipText(String.format(TemplatesMessages.TEMPLATE_TOOLTIP,
                KeyStroke.getInstance(ADD_MODIFIER).format(),
                KeyStroke.getInstance(INCLUDE_MISSING_SOURCES_MODIFIER).format()));
        setMenuCreator(this);
    }

    @Override
    public final void dispose() {
        if (mMenu != null) {
            mMenu.dispose();
            mMenu = null;
        }
    }

    /**
     * Rebuilds the menu in this order: an add-mode notice, the defaults, the captured templates,
     * then user and stock templates, then the commands. The modifier flags are read once here and
     * captured by every entry's listener.
     */
    @Override
    public final Menu getMenu(Control parent) {
        TemplateFile match = null;
        final boolean add, addMissingSeries;
        // Parents that cannot report the mouse-down state mask always get plain replace mode.
        if (parent instanceof IProvidesStateMaskAtMouseDown) {
            final int stateMask = ((IProvidesStateMaskAtMouseDown) parent).getStateMaskAtMouseDown();
            // check if the ADD_MODIFIER is pressed at the time this menu
            // item was selected
            add = ((stateMask & ADD_MODIFIER) == ADD_MODIFIER);
            addMissingSeries = ((stateMask & INCLUDE_MISSING_SOURCES_MODIFIER) == INCLUDE_MISSING_SOURCES_MODIFIER);
        } else {
            add = false;
            addMissingSeries = false;
        }

        // Disposing the old menu first keeps only one menu alive per action.
        if (mMenu != null)
            mMenu.dispose();
        mMenu = new Menu(parent);
        if (add) {
            final MenuItem notice = new MenuItem(mMenu, SWT.PUSH);
            notice.setText(TemplatesMessages.ADD_NOTICE);
            notice.setEnabled(false);
            ContextMenu.createSeparator(mMenu);
        }
        // Two defaults are built: the full one and the empty one (argument true). The empty entry
        // is added only when it differs from the full one, which is why defEmptyItem may stay
        // null.
        final TemplateFile defTemplate = mContent.createDefaultTemplate(false), defEmptyTemplate = mContent
                .createDefaultTemplate(true);
        MenuItem defItem = createApplyTemplateMenuItem(TemplatesMessages.DEFAULT, defTemplate, add, addMissingSeries),
                defEmptyItem;
        if (!defTemplate.matches(defEmptyTemplate, true))
            defEmptyItem = createApplyTemplateMenuItem(TemplatesMessages.DEFAULT_EMPTY, defEmptyTemplate, add,
                    addMissingSeries);
        else
            defEmptyItem = null;
        ContextMenu.createSeparator(mMenu);

        // The template built from the current charts is the reference for picking which entry is
        // checked.
        final TemplateFile currentTemplate = mContent.createTemplateFromCurrent();
        if (!mTemplates.isEmpty()) {
            final MenuItem notice = new MenuItem(mMenu, SWT.PUSH);
            notice.setText(TemplatesMessages.CAPTURED_TEMPLATES);
            notice.setEnabled(false);
        }
        boolean capturedTemplateSelected = false;
        for (final TemplateFile one : mTemplates) {
            final String name = one.getName();
            // The series message is computed against all of the capture's bin data and is appended
            // to the entry label as well as shown in its tooltip.
            @NonNull
            final String availableChartsSeriesCount = TemplateUtils.getValidSeriesMessage(one,
                Collections.emptyList(), mContent.getCaptureDataProvider().getAllBinData(),
                Collections.emptyList(),
                TemplateUtils.isValid(mContent.getCaptureDataProvider().getAllBinData()),
                TemplateUtils.TemplateSelectedFrom.Timeline);
            final MenuItem item = createApplyTemplateMenuItem(name + availableChartsSeriesCount, one, add,
                    addMissingSeries);
            final String tooltip = MessageFormat.format(TemplatesMessages.SERIES_SUPPORTED, availableChartsSeriesCount,
                    TemplatesMessages.CAPTURE);
            item.setToolTipText(tooltip);
            // compareTo returning zero means the entry is the current template; it also blocks
            // Rename and Delete later through capturedTemplateSelected.
            final boolean isCurrent = one.compareTo(currentTemplate) == 0;
            if (isCurrent) {
                item.setSelection(true);
                match = one;
                capturedTemplateSelected = true;
            }
        }
        if (!mTemplates.isEmpty()) {
            ContextMenu.createSeparator(mMenu);
        }
        // saveEnabled becomes true only for a current file template whose contents no longer match
        // the charts. The two seen flags make each heading appear once.
        boolean saveEnabled = false, seenNonStock = false, seenStock = false;
        MenuItem notice;
        // The directory is rescanned on every opening, so files added or removed since the last
        // opening show up.
        final Map<String, TIntSet> sourcesToClusterId = mContent.getCaptureDataProvider().getSourceToClusterIdMap();
        final Set<String> deviceCpuNames = getCpusOfDeviceUsedForCapture();
        final Set<String> deviceGpuNames = getGpusOfDeviceUsedForCapture();
        for (final TemplateFile one : getAvailableTemplates(sourcesToClusterId)) {
            String name = one.getName();
            final boolean isCurrent = one.compareTo(currentTemplate) == 0;
            // A template counts as having valid series when getValidSeries returns a count other
            // than zero; this feeds the filter on the next line.
            boolean hasValidSeries = TemplateUtils.getValidSeries(one, Collections.emptyList(),
                    mContent.getCaptureDataProvider().getAllBinData(),
                    Collections.emptyList(),
                    TemplateUtils.isValid(mContent.getCaptureDataProvider().getAllBinData()),
                    TemplateUtils.TemplateSelectedFrom.Timeline) != 0;
            if (TemplateUtils.templateShouldBeAdded(one, deviceCpuNames, deviceGpuNames, mSpeKeys, hasValidSeries)) {

                @NonNull
                final String availableChartsSeriesCount = TemplateUtils.getValidSeriesMessage(one,
                        Collections.emptyList(),
                        mContent.getCaptureDataProvider().getAllBinData(),
                        Collections.emptyList(),
                        TemplateUtils.isValid(mContent.getCaptureDataProvider().getAllBinData()),
                        TemplateUtils.TemplateSelectedFrom.Timeline);

                // The template has the same identity but different contents, so it is marked
                // modified. For example "Foo" becomes "*Foo", and Save is enabled if that file can
                // be saved.
                if (isCurrent && !currentTemplate.matches(one, true)) {
                    name = "*" + name; //$NON-NLS-1$
                    saveEnabled = one.canSave();
                }
                // Stock and user entries each get a disabled heading before their first item. A
                // separator goes before the stock heading only when user entries came first.
                if (NullChecking.neverNull(one.getPath()).isStock()) {
                    if (!seenStock) {
                        seenStock = true;
                        if (seenNonStock) {
                            ContextMenu.createConditionalSeparator(mMenu);
                        }
                        notice = new MenuItem(mMenu, SWT.PUSH);
                        notice.setText(TemplatesMessages.BUILT_IN_TEMPLATES);
                        notice.setEnabled(false);
                    }
                } else {
                    if (!seenNonStock) {
                        notice = new MenuItem(mMenu, SWT.PUSH);
                        notice.setText(TemplatesMessages.USER_TEMPLATES);
                        notice.setEnabled(false);
                    }
                    seenNonStock = true;
                }
                final MenuItem item = createApplyTemplateMenuItem(name + availableChartsSeriesCount,
                        one, add, addMissingSeries);
                final String tooltip = MessageFormat.format(TemplatesMessages.SERIES_SUPPORTED, availableChartsSeriesCount,
                        TemplatesMessages.CAPTURE);
                item.setToolTipText(tooltip);
                // If more than one entry compares equal, the last one checked here ends up as the
                // match.
                if (isCurrent) {
                    item.setSelection(true);
                    match = one;
                }
            }
        }
        // The defaults are checked only when no named template matched, and the full default wins
        // over the empty one.
        if (match == null && defTemplate.matches(currentTemplate, true)) {
            defItem.setSelection(true);
            match = defTemplate;
        } else if (match == null && defEmptyItem != null && defEmptyTemplate.matches(currentTemplate, true)) {
            defEmptyItem.setSelection(true);
            match = defEmptyTemplate;
        }
        ContextMenu.createConditionalSeparator(mMenu);
        // Install and load always stays enabled and reuses the source-to-cluster map and the
        // include-missing flag from this opening.
        createMenuItem(TemplatesMessages.INSTALL_AND_LOAD, true, () -> {
            installAndLoad(addMissingSeries, sourcesToClusterId);
        });
        ContextMenu.createConditionalSeparator(mMenu);
        createMenuItem(TemplatesMessages.SAVE, saveEnabled, () -> {
            save();
        });
        createMenuItem(TemplatesMessages.SAVE_AS, true, () -> {
            saveAs();
        });
        // Rename and Delete need a matched, saveable template that is not the full default. They
        // stay disabled whenever a captured template is current.
        final boolean enabled = match != null && match != defTemplate && match.canSave() && !capturedTemplateSelected;
        createMenuItem(TemplatesMessages.RENAME, enabled, () -> {
            rename();
        });
        createMenuItem(TemplatesMessages.DELETE, enabled, () -> {
            delete();
        });

        return mMenu;
    }

    /**
     * Maps each cluster name through ClusterNameUtils.getArchName, with the cluster name given to
     * NullChecking.neverNullOrNullable, drops nulls and collects the distinct results used for
     * template filtering.
     */
    public static @NonNull Set<@NonNull String> getCpusOfDeviceUsedForCapture(
            @NonNull IClustersInfo clustersInfo) {
        return StreamUtils
                .<@NonNull String> filterOutNull(clustersInfo.getClusterNames().valueCollection().stream()
                        .map(p -> NullChecking.neverNullOrNullable(ClusterNameUtils.getArchName(p), p)))
                .collect(Collectors.toSet());
    }

    private @NonNull Set<@NonNull String> getCpusOfDeviceUsedForCapture() {
        return getCpusOfDeviceUsedForCapture(mContent.getCaptureDataProvider().getClustersInfo());
    }

    /**
     * Returns no menu, so the template menu is offered only as a drop-down on a Control.
     */
    @Override
    public final Menu getMenu(Menu parent) {
        return null;
    }

    /**
     * Collects the GPU names of the capture into a sorted set. For each bin data provider, the
     * device type name of its first channel descriptor is searched with TEMPLATE_GPU_NAME_PATTERN,
     * and group 1 of the first match is added. Each provider needs at least one channel
     * descriptor, or index 0 throws.
     */
    public static @NonNull Set<@NonNull String> getGpusOfDeviceUsedForCapture(@NonNull IAllBinDataProvider allBinData) {
        final TreeSet<@NonNull String> result = new TreeSet<>();
        final List<? extends IBinDataProvider> selectedProviders = allBinData.getAllProviders();
        for (final IBinDataProvider x : selectedProviders) {
            final Matcher matcher = TemplateUtils.TEMPLATE_GPU_NAME_PATTERN
                    .matcher(x.getChannelDescriptors()[0].deviceType.getName());
            // Checking groupCount first ensures group(1) exists before it is read.
            if (matcher.find() && (matcher.groupCount() > 0)) {
                result.add(NullChecking.neverNull(matcher.group(1)));
            }
        }
        return result;
    }

    private @NonNull Set<@NonNull String> getGpusOfDeviceUsedForCapture() {
        return getGpusOfDeviceUsedForCapture(mContent.getCaptureDataProvider().getAllBinData());
    }

    /**
     * The template is stored as the item's data and read back on selection. The add and
     * missing-series flags are fixed when the menu is built, not when the item is clicked.
     */
    private final MenuItem createApplyTemplateMenuItem(String title, TemplateFile template, final boolean add,
            final boolean addMissingSeries) {
        final MenuItem item = new MenuItem(mMenu, SWT.PUSH);
        item.setText(title);
        item.setData(template);
        item.addSelectionListener(new SelectionAdapter() {
            @Override
            public final void widgetSelected(SelectionEvent e) {
                applyTemplate(NullChecking.neverNull((TemplateFile) e.widget.getData()), add, addMissingSeries);
            }
        });
        return item;
    }

    private final MenuItem createMenuItem(String title, boolean enabled, Runnable runnable) {
        final MenuItem item = new MenuItem(mMenu, SWT.PUSH);
        item.setText(title);
        item.setEnabled(enabled);
        item.addSelectionListener(new SelectionAdapter() {
            @Override
            public final void widgetSelected(SelectionEvent e) {
                runnable.run();
            }
        });
        return item;
    }

    /**
     * Deletes the file of the template matching the current charts, but only if it can be saved.
     * The confirmation appears only while its preference is on. A return code below
     * IDialogConstants.INTERNAL_ID leaves the file in place.
     */
    private final void delete() {
        final TemplateFile template = mContent.createTemplateFromCurrent();
        if (template.canSave()) {
            if (StreamlinePreferences.showDeleteTemplateConfirmDialog()) {
                final String msg = MessageFormat.format(TemplatesMessages.DELETE_MESSAGE, template.getName());
                final MessageDialogWithToggle dialog = new MessageDialogWithToggle(WorkspaceUtils.getShell(),
                        TemplatesMessages.DELETE, null, msg, MessageDialog.WARNING,
                        new String[] { TemplatesMessages.DELETE, TemplatesMessages.CANCEL }, 1, TemplatesMessages.ALWAYS,
                        false);
                final int in = dialog.open();
                if (in < IDialogConstants.INTERNAL_ID)
                    return;
                // Ticking the toggle turns the confirmation off for later deletes.
                if (dialog.getToggleState())
                    StreamlinePreferences.setShowDeleteTemplateConfirmDialog(false);
            }
            // The result of File.delete is not checked; the content's template name is cleared in
            // either case.
            NullChecking.neverNull(template.getPathAsFile()).delete();
            mContent.setTemplateName(null);
        }
    }

    /**
     * Lets TemplateUtils pick and install a template file, then applies it in replace mode. If
     * loading or applying throws, an error names the file without its extension.
     */
    private final void installAndLoad(boolean addMissingSources, @NonNull Map<@NonNull String, @NonNull TIntSet> sourcesToClusterId) {
        Optional<File> maybeFile = TemplateUtils.installAndLoad();
        if (maybeFile.isPresent()) {
            File file = maybeFile.get();
            String fileNameWithoutExtension = file.getName();
            // Try to strip the extension if there is one
            int idx = 0;
            // Requiring an index above zero keeps names that begin with a dot whole. For example
            // "perf.st" becomes "perf", but ".st" stays ".st".
            if ((idx = fileNameWithoutExtension.lastIndexOf('.')) > 0) {
                fileNameWithoutExtension = fileNameWithoutExtension.substring(0, idx);
            }
            try {
                applyTemplate(new TemplateFile(file, sourcesToClusterId), false, addMissingSources);
            } catch (Exception e) {
                com.belbelio.streamline.widget.Error
                        .show(String.format(TemplatesMessages.UNABLE_TO_LOAD, fileNameWithoutExtension), e, true);
                return;
            }
        }
    }

    /**
     * Renames the current template's file. A change in letter case only, such as "Foo" to "foo",
     * is treated as no change and does nothing. The template's path and the content's name are
     * updated only after File.renameTo succeeds; otherwise an error shows both names.
     */
    private final void rename() {
        final TemplateFile template = mContent.createTemplateFromCurrent();
        if (template.canSave()) {
            final String name = template.getName();
            final String newName = askForNewName(String.format(TemplatesMessages.NEW_NAME, name),
                    TemplatesMessages.RENAME_MESSAGE, name);
            if (newName != null && !name.equalsIgnoreCase(newName)) {
                final TemplatePath newPath = new TemplatePath(newName, false);
                if (NullChecking.neverNull(template.getPathAsFile()).renameTo(newPath.toFile())) {
                    template.setPath(new TemplatePath(newName, false));
                    mContent.setTemplateName(template.getName());
                } else {
                    com.belbelio.streamline.widget.Error
                            .show(String.format(TemplatesMessages.UNABLE_TO_RENAME, name, newName));
                }
            }
        }
    }

    /**
     * Writes the current charts back to the current template's own path; I/O failures are shown to
     * the user, not thrown.
     */
    private final void save() {
        try {
            mContent.createTemplateFromCurrent().save();
        } catch (IOException e) {
            com.belbelio.streamline.widget.Error.show(e);
        }
    }

    /**
     * Proposes the first free name before asking. The counter starts at 1 and is pre-incremented,
     * so "Foo" is followed by "Foo_2", then "Foo_3", until a permitted name with no existing ".st"
     * file is found.
     */
    private final void saveAs() {
        final TemplateFile template = mContent.createTemplateFromCurrent();
        final String baseName = template.getName();
        int count = 1;
        String name = baseName;
        while (!TemplatePath.isNamePermitted(name) || new File(TemplatePath.DEFAULT_DIR, name + ".st").exists()) //$NON-NLS-1$
            name = baseName + '_' + (++count);
        final String newName = askForNewName(TemplatesMessages.SAVE_AS, TemplatesMessages.NAME, name);
        if (newName != null) {
            // Only the path is changed, so the template keeps its contents and the content's
            // template name is updated only after a successful save.
            template.setPath(new TemplatePath(newName, false));
            try {
                template.save();
                mContent.setTemplateName(template.getName());
            } catch (IOException e) {
                com.belbelio.streamline.widget.Error.show(e);
            }
        }
    }

    /**
     * Applies a template to the charts panel. In replace mode it first removes existing charts,
     * except visual annotation charts. The user may choose which ones in a dialog, and cancelling
     * that dialog aborts the whole apply, so no charts are added. Then the template's chart
     * configs are added and the added charts are scrolled into view.
     */
    final void applyTemplate(@NonNull final TemplateFile template, final boolean add, final boolean includeMissingSeries) {
        final ICaptureDataProvider cdp = mContent.getCaptureDataProvider();
        final ChartsPanel chartsPanel = mContent.getChartsPanel();
        if (!add) {
            @NonNull
            final List<@NonNull ChartHandlePanel> toBeRemovedCharts = new ArrayList<>();
            for (int i = 0; i < chartsPanel.getChildCount(); i++) {
                final Block child = chartsPanel.getChild(i);
                if (child instanceof ChartHandlePanel) {
                    if (((ChartHandlePanel) child).getChart().getSeriesComposition() != SeriesComposition.VISUAL_ANNOTATION)
                        toBeRemovedCharts.add((ChartHandlePanel) child);
                }
            }
            if (!toBeRemovedCharts.isEmpty()) {
                // With the confirmation preference off, every candidate chart is removed from the
                // panel and from its capture data provider without asking.
                boolean remove = !StreamlinePreferences.showRemoveChartConfirmDialog();
                if (remove) {
                    toBeRemovedCharts.stream().forEach(c -> {
                        c.removeFromParent();
                        c.getCaptureDataProvider().removeChart(c.getChart());
                    });
                } else {
                    RemoveChartsViewModel removeChartsViewModel = new RemoveChartsViewModel(toBeRemovedCharts);
                    RemoveChartsDialog removeChartsDialog = new RemoveChartsDialog(Display.getDefault().getActiveShell(),
                            removeChartsViewModel);
                    int open = removeChartsDialog.open();

                    if (open == Window.CANCEL) {
                        return;
                    }
                    removeChartsViewModel.getSelected().stream().forEach(c -> {
                        c.removeFromParent();
                        c.getCaptureDataProvider().removeChart(c.getChart());
                    });


                    // The dialog is suppressed for later applies only when "remove all" and
                    // "remember me" were both chosen.
                    if (removeChartsViewModel.getRemoveAll().getValue() && removeChartsViewModel.getRememberMe().getValue()) {
                        StreamlinePreferences.setShowRemoveChartConfirmDialog(false);
                    }

                }
            }
        }
        // first and last track the panels added by this call so the view can be scrolled to them.
        ChartHandlePanel first = null, last = null;
        // The cluster filter, built from the template and the capture's clusters, limits which
        // configs are returned on the next line.
        final IntPredicate clusterFilter = TemplateUtils.makeClusterFilterPredicate(template, cdp.getClustersInfo());
        final @NonNull List<ChartAndSeriesConfig> toBeAppliedConfigs = TemplateUtils.getChartAndSeriesConfigsToBeApplied(template, includeMissingSeries, cdp.getAllBinData(), clusterFilter);

        for (final ChartAndSeriesConfig toBeApplied : toBeAppliedConfigs) {
            // Only add mode skips configs that duplicate an existing chart; replace mode adds each
            // config.
            if (add && cdp.isDuplicateChart(toBeApplied))
                continue;
            final IChartDataProvider chart = cdp.addNewChart(toBeApplied);
            // addNewChart may return null, in which case no panel is created and first and last
            // are unchanged.
            if (chart != null) {
                last = new ChartHandlePanel(chartsPanel, chart);
                chartsPanel.add(last);
                if (first == null) {
                    first = last;
                }
            }
        }
        chartsPanel.pack();

        // Ensure we can see any of the added charts (especially the first and
        // the last in the template)
        if (last != null) {
            last.scrollIntoView();
        }
        if (first != null) {
            // The first chart is scrolled to after the last, so the first one is in view when both
            // cannot be.
            first.scrollIntoView();
        }
        chartsPanel.getRoot().layout();

        // Adding charts keeps the existing template name; only a replace records the applied
        // template as current.
        if (!add)
            mContent.setTemplateName(template.getName());
    }
}
