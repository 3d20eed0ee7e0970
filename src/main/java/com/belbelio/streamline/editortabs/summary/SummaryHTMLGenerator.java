/*
 * Builds a static HTML summary page and its image files under a chosen folder. generateHTML sets
 * the output folder, copies box background images and opens the document. For each soloable
 * timeline chart it then switches the scene's process data to that chart's source and appends a
 * box with a pie of per-process sample shares. Chart methods save rendered images as PNGs numbered
 * by the shared mImageIndex and return markup from SummaryHTMLParts; failures are reported through
 * the plugin and yield empty markup. saveHTML writes the accumulated mHTML text to index.html.
 */
package com.belbelio.streamline.editortabs.summary;

import com.belbelio.eclipse.toolkit.utility.io.FileUtils;
import com.belbelio.streamline.editortabs.timeline.TimelineScene;
import com.belbelio.streamline.editortabs.timeline.processes.ThreadData;
import com.belbelio.streamline.model.Analysis;
import com.belbelio.streamline.model.AnalysisProvider;
import com.belbelio.streamline.model.chart.Chart;
import com.belbelio.streamline.model.chart.Charts;
import com.belbelio.streamline.model.process.ProcessData;
import com.belbelio.streamline.application.StreamlinePlugin;
import com.belbelio.streamline.vision.ViColor;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.graphics.Path;
import org.eclipse.swt.widgets.Display;

/**
 * Summary HTML Generator
 */
public class SummaryHTMLGenerator
{
	/**
	 * Output layout: mPath/streamline_summary holds index.html, and its images subfolder holds the
	 * PNGs, which the page references relatively as images/<name>.png.
	 */
	private static final String SUMMARY_PATH = "/streamline_summary";
	private static final String SUMMARY_IMAGE_PATH = "images";
	private static final String SUMMARY_HTML_FILE = "index.html";
	private static final String BAR_CHART_IMAGE_PATTERN = "/bar%d.png";
	private static final String PIE_CHART_IMAGE_PATTERN = "/pie%d.png";
	
	/** Idle process call path name */
	private static final String IDLE = "[idle]";
	
	/**
	 * Accumulates the page text across calls; nothing here clears it.
	 */
	private StringBuffer mHTML = new StringBuffer();
	/**
	 * Shared by the pie, bar and stacked-bar methods so every chart PNG gets a distinct number
	 * from one sequence. For example, a pie followed by a three-value bar chart writes pie1.png,
	 * bar2.png, bar3.png and bar4.png.
	 */
	private int mImageIndex = 1;
	/**
	 * Base output folder, set by generateHTML or generateHTMLOLD. Every method that writes files
	 * reads it, so one of those two must run first.
	 */
	private String mPath;

	/**
	 * Steps run in order: mPath is set before images are copied, then the head and body top are
	 * appended, then one box per chart, then the body bottom. Because mHTML is never cleared, a
	 * second call appends a second document after the first.
	 */
	public void generateHTML(String path, TimelineScene scene) 
	{
		mPath = path;
		
		processAndTransferImages();
		
		mHTML.append(SummaryHTMLParts.documentDeclaration());
		mHTML.append(SummaryHTMLParts.head("ARM Streamline Summary", SummaryHTMLParts.internalCSS()));
		mHTML.append(SummaryHTMLParts.bodyTop());
		
		refresh(scene);
		
		mHTML.append(SummaryHTMLParts.bodyBottom());
	}
	
