/*
 * Builds a drop-down menu for the counters dialog and applies the template chosen from it to the
 * dialog's counter configuration. The menu lists the templates already selected in that
 * configuration, then the available stock and user templates that suit the current device, then an
 * item that installs a template file and loads it. Whether a choice replaces or extends the
 * configuration is decided each time the menu is built, from the modifier keys held at mouse-down.
 * That choice is stored in a field and read later when an item fires. The static addTemplate
 * records the template, enables matching counters on the allowed CPU clusters, and reports any
 * counters it could not add as a title and detail pair.
 */
package com.belbelio.streamline.counterconfig;

import com.belbelio.streamline.application.StreamlinePlugin;
import com.belbelio.streamline.common.xml.spe.SpeTargetDescription;
import com.belbelio.streamline.counterconfig.model.CounterConfiguration;
import com.belbelio.streamline.counterconfig.model.CounterNames;
import com.belbelio.streamline.databrowser.TargetUtils;
import com.belbelio.streamline.editortabs.timeline.common.templates.TemplateAction;
import com.belbelio.streamline.editortabs.timeline.common.templates.TemplatesMessages;
import com.belbelio.streamline.model.templates.ITemplatePath;
import com.belbelio.streamline.model.templates.TemplateFile;
import com.belbelio.streamline.model.templates.TemplateUtils;
import com.belbelio.streamline.model.templates.TemplateUtils.TemplateSelectedFrom;
import com.belbelio.streamline.utility.GpuTimelineEventsUtil;
import com.belbelio.streamline.widget.IProvidesStateMaskAtMouseDown;
import com.belbelio.streamline.widget.contextmenu.ContextMenu;
import com.belbelio.utils.NullChecking;
import com.belbelio.utils.StreamUtils;
import com.belbelio.utils.collections.Pair;

import gnu.trove.iterator.TIntObjectIterator;
import gnu.trove.map.TIntObjectMap;
import gnu.trove.set.TIntSet;
import gnu.trove.set.hash.TIntHashSet;

import java.io.File;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.IntPredicate;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuCreator;
import org.eclipse.jface.bindings.keys.KeyStroke;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

/**
 * Menu Action to import a counter template.
 */
public class ImportTemplateAction extends Action implements IMenuCreator, SelectionListener {
    /**
     * The configuration is fetched from the dialog each time a menu is built or a template is
     * applied, so both always work on the dialog's current configuration.
     */
    private CountersDialog mDialog;
    /**
     * Holds the most recently built menu, which is disposed when the menu is rebuilt or when
     * dispose is called.
     */
    private Menu mMenu;
    /**
     * Set by getMenu and read by selectTemplate; when true, existing configurations are kept and
     * the template is added on top of them.
     */
    private boolean mAdd;

    public ImportTemplateAction(CountersDialog dialog) {
        mDialog = dialog;
        setImageDescriptor(StreamlinePlugin.getImageDescriptor("Templates.png")); //$NON-NLS-1$
        // The tooltip's placeholder is filled with the platform's display text for the SWT.MOD2
        // modifier, which is the key that switches the menu to add mode.
        setToolTipText(String.format(CountersMessages.TEMPLATE_IMPORT_TOOLTIP, KeyStroke.getInstance(SWT.MOD2).format()));
        // Registering this action as its own menu creator makes the action show a drop-down whose
        // contents come from getMenu(Control).
        setMenuCreator(this);
    }

    @Override
    public final void dispose() {
        if (mMenu != null) {
            mMenu.dispose();
            mMenu = null;
        }

    }

