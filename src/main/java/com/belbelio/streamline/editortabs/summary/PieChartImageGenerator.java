/*
 * Draws a shaded pie chart into an image and keeps one clipping Path per slice. The constructor
 * copies the mask image, fills a 200 by 154 area with grey, and builds the paths from each value's
 * share of the total. It then fills each slice's colour clipped to its path and overlays the
 * shading image. The generator owns the image and the paths; dispose frees both, after which
 * getPaths returns null.
 */
package com.belbelio.streamline.editortabs.summary;

import com.belbelio.streamline.application.StreamlinePlugin;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Device;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Path;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;

public class PieChartImageGenerator
{
	private Image mPieChart;
	private List<Path> mPaths;

	public PieChartImageGenerator(List<ChartValue> values, double startAngle, Device device)
	{
		Image base = StreamlinePlugin.getImage("PieChartMask.png");
		Image pieChartShading = StreamlinePlugin.getImage("PieChartShading.png");
		mPieChart = new Image(device, base.getImageData());
		GC pieGC = new GC(mPieChart);
		pieGC.setAntialias(SWT.ON);
		pieGC.setAlpha(255);
		pieGC.setBackground(new Color(device, 200, 200, 200));
		pieGC.fillRectangle(0, 0, 200, 154);

		int imageWidth = mPieChart.getImageData().width;
		int imageHeight = mPieChart.getImageData().height;
		// Paths are in the same order as values, so path i is filled with the colour of value i;
		// an empty list leaves only the grey fill and the shading.
		mPaths = createPieChartPaths(values, startAngle, device, imageWidth, imageHeight);

		for (int i = 0; i < values.size(); i++)
		{
			ChartValue v = values.get(i);
			Path path = mPaths.get(i);
			pieGC.setClipping(path);
			pieGC.setBackground(new Color(device, new RGB(v.color.red8(), v.color.green8(), v.color.blue8())));
			pieGC.fillRectangle(0, 0, imageWidth, imageHeight);
		}

		pieGC.setClipping(0, 0, 200, 186);
		pieGC.drawImage(pieChartShading, 0, 0, 200, 186, 0, 0, 200, 186);
		pieGC.dispose();
	}

	public void dispose()
	{
		mPieChart.dispose();
		for (Path path : mPaths)
		{
			path.dispose();
		}
		mPaths.clear();
		mPaths = null;
	}

