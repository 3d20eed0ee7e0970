package com.belbelio.streamline.vision;

/**
 * A cubic bezier curve convenience class for BW Vision 
 */
public class ViBezierCurve 
{
    /**
     * These are four control values of a one-dimensional cubic. The four-argument constructor
     * stores x1, y1, x2, y2 into p0..p3 in that order.
     */
    public double p0;
    public double p1;
    public double p2;
    public double p3;
        
    /**
     * Create a zero bezier curve
     */
    public ViBezierCurve()
	{
	    p0 = 0;
	    p1 = 0;
	    p2 = 0;
	    p3 = 0;
	}

    /**
     * Creates a custom Bezier curve
     * @param x1
     * @param y1
     * @param x2
     * @param y2 
     */
    public ViBezierCurve(double x1, double y1, double x2, double y2)
	{
	    p0 = x1;
	    p1 = y1;
	    p2 = x2;
	    p3 = y2;
	}

}
