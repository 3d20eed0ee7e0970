/*
 * A toolbar badge that draws a fixed image and, on a left click, toggles the shared WarningsWindow
 * just below itself, filled with the analysis's warnings for the given editor tab.
 */
package com.belbelio.streamline.editortabs.report.warnings;

import com.belbelio.streamline.model.Analysis;
import com.belbelio.streamline.plugin.EditorTabID;
import com.belbelio.streamline.application.StreamlinePlugin;
import com.belbelio.streamline.vision.ViMouseEvent;
import com.belbelio.streamline.vision.ViPoint;
import com.belbelio.streamline.vision.ViRect;
import com.belbelio.streamline.vision.ViSize;
import com.belbelio.streamline.visionwidgets.toolbar.ViToolbarItem;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;

public class WarningBadgeToolbarItem extends ViToolbarItem
{
	private static final double SPRITE_WIDTH  = 20;
	private static final double SPRITE_HEIGHT = 47;
	private EditorTabID mEditorTabID;
	private Analysis    mAnalysis;
	private Image       mImage;
	
	
	
	public WarningBadgeToolbarItem(Analysis analysis, EditorTabID editorTabID)
	{
		super();
		setTooltip(WarningBadgeToolbarItem_LS.TOOLTIP);
		mAnalysis = analysis;
		mEditorTabID = editorTabID;
		mImage = StreamlinePlugin.getImage("ToolbarWarningsBadge.png");
		setUseLeftMargin(false);
	}
	
	
	
	@Override
	public void draw(GC gc, ViRect inRect)
	{
		// The bounds serve as both the source and destination rect of the image.
		drawImage(gc, mImage, getBounds(), getBounds());
	}
	
	
	
	@Override
	public ViSize defaultSize()
	{
		return new ViSize(SPRITE_WIDTH, SPRITE_HEIGHT);
	}
	
	
	
	@Override
	public void mouseClick(ViMouseEvent event)
	{
		// Only the first mouse button reacts. The cursor shows busy during the work and is reset
		// to the arrow afterwards.
		if (event.button1()) {
			setMouseCursor(SWT.CURSOR_WAIT);
			
			// Get the position for WarningsWindow.
			final ViPoint position = new ViPoint(
					translateX(getBounds().point.x),
					translateY(ViRect.bottom(getBounds()))
			);
			final int x = (int) getScene().getCanvas().toDisplay(position).x;
			final int y = (int) getScene().getCanvas().toDisplay(position).y - 6; // tip offset
			// Open Warnings Window.
			final WarningsWindow warningsWindow = WarningsWindow.instance(getScene().getCanvas().getDisplay());
			// Warnings are reloaded on every click, even one that ends up closing the window.
			warningsWindow.getScene().loadWarnings(mAnalysis.getWarnings(), mEditorTabID);
			// The window opens only when it is hidden and there is at least one warning item. A
			// click while it is visible, or with no warnings, closes it.
			if (!warningsWindow.isVisible() && !mAnalysis.getWarnings().getWarningItems().isEmpty()) {
				warningsWindow.setPosition(x, y);
				warningsWindow.open();
			} else {
				warningsWindow.close();
			}
			
			setMouseCursor(SWT.CURSOR_ARROW);
		}
	}
	
	
}
