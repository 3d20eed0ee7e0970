/*
 * Eclipse UI plug-in activator for Streamline that holds the shared instance used by static
 * helpers for images, cursors, logging, version and install paths. start publishes the instance
 * before the superclass starts, then registers a bundle URL resolver, initializes preferences and
 * dynamic variables, and loads the target authentication cache. It also repairs the workbench
 * model when not headless. stop closes the UDP target browser service, stops the document scanner,
 * saves the authentication cache and disposes SWT resources before clearing the instance. Image
 * helpers read from the plug-in's image registry, which initializeImageRegistry fills, and store
 * derived images (colorized, disabled) back into it under composite keys. Helpers that call
 * getInstance only work between start and stop, because the instance is null outside that span.
 */
package com.belbelio.streamline.application;

import com.belbelio.streamline.application.preferences.StreamlinePreferences;
import com.belbelio.streamline.authentication.TargetAuthentication;
import com.belbelio.streamline.common.CommonPlugin;
import com.belbelio.streamline.common.utility.WorkspaceUtils;
import com.belbelio.eclipse.toolkit.plugin.PluginVersion;
import com.belbelio.eclipse.toolkit.utility.io.StdLog;
import com.belbelio.eclipse.toolkit.utility.text.NumberUtils;
import com.belbelio.streamline.databrowser.DocumentScanner;
import com.belbelio.streamline.databrowser.browser.UdpTargetBrowserService;
import com.belbelio.streamline.hacks.FixBadWorkbenchXmi;
import com.belbelio.streamline.plugin.DynamicVariableResolver;
import com.belbelio.streamline.utility.io.Images;
import com.belbelio.util.URLResolver;
import com.belbelio.utils.NullChecking;
import com.belbelio.utils.Platform;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Paths;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.eclipse.wb.swt.SWTResourceManager;
import org.osgi.framework.BundleContext;

public class StreamlinePlugin extends AbstractUIPlugin
{
    /**
     * Frames of the busy animation. The index-based getters wrap a non-negative index modulo this
     * array's length, so callers can keep incrementing one counter.
     */
    private static final String[] BUSY_IMAGES = { "Throbber-1.gif", "Throbber-2.gif", "Throbber-3.gif", "Throbber-4.gif", "Throbber-5.gif",
            "Throbber-6.gif", "Throbber-7.gif", "Throbber-8.gif", };
    /**
     * Root install directory, resolved once at class load; the bin, examples and gatord paths are
     * all built under it.
     */
    private static final @NonNull File INSTALL_DIR = CommonPlugin.getInstallDir();

    /** Logs the licence check's activity when the system property com.belbelio.streamline.license is set. */
    public static final boolean LICENSE_ACTIVITY_ENABLED = NumberUtils.getBoolean(System.getProperty("com.belbelio.streamline.license")); //$NON-NLS-1$

    /** The plug-in ID. */
    public static final String PLUGIN_ID = "com.belbelio.streamline"; //$NON-NLS-1$

    /**
     * Builds INSTALL_DIR/bin/<os>. Any os.arch other than x86 or i386 counts as 64-bit, so os.name
     * "Windows 10" with os.arch "amd64" gives bin/win-64, while "x86" gives bin/win-32; mac gets
     * no width suffix and unmatched systems get "unknown".
     */
    public static final File getBinPath()
    {
        File bin = new File(INSTALL_DIR, "bin"); //$NON-NLS-1$
        @SuppressWarnings("null")
        boolean largeMemoryModel = !System.getProperty("os.arch").toLowerCase().equals("x86") && !System.getProperty("os.arch").toLowerCase().equals("i386"); //$NON-NLS-1$
        String os;
        // Matched by lowercase prefix, so both "Mac OS X" and "Linux" are recognised.
        String name = System.getProperty("os.name").toLowerCase(); //$NON-NLS-1$
        if (name.startsWith("mac")) //$NON-NLS-1$
            os = "mac"; //$NON-NLS-1$
        else if (name.startsWith("win")) //$NON-NLS-1$
            os = "win-" + (largeMemoryModel ? "64" : "32"); //$NON-NLS-1$//$NON-NLS-2$
        else if (name.startsWith("linux")) //$NON-NLS-1$
            os = "linux-" + (largeMemoryModel ? "64" : "32"); //$NON-NLS-1$//$NON-NLS-2$
        else
            os = "unknown"; //$NON-NLS-1$
        return new File(bin, os);
    }

    /**
     * With 8 frames, index 10 gives 10 % 8 = 2, which is Throbber-3.gif.
     */
    public static Image getBusyImage(int _index)
    {
        return StreamlinePlugin.getImage(BUSY_IMAGES[_index % BUSY_IMAGES.length]);
    }

    public static int getBusyImageCount()
    {
        return BUSY_IMAGES.length;
    }

    public static ImageDescriptor getBusyImageDescriptor(int _index)
    {
        return StreamlinePlugin.getImageDescriptor(BUSY_IMAGES[_index % BUSY_IMAGES.length]);
    }

    /**
     * Created on first request and then reused; the hotspot sits at pixel (8, 8) of the image.
     */
    private static Cursor CLOSED_HAND_CURSOR;

