package com.belbelio.streamline.model.live;

import com.belbelio.streamline.common.model.topology.ProcessingElementReference;
import com.belbelio.streamline.report.model.pe.ProcessingElementTopology;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * The tooltips that say which core, cluster or virtual machine a chart channel shows.
 */
public final class CoreClusterDescription
{
    private CoreClusterDescription()
    {
    }

    /**
     * E.g. "[1: guest] Cortex-A55 core 2 (CPU 6)": the VM (when named), the cluster, the
     * core within the cluster and the operating system's CPU number (when known).
     */
    public static @NonNull String generateTooltip(final @Nullable String _vmName, final @Nullable String _cluster,
            final @NonNull ProcessingElementReference _peReference, final @Nullable String _channelName,
            final @Nullable ProcessingElementTopology _topology, final int _relativeCoreId)
    {
        final StringBuilder result = new StringBuilder();
        if (_vmName != null)
        {
            result.append(generateVmTooltip(_vmName, _peReference)).append(' ');
        }
        final String cluster = _cluster != null ? _cluster : _channelName;
        if (cluster != null && !cluster.isEmpty())
        {
            result.append(cluster).append(' ');
        }
        result.append("core ").append(_relativeCoreId >= 0 ? _relativeCoreId : _peReference.deviceNumber); //$NON-NLS-1$
        if (_topology != null)
        {
            result.append(" (CPU ").append(_topology.osID).append(')'); //$NON-NLS-1$
        }
        return result.toString();
    }

    /**
     * "[uid: name]" of the virtual machine a channel belongs to.
     */
    public static @NonNull String generateVmTooltip(final @Nullable String _vmName,
            final @NonNull ProcessingElementReference _peReference)
    {
        return "[" + _peReference.vmUID + ": " + (_vmName == null ? "" : _vmName) + "]"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
    }

    public static @NonNull String getSystemWideTooltip()
    {
        return "System wide"; //$NON-NLS-1$
    }

    public static @NonNull String getMultiCoreTooltip()
    {
        return "All cores"; //$NON-NLS-1$
    }

    public static @NonNull String getMultiVMTooltip()
    {
        return "All virtual machines"; //$NON-NLS-1$
    }
}
