/*
 * Hands out chart series colors by stepping through an HSB state of hue, saturation and
 * brightness. A color taken from a counter or passed in directly is returned unchanged, but it
 * also becomes the new state, so colors generated afterwards continue from it.
 */
package com.belbelio.streamline.model.chart;

import com.belbelio.streamline.analysis.model.CounterRecord;

import org.eclipse.swt.graphics.RGB;

public class ColorWheel {
	
	private float mSaturation = 0.8f;
	
	private float mHue = 120f;
	
	private float mBrightness = 0.8f;
	
	public RGB getNextColor(boolean sameChart) {
		
		RGB color;
		// Within a chart, saturation and brightness step down by 0.2 from 0.8, so they alternate
		// between about 0.6 and 0.8. Each time saturation falls below 0.5, the hue moves on by 30
		// degrees.
		if (sameChart) {
			mSaturation -= 0.2f;
			if (mSaturation < 0.5f) {
				mSaturation = 0.8f;
				mHue += 30f;
				if (mHue >= 360f) {
					mHue -= 360f;
				}
			}
			mBrightness -= 0.2f;
			if (mBrightness < 0.5f) {
				mBrightness = 0.8f;
			}
			// This SWT RGB constructor takes hue, saturation and brightness, not red, green and
			// blue.
			color = new RGB(mHue, mSaturation, mBrightness);
		} else {
			// A new chart moves the hue 150 degrees and resets saturation and brightness; e.g. a
			// hue of 270 wraps to 60.
			mHue += 150f;
			if (mHue >= 360f) {
				mHue -= 360f;
			}
			mSaturation = 0.8f;
			mBrightness = 0.8f;
			color = new RGB(mHue, mSaturation, mBrightness);
		}
		return color;
	}
	
	public RGB getNextColor(RGB color, boolean sameChart) {
		if (color == null) {
			return getNextColor(sameChart);
		}
		
		mHue = color.getHSB()[0];
		mSaturation = color.getHSB()[1];
		mBrightness = color.getHSB()[2];
		
		return color;
	}
	
	public RGB getNextColor(int color, boolean sameChart) {
		
		RGB rgb = null;
		// Zero and all-ones mean no color was set, so a generated color is used instead. Otherwise
		// bits 16-23, 8-15 and 0-7 give red, green and blue; e.g. 0x00FF8000 gives (255, 128, 0).
		if (color != 0 && color != 0xffffffff) {
			rgb = new RGB(color >> 16 & 0xff, color >> 8 & 0xff, color & 0xff);
		} else {
			return getNextColor(sameChart);
		}
		
		return getNextColor(rgb, sameChart);
	}
	
	/**
	 * A null record counts as no color.
	 */
	public RGB getNextColor(CounterRecord counterRecord, boolean sameChart) {
		int color = 0;
		if (counterRecord != null) {
			color = counterRecord.getColor();
		}
		return getNextColor(color,sameChart);
	}
	
	public RGB getNextColor(Counter counterRecord, boolean sameChart) {
		int color = 0;
		if (counterRecord != null) {
			color = counterRecord.getColor();
		}
		return getNextColor(color,sameChart);
	}
}