    /**
     * Builds the cursor on the current thread's display from the registered ClosedHand.gif image.
     */
    public static Cursor getClosedHandCursor()
    {
        if (CLOSED_HAND_CURSOR == null)
            CLOSED_HAND_CURSOR = new Cursor(Display.getCurrent(), StreamlinePlugin.getImage("ClosedHand.gif").getImageData(), 8,
                    8);

        return CLOSED_HAND_CURSOR;
    }

    /**
     * Tints a registered image: each pixel's luminance becomes a 0–100 darkness percentage that
     * scales the requested colour. The result is cached in the registry, so repeat calls with the
     * same name and colour skip the pixel work. Returns null when the base image is not
     * registered.
     */
    public static Image getColorizedImage(String _name, RGB _rgb)
    {
        // The cache key joins the name with the RGB's string form, so each tint of one image gets
        // its own entry.
        String rgbName = _name + _rgb.toString();
        Image iimage = getImage(rgbName);

        if (iimage == null)
        {
            iimage = getImage(_name);
            if (iimage == null)
            {
                return null;
            }

            ImageData idata = iimage.getImageData();
            // One scanline buffer is reused for every row.
            int[] pixels = new int[idata.width];

            for (int y = 0; y < idata.height; y++)
            {
                idata.getPixels(0, y, idata.width, pixels, 0);
                for (int x = 0; x < idata.width; x++)
                {
                    int color = pixels[x];

                    // Convert to linear grayscale
                    double grayscale = ((color >> 16 & 0xFF) * 0.3 + (color >> 8 & 0xFF) * 0.59 + (color & 0xFF) * 0.11);

                    // Convert to percentage (0-100) and darken
                    int darkness = (int) (grayscale / 2.55);

                    // Preserve alpha and change the rgb values
                    pixels[x] = (color & 0xFF000000) | (_rgb.red * darkness / 100 << 16) | (_rgb.green * darkness / 100 << 8) | (_rgb.blue
                            * darkness / 100);

                }

                idata.setPixels(0, y, idata.width, pixels, 0);
            }

            // The new image lives on the source image's device. Once put in the registry, the
            // registry owns it, so callers must not dispose it.
            iimage = new Image(iimage.getDevice(), idata);
            StreamlinePlugin.getInstance().getImageRegistry().put(rgbName, iimage);
        }

        return iimage;
    }

    /**
     * Two parents up from bin/<os> is INSTALL_DIR, so this resolves
     * INSTALL_DIR/gator/setup/gator_setup.
     */
    public static final String getDefaultTargetSetupScriptPath()
    {
        return new File(NullChecking.neverNull(NullChecking.neverNull(StreamlinePlugin.getBinPath().getParentFile()).getParentFile()), "gator/setup/gator_setup").getAbsolutePath(); //$NON-NLS-1$
    }

    public static final File getExamplesPath()
    {
        return new File(INSTALL_DIR, "examples"); //$NON-NLS-1$
    }

    /**
     * Looks in bin/<os> for name plus the platform's executable extension, then for name plus the
     * batch extension. When neither is a readable file, it still returns the executable-extension
     * path, so callers must check that the file exists.
     */
    public static final File getExecutable(String _name)
    {
        File bin = getBinPath();
        Platform platform = Platform.getPlatform();
        // Check for an executable program.
        File executable = new File(bin, _name + platform.getExecutableExtension());
        if (!executable.isFile() || !executable.canRead())
        {
            // Check for a batch file (windows).
            executable = new File(bin, _name + platform.getBatchExtension());
            if (!executable.isFile() || !executable.canRead())
            {
                // Nothing found, fall back to the executable name.
                executable = new File(bin, _name + platform.getExecutableExtension());
            }
        }
        return executable;
    }

    /**
     * Search order is the bundled INSTALL_DIR/bin/<os>/<arch>/gatord, then system property
     * streamline.gatord.<os>.<arch>, then environment variable STREAMLINE_GATORD_<OS>_<ARCH>. A
     * candidate is taken only if it is an existing regular file, so a property naming a missing
     * file falls through to the environment. FileNotFoundException is thrown when all three fail.
     */
    public static final @NonNull File getGatord(@NonNull GatorBinaryId _binary) throws FileNotFoundException
    {
        File f = Paths.get(INSTALL_DIR.getAbsolutePath(), "bin", _binary.os, _binary.arch, "gatord").toFile(); //$NON-NLS-1$ //$NON-NLS-2$

        if (f.isFile())
        {
            return f;
        }

        String env = System.getProperty(String.format("streamline.gatord.%s.%s", _binary.os, _binary.arch)); //$NON-NLS-1$

        if (env != null)
        {
            f = new File(env);
            if (f.isFile())
            {
                return f;
            }
        }

        // The whole formatted name is upper-cased, so os "linux" and arch "arm64" would read
        // STREAMLINE_GATORD_LINUX_ARM64.
        env = System.getenv(String.format("STREAMLINE_GATORD_%s_%s", _binary.os, _binary.arch).toUpperCase()); //$NON-NLS-1$
        if (env != null)
        {
            f = new File(env);
            if (f.isFile())
            {
                return f;
            }
        }

        throw new FileNotFoundException("Could not find a suitable gatord executable."); //$NON-NLS-1$
    }

