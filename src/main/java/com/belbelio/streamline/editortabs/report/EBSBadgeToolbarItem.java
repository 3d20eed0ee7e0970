/*
 * Shows a badge image on the toolbar. Its tooltip is built at construction by filling the
 * localized pattern with the counter and the threshold of the given EventBasedSampleInfo. Drawing
 * always fills the item's own bounds at a fixed 20 by 47 size.
 */
package com.belbelio.streamline.editortabs.report;

import com.belbelio.streamline.model.EventBasedSampleInfo;
import com.belbelio.streamline.application.StreamlinePlugin;
import com.belbelio.streamline.vision.ViRect;
import com.belbelio.streamline.vision.ViSize;
import com.belbelio.streamline.visionwidgets.toolbar.ViToolbarItem;

import java.text.MessageFormat;

import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;

public class EBSBadgeToolbarItem extends ViToolbarItem
{
    private static final double SPRITE_WIDTH = 20;
    private static final double SPRITE_HEIGHT = 47;

    private Image mImage;

    public EBSBadgeToolbarItem(EventBasedSampleInfo info)
    {
        // MessageFormat receives the counter as argument {0} and the threshold as {1}; info must
        // be non-null because it is dereferenced here.
        setTooltip(MessageFormat.format(EBSBadgeToolbarItem_LS.TOOLTIP, info.getCounter(), info.getThreashold()));
        mImage = StreamlinePlugin.getImage("ToolbarEBSBadge.png");
        setUseLeftMargin(false);
    }

    @Override
    public void draw(GC gc_, ViRect inRect_)
    {
        // inRect_ is ignored; the image is drawn into the item's own bounds.
        drawImage(gc_, mImage, getBounds(), getBounds());
    }

    @Override
    public ViSize defaultSize()
    {
        return new ViSize(SPRITE_WIDTH, SPRITE_HEIGHT);
    }
}
