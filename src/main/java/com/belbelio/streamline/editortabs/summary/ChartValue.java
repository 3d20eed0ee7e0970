/*
 * Holds one chart entry: a colour, a description, and a numeric value that sets its slice's share
 * in PieChartImageGenerator.
 */
package com.belbelio.streamline.editortabs.summary;

import com.belbelio.streamline.vision.ViColor;

public class ChartValue
{

	public ChartValue(ViColor colorValue, String descriptionValue, double valueValue)
	{
		this.color = colorValue;
		this.description = descriptionValue;
		this.value = valueValue;
	}

	public ViColor color;
	public String description;
	public double value;
}