	/**
	 * Builds the same page frame from values fixed in the code instead of a scene: a key-value
	 * table, a pie and two bar charts, a stacked bar chart and an empty box.
	 */
	public void generateHTMLOLD(String path)
	{
		mPath = path;
		
		processAndTransferImages();
		
		mHTML.append(SummaryHTMLParts.documentDeclaration());
		mHTML.append(SummaryHTMLParts.head("ARM Streamline Summary", SummaryHTMLParts.internalCSS()));
		mHTML.append(SummaryHTMLParts.bodyTop());
		
		LinkedHashMap<String,String> e = new LinkedHashMap<String,String>();
		e.put("Board", "Beagle Board");
		e.put("SOC", "OMAP3530");
		e.put("RAM", "256MB");
		e.put("Frequency", "600MHz");
		e.put("CPU", "ARM Cortex-A8");
		e.put("CPU Cores", "1");
		e.put("L2", "256KB");
		e.put("GPU", "PowerVR SGX530");
		
		mHTML.append(SummaryHTMLParts.contentBox(3, "Target", SummaryHTMLParts.listTable(e)));
		mHTML.append(SummaryHTMLParts.contentBoxHorizontalSpacer());
		
		ArrayList<ChartValue> chartValues = new ArrayList<ChartValue>();
		chartValues.add(new ChartValue(new ViColor(255,128,0),"ARM",1.0));
		chartValues.add(new ChartValue(new ViColor(255,159,0),"Intel",0.8));
		chartValues.add(new ChartValue(new ViColor(255,190,0),"AMD",0.5));
		chartValues.add(new ChartValue(new ViColor(255,221,0),"ARC",0.2));
		chartValues.add(new ChartValue(new ViColor(255,255,0),"Freescale",0.1));
		mHTML.append(SummaryHTMLParts.contentBox(2, "Semiconductor", generatePieChart(chartValues)));
		
		mHTML.append(SummaryHTMLParts.contentBoxVerticalSpacer());
		
		mHTML.append(SummaryHTMLParts.contentBox(1, "Semiconductor", generateBarChart(chartValues)));
		mHTML.append(SummaryHTMLParts.contentBoxHorizontalSpacer());
		
		ArrayList<ChartValue> barValues2 = new ArrayList<ChartValue>();
		barValues2.add(new ChartValue(new ViColor(0,0,200),"Item A",1.0));
		barValues2.add(new ChartValue(new ViColor(10,60,160),"Item B",0.8));
		barValues2.add(new ChartValue(new ViColor(20,120,120),"Item C",0.5));
		barValues2.add(new ChartValue(new ViColor(10,160,60),"Item D",0.2));
		barValues2.add(new ChartValue(new ViColor(0,200,0),"Item E",0.1));
		mHTML.append(SummaryHTMLParts.contentBox(0, "Item sizes", generateBarChart(barValues2)));
		
		mHTML.append(SummaryHTMLParts.contentBoxVerticalSpacer());
		
		Map<String,List<ChartValue>> stackedBarValues  = new LinkedHashMap<String,List<ChartValue>>();
		
		ArrayList<ChartValue> stackedBar1 = new ArrayList<ChartValue>();
		stackedBar1.add(new ChartValue(new ViColor(0,192,128),"Build 123",0.75));
		stackedBar1.add(new ChartValue(new ViColor(0,128,128),"Build 124",0.25));
		stackedBarValues.put("Polygon Fill Rate", stackedBar1);
		
		ArrayList<ChartValue> stackedBar2 = new ArrayList<ChartValue>();
		stackedBar2.add(new ChartValue(new ViColor(0,192,128),"Build 123",0.5));
		stackedBar2.add(new ChartValue(new ViColor(0,128,128),"Build 124",0.3));
		stackedBar2.add(new ChartValue(new ViColor(200,0,0),"Build 124 with new profile",0.2));
		stackedBarValues.put("Frames Per Second", stackedBar2);
		
		ArrayList<ChartValue> stackedBar3 = new ArrayList<ChartValue>();
		stackedBar3.add(new ChartValue(new ViColor(0,192,128),"Build 123",0.9));
		stackedBar3.add(new ChartValue(new ViColor(0,128,128),"Build 124",0.1));
		stackedBarValues.put("Texture Cache", stackedBar3);
		
		ArrayList<ChartValue> stackedBar4 = new ArrayList<ChartValue>();
		stackedBar4.add(new ChartValue(new ViColor(0,192,128),"Build 123",0.3));
		stackedBar4.add(new ChartValue(new ViColor(0,128,128),"Build 124",0.7));
		stackedBarValues.put("Frame Buffer", stackedBar4);
		
		ArrayList<ChartValue> stackedBar5 = new ArrayList<ChartValue>();
		stackedBar5.add(new ChartValue(new ViColor(0,192,128),"Build 123",0.75));
		stackedBar5.add(new ChartValue(new ViColor(0,128,128),"Build 124",0.25));
		stackedBarValues.put("Disk IO", stackedBar5);
		
		mHTML.append(SummaryHTMLParts.contentBox(2, "Performance", gererateStackedBarChart(stackedBarValues)));
		
		mHTML.append(SummaryHTMLParts.contentBoxHorizontalSpacer());
		
		mHTML.append(SummaryHTMLParts.contentBox(3, "Results", ""));
		
		mHTML.append(SummaryHTMLParts.bodyBottom());
	}
	
