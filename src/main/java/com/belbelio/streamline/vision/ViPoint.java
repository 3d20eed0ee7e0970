/*
 * Mutable point with public double coordinates, made from zeros, two doubles, another ViPoint or
 * an SWT integer Point. Equality compares both coordinates exactly with ==, and the hash is 31 *
 * hash(x) + hash(y).
 */
package com.belbelio.streamline.vision;

import org.eclipse.swt.graphics.Point;

/**
 * Point in double coordinates.
 */
public class ViPoint implements Cloneable {

	public double x;
	public double y;

	public ViPoint() {
		this(0.0, 0.0);
	}

	public ViPoint(double aX, double aY) {
		x = aX;
		y = aY;
	}

	public ViPoint(ViPoint aPoint) {
		this(aPoint.x, aPoint.y);
	}

	/**
	 * The int coordinates of the SWT Point widen to double without loss.
	 */
	public ViPoint(Point aPoint) {
		this(aPoint.x, aPoint.y);
	}

	@Override
	public final ViPoint clone() {
		return new ViPoint(x, y);
	}

	@Override
	public int hashCode() {
		return Double.hashCode(x) * 31 + Double.hashCode(y);
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		if (obj instanceof ViPoint) {
			return equals((ViPoint) obj);
		}
		return false;
	}

	public boolean equals(ViPoint aO) {
		return aO != null && x == aO.x && y == aO.y;
	}

}
