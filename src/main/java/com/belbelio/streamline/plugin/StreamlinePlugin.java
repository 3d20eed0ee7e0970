/*
 * Eclipse UI plug-in activator that sets up the plug-in's shared state on start, tears it down on
 * stop, and gives the rest of the code static access to it. start stores this object in a static
 * field before initializing preferences, because StreamlinePreferences.initialize reaches the
 * preference store through getInstance. getImage, getImageDescriptor, getPreferences and
 * getVersion all dereference getInstance, so they only work between start and stop. The class also
 * fixes the capture and analysis file extensions and builds the default documents folder.
 */
package com.belbelio.streamline.plugin;

import com.belbelio.eclipse.toolkit.plugin.Images;
import com.belbelio.eclipse.toolkit.plugin.PluginVersion;
import com.belbelio.eclipse.toolkit.utility.AnalyticsCollector;
import com.belbelio.eclipse.toolkit.utility.Platform;
import com.belbelio.eclipse.toolkit.utility.io.StdLog;
import com.belbelio.eclipse.toolkit.utility.text.NumberUtils;
import com.belbelio.eclipse.toolkit.widget.ThemeTracker;
import com.belbelio.streamline.views.documents.DocumentScanner;

import java.io.File;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

@SuppressWarnings({"MagicNumber", "HardCodedStringLiteral"})
public class StreamlinePlugin extends AbstractUIPlugin {
    // Internal Use Only
    public static boolean LICENSE_ACTIVITY_ENABLED = NumberUtils.getBoolean(System.getProperty("com.belbelio.streamline.license"));
    // Both flags are read once, when the class loads, from JVM system properties through
    // NumberUtils.getBoolean. They are public and not final, so other code can also change them at
    // run time.
    public static boolean ANALYSIS_TIMING_ENABLED = NumberUtils.getBoolean(System.getProperty("com.belbelio.streamline.analysis.timing"));

    // Constants
    /** The plug-in ID as defined in the manifest. */
    public static final String PLUGIN_ID = "com.belbelio.streamline";

    /** The extension used by capture files */
    public static final String CAPTURE_EXTENSION = ".apc";

    /** The extension used by analysis files */
    public static final String ANALYSIS_EXTENSION = ".apd";


    /** The shared instance */
    private static StreamlinePlugin INSTANCE;

    // Built on the first getVersion call and then reused for the life of this instance.
    private PluginVersion mVersion;

    public static StreamlinePlugin getInstance() {
        return INSTANCE;
    }

    private static void setInstance(StreamlinePlugin plugin) {
        INSTANCE = plugin;
    }

    public static IPreferenceStore getPreferences() {
        return getInstance().getPreferenceStore();
    }

    // Overridden Methods
    /* (non-Javadoc)
     * @see org.eclipse.core.runtime.Plugin#start(org.osgi.framework.BundleContext)
     */
    @Override
    public void start(BundleContext context) throws Exception {
        super.start(context);
        // Must precede StreamlinePreferences.initialize, which reads the store via getPreferences
        // and so through getInstance.
        setInstance(this);
        StreamlinePreferences.initialize();
        DynamicVariableResolver.initialize();

        // getVersion creates and caches the PluginVersion here, so later calls reuse this object.
        PluginVersion version = getVersion();
        AnalyticsCollector.setString("streamline", "version", version.getPrimary());
        AnalyticsCollector.setString("streamline", "build", version.getBuild());
    }

    /* (non-Javadoc)
     * @see org.eclipse.core.runtime.Plugin#stop(org.osgi.framework.BundleContext)
     */
    @Override
    public void stop(BundleContext context) throws Exception {
        // The document scanner is saved and stopped, and the theme tracker disposed, while
        // getInstance still returns this plug-in.
        DocumentScanner.INSTANCE.save();
        DocumentScanner.INSTANCE.stop();
        ThemeTracker.getInstance().dispose();
        // From here on getInstance returns null, and helpers that dereference it throw
        // NullPointerException.
        setInstance(null);
        super.stop(context);
    }

    @Override
    protected void initializeImageRegistry(ImageRegistry reg) {
        // AbstractUIPlugin calls this when the image registry is first created, which happens on
        // the first getImageRegistry call. It hands the StreamlineImages constant holder and the
        // plug-in ID to Images.registerImages.
        Images.registerImages(StreamlineImages.class, reg, PLUGIN_ID);
    }

    // Public Methods
    public static final void error(String msg) {
        // The nine logging helpers all forward to StdLog with this plug-in as the source. The
        // message-only forms pass a null throwable, and the throwable-only forms pass a null
        // message.
        StdLog.error(getInstance(), msg, null);
    }

    public static final void error(Throwable throwable) {
        StdLog.error(getInstance(), null, throwable);
    }

    public static final void error(String msg, Throwable throwable) {
        StdLog.error(getInstance(), msg, throwable);
    }

    public static final void warning(String msg) {
        StdLog.warning(getInstance(), msg, null);
    }

    public static final void warning(Throwable throwable) {
        StdLog.warning(getInstance(), null, throwable);
    }

    public static final void warning(String msg, Throwable throwable) {
        StdLog.warning(getInstance(), msg, throwable);
    }

    public static final void info(String msg) {
        StdLog.info(getInstance(), msg, null);
    }

    public static final void info(Throwable throwable) {
        StdLog.info(getInstance(), null, throwable);
    }

    public static final void info(String msg, Throwable throwable) {
        StdLog.info(getInstance(), msg, throwable);
    }

    public static Image getImage(String name) {
        // The first call here creates the registry, which runs initializeImageRegistry.
        return getInstance().getImageRegistry().get(name);
    }

    public static ImageDescriptor getImageDescriptor(String name) {
        return getInstance().getImageRegistry().getDescriptor(name);
    }

    // Builds <user.home>/Documents/Streamline, or <user.home>\My Documents\Streamline on Windows
    // older than Vista. For example, a user.home of /home/user gives
    // /home/user/Documents/Streamline.
    public static final String getDefaultDocumentPath() {
        StringBuilder buffer = new StringBuilder();
        buffer.append(System.getProperty("user.home")); //$NON-NLS-1$
        buffer.append(File.separator);
        // Windows versions before Vista keep documents under 'My Documents'
        if (Platform.isWindows() && !Platform.isWindowsVistaOrNewer()) {
            buffer.append("My "); //$NON-NLS-1$
        }
        buffer.append("Documents"); //$NON-NLS-1$
        buffer.append(File.separator);
        buffer.append("Streamline"); //$NON-NLS-1$
        String path = buffer.toString();
        // Creates any missing directories on each call. The mkdirs result is not checked, so the
        // path is returned whether or not the folder now exists.
        new File(path).mkdirs();
        return path;
    }

    public static final PluginVersion getVersion() {
        StreamlinePlugin self = getInstance();
        // Lazy creation: only the first call constructs a PluginVersion, and later calls return
        // the cached one.
        if (self.mVersion == null) {
            self.mVersion = new PluginVersion(self);
        }
        return self.mVersion;
    }
}
