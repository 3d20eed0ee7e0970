/*
 * Draws a pseudo-3D pie chart by painting colored slices onto a fresh copy of a background image
 * at half opacity, then drawing that copy into the view and disposing it. Slices come from mValues
 * and are drawn in two passes that use the same key order. The first pass draws the side faces
 * below the front half of the ellipse, and the second draws the flat top wedges. Each pass is
 * clipped to its own path, and each slice's hue follows the cumulative angle reached so far.
 */
package com.belbelio.streamline.editortabs.summary;

import com.belbelio.streamline.application.StreamlinePlugin;
import com.belbelio.streamline.vision.ViColor;
import com.belbelio.streamline.vision.ViPath;
import com.belbelio.streamline.vision.ViPoint;
import com.belbelio.streamline.vision.ViRect;
import com.belbelio.streamline.vision.ViSize;
import com.belbelio.streamline.vision.ViView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;

public class PieChartView extends ViView
{
	/**
	 * How far, in image pixels, each side face extends below the ellipse rim; the sides clipping
	 * region cuts it off at the image bottom.
	 */
	private static final double OVERDRAW_HEIGHT = 70;

	/**
	 * Insertion order keeps both drawing passes walking slices identically, so their start angles
	 * line up. The fractions are meant to sum to 1 so the slices close a full 360 degrees.
	 */
	private LinkedHashMap<String,Double> mValues = new LinkedHashMap<String,Double>();
	/**
	 * Holds the working copy only while draw runs; draw resets it to null at the end.
	 */
	private Image pieChart = null;
	
	public PieChartView(ViView parentView,ViRect frame)
	{
		super(parentView);
		init(frame);
		
		loadValues();
		// Bounds start at the origin with the frame's size, so drawing coordinates are local to
		// the view.
		setBounds(new ViRect(0,0,getFrame().size.width,getFrame().size.height));
	}
	
	private void loadValues()
	{
		mValues.put("A",0.2);
		mValues.put("H",0.1);
		mValues.put("D",0.1);
		mValues.put("E",0.05);
		mValues.put("F",0.15);
		mValues.put("B",0.1);
		mValues.put("C",0.2);
		mValues.put("G",0.1);
	}

	@Override
	public void setFrame(ViRect frame)
	{
		super.setFrame(frame);
		// Bounds are refreshed on every frame change, as the constructor does once.
		setBounds(frame.clone(true,true,false,false));
	}
	
	private double radians(double degrees)
	{
		return degrees * (Math.PI/180.0f);
	}
	
	/**
	 * Returns the point at angle t (radians) on an ellipse centered at the origin with semi-axes a
	 * and b, using the polar radius r = ab / sqrt((b cos t)^2 + (a sin t)^2). For t = 0 this gives
	 * r = a and the point (a, 0); for t = 90 degrees it gives r = b and (0, b). Callers shift the
	 * result by the ellipse center.
	 */
	private ViPoint getEllipseCoordinate(double t,double a,double b)
	{
		double r =  (a*b)/Math.sqrt(Math.pow(b*Math.cos(t),2)+Math.pow(a*Math.sin(t),2));
		double x = r * Math.cos(t), y = r * Math.sin(t);
		return new ViPoint(x,y);
	}
	
