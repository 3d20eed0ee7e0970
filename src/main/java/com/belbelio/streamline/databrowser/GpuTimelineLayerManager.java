package com.belbelio.streamline.databrowser;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;
import org.eclipse.jface.operation.IRunnableWithProgress;

import com.belbelio.streamline.application.GatorBinaryId;
import com.belbelio.streamline.application.StreamlinePlugin;
import com.belbelio.streamline.deviceconn.adb.IAdbCommandRunner;

/**
 * Puts the GPU timeline Vulkan layer on an Android device and switches it on, and takes it away again.
 */
public final class GpuTimelineLayerManager
{
    /** The layer library, found beside the device's gatord. */
    static final @NonNull String LAYER_LIBRARY = "libVkLayerGPUTimeline.so"; //$NON-NLS-1$
    private static final @NonNull String LAYER_NAME = "VK_LAYER_GPU_timeline"; //$NON-NLS-1$
    private static final @NonNull String REMOTE_DIR = "/data/local/debug/vulkan/"; //$NON-NLS-1$

    private final @NonNull IAdbCommandRunner m_runner;
    private final IAdbCommandRunner.@NonNull WrapMode m_wrapMode;
    private volatile boolean m_installed;

    public GpuTimelineLayerManager(@NonNull IAdbCommandRunner _runner, IAdbCommandRunner.@NonNull WrapMode _wrapMode)
    {
        m_runner = _runner;
        m_wrapMode = _wrapMode;
    }

    static @NonNull GatorBinaryId binaryFor(DeviceABIDetector.@NonNull DeviceABI _abi)
    {
        switch (_abi)
        {
            case ARM32:
                return GatorBinaryId.ANDROID_ARM32;
            case X86_64:
                return GatorBinaryId.ANDROID_X86_64;
            default:
                return GatorBinaryId.ANDROID_ARM64;
        }
    }

    /**
     * @return the bundled file of that name beside the gatord for the ABI
     */
    static @NonNull File findBesideGatord(DeviceABIDetector.@NonNull DeviceABI _abi, @NonNull String _name) throws IOException,
            AndroidDeviceException
    {
        File file = new File(StreamlinePlugin.getGatord(binaryFor(_abi)).getParentFile(), _name);
        if (!file.isFile())
        {
            throw new AndroidDeviceException("Could not find " + file); //$NON-NLS-1$
        }
        return file;
    }

    /**
     * Copies the layer to the device and makes the Vulkan loader use it.
     */
    public void pushLibGpuTimelineLayerExecutableToTarget(DeviceABIDetector.@NonNull DeviceABI _abi) throws IOException, AndroidDeviceException
    {
        File layer = findBesideGatord(_abi, LAYER_LIBRARY);
        String staging = "/data/local/tmp/" + LAYER_LIBRARY; //$NON-NLS-1$
        m_runner.adbPush(layer, staging);
        m_runner.runCommandAndGetOutput(m_wrapMode, "mkdir", "-p", REMOTE_DIR); //$NON-NLS-1$ //$NON-NLS-2$
        if (!m_runner.runCommandAndGetOutput(m_wrapMode, "cp", staging, REMOTE_DIR + LAYER_LIBRARY).status.isSuccessful()) //$NON-NLS-1$
        {
            throw new AndroidDeviceException("Could not install the GPU timeline layer"); //$NON-NLS-1$
        }
        m_runner.runCommandAndGetOutput(m_wrapMode, "setprop", "debug.vulkan.layers", LAYER_NAME); //$NON-NLS-1$ //$NON-NLS-2$
        m_installed = true;
    }

    /**
     * @return the installation as a task with progress
     */
    public @NonNull IRunnableWithProgress getInstaller(DeviceABIDetector.@NonNull DeviceABI _abi)
    {
        return monitor -> {
            monitor.beginTask(DocumentsMessages.GPU_TIMELINE_LAYER_INSTALLING, 1);
            try
            {
                pushLibGpuTimelineLayerExecutableToTarget(_abi);
            }
            catch (IOException | AndroidDeviceException e)
            {
                throw new InvocationTargetException(e);
            }
            finally
            {
                monitor.done();
            }
        };
    }

    /**
     * Switches the layer off and removes it; failures are only logged.
     */
    public void tryUninstall()
    {
        if (!m_installed)
        {
            return;
        }
        try
        {
            m_runner.runCommandAndGetOutput(m_wrapMode, "setprop", "debug.vulkan.layers", "\"\""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            if (!m_runner.runCommandAndGetOutput(m_wrapMode, "rm", "-f", REMOTE_DIR + LAYER_LIBRARY, "/data/local/tmp/" + LAYER_LIBRARY).status.isSuccessful()) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            {
                StreamlinePlugin.warning("Failed to remove the GPU timeline layer"); //$NON-NLS-1$
            }
            m_installed = false;
        }
        catch (@Nullable IOException e)
        {
            StreamlinePlugin.warning("Failed to remove the GPU timeline layer", e); //$NON-NLS-1$
        }
    }
}
