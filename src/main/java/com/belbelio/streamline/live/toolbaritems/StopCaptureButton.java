package com.belbelio.streamline.live.toolbaritems;

import com.belbelio.streamline.visionwidgets.toolbar.ViToolbarButton;

public class StopCaptureButton extends ViToolbarButton
{
    public StopCaptureButton(final StopCaptureAction action)
    {
        super(action);
    }

    /**
     * Update the tooltip of the stop capture button.
     *
     * @param duration The amount to keep: 0 to discard, or -1 for the default tooltip.
     */
    public void updateTooltip(final int duration)
    {
        // 0, 1 and -1 have fixed texts; only other values are formatted.
        if (duration == 0) // Discard
        {
            setTooltip(StopCaptureButton_LS.TOOLTIP_DISCARD);
        }
        else if (duration == 1) // Just one
        {
            setTooltip(StopCaptureButton_LS.TOOLTIP_KEEP);
        }
        else if (duration == -1) // Default tooltip
        {
            setTooltip(StopCaptureButton_LS.TOOLTIP);
        }
        else // Plural form, formatted with the amount
        {
            // Any other value, including negatives other than -1, fills the plural pattern.
            setTooltip(String.format(StopCaptureButton_LS.TOOLTIP_KEEP_PLURAL, duration));
        }
    }
}
