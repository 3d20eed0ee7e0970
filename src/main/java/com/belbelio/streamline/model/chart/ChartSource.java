/*
 * Describes one chart series: its name, tooltip text, RGB color and alpha.
 */
package com.belbelio.streamline.model.chart;

import org.eclipse.swt.graphics.RGB;

/**
 * chart source
 */
public interface ChartSource {

	public String getName();

	public String getTooltip();

	public RGB getRGB();

	public int getAlpha();

}
