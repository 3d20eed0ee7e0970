package com.belbelio.streamline.editortabs.timeline.graph.graphviews;

import com.belbelio.streamline.editortabs.timeline.TimelineScene;
import com.belbelio.streamline.editortabs.timeline.graph.GraphContainerView;
import com.belbelio.streamline.model.timeline.ChartType;
import com.belbelio.streamline.application.preferences.StreamlinePreferences;
import com.belbelio.streamline.vision.ViColor;
import com.belbelio.streamline.vision.ViRect;

import org.eclipse.swt.graphics.GC;

public class GraphFilledView extends GraphView {

	protected static final ViColor DESELECTED_COLOR = new ViColor(.3, .3, .3);
	protected static final ViColor LOW_CONTRAST_STROKE_COLOR = new ViColor(.3, .3, .3);
	protected static final ViColor LOW_CONTRAST_FILL_COLOR = new ViColor(.2, .2, .2);

	protected static final ViColor CALIPER_COLOR = new ViColor(.4, .4, .4);

	public GraphFilledView(TimelineScene scene, GraphContainerView containerView, ChartType chartType) {
		super(scene, containerView, chartType);
		// Offset the bounds by half a pixel
		setBoundsOffset(0.5);
	}

	public GraphFilledView(TimelineScene scene, GraphContainerView containerView, ChartType chartType, ViColor color,
	        int coreId) {
		super(scene, containerView, chartType, color, coreId);
		// Offset the bounds by half a pixel
		setBoundsOffset(0.5);
	}

