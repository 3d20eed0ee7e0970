package com.belbelio.streamline.performanceadvisor.config;

import com.belbelio.streamline.performanceadvisor.Application;

import java.util.ArrayList;
import java.util.List;

import picocli.CommandLine;

/**
 * Offers the analysers' settings as command-line options and applies the values given.
 */
public class ConfigOptions {

    private final List<ConfigItem<?>> items = new ArrayList<>();

    public void addConfigItems(List<ConfigItem<?>> _items) {
        items.addAll(_items);
    }

    private static String optionName(ConfigItem<?> _item) {
        return "--" + _item.getName(); //$NON-NLS-1$
    }

    /** Adds one option per setting; a release build leaves the hidden settings out. */
    public void addToCommandSpec(CommandLine.Model.CommandSpec _spec, boolean _isRelease) {
        for (ConfigItem<?> item : items) {
            if (_isRelease && item.isHidden()) {
                continue;
            }
            _spec.addOption(CommandLine.Model.OptionSpec.builder(optionName(item))
                    .type(item.getType())
                    .paramLabel("<" + item.getType().getSimpleName().toLowerCase() + ">") //$NON-NLS-1$ //$NON-NLS-2$
                    .description(item.getDescription() + " Default: " + item.getDefaultValue() + ".") //$NON-NLS-1$ //$NON-NLS-2$
                    .hidden(item.isHidden())
                    .build());
        }
    }

    /** Applies the values given; a hidden setting is applied only in developer mode. */
    public void update(CommandLine.ParseResult _parseResult, boolean _isDeveloperMode) {
        for (ConfigItem<?> item : items) {
            String name = optionName(item);
            if (!_parseResult.hasMatchedOption(name)) {
                continue;
            }
            if (item.isHidden() && !_isDeveloperMode) {
                Application.LOG.warning(name + " is ignored outside developer mode"); //$NON-NLS-1$
                continue;
            }
            Object value = _parseResult.matchedOptionValue(name, item.getDefaultValue());
            item.setValue(value);
            Application.LOG.config(name + " = " + value); //$NON-NLS-1$
        }
    }
}