	private List<Path> createPieChartPaths(List<ChartValue> values, double startAngle, Device device, int imageWidth,
			int imageHeight)
	{
		List<Path> paths = new ArrayList<Path>();

		double totalPie = 0;
		for (ChartValue v : values)
		{
			totalPie += v.value;
		}

		double angle = startAngle;
		float width = imageWidth;
		// The ellipse spans the full image width with a height of width * 0.56875, independent of
		// the image height; for example, width 200 gives a height of 113.75.
		float height = imageWidth * 0.56875f;
		for (ChartValue v : values)
		{
			double percentage = v.value / totalPie;
			// angles are based from the east of the ellipse its center
			double endAngle = angle + 360 * percentage;
			Point nextPoint = new Point(0, 0);
			// Casting before dividing truncates the centre: for width 200 the centre point is
			// (100, 56), while moveTo uses (100, 56.875).
			Point centerPoint = new Point((int) width / 2, (int) height / 2);
			Point p1 = new Point(0, 0);
			// Rim points use screen coordinates, where y grows downward, so increasing angles run
			// clockwise from east through south; each coordinate is truncated to an int.
			p1.x = (int) ((width / 2) * Math.cos(radians(angle)));
			p1.y = (int) ((height / 2) * Math.sin(radians(angle)));
			p1.x = (int) (p1.x + (width / 2));
			p1.y = (int) (p1.y + (height / 2));
			Point p2 = new Point(0, 0);
			p2.x = (int) ((width / 2) * Math.cos(radians(endAngle)));
			p2.y = (int) ((height / 2) * Math.sin(radians(endAngle)));
			p2.x = (int) (p2.x + (width / 2));
			p2.y = (int) (p2.y + (height / 2));

			Path path = new Path(device);

			// we have 100%
			if (p1.equals(p2) && percentage > 0.5)
			{
				path.moveTo(0, 0);
				path.lineTo(imageWidth, 0);
				path.lineTo(imageWidth, imageHeight);
				path.lineTo(0, imageHeight);
				path.close();
			}

			// too small to reach another rim point, nothing to fill
			else if (p1.equals(p2))
			{
				path.moveTo((width / 2), (height / 2));
				path.lineTo(p1.x, p1.y);
				path.close();
			}

			// start in the center
			else
			{
				// Rather than tracing the rim, the polygon runs from the centre to p1, out to the
				// image border, and along it to p2's column, so it covers the whole sector. For
				// values 1 and 1 starting at 0 degrees, the first slice goes from (200,56) down to
				// the bottom edge, along it to x 0, and up to (0,56).
				path.moveTo((width / 2), (height / 2));
				path.lineTo(p1.x, p1.y);

				// we are free of any corners
				if (p1.y >= centerPoint.y && p2.y >= centerPoint.y)
				{
					nextPoint.x = p1.x;
					nextPoint.y = imageHeight;
					path.lineTo(nextPoint.x, nextPoint.y);
					// no corner to collect but is it the same corner that the smallest arc crosses
					if (p1.x >= p2.x)
					{
						nextPoint.x = p2.x;
						path.lineTo(nextPoint.x, nextPoint.y);
						path.lineTo(p2.x, p2.y);
					}
					// collect all corners
					else
					{
						nextPoint.x = 0;
						path.lineTo(nextPoint.x, nextPoint.y);
						nextPoint.y = 0;
						path.lineTo(nextPoint.x, nextPoint.y);
						nextPoint.x = imageWidth;
						path.lineTo(nextPoint.x, nextPoint.y);
						nextPoint.y = imageHeight;
						path.lineTo(nextPoint.x, nextPoint.y);
						nextPoint.x = p2.x;
						path.lineTo(nextPoint.x, nextPoint.y);
						path.lineTo(p2.x, p2.y);
					}
					path.close();
				}
				// we have one corner
				else if (p1.y >= centerPoint.y && p2.y < centerPoint.y)
				{
					// A p2 above the centre means the sweep passed west, so the route runs via the
					// bottom-left and top-left corners to p2's column on the top edge.
					nextPoint.x = p1.x;
					nextPoint.y = imageHeight;
					path.lineTo(nextPoint.x, nextPoint.y);
					nextPoint.x = 0;
					path.lineTo(nextPoint.x, nextPoint.y);
					nextPoint.y = 0;
					path.lineTo(nextPoint.x, nextPoint.y);
					nextPoint.x = p2.x;
					path.lineTo(nextPoint.x, nextPoint.y);
					nextPoint.y = p2.y;
					path.lineTo(nextPoint.x, nextPoint.y);
					path.close();
				}
				// collect three corners
				else if (p1.y < centerPoint.y && p2.y >= centerPoint.y)
				{
					// Sweeping from the top half past east, the route takes the top-right and
					// bottom-right corners to p2's column on the bottom edge.
					nextPoint.x = p1.x;
					nextPoint.y = 0;
					path.lineTo(nextPoint.x, nextPoint.y);
					nextPoint.x = imageWidth;
					path.lineTo(nextPoint.x, nextPoint.y);
					nextPoint.y = imageHeight;
					path.lineTo(nextPoint.x, nextPoint.y);
					nextPoint.x = p2.x;
					path.lineTo(nextPoint.x, nextPoint.y);
					nextPoint.y = p2.y;
					path.lineTo(nextPoint.x, nextPoint.y);
					path.close();
				}
				// in the northeast corner
				else if (p1.y < centerPoint.y && p2.y < centerPoint.y)
				{
					nextPoint.x = p1.x;
					nextPoint.y = 0;
					path.lineTo(nextPoint.x, nextPoint.y);
					// no corner to collect but is it the same corner the smallest arc crosses
					if (p1.x < p2.x)
					{
						nextPoint.x = p2.x;
						path.lineTo(nextPoint.x, nextPoint.y);
						nextPoint.y = p2.y;
						path.lineTo(nextPoint.x, nextPoint.y);
					}
					// collect all the corners
					else
					{
						nextPoint.x = imageWidth;
						path.lineTo(nextPoint.x, nextPoint.y);
						nextPoint.y = imageHeight;
						path.lineTo(nextPoint.x, nextPoint.y);
						nextPoint.x = 0;
						path.lineTo(nextPoint.x, nextPoint.y);
						nextPoint.y = 0;
						path.lineTo(nextPoint.x, nextPoint.y);
						nextPoint.x = p2.x;
						path.lineTo(nextPoint.x, nextPoint.y);
						nextPoint.y = p2.y;
						path.lineTo(nextPoint.x, nextPoint.y);
					}
					path.close();
				}
			}

			paths.add(path);
			angle += 360 * percentage;
		}

		return paths;
	}

	private static double radians(double degrees)
	{
		return degrees * (Math.PI / 180.0);
	}

	public Image getPieChartImage()
	{
		return mPieChart;
	}

	public List<Path> getPaths()
	{
		return mPaths;
	}
}
