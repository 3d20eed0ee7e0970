/*
 * Renders bar images off screen with SWT. Each bar is two stacked vertical gradients derived from
 * a base colour through HSV, optionally topped by a translucent white reflection. barChart draws
 * one bar with a faint bevelled edge, stackedBarChart lays several coloured segments side by side
 * in one image, and both share renderReflection. The caller owns the returned Image and must
 * dispose it.
 */
package com.belbelio.streamline.editortabs.summary;

import com.belbelio.streamline.vision.ViColor;

import java.util.ArrayList;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Device;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Path;
import org.eclipse.swt.graphics.Pattern;
import org.eclipse.swt.graphics.RGB;

public class BarChartGenerator
{
	public static Image barChart(int width, int height, ViColor color, Device device, boolean reflection)
	{
		Image img = new Image(device, width, height);
		GC gc = new GC(img);
		ViColor accent = ViColor.colorWithHSV(ViColor.getHue(color), 0.6, ViColor.getValue(color));
		ViColor highlight = ViColor.colorWithHSV(ViColor.getHue(color), ViColor.getSaturation(accent),
				ViColor.getValue(accent));

		// The lower two thirds fade from the accent colour at the top into the base colour, and
		// the upper third fades from the highlight into the accent; for example, height 30 gives a
		// 20-pixel lower band starting at y 10.
		int perspective = height * 2 / 3;

		gc.setBackground(new Color(device, color.red8(), color.green8(), color.blue8()));
		gc.setForeground(new Color(device, accent.red8(), accent.green8(), accent.blue8()));
		gc.fillGradientRectangle(0, height - perspective, width, perspective, true);

		gc.setBackground(new Color(device, accent.red8(), accent.green8(), accent.blue8()));
		gc.setForeground(new Color(device, highlight.red8(), highlight.green8(), highlight.blue8()));
		gc.fillGradientRectangle(0, 0, width, height - perspective, true);

		// At alpha 30, dark lines on the bottom and right edges and light lines on the top and
		// left edges form a faint bevel; alpha is restored to 255 before the reflection applies
		// its own pattern alpha.
		gc.setAlpha(30);

		gc.setBackground(new Color(device, 0, 0, 0));
		gc.fillRectangle(0, height - 1, width, 1);
		gc.fillRectangle(width - 1, 0, 1, height);

		gc.setBackground(new Color(device, 255, 255, 255));
		gc.fillRectangle(0, 0, 1, height);
		gc.fillRectangle(0, 0, width, 1);

		gc.setAlpha(255);

		if (reflection)
		{
			renderReflection(gc, width, height, device);
		}

		gc.dispose();
		return img;
	}

	public static Image stackedBarChart(int[] width, int height, ArrayList<ViColor> colors, Device device,
			boolean reflection)
	{
		// The image width is the sum of the segment widths, and colors needs at least one entry
		// per segment.
		int w = 0;
		for (int i = 0; i < width.length; i++)
		{
			w += width[i];
		}

		int x = 0;
		int perspective = height * 2 / 3;

		Image img = new Image(device, w, height);
		GC gc = new GC(img);

		for (int i = 0; i < width.length; i++)
		{
			ViColor color = colors.get(i);
			// Unlike barChart, the accent hue here is shifted by 3.6 from the segment colour.
			ViColor accent = ViColor.colorWithHSV(ViColor.getHue(color) + 3.6, 0.6, ViColor.getValue(color));
			ViColor highlight = ViColor.colorWithHSV(ViColor.getHue(color),
					ViColor.getSaturation(accent), ViColor.getValue(accent));

			gc.setBackground(new Color(device, color.red8(), color.green8(), color.blue8()));
			gc.setForeground(new Color(device, accent.red8(), accent.green8(), accent.blue8()));
			gc.fillGradientRectangle(x, height - perspective, width[i], perspective, true);

			gc.setBackground(new Color(device, accent.red8(), accent.green8(), accent.blue8()));
			gc.setForeground(new Color(device, highlight.red8(), highlight.green8(), highlight.blue8()));
			gc.fillGradientRectangle(x, 0, width[i], height - perspective, true);

			x += width[i];
		}

		if (reflection)
		{
			renderReflection(gc, w, height, device);
		}

		gc.dispose();
		return img;
	}

	private static void renderReflection(GC gc, int width, int height, Device device)
	{
		// The outline covers the top half of the bar, running from just inside the left edge down
		// to height/2 - 10, rounding the bottom corners with 10-pixel arcs, and closing back up at
		// the right edge.
		Path path = new Path(device);
		path.moveTo(1, 0);
		path.lineTo(1, height / 2 - 10);
		path.addArc(1, height / 2 - 10, 10, 10, 180, 90);
		path.lineTo(width - 11, height / 2);
		path.addArc(width - 11, height / 2 - 10, 10, 10, 270, 90);
		path.lineTo(width - 1, 0);
		path.close();

		Color col = new Color(device, new RGB(255, 255, 255));
		// The white fill fades from alpha 15 at the top to 35 at height/2.
		Pattern pat = new Pattern(device, 0, 0, 0, height / 2, col, 15, col, 35);
		gc.setBackgroundPattern(pat);

		gc.fillPath(path);
		pat.dispose();
		path.dispose();
	}
}