	/**
	 * Writes seven plugin images as PNGs into the images folder so the saved page can show them.
	 * An IOException is reported through the plugin and stops the remaining copies.
	 */
	public void processAndTransferImages()
	{
		Image SummaryContentBoxBg = StreamlinePlugin.getImage("SummaryContentBoxBg.png");
		Image SummaryContentBoxBgEdge = StreamlinePlugin.getImage("SummaryContentBoxBgEdge.png");
		Image SummaryContentBoxBgFill = StreamlinePlugin.getImage("SummaryContentBoxBgFill.png");
		Image SummaryContentBoxTagBlue = StreamlinePlugin.getImage("SummaryContentBoxTagBlue.png");
		Image SummaryContentBoxTagGreen = StreamlinePlugin.getImage("SummaryContentBoxTagGreen.png");
		Image SummaryContentBoxTagOrange = StreamlinePlugin.getImage("SummaryContentBoxTagOrange.png");
		Image SummaryContentBoxTagRed = StreamlinePlugin.getImage("SummaryContentBoxTagRed.png");
		
		File file = new File(mPath);
		file = new File(file,SUMMARY_PATH+"/"+SUMMARY_IMAGE_PATH);
		
		try
		{
			FileUtils.makeDirectory(file);
		
			ImageLoader imageLoader = new ImageLoader();
			
			imageLoader.data = new ImageData[] 
			{ SummaryContentBoxBg.getImageData() };
			imageLoader.save(file.getAbsolutePath()+"/content_box_bg.png",SWT.IMAGE_PNG);
			
			imageLoader.data = new ImageData[] 
			{ SummaryContentBoxBgEdge.getImageData() };
			imageLoader.save(file.getAbsolutePath()+"/content_box_bg_edge.png",SWT.IMAGE_PNG);
			
			imageLoader.data = new ImageData[] 
			{ SummaryContentBoxBgFill.getImageData() };
			imageLoader.save(file.getAbsolutePath()+"/content_box_bg_fill.png",SWT.IMAGE_PNG);
			
			imageLoader.data = new ImageData[] 
			{ SummaryContentBoxTagBlue.getImageData() };
			imageLoader.save(file.getAbsolutePath()+"/content_box_tag_blue.png",SWT.IMAGE_PNG);
			
			imageLoader.data = new ImageData[] 
			{ SummaryContentBoxTagGreen.getImageData() };
			imageLoader.save(file.getAbsolutePath()+"/content_box_tag_green.png",SWT.IMAGE_PNG);
			
			imageLoader.data = new ImageData[] 
			{ SummaryContentBoxTagOrange.getImageData() };
			imageLoader.save(file.getAbsolutePath()+"/content_box_tag_orange.png",SWT.IMAGE_PNG);
			
			imageLoader.data = new ImageData[] 
			{ SummaryContentBoxTagRed.getImageData() };
			imageLoader.save(file.getAbsolutePath()+"/content_box_tag_red.png",SWT.IMAGE_PNG);
		}
		catch(IOException exception)
		{
			StreamlinePlugin.error(exception);
		}
	}
	
