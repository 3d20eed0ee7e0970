/*
 * Draws a live chart as filled paths, one per vertex array, each filled with a 20x20 striped image
 * of alternating source-colour and darkened rows. setSourceColors builds these patterns when the
 * colours or the scene height change, and records the translated bounds. drawGraph rebuilds them
 * when the view's translated top or height moves, then fills the paths built from mVertices. The
 * view owns its pattern images and releases them on each rebuild and in dispose. The stripe phase
 * follows the parity of a top edge so that the stripes line up with those of other chart views.
 */
package com.belbelio.streamline.live;

import com.belbelio.eclipse.toolkit.utility.Platform;
import com.belbelio.streamline.widget.Colors;
import com.belbelio.streamline.model.timeline.ChartType;
import com.belbelio.streamline.application.preferences.StreamlinePreferences;
import com.belbelio.streamline.vision.ViColor;
import com.belbelio.streamline.vision.ViPath;
import com.belbelio.streamline.vision.ViPoint;
import com.belbelio.streamline.vision.ViRect;

import java.util.ArrayList;

import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;

public class LiveGraphBarView extends LiveGraphView {
	protected static final ViColor DESELECTED_COLOR = new ViColor(0.3, 0.3, 0.3);
	protected static final ViColor LOW_CONTRAST_STROKE_COLOR = new ViColor(0.3, 0.3, 0.3);
	protected static final ViColor LOW_CONTRAST_FILL_COLOR = new ViColor(0.2, 0.2, 0.2);
	protected static final ViColor CALIPER_COLOR = new ViColor(0.4, 0.4, 0.4);

	/**
	 * One image per entry of mSourceColors, in the same order, so a path's index selects its
	 * pattern.
	 */
	private ArrayList<Image> mFillPatterns = null;
	private Image mDeselectedPattern = null;

	/**
	 * Translated bounds at the last pattern build. It stays null until setSourceColors first
	 * builds patterns, so drawGraph never rebuilds before then.
	 */
	private ViRect mOldBoundsRect = null;
	/**
	 * Scene frame height at the last build. It starts at 0, so the first setSourceColors call with
	 * a non-zero height triggers a build.
	 */
	private double mSceneFrameHeight = 0;

	private boolean marker = false;

	public LiveGraphBarView(LiveScene scene, LiveGraphContainerView containerView, ChartType chartType, int coreId) {
		super(scene, containerView, chartType, coreId);
		setBoundsOffset(0.2);
		// A single default colour lets a pattern be built before any colours are supplied.
		this.mSourceColors = new ViColor[1];
		this.mSourceColors[0] = new ViColor(86, 116, 185);
	}

	public LiveGraphBarView(LiveScene scene, LiveGraphContainerView container, ChartType chartType) {
		super(scene, container, chartType);
		setBoundsOffset(0.2);
		this.mSourceColors = new ViColor[1];
		this.mSourceColors[0] = new ViColor(86, 116, 185);
	}

	@Override
	public void dispose() {
		if (mFillPatterns != null) {
			disposeOfPatterns();
			mFillPatterns = null;
		}
		super.dispose();
	}

	private void disposeOfPatterns() {
		if (mFillPatterns != null) {
			for(Image image : mFillPatterns) {
				image.dispose();
			}

			mFillPatterns.clear();
		}

		if (mDeselectedPattern != null) {
			mDeselectedPattern.dispose();
			mDeselectedPattern = null;
		}
	}

