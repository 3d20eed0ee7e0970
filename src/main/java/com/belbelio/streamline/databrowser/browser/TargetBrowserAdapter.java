package com.belbelio.streamline.databrowser.browser;

import com.belbelio.streamline.application.StreamlinePlugin;
import com.belbelio.streamline.common.CommonPlugin;
import com.belbelio.streamline.utility.AdbRunnerFactory;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * An adapter that creates the Streamline specific target browsers for any given connection types.
 */
public final class TargetBrowserAdapter implements ITargetBrowserAdapter {
    /** The scan timeout in seconds passed to each browser. */
    private static final int SCAN_TIMEOUT_SECONDS = 1;

    /** The connection types accepted. */
    private static final @NonNull ConnectionType @NonNull [] STREAMLINE_CONNECTION_TYPES = {ConnectionType.STREAMLINE,
            ConnectionType.ADB, };

    /** Add a target browser to the browser list. */
    private static void addHardwareBrowser(@NonNull ITargetBrowserClient client,
            @NonNull List<@NonNull ITargetBrowser> browsers, @NonNull ITargetBrowser browser) {
        // The client is attached before scanning starts, so it is registered for whatever the scan
        // reports.
        browser.addClient(client);
        browser.startBrowsing(SCAN_TIMEOUT_SECONDS, true);
        browsers.add(browser);
    }

    /**
     * Create an {@code adb} target browser.
     *
     * @param pathToAdb The local path to {@code adb}.
     * @param exceptionConsumer An optional consumer for errors.
     * @return The new target browser array, or {@code null} if the input is null or the browser could not be created.
     */
    private static @NonNull ITargetBrowser @Nullable [] makeAdbBrowser(@Nullable File pathToAdb,
                                                              @Nullable Consumer<@NonNull Exception> exceptionConsumer) {
        // A null path to adb, or a failure to create the runner or browser, gives null, which
        // means no additional browsers.
        if (pathToAdb != null) {
            try {
                return new ITargetBrowser[]{ new AdbTargetBrowser(
                                             AdbRunnerFactory.SINGLETON.create(pathToAdb), exceptionConsumer)};
            } catch (IOException e) {
                // An IOException is only logged as a warning, and the adapter still works with the
                // built-in browser.
                StreamlinePlugin.warning(e);
                return null;
            }
        }
        else {
            return null;
        }
    }

    /**
     * Optional array of additional target browser instances. This may be {@code null} if there are no available browsers.
     */
    private final @NonNull ITargetBrowser @Nullable [] additionalBrowsers;

    /**
     * The connection types or types to search for any target that provides these services. If this is {@code null} then the built-in target browser will
     * not be created.
     */
    private final @NonNull ConnectionType @Nullable [] allowedTypes;

    /** The optional target browser instance, only created by {@link #create}. */
    private @Nullable ITargetBrowser targetBrowser;

    /**
     * Create a target browser adapter for a collection of {@code allowedTypes} and optional {@code additionalBrowsers}.
     *
     * @param allowedTypes The allowed connection types.
     * @param additionalBrowsers The optional target browsers.
     */
    public TargetBrowserAdapter(@NonNull ConnectionType @Nullable [] allowedTypes,
                                @NonNull ITargetBrowser @Nullable [] additionalBrowsers) {
        this.allowedTypes = allowedTypes;
        this.additionalBrowsers = additionalBrowsers;
    }

    public TargetBrowserAdapter(@Nullable File pathToAdb,@Nullable Consumer<@NonNull Exception> exceptionConsumer){
        // This adapter accepts STREAMLINE and ADB connections, plus the adb browser when a path is
        // given.
        this(STREAMLINE_CONNECTION_TYPES, makeAdbBrowser(pathToAdb, exceptionConsumer));
    }

    /**
     * Check if the scanner should allow a connection type.
     *
     * @return {@code true} If and only if the connection type is allowed.
     */
    @Override
    public boolean allowed(@NonNull ConnectionType type) {
        final @NonNull ConnectionType @Nullable [] allowedType0 = this.allowedTypes;
        // Null allows every type in allowed, yet create builds no built-in browser for a null
        // array.
        if (allowedType0 == null) {
            // All types are allowed
            return true;
        }
        else {
            // An empty array allows nothing.
            for (final ConnectionType allowedType : allowedType0) {
                if (allowedType.equals(type)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Create the target browsers, if they are allowed.
     *
     * @param client The client that accepts notification for target browsing changes.
     */
    @Override
    public void create(@NonNull ITargetBrowserClient client) {
        // The check only runs with assertions enabled. Otherwise a second call replaces the
        // previous forwarder without closing it.
        assert this.targetBrowser == null : "The target browser is already set";

        final @NonNull ITargetBrowser @Nullable [] additionalBrowsers0 = this.additionalBrowsers;
        final @NonNull ConnectionType @Nullable [] allowedTypes0 = this.allowedTypes;
        final @NonNull List<@NonNull ITargetBrowser> browsers = new ArrayList<>();

        // Both null and an empty type list skip the built-in browser.
        if ( allowedTypes0 != null && allowedTypes0.length > 0) {
            try {
                addHardwareBrowser(client, browsers, new StdTargetBrowser(allowedTypes0));
            }
            catch (Exception exception) {
                // A failure to build the built-in browser is logged, and the additional browsers
                // are still started.
                CommonPlugin.error(exception);
            }
        }

        // Additional browsers are started even when no built-in browser is created.
        if (additionalBrowsers0 != null) {
            for (ITargetBrowser browser : additionalBrowsers0) {
                addHardwareBrowser(client, browsers, browser);
            }
        }

        // With no browsers, targetBrowser stays null, and allowBrowisng and dispose then do
        // nothing.
        if (!browsers.isEmpty()) {
            this.targetBrowser = new TargetBrowserForwarder(browsers);
        }
    }

    /**
     * Resume or pause continuous browsing.
     *
     * @param allowBrowse If {@code true} then resume continuous browsing, otherwise pause it.
     */
    @Override
    public void allowBrowisng(boolean allowBrowse) {
        if (allowBrowse) {
            // Before create, or when create found no browsers, this call has no effect.
            if (targetBrowser != null) {
                this.targetBrowser.resumeContinuousBrowsing();
            }
        }
        else {
            if (this.targetBrowser != null) {
                this.targetBrowser.pauseContinuousBrowsing();
            }
        }
    }

    @Override
    public void dispose() {
        // The field is not cleared after closing.
        if (this.targetBrowser != null) {
            this.targetBrowser.closeBrowser();
        }
    }

}