	public String getHTML()
	{
		return mHTML.toString();
	}
	
	/**
	 * Renders values to pie<N>.png and returns the image markup with a clickable area map. On any
	 * exception it reports the error and returns an empty string, leaving mImageIndex unchanged.
	 */
	public String generatePieChart(ArrayList<ChartValue> values)
	{
		String output = "";
		
		try
		{
			File file = new File(mPath);
			file = new File(file,SUMMARY_PATH+"/"+SUMMARY_IMAGE_PATH);
			
			FileUtils.makeDirectory(file);
			
			String imageURL = file.getPath() + String.format(PIE_CHART_IMAGE_PATTERN,mImageIndex);
			
			PieChartImageGenerator generator = new PieChartImageGenerator(values,75,Display.getCurrent());
			Image pieImage = generator.getPieChartImage();
			
			ImageLoader imageLoader = new ImageLoader();
			imageLoader.data = new ImageData[] 
			{ pieImage.getImageData() };
			imageLoader.save(imageURL,SWT.IMAGE_PNG);
			
			pieImage.dispose();
			
			/* Generate map */
			int count = 0;
			StringBuffer imageMap = new StringBuffer();
			List<Path> paths = generator.getPaths();
			imageMap.append("<map name=\"pieChartMap\">");
			for(Path path : paths)
			{
				imageMap.append(String.format("<area onclick=\"togglePopup('pie wedge %d');\" shape=\"poly\" alt=\"\" title=\"",count));
				imageMap.append(count);
				imageMap.append("\" coords=\"");
				
				// Path points are flat x,y pairs, each truncated to ints and joined. For example,
				// [10.6, 20.2, 30, 40] gives coords "10,20, 30,40".
				float points[] = path.getPathData().points;
				for(int i=0;i<points.length;i+=2)
				{
					imageMap.append((int)points[i]);
					imageMap.append(",");
					imageMap.append((int)points[i+1]);
					
					// Adds the separator only between pairs, so no trailing comma follows the last
					// one.
					if(i+2<points.length) imageMap.append(", ");
				}
				
				imageMap.append("\">");
				count++;
			}
			imageMap.append("</map>");
			
			// The markup uses the path relative to index.html, while the file itself was written
			// under mPath.
			output = SummaryHTMLParts.pieChart(SUMMARY_IMAGE_PATH + String.format(PIE_CHART_IMAGE_PATTERN,mImageIndex),values, "pieChartMap",imageMap.toString());
			
			// The generator is disposed only after its paths have been turned into the map.
			generator.dispose();
			mImageIndex++;
		}
		catch(Exception exception)
		{
			StreamlinePlugin.error(exception);
		}
		
		return output;
	}
	
	/**
	 * Writes one image per value, with each bar's width being that value's fraction of 315 pixels;
	 * for example, 0.5 gives (int)157.5 = 157. The paths list stays parallel to values for
	 * SummaryHTMLParts.barChart.
	 */
	public String generateBarChart(ArrayList<ChartValue> values)
	{
		String output = "";
		
		try
		{
			int full = 201+114;
			int height = 25;
			
			File file = new File(mPath);
			file = new File(file,SUMMARY_PATH+"/"+SUMMARY_IMAGE_PATH);
			
			FileUtils.makeDirectory(file);
			
			ArrayList<String> paths = new ArrayList<String>();
			
			for(ChartValue value : values)
			{
				String imageURL = file.getAbsolutePath() + String.format(BAR_CHART_IMAGE_PATTERN,mImageIndex);
				
				Image barImage = BarChartGenerator.barChart((int)(full*value.value),height,value.color,Display.getCurrent(),true);
				
				ImageLoader imageLoader = new ImageLoader();
				imageLoader.data = new ImageData[] 
				{ barImage.getImageData() };
				imageLoader.save(imageURL,SWT.IMAGE_PNG);
				
				barImage.dispose();
				
				paths.add(SUMMARY_IMAGE_PATH + String.format(BAR_CHART_IMAGE_PATTERN,mImageIndex));
				
				mImageIndex++;
			}
			
			output = SummaryHTMLParts.barChart(values,paths);
		}
		catch(Exception exception)
		{
			StreamlinePlugin.error(exception);
		}
		
		return output;
	}
	