	/**
	 * Picks the stripe phase before drawing. With lOffset 1, light rows fall on odd y and dark
	 * rows on even y; an even top edge swaps this. For example, a non-Mac scene top at y=40 gives
	 * light rows at 0, 2, …, 18 and dark rows at 1, 3, …, 19.
	 */
	private void createFillPatterns(boolean sceneChanged) {
		int lOffset = 1;
		int dOffset = 0;
		disposeOfPatterns();
		mFillPatterns = new ArrayList<Image>();

		// we have to choose the current top of the chart
		// to correctly align the fill patterns with other
		// chart views
		if (sceneChanged) {
			if (Platform.isMacintosh()) {
				if ((int) Math.round(ViRect.bottom(mScene.frame())) % 2 == 0) {
					lOffset = 0;
					dOffset = 1;
				}
			} else {
				if ((int) Math.round(mScene.frame().point.y) % 2 == 0) {
					lOffset = 0;
					dOffset = 1;
				}
			}

		} else {
			if (Platform.isMacintosh()) {
				if ((int) Math.round(translateY(getBounds().point.y)) % 2 == 0) {
					lOffset = 0;
					dOffset = 1;
				}
			} else {
				if ((int) Math.round(translateY(getBounds().point.y)) % 2 != 0) {
					lOffset = 0;
					dOffset = 1;
				}
			}
		}

		for (int s = 0; s < mSourceColors.length; s++) {
			// Each loop fills 10 one-pixel rows, two apart, so the two colours together cover all
			// 20 rows.
			Image patternImage = new Image(mScene.getDisplay(), 20, 20);
			GC patternGC = new GC(patternImage);

			patternGC.setBackground(
					Colors.COLORS.create(new RGB(mSourceColors[s].red8(), mSourceColors[s].green8(), mSourceColors[s].blue8())));
			for (int i = 0; i < 20; i += 2) {
				patternGC.fillRectangle(new Rectangle(0, i + lOffset, 20, 1));
			}

			ViColor dl = ViColor.darkenColor(mSourceColors[s], 0.65);
			patternGC.setBackground(Colors.COLORS.create(new RGB(dl.red8(), dl.green8(), dl.blue8())));
			for (int i = 0; i < 20; i += 2) {
				patternGC.fillRectangle(new Rectangle(0, i + dOffset, 20, 1));
			}

			mFillPatterns.add(patternImage);

			// Only the drawing context is released here; the image stays in mFillPatterns until
			// the next rebuild or dispose.
			patternGC.dispose();
		}

		if (mDeselectedPattern != null) {
			mDeselectedPattern.dispose();
		}

		// The deselected pattern uses the same phase offsets as the source patterns so its stripes
		// match theirs.
		mDeselectedPattern = new Image(mScene.getDisplay(), 5, 2);
		GC deselectedPatternGC = new GC(mDeselectedPattern);
		deselectedPatternGC.setBackground(
				Colors.COLORS.create(new RGB(DESELECTED_COLOR.red8(), DESELECTED_COLOR.green8(), DESELECTED_COLOR.blue8())));
		for (int i = 0; i < 20; i += 2) {
			deselectedPatternGC.fillRectangle(new Rectangle(0, i + lOffset, 20, 1));
		}

		ViColor dl = ViColor.darkenColor(DESELECTED_COLOR, 0.65);
		deselectedPatternGC.setBackground(Colors.COLORS.create(new RGB(dl.red8(), dl.green8(), dl.blue8())));
		for (int i = 0; i < 20; i += 2) {
			deselectedPatternGC.fillRectangle(new Rectangle(0, i + dOffset, 20, 1));
		}

		deselectedPatternGC.dispose();
	}