	@Override
	protected void drawGraph(GC gc) {
		if (mVertices != null) {

			// Draw graph as a series of polygons from last to first, so they
			// overlay correctly.
			int factor = mScene.getZoomController().getScaleFactor();
			int lastIndex = mVertices.length - 1;
			double xOffset = getBounds().point.x;
			double clipStartX = 0, clipEndX = 0, regionWidth, regionX;
			double animationOffset = getOffset() / factor; // Calculate
			                                                  // subsample
			                                                  // animation
			                                                  // offset
			double targetOffset = 0;
			// Keep the incoming clip so each region's clip is intersected with it and never paints
			// outside it; it is restored at the end of the filtered branch.
			ViRect clipRect = new ViRect(gc.getClipping());

			// If we have an animation in-progress, grab the offset for proper
			// clipping rect placement
			if (animatorProxy() != null) {
				Object targetOffsetBounds = animatorProxy().getTargetValue("setBounds");
				if (targetOffsetBounds != null) {
					// During a bounds animation, targetOffset is how far the target x lies from
					// the current x; subtracting it puts the caliper clips where the graph will
					// end up, not where it is now.
					targetOffset = ((ViRect) targetOffsetBounds).point.x - xOffset;
				}
			}
			// Antialias only with advanced graphics.
			if (StreamlinePreferences.useAdvancedGraphics()) {
				setAntialiasing(true, gc);
			} else {
				setAntialiasing(false, gc);
			}
			if (mMagnified) {
				setLineWidth(1.5, gc);
			} else {
				setLineWidth(1, gc);
			}

			// Caliper boundaries are only needed for the filtered effect
			// (otherwise they stay at 0)
			if (mDrawFilteredEffect) {
				clipStartX = calculateFilterSelectionOffset(mScene.getCaliperController().getSelectionOffsetLeft());
				clipEndX = calculateFilterSelectionOffset(mScene.getCaliperController().getSelectionOffsetRight());
			}
			if (mDrawFilteredEffect) {
				// Draw the regions in charts that will be filtered out from
				// selection based on caliper in alternate opacity and color.
				setDrawingOpacity(.7, gc);
				setForegroundColor(ViColor.blackColor(), gc);
				setBackgroundColor(DESELECTED_COLOR, gc);

				// Clip left region to draw
				double clipWidth = translateX(clipStartX + animationOffset - targetOffset) - translateX(xOffset) + 1;
				setClipping(gc, ViRect.intersectionRect(clipRect,
						new ViRect(translateX(xOffset), clipRect.point.y, clipWidth, clipRect.size.height)));
				// Paint visible left area
				for (int i = lastIndex; i >= 0; i--) {
					fillPolygon(mVertices[i], gc);
					drawPolygon(mVertices[i], gc);
				}
			}
			// Back to full opacity before the selected region, which the left-region pass left at
			// .7.
			setDrawingOpacity(1.0, gc);

			// Draw the selected region in full opacity and color across all
			// charts
			if (mDrawFilteredEffect) {
				// Clip middle region to draw
				double clipX = translateX(clipStartX + animationOffset - targetOffset) + 1;
				double clipWidth = translateX(clipEndX + animationOffset - targetOffset) - clipX + 1;
				setClipping(gc, ViRect.intersectionRect(clipRect,
						new ViRect(clipX, clipRect.point.y, clipWidth, clipRect.size.height)));
			}

			// Paint visible area
			for (int i = lastIndex; i >= 0; i--) {
				// Use advanced graphics:
				if (StreamlinePreferences.useAdvancedGraphics()) {
					// Fill is darkened by .35 with the gradient but by .45 for the flat fill.
					ViColor beginGradientColor = adjustFillColorForContrast(mSourceColors[i]);
					beginGradientColor = ViColor.darkenColor(beginGradientColor, .35);
					// Same colour as the gradient start, with only the alpha lowered to .7.
					ViColor endGradientColor = new ViColor(beginGradientColor.red(), beginGradientColor.green(),
							beginGradientColor.blue(), .7);
					fillPolygonWithGradient(mVertices[i], gc, true, true, beginGradientColor, endGradientColor);
				} else {
					setBackgroundColor(ViColor.darkenColor(adjustFillColorForContrast(mSourceColors[i]), .45), gc);
					fillPolygon(mVertices[i], gc);
				}
				// Adjust edge stroke for contrast without blending.
				setForegroundColor(adjustStrokeColorForContrast(mSourceColors[i]), gc);
				drawPolygon(mVertices[i], gc);
			}
			// Draw selection caliper bars -- use low contrast fill for bars.
			setBackgroundColor(CALIPER_COLOR, gc);
			setDrawingOpacity(1.0, gc);
			// When the filtered effect is off, clipStartX and clipEndX are 0, so the bars sit at
			// the animation offsets alone.
			double startCaliperOffset = clipStartX + animationOffset - targetOffset;
			startCaliperOffset = translateX(startCaliperOffset);
			// Snap to pixel.
			startCaliperOffset = translateScreenX(Math.ceil(startCaliperOffset));
			// Draw left caliper bar
			fillRectangle(startCaliperOffset, -getBounds().point.y, 1.0 / mScene.getSlotWidth(),
					getBounds().size.height, gc);
			double endCaliperOffset = clipEndX + animationOffset - targetOffset;
			endCaliperOffset = translateX(endCaliperOffset);
			// Snap to pixel.
			endCaliperOffset = translateScreenX(Math.ceil(endCaliperOffset));
			// Draw right caliper bar
			fillRectangle(endCaliperOffset, -getBounds().point.y, 1.0 / mScene.getSlotWidth(),
					getBounds().size.height, gc);
			// Reset to full opacity.
			setDrawingOpacity(1.0, gc);

			if (mDrawFilteredEffect) {
				// Draw the final portion in transparent color/opacity
				setDrawingOpacity(.7, gc);
				setForegroundColor(ViColor.blackColor(), gc);
				setBackgroundColor(DESELECTED_COLOR, gc);
				// Clip right region to draw
				regionX = translateX(clipEndX + animationOffset - targetOffset) + 2;
				// The right clip runs to the frame's right edge plus one pixel.
				regionWidth = getFrame().point.x + getFrame().size.width - regionX + 1;
				setClipping(gc,
						ViRect.intersectionRect(clipRect, new ViRect(regionX, clipRect.point.y, regionWidth,
								clipRect.size.height)));
				// Draw final region in faded color/opacity
				for (int i = lastIndex; i >= 0; i--) {
					fillPolygon(mVertices[i], gc);
					drawPolygon(mVertices[i], gc);
				}
				// Reset antialiasing, if necessary.
				if (StreamlinePreferences.useAdvancedGraphics()) {
					setAntialiasing(false, gc);
				}
				// Clipping is only changed in the filtered branch, so only this branch needs to
				// restore it.
				setClipping(gc, clipRect);
			}

		}
		// Reset to default opacity.
		setDrawingOpacity(1.0, gc);
	}

	/**
	 * Replace a near-black, unsaturated stroke color with a grey one so the
	 * edges stay visible.
	 * 
	 * @param border the stroke color
	 * @return the color to stroke with
	 */
	private ViColor adjustStrokeColorForContrast(ViColor border) {
		double value = ViColor.getValue(border);
		double saturation = ViColor.getSaturation(border);
		// Saturation must be exactly 0, so only pure greys below value .1 are replaced. A slightly
		// tinted near-black is kept.
		if (saturation == 0 && value < .1) {
			return LOW_CONTRAST_STROKE_COLOR;
		} else {
			return border;
		}
	}

	/**
	 * Replace a near-black, unsaturated fill color with a grey one so the
	 * bars are not too dark for easy visibility.
	 * 
	 * @param color the fill color
	 * @return the color to fill with
	 */
	private ViColor adjustFillColorForContrast(ViColor color) {
		double value = ViColor.getValue(color);
		double saturation = ViColor.getSaturation(color);
		// Uses the same test as the stroke, so a replaced fill always comes with a replaced
		// stroke.
		if (saturation == 0 && value < .1) {
			return LOW_CONTRAST_FILL_COLOR;
		} else {
			return color;
		}
	}
}