	/**
	 * Writes one image per map key, with one segment per ChartValue in list order, and returns the
	 * markup. Keys are walked in the map's own order, so a LinkedHashMap keeps rows as inserted.
	 */
	public String gererateStackedBarChart(Map<String,List<ChartValue>> values)
	{
		String output = "";
		
		try
		{
			int full = 201+114;
			int height = 25;
			
			File file = new File(mPath);
			file = new File(file,SUMMARY_PATH+"/"+SUMMARY_IMAGE_PATH);
			
			FileUtils.makeDirectory(file);
			
			ArrayList<String> paths = new ArrayList<String>();
			
			List<String> keyList =  new ArrayList<String>(values.keySet());
			for(String key : keyList)
			{
				List<ChartValue> bar = values.get(key);
				int[] widths = new int[bar.size()];
				ArrayList<ViColor> colors = new ArrayList<ViColor>();
				
				int i = 0;
				for(ChartValue value : bar)
				{
					// Each width is truncated on its own, so segments can total slightly less than
					// full: 0.75 and 0.25 give 236 and 78, which sum to 314.
					widths[i] = (int)(full*value.value);
					colors.add(value.color);
					i++;
				}
				
				String imageURL = file.getAbsolutePath() + String.format(BAR_CHART_IMAGE_PATTERN,mImageIndex);
				
				Image barImage = BarChartGenerator.stackedBarChart(widths,height,colors,Display.getCurrent(),true);
				
				ImageLoader imageLoader = new ImageLoader();
				imageLoader.data = new ImageData[] 
				{ barImage.getImageData() };
				imageLoader.save(imageURL,SWT.IMAGE_PNG);
				
				barImage.dispose();
				
				paths.add(SUMMARY_IMAGE_PATH + String.format(BAR_CHART_IMAGE_PATTERN,mImageIndex));
				mImageIndex++;
			}
			
			output = SummaryHTMLParts.stackedBarChart(values,paths,full,height);
		}
		catch(Exception exception)
		{
			StreamlinePlugin.error(exception);
		}
		
		return output;
	}
	
	/**
	 * Writes the accumulated HTML to mPath/streamline_summary/index.html, creating the folder if
	 * needed, and returns that file's path, or "" if anything fails. The writer is closed in the
	 * finally block even when write throws, and FileWriter uses the platform default charset.
	 */
	public String saveHTML()
	{
		String indexURL = "";
		
		try
		{
			File file = new File(mPath);
			file = new File(file,SUMMARY_PATH);

			FileUtils.makeDirectory(file);

			file = new File(file,SUMMARY_HTML_FILE);
			
			FileWriter writer = new FileWriter(file);
			try
			{
				String html = getHTML();
				writer.write(html);
			}
			finally
			{
				writer.close();
			}
			
			indexURL = file.toString();
		}
		catch(Exception exception)
		{
			StreamlinePlugin.error(exception);
		}
		
		return indexURL;
	}
	
	public void refresh(TimelineScene scene)
	{
		// Process sources containing process data
		doProcessSources(scene);
	}
	
