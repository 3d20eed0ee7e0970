/*
 * Defines what a chart reads from its data: core and sample counts, scale, lower and upper limits,
 * values per x position for a source and core (given as an index or a name), tooltip and
 * command-line text, value formatting, limit generation and range preparation.
 */
package com.belbelio.streamline.model.chart;

public interface ChartData {

	public Chart getChart();

	public int getCoreCount();

	public int getCount();

	public int getScale();

	public double getLower();

	public double getLimit();

	public double getSplitLimit();

	public int getColumnLimit();

	public double getValue(int x, ChartSource source, int core);

	public double getValue(int x, ChartSource source, String core);

	public String getText(int x, int y, ChartSource source, int height, int top, int core);
	
	public String getText(int x, int y, ChartSource source, String core, int height, int top);

	public String getCmdlineText(int x, ChartSource source, int core);

	public String getCmdlineText(int x, ChartSource source, String core);

	public String formatValue(double value, int places, String units);

	public void generateLimits();

	public void prepareRange(int x1, int x2);

	public boolean isFilterable();

	public boolean canCoresBeAveraged();
}