	@Override
	protected void drawGraph(GC gc) {
		if (mVertices == null)
			return;

		ArrayList<ViPath> paths = new ArrayList<ViPath>();
		double selectionOffsetLeft = 0;
		double selectionOffsetRight = 0;
		int divisor = 1;

		double x = this.getBounds().point.x;
		// With divisor fixed at 1, this equals mOffset.
		double offsetAdjustment = mOffset / divisor;
		double fractionalOffset = 0;

		ViRect clipping = new ViRect(gc.getClipping());

		if (mOldBoundsRect != null) {
			ViRect bRect = translateRect(getBounds());

			// Compares rounded values so that sub-pixel movement does not rebuild the images.
			// Passing false takes the phase from the view's own translated top rather than the
			// scene.
			if ((int) Math.round(bRect.point.y) != (int) Math.round(mOldBoundsRect.point.y)
					|| (int) Math.round(bRect.size.height) != (int) Math.round(mOldBoundsRect.size.height)) {
				createFillPatterns(false);
				mOldBoundsRect = bRect;
			}
		}

		setAntialiasing(false, gc);

		if (animatorProxy() != null) {
			// use the target bounds of a running setBounds animation
			Object o = animatorProxy().getTargetValue("setBounds");

			// During a setBounds animation, this shifts the clip toward the target position; a
			// current x of 100 with a target of 96 gives -4.
			if (o != null) {
				fractionalOffset = ((ViRect) o).point.x - x;
			}
		}

		if (!marker && this.getBounds().point.x > 10) {
			marker = true;
		}

		for (int s = 0; s < mVertices.length; s++) {
			final ViPath path = new ViPath(this);

			// mVertices[s] holds flat x,y pairs, so [0,0,10,5] moves to (0,0) and draws a line to
			// (10,5). A shorter array leaves the path empty, but it is still added so that indices
			// stay aligned with colours.
			if (mVertices[s].length > 1) {
				path.moveToPoint(new ViPoint(mVertices[s][0], mVertices[s][1]));

				for (int i = 2; i < mVertices[s].length; i += 2) {
					path.addLineToPoint(new ViPoint(mVertices[s][i], mVertices[s][i + 1]));
				}
			}

			paths.add(path);
		}

		if (this.mDrawFilteredEffect) {
			double clippingX = translateX(selectionOffsetLeft + offsetAdjustment - fractionalOffset + (0.5 - getBoundsOffset())) + 1;
			double clippingWidth = translateX(selectionOffsetRight + offsetAdjustment - fractionalOffset) - clippingX + 2;

			this.setClipping(gc, ViRect.intersectionRect(clipping,
					new ViRect(clippingX, clipping.point.y, clippingWidth, clipping.size.height)));
		}

		// Only paths that have a matching pattern are drawn.
		int max = Math.min(paths.size(), mFillPatterns.size());

		for (int i = 0; i < max; i++) {
			// Advanced graphics draws the pattern and then darkens it with a gradient running from
			// 25% black to transparent. Otherwise each path gets a solid source colour.
			if (StreamlinePreferences.useAdvancedGraphics() && mFillPatterns != null) {
				// fill the current path with the corresponding pattern
				fillPathWithImagePattern(paths.get(i), gc, mFillPatterns.get(i));

				ViColor color1 = new ViColor(0, 0, 0, 0.25);
				ViColor color2 = new ViColor(0, 0, 0, 0);

				// darken the pattern
				fillPathWithGradient(paths.get(i), gc, true, color1, color2);
			} else {
				setBackgroundColor(mSourceColors[i], gc);

				fillPath(paths.get(i), gc);
			}
		}

		// Paths are rebuilt on every draw, so they are released straight away.
		for (ViPath path : paths) {
			path.dispose();
		}
		paths.clear();
	}

	@Override
	public void setSourceColors(ViColor[] colors) {
		ViColor[] oldColors = getSourceColors();
		boolean colorsChanged = false;

		// With no previous colours, colorsChanged stays false, and only a height change triggers a
		// rebuild. A different length counts as a change without comparing elements.
		if (oldColors != null) {
			if (colors.length == oldColors.length) {
				for (int i = 0; i < oldColors.length; i++) {
					if (!oldColors[i].equals(colors[i])) {
						colorsChanged = true;
						break;
					}
				}
			} else {
				colorsChanged = true;
			}
		}

		super.setSourceColors(colors);

		// Recording the height and bounds before the rebuild stops drawGraph from rebuilding again
		// for the same geometry.
		if (mSceneFrameHeight != mScene.frame().size.height || colorsChanged) {
			mSceneFrameHeight = mScene.frame().size.height;
			mOldBoundsRect = translateRect(getBounds());

			createFillPatterns(true);
		}
	}
}