    @Override
    public final Menu getMenu(Control parent) {
        // This is called every time we select a menu, so compute the current mode
        mAdd = false;
        // Add mode can only be detected on parents that record the key state at mouse-down; with
        // any other parent the menu always opens in replace mode.
        if (parent instanceof IProvidesStateMaskAtMouseDown) {
            // For a state mask of MOD1|MOD2, the AND gives MOD2, so add mode is on; with only MOD1
            // held the AND gives 0.
            mAdd = (((IProvidesStateMaskAtMouseDown) parent).getStateMaskAtMouseDown() & SWT.MOD2) == SWT.MOD2;
        }

        // Disposing the previous menu before creating a new one keeps only one native menu alive
        // per action.
        if (mMenu != null) {
            mMenu.dispose();
        }
        mMenu = new Menu(parent);

        if (mAdd) {
            // Disabled push items act as non-clickable headers, here telling the user that the
            // choice will be added to the existing configuration.
            MenuItem notice = new MenuItem(mMenu, SWT.PUSH);
            notice.setText(CountersMessages.ADD_NOTICE);
            notice.setEnabled(false);
            ContextMenu.createSeparator(mMenu);
        }

        CounterConfiguration config = mDialog.getConfig();

        // The install item's listener captures this map, so a later install uses the cluster
        // mapping from when this menu was built.
        Map<@NonNull String, @NonNull TIntSet> sourceToClusterIdMap = config.getEvents().getSourceToClusterIdMap();
        List<TemplateFile> builtInTemplates = TemplateAction.getAvailableTemplates(sourceToClusterIdMap);

        if (!config.getConfigurations().getTemplates().isEmpty()) {
            MenuItem notice = new MenuItem(mMenu, SWT.PUSH);
            notice.setText(TemplatesMessages.SELECTED_TEMPLATES);
            notice.setEnabled(false);
        }

        @NonNull
        Set<@NonNull String> counterAlias = config.getEvents().getSourceToComboMap().keySet();
        @NonNull
        CounterNames counterNames = config.getCounterNames();
        // Null when no supported GPU is found, in which case the GPU name set passed to the filter
        // below is empty.
        String deviceGpu = TargetUtils.findSupportedGpuFromCounterNamesAndPublicName(counterNames, config.getConfigurations().getGpuPublicName());
        @NonNull
        List<@NonNull String> listOfCounterAlias = List.copyOf(counterAlias);

        // By selection order
        for (TemplateFile template : config.getConfigurations().getTemplates()) {
            // Templates that are already selected are always listed in their selection order,
            // without the device filter used for the templates below.
            MenuItem item = new MenuItem(mMenu, SWT.PUSH);
            @NonNull
            String availableChartsSeriesCount = TemplateUtils.getValidSeriesMessage(template, counterNames, null,
                    listOfCounterAlias, isValid(counterAlias), TemplateSelectedFrom.CounterDialog);
            item.setText(template.getName() + availableChartsSeriesCount);
            String tooltip = MessageFormat.format(TemplatesMessages.SERIES_SUPPORTED, availableChartsSeriesCount, TemplatesMessages.TARGET);
            item.setToolTipText(tooltip);
            // The template is stored on the item so that widgetSelected can find it; header items
            // have no data and no listener.
            item.setData(template);
            item.addSelectionListener(this);
        }

        if (!config.getConfigurations().getTemplates().isEmpty()) {
            ContextMenu.createSeparator(mMenu);
        }

        if (!builtInTemplates.isEmpty()) {
            // Each group header is added the first time a template of that group appears. A
            // separator goes before the stock header only when a user group came first, so the
            // order user, user, stock gives a user header, two items, a separator, the built-in
            // header and a stock item.
            boolean seenStock = false;
            boolean seenUserDefined = false;
            for (TemplateFile template : builtInTemplates) {
                ITemplatePath path = template.getPath();
                // A template with no path is put in the user-defined group.
                if (path != null && path.isStock()) {
                    if (!seenStock) {
                        if (seenUserDefined) {
                            ContextMenu.createSeparator(mMenu);
                        }
                        MenuItem notice = new MenuItem(mMenu, SWT.PUSH);
                        notice.setText(TemplatesMessages.BUILT_IN_TEMPLATES);
                        notice.setEnabled(false);
                    }
                    seenStock = true;
                } else {
                    if (!seenUserDefined) {
                        MenuItem notice = new MenuItem(mMenu, SWT.PUSH);
                        notice.setText(TemplatesMessages.USER_TEMPLATES);
                        notice.setEnabled(false);
                    }
                    seenUserDefined = true;
                }
                // True when at least one of the template's series resolves against the known
                // counter aliases.
                boolean hasValidSeries = TemplateUtils.getValidSeries(template, counterNames, null, listOfCounterAlias,
                        isValid(counterAlias), TemplateSelectedFrom.CounterDialog) != 0;
                Collection<String> deviceCpuNames = config.getEvents().getUsedClusters().valueCollection();
                Set<String> deviceGpuNames = deviceGpu != null ? Set.of(deviceGpu) : Collections.emptySet();
                Set<String> availableSpe = config.getEvents().getAvailableSpeTargetDescriptions().stream().map(s -> s.getId()).collect(Collectors.toSet());

                // The group header has already been added at this point, so a group can show its
                // header even when none of its templates pass this filter.
                if (TemplateUtils.templateShouldBeAdded(template, deviceCpuNames, deviceGpuNames, availableSpe, hasValidSeries)) {
                    MenuItem item = new MenuItem(mMenu, SWT.PUSH);
                    @NonNull
                    String availableChartsSeriesCount = TemplateUtils.getValidSeriesMessage(template, counterNames, null,
                            listOfCounterAlias, isValid(counterAlias), TemplateSelectedFrom.CounterDialog);
                    item.setText(template.getName() + availableChartsSeriesCount);
                    String tooltip = MessageFormat.format(TemplatesMessages.SERIES_SUPPORTED, availableChartsSeriesCount, TemplatesMessages.TARGET);
                    item.setToolTipText(tooltip);
                    item.setData(template);
                    item.addSelectionListener(this);
                    // Runs for each template that is listed, while the menu is being built rather
                    // than when the template is chosen.
                    GpuTimelineEventsUtil.pruneFromTemplateIfUnsupported(config.getEvents(), template);
                }
            }
        } else {
            MenuItem notice = new MenuItem(mMenu, SWT.PUSH);
            notice.setText(CountersMessages.NO_TEMPLATES);
            notice.setEnabled(false);
        }

        ContextMenu.createConditionalSeparator(mMenu);

        MenuItem installItem = new MenuItem(mMenu, SWT.PUSH);
        installItem.setText(CountersMessages.INSTALL_AND_LOAD);
        installItem.setEnabled(true);
        installItem.addSelectionListener(new SelectionAdapter() {
            @Override
            public final void widgetSelected(SelectionEvent event) {
                installAndLoad(sourceToClusterIdMap);
            }
        });

        return mMenu;
    }

