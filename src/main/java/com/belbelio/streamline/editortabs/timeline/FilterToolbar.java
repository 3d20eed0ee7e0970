package com.belbelio.streamline.editortabs.timeline;

import com.belbelio.streamline.application.StreamlinePlugin;
import com.belbelio.streamline.editortabs.timeline.common.BaseTimelineContent;
import com.belbelio.streamline.widget.lightweight.BlockImageButton;
import com.belbelio.streamline.widget.lightweight.BlockTextField;
import com.belbelio.streamline.widget.lightweight.BlockToolbar;
import com.belbelio.streamline.widget.lightweight.PrecisionLayoutData;

import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.jdt.annotation.NonNull;

/**
 * The toolbar under the timeline's detail panel: a button per kind of detail panel (heat map,
 * core and cluster maps, processes, samples, images, each activity map), the one shown being
 * disabled, and a filter field that narrows the heat map to the processes and threads whose names
 * match.
 */
public class FilterToolbar extends BlockToolbar
{
    private final @NonNull BaseTimelineContent mContent;
    private final Map<String, BlockImageButton> mModeButtons = new LinkedHashMap<>();
    private final BlockTextField mFilterField;

    public FilterToolbar(final @NonNull BaseTimelineContent _content)
    {
        mContent = _content;

        addMode("heat", TimelineMessages.MODE_HEAT, "Process.png"); //$NON-NLS-1$ //$NON-NLS-2$
        if (_content.isCoreMapAvailable())
        {
            addMode("core", TimelineMessages.MODE_CORE, "CpuIcon.png"); //$NON-NLS-1$ //$NON-NLS-2$
        }
        if (_content.isClusterMapAvailable())
        {
            addMode("cluster", TimelineMessages.MODE_CLUSTER, "CpuIcon.png"); //$NON-NLS-1$ //$NON-NLS-2$
        }
        addMode("processes", TimelineMessages.MODE_PROCESSES, "Thread.gif"); //$NON-NLS-1$ //$NON-NLS-2$
        if (BaseTimelineContent.isSamplesHudAvailable())
        {
            addMode("samples", TimelineMessages.MODE_SAMPLES, "Function.png"); //$NON-NLS-1$ //$NON-NLS-2$
        }
        addMode("images", TimelineMessages.MODE_IMAGES, "Camera.png"); //$NON-NLS-1$ //$NON-NLS-2$
        if (_content.isCustomActivityMapAvailable())
        {
            final int count = _content.getCaptureDataProvider().getCAMDataProviders().size();
            for (int i = 0; i < count; i++)
            {
                addMode("cam_" + i, _content.getCaptureDataProvider().getCAMDataProviders().get(i).getName(), "Summary.png"); //$NON-NLS-1$ //$NON-NLS-2$
            }
        }

        mFilterField = new BlockTextField();
        mFilterField.setWatermark(TimelineMessages.PROCESS_FILTER);
        mFilterField.setToolTip(TimelineMessages.PROCESS_FILTER_TOOLTIP);
        mFilterField.setLayoutData(new PrecisionLayoutData().setWidthHint(200));
        mFilterField.setText(_content.getHeatMapFilter());
        mFilterField.addFieldModifiedListener(_field -> mContent.setHeatMapFilter(_field.getText()));
        add(mFilterField);

        adjustToContent();
    }

    private void addMode(final String _mode, final String _name, final String _image)
    {
        final BlockImageButton button = new BlockImageButton(StreamlinePlugin.getImage(_image));
        button.setToolTip(_name);
        button.addClickListener(_button -> mContent.setDetailAreaMode(_mode));
        mModeButtons.put(_mode, button);
        add(button);
    }

    /**
     * Follows the detail panel shown: its button is disabled, and the filter field is shown only
     * for the heat maps.
     */
    public final void adjustToContent()
    {
        final String mode = mContent.getDetailAreaMode();
        for (final Map.Entry<String, BlockImageButton> entry : mModeButtons.entrySet())
        {
            entry.getValue().setEnabled(!entry.getKey().equals(mode));
        }
        final boolean heatMap = "heat".equals(mode) || "heat_inverted".equals(mode) || "core".equals(mode) || "cluster".equals(mode); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
        mFilterField.setVisible(heatMap);
        layout();
        repaint();
    }
}