	/**
	 * Process timeline sources to summary charts
	 */
	private void doProcessSources(TimelineScene scene)
	{	
		// The canvas owner must be an AnalysisProvider, otherwise the cast throws.
		Analysis analysis = ((AnalysisProvider)scene.getCanvas().getOwner()).getAnalysis();
		final Charts charts = scene.getTimelineModelController().getAnalysis().getCharts();
		
		int count = 0;
		
		for (Chart c : charts.getCharts())
		{
			// Filter out non-solo chart
			if (c.isSoloable())
			{			
				// Points the shared process data at this chart's source before generating, because
				// generateProcessChart reads the scene's process data rather than the chart
				// itself.
				scene.getTimelineModelController().getProcessData().setSource(analysis, c.getSource());
				generateProcessChart(scene,c.getTitle());
				
				// Charts are laid out in pairs: a horizontal spacer follows the first of a pair,
				// and a vertical spacer plus a counter reset follows the second. Three charts give
				// chart, horizontal spacer, chart, vertical spacer, chart, horizontal spacer.
				count++;
				if(count==1)
				{
					mHTML.append(SummaryHTMLParts.contentBoxHorizontalSpacer());
				}
				
				if(count==2)
				{
					mHTML.append(SummaryHTMLParts.contentBoxVerticalSpacer());
					count = 0;
				}
			}
		}
	}
	
	/**
	 * Sums each non-idle process's leading samples from the current source into a pie of shares,
	 * at most ten slices, in process index order.
	 */
	private void generateProcessChart(TimelineScene scene,String title)
	{
		/* Build a list of processes */
		ArrayList<SummaryProcess> cpuProcesses = new ArrayList<SummaryProcess>();
		ProcessData processData = scene.getTimelineModelController().getProcessData();
		long processTotal = 0;
		int count;
		long total;
		
		/* Iterate through processes */
		int max = scene.getTimelineModelController().getProcessData().processCount();
		for(int i=0;i<max;i++)
		{
			count = 0;
			total = 0;
			
			// The idle call path is excluded here so it neither appears in the chart nor inflates
			// processTotal.
			if(!IDLE.equals(processData.getAnnotatedCallPath(i).getName()))
			{
				ThreadData data = processData.getThreadData(i, -1);
				
				/* Total the leading samples, stopping after index 10 */
				for(count=0;count<data.getProcessData().length;count++)
				{
					// Negative samples count as zero; for example, [3, -1, 5] totals 8. Indices 0
					// through 10 are read, so at most 11 samples are summed.
					total += Math.max(data.getProcessData()[count],0);
					
					if(count==10) break;
				}
				
				// Processes without a positive total are dropped. If none remain, chartValues
				// stays empty and processTotal is never divided by.
				if(total>0)
				{
					cpuProcesses.add(new SummaryProcess(processData.getAnnotatedCallPath(i).getName(),processData.getAnnotatedCallPath(i).getCallPath().getID(),total));
					processTotal += total;
				}
			}
		}
		
		/* Convert values to charts */
		count = 0;
		ArrayList<ChartValue> chartValues = new ArrayList<ChartValue>();
		for(SummaryProcess p : cpuProcesses)
		{
			if(p.getName().equals("[idle]"))
			{
				continue;
			}
			else
			{
				// Each share is relative to every kept process, so when more than ten are kept the
				// ten charted shares sum to less than 1.
				double value = ((double)p.getTotal()/(double)processTotal);
			
				// The first color component falls with position as 0.3 + 0.5/(count+1): 0.8, 0.55,
				// about 0.467 and so on, down to 0.35 for the tenth slice.
				chartValues.add(new ChartValue(new ViColor((0.3+(1.0/(count+1))*0.5),0.0,0.0),p.getName(),value));
				
				count++;
				
				/* Limit chart to 10 entries */
				if(count==10) break;
			}
		}
		
		// Titles containing "GPU" get contentBox style 2; all others get style 0.
		if ( title.indexOf( "GPU" ) >= 0 )
		{
			mHTML.append(SummaryHTMLParts.contentBox(2, title, generatePieChart(chartValues)));
		}
		else
		{
			mHTML.append(SummaryHTMLParts.contentBox(0, title, generatePieChart(chartValues)));
		}
	}
}
