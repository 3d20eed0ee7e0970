/*
 * Draws a grey panel as a nine-slice frame from a 16x16 sprite atlas: four corner sprites, tiled
 * top, bottom and side edges, and a flat grey fill in the middle. It also holds the list of
 * GraphConfigurationRowView rows. Callers fill that list through getChartRows, and save writes
 * every valid row into one ChartConfig in list order.
 */
package com.belbelio.streamline.editortabs.timeline.graph.configuration;

import com.belbelio.streamline.model.timeline.ChartConfig;
import com.belbelio.streamline.application.StreamlinePlugin;
import com.belbelio.streamline.vision.ViColor;
import com.belbelio.streamline.vision.ViRect;
import com.belbelio.streamline.vision.ViSpriteAtlas;
import com.belbelio.streamline.vision.ViView;

import java.util.ArrayList;

import org.eclipse.swt.graphics.GC;

public class GraphConfigurationRowContainerView extends ViView {
    private static final int SPRITE_WIDTH = 16;
    private static final int SPRITE_HEIGHT = 16;

    private ViSpriteAtlas mRowContainerAtlas;

    private ArrayList<GraphConfigurationRowView> mChartRows;

    public GraphConfigurationRowContainerView(ViView parentView, ViRect frame) {
        super(parentView);
        mChartRows = new ArrayList<GraphConfigurationRowView>();
        mRowContainerAtlas = new ViSpriteAtlas(StreamlinePlugin.getImage("ChartConfigRowContainer.png"), //$NON-NLS-1$
                SPRITE_WIDTH, SPRITE_HEIGHT, 1);
        init(frame);
    }

    @Override
    public void draw(GC gc, ViRect inRect) {
        // Draw top
        int l = 0;
        // r is the right edge truncated to an int, and b is the top of the bottom edge row, so the
        // corners are placed at 0, r - 16 and b.
        int r = (int) ViRect.right(getBounds());
        double t = 0;
        double b = ViRect.bottom(getBounds()) - SPRITE_HEIGHT;
        drawImage(gc, mRowContainerAtlas.image(), mRowContainerAtlas.getSpriteSourceRect(0, 0), new ViRect(l, t,
                SPRITE_WIDTH, SPRITE_HEIGHT));
        drawImage(gc, mRowContainerAtlas.image(), mRowContainerAtlas.getSpriteSourceRect(2, 0), new ViRect(r
                - SPRITE_WIDTH, t, SPRITE_WIDTH, SPRITE_HEIGHT));

        // Draw bottom
        drawImage(gc, mRowContainerAtlas.image(), mRowContainerAtlas.getSpriteSourceRect(0, 2), new ViRect(l, b,
                SPRITE_WIDTH, SPRITE_HEIGHT));
        drawImage(gc, mRowContainerAtlas.image(), mRowContainerAtlas.getSpriteSourceRect(2, 2), new ViRect(r
                - SPRITE_WIDTH, b, SPRITE_WIDTH, SPRITE_HEIGHT));

        // Draw middle
        for (int i = l + SPRITE_WIDTH; i < r - SPRITE_WIDTH; i += SPRITE_WIDTH) {
            double width = Math.min(SPRITE_WIDTH, (r - SPRITE_WIDTH) - i);

            // Draw top
            ViRect rect = mRowContainerAtlas.getSpriteSourceRect(1, 0);
            // The source width is cut to match the destination, so a partial tile shows the left
            // part of the sprite rather than a squeezed whole sprite.
            rect.size.width = Math.min(width, rect.size.width);
            drawImage(gc, mRowContainerAtlas.image(), rect, new ViRect(i, t, width, SPRITE_HEIGHT));

            // Draw bottom
            rect = mRowContainerAtlas.getSpriteSourceRect(1, 2);
            rect.size.width = Math.min(width, rect.size.width);
            drawImage(gc, mRowContainerAtlas.image(), rect, new ViRect(i, b, width, SPRITE_HEIGHT));
        }

        // Draw sides
        for (int i = SPRITE_HEIGHT; i < b; i += SPRITE_HEIGHT) {
            double height = Math.min(SPRITE_HEIGHT, b - i);

            // Draw Left
            ViRect rect = mRowContainerAtlas.getSpriteSourceRect(0, 1);
            rect.size.height = Math.min(height, rect.size.height);
            drawImage(gc, mRowContainerAtlas.image(), rect, new ViRect(l, i, SPRITE_WIDTH, height));

            // Draw right
            rect = mRowContainerAtlas.getSpriteSourceRect(2, 1);
            rect.size.height = Math.min(height, rect.size.height);
            drawImage(gc, mRowContainerAtlas.image(), rect, new ViRect(r - SPRITE_WIDTH, i, SPRITE_WIDTH, height));
        }

        // Draw center
        setBackgroundColor(new ViColor(186, 186, 186), gc);
        // The fill covers what the edges leave: for a 100x50 panel, a 68x18 rectangle at (16, 16).
        fillRectangle(new ViRect(l + SPRITE_WIDTH, SPRITE_HEIGHT, (r - l) - SPRITE_WIDTH * 2, getBounds().size.height
                - SPRITE_HEIGHT * 2), gc);
    }

    @Override
    public void setFrame(ViRect frame) {
        super.setFrame(frame);
        // Bounds are rebuilt from every new frame, so the right and bottom edges that draw reads
        // always follow the latest frame.
        setBounds(frame.clone(true, true, false, false));
    }

    public ArrayList<GraphConfigurationRowView> getChartRows() {
        // The live list is returned, so rows added by callers are the ones counted by
        // getChartRowCount and written by save.
        return mChartRows;
    }

    public int getChartRowCount() {
        return mChartRows.size();
    }

    public void save(ChartConfig config) {
        for (GraphConfigurationRowView rv : mChartRows) {
            // Invalid rows are skipped instead of stopping the save, and the remaining valid rows
            // all write into the same config.
            if (rv.isValid()) {
                rv.save(config);
            }
        }
    }

    public int getIndexOfRow(GraphConfigurationRowView rowView) {
        // Returns -1 when the row is not in this container.
        return mChartRows.indexOf(rowView);
    }
}