    /**
     * Returns null for a key that was never registered; the registry owns the returned image.
     */
    public static Image getImage(String _key)
    {
        return StreamlinePlugin.getInstance().getImageRegistry().get(_key);
    }

    /**
     * Builds a greyed copy with SWT.IMAGE_DISABLE on first request and caches it under the key
     * plus "_img_disabled". Later calls return the cached copy. The base image must already be
     * registered.
     */
    public static Image getDisabledImage(String _key)
    {
        @NonNull
        String imageKey = _key + "_img_disabled"; //$NON-NLS-1$
        ImageRegistry reg = StreamlinePlugin.getInstance().getImageRegistry();

        if (reg.get(imageKey) == null)
        {
            reg.put(imageKey, new Image(Display.getCurrent(), StreamlinePlugin.getImage(_key), SWT.IMAGE_DISABLE));
        }

        return reg.get(imageKey);
    }

    public static ImageDescriptor getImageDescriptor(String _key)
    {
        return StreamlinePlugin.getInstance().getImageRegistry().getDescriptor(_key);
    }

    /** The shared instance. */
    private static StreamlinePlugin INSTANCE;

    public static StreamlinePlugin getInstance()
    {
        return INSTANCE;
    }

    private static Cursor OPEN_HAND_CURSOR;

    /**
     * Created lazily from OpenHand.png like the closed-hand cursor, with the same (8, 8) hotspot.
     */
    public static Cursor getOpenHandCursor()
    {
        if (OPEN_HAND_CURSOR == null)
            OPEN_HAND_CURSOR = new Cursor(Display.getCurrent(), StreamlinePlugin.getImage("OpenHand.png").getImageData(), 8, 8);

        return OPEN_HAND_CURSOR;
    }

    /**
     * The version object is built on first call and cached on the instance.
     */
    public static final @NonNull PluginVersion getVersion()
    {
        StreamlinePlugin self = getInstance();
        if (self.mVersion == null)
            self.mVersion = new PluginVersion(self);
        return self.mVersion;
    }

    /**
     * The message-only overloads pass a fresh Throwable so the log records the caller's stack
     * trace. The Throwable-only overloads log with no message.
     */
    public static final void info(String _msg)
    {
        StdLog.info(getInstance(), _msg, new Throwable());
    }

    public static final void info(String _msg, Throwable _throwable)
    {
        StdLog.info(getInstance(), _msg, _throwable);
    }

    public static final void info(Throwable _throwable)
    {
        StdLog.info(getInstance(), null, _throwable);
    }

    public static final void warning(String _msg)
    {
        StdLog.warning(getInstance(), _msg, new Throwable());
    }

    public static final void warning(String _msg, Throwable _throwable)
    {
        StdLog.warning(getInstance(), _msg, _throwable);
    }

    public static final void warning(Throwable _throwable)
    {
        StdLog.warning(getInstance(), null, _throwable);
    }

    public static final void error(Throwable _throwable)
    {
        StdLog.error(getInstance(), null, _throwable);
    }

    private static void setInstance(StreamlinePlugin _instance)
    {
        INSTANCE = _instance;
    }

    /** The plug-in version. */
    private PluginVersion mVersion;

    /**
     * The constructor.
     */
    public StreamlinePlugin()
    {
        super();
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.core.runtime.Plugin#start(org.osgi.framework.BundleContext)
     */
    @Override
    public void start(final BundleContext _context) throws Exception
    {
        // Published before super.start so code running during startup can already reach
        // getInstance.
        setInstance(this);
        super.start(_context);

        /*
         * Register our bundle URL resolver.
         */
        URLResolver.addURLResolver(new BundleURLResolver());

        // Sets up preferences and variable resolution, then loads the target authentication cache
        // that stop writes back.
        StreamlinePreferences.initialize();
        DynamicVariableResolver.initialize();
        TargetAuthentication.loadCache();

        // Fix for 'Bad Workbench.xmi' case.
        if (!WorkspaceUtils.isHeadless()) {
            FixBadWorkbenchXmi.fixIfNeeded();
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.core.runtime.Plugin#stop(org.osgi.framework.BundleContext)
     */
    @Override
    public void stop(final BundleContext _context) throws Exception
    {
        // Services are closed and the authentication cache is saved while the instance is still
        // set. The instance is cleared just before super.stop runs last.
        UdpTargetBrowserService.get().close();
        DocumentScanner.INSTANCE.stop();
        TargetAuthentication.saveCache();
        SWTResourceManager.dispose();
        setInstance(null);
        super.stop(_context);
    }

    @Override
    protected void initializeImageRegistry(ImageRegistry _reg)
    {
        // AbstractUIPlugin calls this the first time getImageRegistry is used, so every image
        // lookup above depends on these registrations.
        Images.registerImages(StreamlineImages.class, _reg, PLUGIN_ID);
    }
}
