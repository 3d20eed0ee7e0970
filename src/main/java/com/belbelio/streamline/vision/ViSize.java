/*
 * Mutable width and height in doubles, with truncating int getters. Equality compares both values
 * exactly with ==, and the hash is 31 * hash(width) + hash(height).
 */
package com.belbelio.streamline.vision;

import org.eclipse.swt.graphics.Point;

/**
 * Size in double coordinates.
 */
public class ViSize implements Cloneable {

	public double width;
	public double height;

	public ViSize() {
		this(0.0, 0.0);
	}

	public ViSize(double aWidth, double aHeight) {
		width = aWidth;
		height = aHeight;
	}

	/**
	 * The Point's x becomes the width and its y the height.
	 */
	public ViSize(Point aPoint) {
		this(aPoint.x, aPoint.y);
	}

	public int intWidth() {
		// The cast truncates toward zero, so 2.9 gives 2 and -2.9 gives -2. Values past the int
		// range give Integer.MAX_VALUE or MIN_VALUE.
		return (int) width;
	}

	public int intHeight() {
		return (int) height;
	}

	@Override
	public final ViSize clone() {
		return new ViSize(width, height);
	}

	@Override
	public int hashCode() {
		return Double.hashCode(width) * 31 + Double.hashCode(height);
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		if (obj instanceof ViSize) {
			return equals((ViSize) obj);
		}
		return false;
	}

	public boolean equals(ViSize aO) {
		return aO != null && width == aO.width && height == aO.height;
	}

}