    @NonNull
    public static Predicate<@NonNull String> isValid(@NonNull Set<@NonNull String> counterAlias) {
        return variableFromExpression -> {
            if (variableFromExpression.startsWith("MaliConstants")) { //$NON-NLS-1$
                return true;
            }
            return counterAlias.contains(variableFromExpression);
        };
    }

    @Nullable
    public static Pair<@NonNull String, @NonNull String> addTemplate(@NonNull CounterConfiguration config, @NonNull TemplateFile template) {
        // Removing the template before adding it means that choosing it again does not record it
        // twice.
        config.getConfigurations().removeTemplateIfPresent(template);
        config.getConfigurations().addTemplate(template);

        IntPredicate clusterFilter;
        // A template that names no CPUs puts no limit on clusters, so its filter accepts every
        // cluster id.
        Set<String> templateCpuNames = template.getSupportedCpuNames();
        if (!templateCpuNames.isEmpty()) {
            TIntObjectMap<String> usedClusters = config.getEvents().getUsedClusters();
            // The capacity matches the number of used clusters, with a load factor of 1 and -1 as
            // the no-entry value.
            final TIntHashSet allowedClusterIds = new TIntHashSet(usedClusters.size(), 1, -1);
            TIntObjectIterator<String> it = usedClusters.iterator();
            while (it.hasNext()) {
                it.advance();
                int clusterId = it.key();
                String clusterName = it.value();
                // With used clusters {0:"A", 1:"B"} and template CPUs {"B"}, only cluster 1 is
                // allowed.
                if (templateCpuNames.contains(clusterName))
                    allowedClusterIds.add(clusterId);
            }

            // When none of the used clusters is named by the template, the filter rejects every
            // cluster id.
            if (allowedClusterIds.isEmpty()) {
                clusterFilter = (clusterId) -> false;
            } else {
                clusterFilter = allowedClusterIds::contains;
            }
        } else {
            clusterFilter = (clusterId) -> true;
        }

        // TemplateUtils.addTemplate is given two callbacks, one that adds combinations by alias
        // and one that adds them by metric id. The second callback returns the stock counter names
        // of every combination now in use. The result is the set of aliases that were not added.
        Set<String> notAddedAliases = TemplateUtils.addTemplate(x -> config.getConfigurations().addCombinationsByAlias(x, clusterFilter),
                x -> {
                    config.getConfigurations().addCombinationsByMetricId(x, clusterFilter);
                    // The metric ids now captured; TemplateUtils reports the others as not added.
                    return config.getEvents().getSourceToComboMap().values().stream().filter(config.getConfigurations()::isInUse)
                            .map(c -> c.stockCounter.getCounterName()).collect(Collectors.toSet());
                },
                template, List.copyOf(config.getEvents().getSourceToComboMap().keySet()));

        ITemplatePath templatePath = template.getPath();
        // Only the stock template named "SPE" also adds every available SPE target description to
        // the configuration.
        if (templatePath != null && templatePath.isStock() && templatePath.getName().contentEquals("SPE")) {
            Collection<SpeTargetDescription> speConfigs = config.getEvents().getAvailableSpeTargetDescriptions();
            config.getConfigurations().addEvents(speConfigs, Collections.emptyList());
        }

        // With the unadded aliases {"b", "a"}, the detail is the list heading followed by "\n
        // a\n    b", with the aliases sorted.
        if (!notAddedAliases.isEmpty()) {
            return new Pair<>(CountersMessages.UNABLE_TO_ADD_COUNTERS,
                    StreamUtils.addFirst(CountersMessages.LIST_OF_COUNTERS_NOT_ADDED, notAddedAliases.stream().sorted())
                            .collect(Collectors.joining("\n    ")));
        }

        // A null result means every alias the template asked for was added.
        return null;
    }