	@Override
	public void draw(GC gc, ViRect inRect)
	{
		ViColor color = ViColor.redColor();

		// Each draw takes its own copy of the loaded image and paints onto that copy in place.
		if(pieChart==null)
		{
			Image pie = StreamlinePlugin.getImage("PieChart.png");
			pieChart = new Image(pie.getDevice(),pie,SWT.IMAGE_COPY);
		}
		
		GC pieGC = new GC(pieChart);
		
		setAntialiasing(true,pieGC);
		setDrawingOpacity(0.5,pieGC);
		
		double angle = 0;
		
		// The ellipse spans the full image width and a height derived from it by a fixed ratio;
		// all slice geometry below is measured against this size, not the image height.
		ViSize s = new ViSize(pieChart.getImageData().width,pieChart.getImageData().width*0.56875);
		
		List<String> keyList = new ArrayList<String>(mValues.keySet());
	
		// Sides
		
		ViPath clippingPath = new ViPath(this);
		clippingPath.moveToPoint(new ViPoint(getBounds().size.width/2.0, s.height/2.0));
		// The clip is the lower half-arc, 180 through 360 degrees, plus a rectangle down to the
		// image bottom, so side faces show only beneath the front rim.
		clippingPath.addArc(new ViRect(0,0,s.width,s.height), 180, 180);
		clippingPath.addLineToPoint(new ViPoint(s.width,pieChart.getImageData().height));
		clippingPath.addLineToPoint(new ViPoint(0,pieChart.getImageData().height));
		setClipping(pieGC,clippingPath);
		
		for(String key : keyList)
		{
			double value = mValues.get(key);
			
			// Angles are clamped to 0..180 because only the front half, which is lower since y
			// grows downward, has visible sides. With the loaded values A spans 0..72, H 72..108,
			// D 108..144 and E 144..162. F spans 162..216 and is cut to 162..180, while B, C and G
			// collapse to 180..180 with no area.
			double startAngle = Math.max(0,Math.min(180,angle));
			double endAngle = angle+360.0*value;
			endAngle = Math.max(0,Math.min(180,endAngle));
			setBackgroundColor(color,pieGC);
			
			ViPath path = new ViPath(this);
			path.dispose();
			
			path = new ViPath(this);
			
			ViPoint p1 = getEllipseCoordinate(radians(startAngle),s.width/2.0,s.height/2.0);
			p1.x += s.width/2.0;
			p1.y += s.height/2.0;
			path.moveToPoint(p1);
			ViPoint p2 = getEllipseCoordinate(radians(endAngle),s.width/2.0,s.height/2.0);
			p2.x += s.width/2.0;
			p2.y += s.height/2.0;
			path.addLineToPoint(p2);
			// Restarts at p1 to trace a quadrilateral: down by the overdraw, across to the shifted
			// p2 and back up to p2. Closing the path joins p2 back to p1, and the clip trims that
			// straight chord to the curved rim.
			path.moveToPoint(p1);
			
			p1.y += OVERDRAW_HEIGHT;
			path.addLineToPoint(p1);
			p2.y += OVERDRAW_HEIGHT;
			path.addLineToPoint(p2);
			p2.y -= OVERDRAW_HEIGHT;
			path.addLineToPoint(p2);
			
			path.closePath();
			
			fillPath(path,pieGC);
			
			path.dispose();
			
			angle += 360.0*value;
			// The next slice's hue is the cumulative angle in degrees. After the last slice it is
			// 360, and the top pass starts with that color.
			color = ViColor.colorWithHSV(angle,1,1);
		}
		
		//Top
		
		clippingPath.clear();
		clippingPath.dispose();
		clippingPath = new ViPath(this);
		clippingPath.moveToPoint(new ViPoint(getBounds().size.width/2.0, getBounds().size.height/2.0));
		// Two half-arcs form the whole ellipse, so the top wedges are clipped to the pie face.
		clippingPath.addArc(new ViRect(0,0,s.width,s.height), 0, 180);
		clippingPath.addArc(new ViRect(0,0,s.width,s.height), 180, 180);

		setBackgroundColor(ViColor.redColor(),gc);
		setClipping(pieGC,clippingPath);
		angle = 0;
		for(String key : keyList)
		{
			double value = mValues.get(key);
			double endAngle = angle+360.0*value;
		
			setBackgroundColor(color,pieGC);
			
			ViPath path = new ViPath(this);
			path.moveToPoint(new ViPoint(s.width/2.0,s.height/2.0));
			
			// Full width and height are passed instead of half, which puts the wedge corners
			// outside the ellipse; the ellipse clip then trims each triangle into a curved wedge.
			ViPoint p1 = getEllipseCoordinate(radians(angle),s.width,s.height);
			p1.x += s.width/2.0;
			p1.y += s.height/2.0;
			path.addLineToPoint(p1);
			
			ViPoint p2 = getEllipseCoordinate(radians(endAngle),s.width,s.height);
			p2.x += s.width/2.0;
			p2.y += s.height/2.0;
			path.addLineToPoint(p2);
			
			path.closePath();
			
			fillPath(path,pieGC);
			
			path.dispose();
			
			angle += 360.0*value;
			color = ViColor.colorWithHSV(angle,1,1);
		}
		
		setDrawingOpacity(1.0,gc);
		pieGC.dispose();
		
		clippingPath.dispose();
		
		// The finished copy is drawn at its own size, 43 pixels below the view origin, then
		// disposed so the next draw copies the image again.
		drawImage(gc,pieChart,new ViRect(0,0,pieChart.getImageData().width,pieChart.getImageData().height),new ViRect(0,43,pieChart.getImageData().width,pieChart.getImageData().height));
		pieChart.dispose();
		pieChart = null;
	}
}
