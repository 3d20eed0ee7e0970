/*
 * Declares the vertex-array and plateau accessors that a graph view exposes on top of
 * ViViewInterface; GraphView's animator() returns its animator proxy cast to this type.
 */
package com.belbelio.streamline.editortabs.timeline.graph.graphviews;

import com.belbelio.streamline.vision.ViViewInterface;

public interface GraphViewInterface extends ViViewInterface
{
	public void setVertices(double[][] vertices);
	
	public double[][] getVertices();
	
	public double getPlateau();
	
	public void setPlateau(double value);
	
	public double getPlateauLower();
	
	public void setPlateauLower(double value);
	
	public double getScalePlateau();
	
	public void setScalePlateau(double value);
}
