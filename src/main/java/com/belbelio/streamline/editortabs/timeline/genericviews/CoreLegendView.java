/*
 * Legend strip that shows either one colour swatch per cluster or per-core swatches grouped by
 * cluster, with a description label on the left. The two modes exclude each other through their
 * setters; with both off, only the base margin view draws. In core mode, each cluster gets a
 * rounded box 25 px wide per core, and the groups are separated by 10 px starting at x 40.
 * mouseMove and midWidth repeat this same x layout to find the hovered cluster and the total
 * width, so all three must change together.
 */
package com.belbelio.streamline.editortabs.timeline.genericviews;

import com.belbelio.streamline.widget.Fonts;
import com.belbelio.streamline.editortabs.timeline.CoreAffinityColors;
import com.belbelio.streamline.editortabs.timeline.TimelineScene;
import com.belbelio.streamline.vision.ViColor;
import com.belbelio.streamline.vision.ViMouseEvent;
import com.belbelio.streamline.vision.ViPath;
import com.belbelio.streamline.vision.ViRect;
import com.belbelio.streamline.vision.ViView;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;

public class CoreLegendView extends MarginView
{
	private static final ViColor BOX_SHADE_COLOR = new ViColor(0.5, 0.5, 0.5);
	private static final ViColor BOX_LIGHT_COLOR = new ViColor(0.8, 0.8, 0.8);
	private static final double LEGEND_LEFT_CORE = 40.0;
	private static final double LEGEND_LEFT_CLUSTER = 44.0;
	private static final double LEGEND_GAP = 25.0;
	private boolean mShowClusters = false;
	private boolean mShowCores = false;
	private ViRect mTextDescriptionRect;
	private TimelineScene mScene;

	public CoreLegendView(ViView parentView, ViRect frame, TimelineScene scene)
	{
		super(parentView, frame, false);
		
		mScene = scene;

		registerForMouseEvents();
	}
	
	@Override
	public void draw(GC gc, ViRect inRect)
	{
		super.draw(gc, inRect);
		
		// Clusters win if both flags are set, though the setters keep only one on.
		if (mShowClusters)
		{
			drawClusters(gc);
		}
		else if (mShowCores)
		{
			drawCores(gc);
		}
	}
	
	private void drawClusters(GC gc)
	{
		int clusterCount = mScene.getTimelineModelController().getAnalysis().getNumClusters();
		
		setForegroundColor(ViColor.blackColor(), gc);
		setFont(Fonts.getSmall(), gc);
		drawStringInRect(gc, CoreLegendView_LS.CLUSTER_DESCRIPTION, mTextDescriptionRect, SWT.CENTER, false, true);
		
		for (int i = 0; i < clusterCount; i++)
		{
			String labelString = String.valueOf(i);

			// Clusters are labelled by index 0 to n-1, 25 px apart from x 44.
			drawStringInRect(gc, labelString, new ViRect(LEGEND_LEFT_CLUSTER + LEGEND_GAP * i, 0, 10, getBounds().size.height), SWT.LEFT, false, true);
		}
		
		// Three fills are layered: a 9x9 light square, an 8x8 shade over it that leaves a light
		// edge on the right and bottom, then a 7x7 colour square offset by 1. With height 20, the
		// top is (20-9)/2 = 5.5.
		for (int i = 0; i < clusterCount; i++)
		{
			setBackgroundColor(BOX_LIGHT_COLOR, gc);
			fillRectangle(new ViRect(LEGEND_LEFT_CLUSTER + LEGEND_GAP * i + 8, (getBounds().size.height - 9) / 2, 9, 9), gc);
			
			setBackgroundColor(BOX_SHADE_COLOR, gc);
			fillRectangle(new ViRect(LEGEND_LEFT_CLUSTER + LEGEND_GAP * i + 8, (getBounds().size.height - 9) / 2, 8, 8), gc);
						
			setBackgroundColor(CoreAffinityColors.getClusterColor(i), gc);
			fillRectangle(new ViRect(LEGEND_LEFT_CLUSTER + LEGEND_GAP * i + 9, (getBounds().size.height - 9) / 2 + 1, 7, 7), gc);
		}
	}
	
