/*
 * Declares the accessors a view exposes as getter-setter pairs: opacity, frame, bounds, rotation
 * angle in radians and position.
 */
package com.belbelio.streamline.vision;

public interface ViViewInterface {
	
public double getOpacity();
	
	public void setOpacity(double opacity);
	
	public ViRect getFrame();
	
	public void setFrame(ViRect frame);
	
	public ViRect getBounds();
	
	public void setBounds(ViRect bounds);
	
	public double getRotationAngleRadians();
	
	public void setRotationAngleRadians(double productRadians);
	
	public ViPoint getPosition();
	
	public void setPosition(ViPoint position);
		
}