    @Override
    public final Menu getMenu(Menu parent) {
        return null;
    }

    @Override
    public final void widgetDefaultSelected(SelectionEvent event) {
        // No action
    }

    @Override
    public final void widgetSelected(SelectionEvent event) {
        // Only template items get this listener, and each one has its template set as data, so the
        // cast always receives a TemplateFile.
        selectTemplate((TemplateFile) NullChecking.neverNull(event.widget.getData()));
    }

    private void selectTemplate(@NonNull TemplateFile template) {
        try {
            CounterConfiguration config = mDialog.getConfig();
            // In replace mode all existing configurations are cleared before the template is
            // applied.
            if (!mAdd) {
                config.getConfigurations().clear();
            }
            Pair<String, String> error = addTemplate(config, template);
            if (error != null) {
                // The message is built by formatting the title with the click-for-details text,
                // and the detail list is passed as the message of a Throwable so it shows as the
                // expandable detail.
                com.belbelio.streamline.widget.Error.show(String.format(error.first, CountersMessages.CLICK_FOR_DETAIL_INFO), new Throwable(error.second), false);
            }
        } catch (Exception exception) {
            // Any failure is shown to the user rather than thrown out of the SWT selection
            // handler.
            com.belbelio.streamline.widget.Error.show(exception);
        }
    }

    private void installAndLoad(@NonNull Map<@NonNull String, @NonNull TIntSet> sourcesToClusterId) {
        // An empty result means nothing was installed, and the method does nothing.
        Optional<File> maybeFile = TemplateUtils.installAndLoad();
        if (maybeFile.isPresent()) {
            File file = maybeFile.get();
            String fileNameWithoutExtension = file.getName();
            int idx;
            // Only a dot after the first character is treated as an extension, so "gpu.xml"
            // becomes "gpu" while ".hidden" keeps its full name.
            if ((idx = fileNameWithoutExtension.lastIndexOf('.')) > 0) {
                fileNameWithoutExtension = fileNameWithoutExtension.substring(0, idx);
            }
            try {
                // selectTemplate handles its own exceptions, so this catch mainly handles a
                // failure while building the TemplateFile from the installed file.
                selectTemplate(new TemplateFile(file, sourcesToClusterId));
            } catch (Exception exception) {
                com.belbelio.streamline.widget.Error.show(String.format(CountersMessages.UNABLE_TO_LOAD, fileNameWithoutExtension), exception, true);
            }
        }
    }

}