	private void drawCores(GC gc)
	{
		double xPos = LEGEND_LEFT_CORE;
		
		setAntialiasing(true, gc);
		
		setForegroundColor(ViColor.blackColor(), gc);
		setFont(Fonts.getSmall(), gc);
		drawStringInRect(gc, CoreLegendView_LS.CORE_DESCRIPTION, mTextDescriptionRect, SWT.CENTER, false, true);

		for (String clusterName : mScene.getTimelineModelController().getAnalysis().getClusterNames())
		{
			int clusterSize = mScene.getTimelineModelController().getAnalysis().getCores(clusterName).size();
			
			// The group box starts 3 px left of the first core and is 25 px wide per core. For 4
			// cores at x 40 it spans 37 to 137.
			ViPath path = ViPath.roundedRect(this, new ViRect(xPos - 3, 2, LEGEND_GAP * clusterSize, getBounds().size.height - 4), 3.0F);
			setBackgroundColor(new ViColor(0.8, 0.8, 0.8), gc);
			setForegroundColor(new ViColor(0.6, 0.6, 0.6), gc);
			fillPath(path, gc);
			drawPath(path, gc);
			// A new path is built for each cluster and released right after it is filled and
			// outlined.
			path.dispose();

			for (int i = 0; i < clusterSize; i++)
			{
				int coreId = mScene.getTimelineModelController().getAnalysis().getCores(clusterName).get(i);
				
				setForegroundColor(new ViColor(0.2, 0.2, 0.2), gc);
				drawStringInRect(gc, String.valueOf(coreId), new ViRect(xPos, 0, 10, getBounds().size.height), SWT.LEFT, false, true);

				setBackgroundColor(BOX_LIGHT_COLOR, gc);
				// Core boxes are centred using (height-8)/2, where cluster boxes use (height-9)/2.
				fillRectangle(new ViRect(xPos + 8, (getBounds().size.height - 8) / 2, 9, 9), gc);
				
				setBackgroundColor(BOX_SHADE_COLOR, gc);
				fillRectangle(new ViRect(xPos + 8, (getBounds().size.height - 8) / 2, 8, 8), gc);
				
				setBackgroundColor(CoreAffinityColors.getCoreColor(coreId), gc);
				fillRectangle(new ViRect(xPos + 9, (getBounds().size.height - 8) / 2 + 1, 7, 7), gc);
				
				xPos += LEGEND_GAP;
			}
			
			// Adds a 10 px gap after each cluster group.
			xPos += 10.0;
		}
		
		setAntialiasing(false, gc);
	}
	
	@Override
	public void mouseMove(ViMouseEvent e)
	{
		setMouseCursor(SWT.CURSOR_ARROW);

		// Cluster tooltips appear only in core mode with more than one cluster; otherwise the
		// tooltip is cleared below.
		if (mShowCores && mScene.getTimelineModelController().getAnalysis().getClusterNames().size() > 1)
		{
			double xPos = LEGEND_LEFT_CORE;
			
			for (String clusterName : mScene.getTimelineModelController().getAnalysis().getClusterNames())
			{
				// Both ends are inclusive. For example, a first cluster of 4 cores is hit from x
				// 40 to 140, and the next cluster starts at 150.
				if (e.localPoint().x >= xPos && e.localPoint().x <= xPos + mScene.getTimelineModelController().getAnalysis().getCores(clusterName).size() * LEGEND_GAP)
				{
					mScene.setToolTip(clusterName);
					return;
				}
				
				xPos += mScene.getTimelineModelController().getAnalysis().getCores(clusterName).size() * LEGEND_GAP + 10.0;
			}
		}
		
		mScene.setToolTip("");
	}
	
	@Override
	public void mouseLeave(ViMouseEvent e)
	{
		// Leaving the view clears the tooltip only in core mode.
		if (mShowCores)
			mScene.setToolTip("");
	}

	public boolean getShowCores()
	{
		return mShowCores;
	}

	public void setShowCores(boolean showCores)
	{
		mShowCores = showCores;
		// Turning cores on turns clusters off; turning cores off leaves clusters as they are.
		if (mShowCores)
			mShowClusters = false;
		setNeedsRedraw(true);
	}

	public boolean getShowClusters()
	{
		return mShowClusters;
	}

	public void setShowClusters(boolean showClusters)
	{
		mShowClusters = showClusters;
		if (mShowClusters)
			mShowCores = false;
		setNeedsRedraw(true);
	}
	
	@Override
	public void setFrame(ViRect frame)
	{		
		super.setFrame(frame);
		setBounds(frame.clone(true, true, false, false));
	}
	
	@Override
	public void setBounds(ViRect bounds)
	{
		super.setBounds(bounds);
		// The description fills x 5 to 40, just left of where the core legend starts.
		mTextDescriptionRect = new ViRect(5, 0, LEGEND_LEFT_CORE - 5, getBounds().size.height);
	}
	
	public double midWidth()
	{
		// Returns the x just past the last group, including its trailing 10 px gap. Clusters of 4
		// and 2 cores give 40 + 110 + 60 = 210.
		double xPos = LEGEND_LEFT_CORE;
		for (String clusterName : mScene.getTimelineModelController().getAnalysis().getClusterNames())
			xPos += mScene.getTimelineModelController().getAnalysis().getCores(clusterName).size() * LEGEND_GAP + 10.0;
		
		return xPos;
	}
}
