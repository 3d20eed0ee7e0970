/*
 * Shows a fixed badge image on the toolbar, with a localized tooltip and no left margin. Its size
 * is always 20 by 47, and drawing fills its own bounds.
 */
package com.belbelio.streamline.editortabs.report;

import com.belbelio.streamline.application.StreamlinePlugin;
import com.belbelio.streamline.vision.ViRect;
import com.belbelio.streamline.vision.ViSize;
import com.belbelio.streamline.visionwidgets.toolbar.ViToolbarItem;

import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;

public class CommunityEditionBadgeToolbarItem extends ViToolbarItem
{
    /**
     * Returned by defaultSize as the item's width and height.
     */
    private static final double SPRITE_WIDTH = 20;
    private static final double SPRITE_HEIGHT = 47;

    private Image mImage;

    public CommunityEditionBadgeToolbarItem()
    {
        setTooltip(CommunityEditionBadgeToolbarItem_LS.TOOLTIP);
        mImage = StreamlinePlugin.getImage("ToolbarCommunityEditionBadge.png");
        setUseLeftMargin(false);
    }

    @Override
    public void draw(GC gc_, ViRect inRect_)
    {
        // Passes getBounds() for both rectangles and ignores inRect_, so the image always fills
        // the item's own area.
        drawImage(gc_, mImage, getBounds(), getBounds());
    }

    @Override
    public ViSize defaultSize()
    {
        return new ViSize(SPRITE_WIDTH, SPRITE_HEIGHT);
    }
}
