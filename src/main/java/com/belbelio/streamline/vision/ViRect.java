package com.belbelio.streamline.vision;

import org.eclipse.swt.graphics.Rectangle;

/**
 * Axis-aligned rectangle in double coordinates. Constructors taking plain values clamp negative
 * width and height to zero.
 */
public class ViRect implements Cloneable {

	public ViPoint point;
	public ViSize size;

	public ViRect() {
		point = new ViPoint(0, 0);
		size = new ViSize(1, 1);
	}

	public ViRect(double aX, double aY, double aW, double aH) {
		point = new ViPoint(aX, aY);
		aW = Math.max(aW, 0.0);
		aH = Math.max(aH, 0.0);
		size = new ViSize(aW, aH);
	}

	/**
	 * The passed point and size are stored, not copied. The size is clamped in place, so the
	 * caller's ViSize object changes too.
	 */
	public ViRect(ViPoint aPoint, ViSize aSize) {
		point = aPoint;
		aSize.width = Math.max(aSize.width, 0.0);
		aSize.height = Math.max(aSize.height, 0.0);
		size = aSize;
	}

	public ViRect(Rectangle rect) {
		point = new ViPoint(rect.x, rect.y);
		size = new ViSize(rect.width, rect.height);
	}

	@Override
	public int hashCode() {
		return 31 * point.hashCode() + size.hashCode();
	}

	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		if (obj instanceof ViRect) {
			return equals((ViRect) obj);
		}
		return false;
	}

	/**
	 * Two rectangles are equal when both their point and their size compare equal.
	 */
	public boolean equals(ViRect aO) {
		if (!point.equals(aO.point)) {
			return false;
		}
		if (!size.equals(aO.size)) {
			return false;
		}
		return true;
	}

	/** Return size.width * size.height. */
	public static double area(ViRect r) {
		return r.size.width * r.size.height;
	}

	/** Return point.y + size.height. */
	public static double bottom(ViRect r) {
		return r.point.y + r.size.height;
	}

	/** Return point.x + size.width. */
	public static double right(ViRect r) {
		return r.point.x + r.size.width;
	}

	/**
	 * Find the area of intersection between the two rectangles. The smallest
	 * increment between units of dimension (i.e. width, height, and
	 * x,y-coordinate) will be an integer greater than zero (0). Return
	 * intersectionRect(r1, r2).size.width * intersectionRect(r1, r2).size.height.
	 */
	public static double intersectionArea(ViRect r1, ViRect r2) {
		ViRect r = intersectionRect(r1, r2);
		return r.size.width * r.size.height;
	}

	/**
	 * Find the rectangular intersection between the two rectangles. The smallest
	 * increment between units of dimension (i.e. width, height, and
	 * x,y-coordinate) will be an integer greater than zero (0).
	 */
	public static ViRect intersectionRect(ViRect r1, ViRect r2) {
		double ax = Math.floor(r1.point.x);
		double ax2 = Math.ceil(right(r1));
		double bx = Math.floor(r2.point.x);
		double bx2 = Math.ceil(right(r2));

		double ay = Math.floor(r1.point.y);
		double ay2 = Math.ceil(bottom(r1));
		double by = Math.floor(r2.point.y);
		double by2 = Math.ceil(bottom(r2));

		double i, j, w, h;
		i = j = w = h = 0.0;

		if (bx >= ax && bx <= ax2) {
			i = Math.floor(bx);
			if (bx2 <= ax2) {
				w = Math.ceil(bx2 - bx);
			} else {
				w = Math.ceil(ax2 - bx);
			}
		} else if (ax > bx && ax < bx2) {
			i = Math.floor(ax);
			if (ax2 <= bx2) {
				w = Math.ceil(ax2 - ax);
			} else {
				w = Math.ceil(bx2 - ax);
			}
		}

		if (by >= ay && by <= ay2) {
			j = Math.floor(by);
			if (by2 > ay2) {
				h = Math.ceil(ay2 - by);
			} else {
				h = Math.ceil(by2 - by);
			}
		} else if (ay > by && ay < by2) {
			j = Math.floor(ay);
			if (ay2 > by2) {
				h = Math.ceil(by2 - ay);
			} else {
				h = Math.ceil(ay2 - ay);
			}
		}

		// Overlap on only one axis is not an intersection, so both sizes are zeroed together.
		if (w <= 0 || h <= 0) {
			w = 0.0;
			h = 0.0;
		}
		return (new ViRect(i, j, w, h));
	}

	/**
	 * Return a rectangle that encloses both r1 and r2. The smallest increment
	 * between units of dimension (i.e. width, height, and x,y-coordinate) will be
	 * an integer greater than zero (0).
	 */
	public static ViRect concatenateRects(ViRect r1, ViRect r2) {
		ViRect r = new ViRect();

		if (r1.point.x < r2.point.x) {
			r.point.x = Math.floor(r1.point.x);
		} else {
			r.point.x = Math.floor(r2.point.x);
		}

		if (r1.point.y < r2.point.y) {
			r.point.y = Math.floor(r1.point.y);
		} else {
			r.point.y = Math.floor(r2.point.y);
		}

		if (right(r1) > right(r2)) {
			r.size.width = Math.ceil(right(r1) - r.point.x);
		} else {
			r.size.width = Math.ceil(right(r2) - r.point.x);
		}

		if (bottom(r1) > bottom(r2)) {
			r.size.height = Math.ceil(bottom(r1) - r.point.y);
		} else {
			r.size.height = Math.ceil(bottom(r2) - r.point.y);
		}

		return (r);
	}

	/**
	 * Return whether the r1 intersects r2 at all. It is implied the the smallest
	 * increment between units of dimension (i.e. width, height, and x,y-coordinate
	 * will be an integer greater than zero (0)). Return (intersectionArea(r1, r2) !=
	 * 0.0).
	 */
	public static boolean intersects(ViRect r1, ViRect r2) {
		if (intersectionArea(r1, r2) == 0.0) {
			return false;
		}
		return true;
	}

	/**
	 * Return a percentage value of the area of r1 that is in intersection of the
	 * two rectangles. The smallest increment between units of dimension (i.e.
	 * width, height, and x,y-coordinate) will be an integer greater than zero (0).
	 * Return (100.0 * intersectionArea(r1, r2) / area(r1)).
	 */
	public static double intersectionPercentage(ViRect r1, ViRect r2) {
		return (100.0 * intersectionArea(r1, r2) / area(r1));
	}

	/**
	 * Return whether the ViPoint lies within the bounds of the ViRect provided. The
	 * ViPoint is considered bounded if it lies within the boundary, including upper
	 * and lower corners.
	 */
	public static boolean isPointInRect(ViPoint point, ViRect rect) {
		if ((point.x < rect.point.x)
			|| (point.x > right(rect))
			|| (point.y < rect.point.y)
			|| (point.y > bottom(rect))) {
			return false;
		}

		return true;
	}

	public final ViRect clone() {
		return new ViRect(point.clone(), size.clone());
	}

	/**
	 * Goes through the four-value constructor so the copy gets fresh point and size objects.
	 */
	public ViRect clone(boolean pointXToZero, boolean pointYToZero,
			boolean widthToZero, boolean heightToZero) {
		ViRect rect = new ViRect(point.x, point.y, size.width, size.height);

		if (pointXToZero) {
			rect.point.x = 0;
		}
		if (pointYToZero) {
			rect.point.y = 0;
		}
		if (widthToZero) {
			rect.size.width = 0;
		}
		if (heightToZero) {
			rect.size.height = 0;
		}

		return rect;
	}
}
