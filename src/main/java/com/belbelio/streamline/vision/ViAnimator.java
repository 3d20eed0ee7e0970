package com.belbelio.streamline.vision;

import com.belbelio.streamline.application.StreamlinePlugin;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * The timing proxy for animation
 */
public class ViAnimator implements InvocationHandler 
{   
    //Timing of the current animation
    private int			mDuration;
    /**
     * The start time is taken on the first updateProperties call, not when targets are recorded.
     */
    private long			mStartTime;
    private boolean		mStarted;
    
    //Our target view
    private ViView     	mHostView;
        
    //Get the start method for a setter 
    private Hashtable<String, Method> mGetMethods;
    
    //The method to call on the host view
    private Hashtable<String, Method> mSetMethods;
        
    //The initial values pulled from the host view
    private Hashtable<String, Object> mStartValues;
    
    //The target values passed to the proxy by invoke()
    private Hashtable<String, Object> mTargetValues;
    
    public ViAnimator(ViView view)
	{
	    mGetMethods = new Hashtable<String, Method>();
	    mSetMethods = new Hashtable<String, Method>();
	    mStartValues  = new Hashtable<String, Object>();
	    mTargetValues = new Hashtable<String, Object>();
	    
	    mDuration = 0;
	    mStartTime = 0;
	    mStarted = false;
	    
	    attachToView(view);
	}
	
    /**
     * Attaches the proxy to the target view
     * @param view=The base view
     */
    public void attachToView(ViView view)
	{
	    this.mHostView = view;
	}
	
    /**
     * Records a setter call on the proxy as an animation target
     * @param proxy The proxy instance that the method was invoked on 
     * @param method The Method instance corresponding to
     * the interface method invoked on the proxy instance.
     * @param args Values for the parameters passed to the setter 
     * @see java.lang.reflect.InvocationHandler#invoke(java.lang.Object, java.lang.reflect.Method, java.lang.Object[])
     */
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable 
	{	
	    Method getMethod = null;
	    // Every call on the proxy is treated as a one-argument setter keyed by its name. Only
	    // args[0] is used, and a call with no arguments throws.
	    String key = method.getName();
	    
	    // Generate a get method from the setter 
	    if ( !mSetMethods.containsKey(key) )
		{
		    // For example, "setFrame" becomes "getFrame". The host class needs a public
		    // no-argument getter, otherwise NoSuchMethodException leaves the proxy call.
		    getMethod = generateGetterMethod(key);
		    mGetMethods.put(key, getMethod);
		    mSetMethods.put(key, method);
		    
		    // The start value is captured when the setter is called. Calling the setter again
		    // mid-animation restarts from the view's current value.
		    mStartValues.put(key, getMethod.invoke(mHostView));
		    mTargetValues.put(key, args[0]);
		    
		} 
	    else
		{
		    getMethod = mGetMethods.get(key);
		    
		    mStartValues.remove(key);
		    mStartValues.put(key, getMethod.invoke(mHostView));
		    
		    mTargetValues.remove(key);
		    mTargetValues.put(key, args[0]);
		}
	    
	    mHostView.setAnimatable(true);
	    
	    // Returning null means only void methods can be proxied. A primitive return type makes the
	    // proxy call throw NullPointerException.
	    return null;
	}

    /**
     * Generate an accompanying get method for a set method call by 
     * replacing the word "set" with "get"
     * @param s The set method string to replace
     * @return Method The generated get method 
     * @exception SecurityException 
     * @exception NoSuchMethodException
     */
    private Method generateGetterMethod(String s) throws SecurityException, NoSuchMethodException 
	{
	    s = "get".concat(s.substring(3));	
	    return this.mHostView.getClass().getMethod(s);
	}
	
	
    /**
     * Set whether the host view is currently animatable
     * @param value A boolean flag indicating whether the proxy should be animatable or not
     */
    public void setAnimatable(boolean value)
	{
	    this.mHostView.setAnimatable(value);
	}

    /**
     * Let people know if the proxy is currently animatable
     * @return A boolean flag indicating whether the proxy should be animatable or not
     */
    public boolean isAnimatable()
	{
	    // A zero duration counts as not animatable. This keeps updateProperties away from 0/0.
	    if (this.mDuration == 0)
		return false;
	    
	    return mHostView.isAnimatable();
	}
    
    /**
     * Reset the animation parameters and end the animation
     */
    public void cleanUp()
	{
	    // Clearing the setters means the next invoke re-resolves the getter, and the next update
	    // restarts the clock.
	    mGetMethods.clear();
	    mSetMethods.clear();
	    
	    mStartValues.clear();
	    mTargetValues.clear();
	    
	    mDuration  = 0;
	    mStartTime = 0;
	    mStarted   = false;
	}
    
    /**
     * Let the host view know it has completed an animation
     */
    public void notifyOfCompletion()
	{
	    // Zeroing the duration here lets a plain setDuration take effect for the next animation.
	    mDuration = 0;
	    mHostView.animationComplete();
	}
	
    /**
     * Set the animation duration
     * @param value
     */
    public void setDuration(int value)
	{
	    setDuration(value, false);
	}
    public void setDuration(int value, boolean force)
    {
	// A non-forced set applies only when no duration is pending. With 500 already set,
	// setDuration(1000) keeps 500.
	if (mDuration != 0 && !force)
	    return;
	mDuration = value;
    }
    
    public int getDuration()
    {
	return mDuration;
    }
    
    public boolean hasStarted()
	{
	    return mStarted;
	}
    
    public void cancel()
	{
	    cleanUp();
	}
    
    /*
     * position = cp0 + t*(-3*cp0 + 3*cp1) + t^2*(3*cp0 - 6*cp1 + 3*cp2) + t^3*(-cp0 + 3*cp1 -3*cp2 + cp3)
     * @param delta=A value between 0 and 1 indicating progress along the animation curve
     * @param curve=The interpolation curve to use
     */
    public double bezierTime(double delta, ViBezierCurve curve)
	{   
	    // This is the cubic in power form. With control values 0, 0, 1, 1 and delta 0.5, it gives
	    // 0 + 0 + 0.75 - 0.25 = 0.5.
	    return curve.p0+ (curve.p0*-3+curve.p1*3)*delta + (curve.p0*3-curve.p1*6+curve.p2*3)*delta*delta +
		(-curve.p0+curve.p1*3-curve.p2*3+curve.p3)*delta*delta*delta;
	}
    
    public boolean updateProperties(long currentTime)
	{
	    double bezierValue;
	    boolean animationComplete = false;
	    
	    // The first update sets the clock, so it applies a ratio of 0 and writes the start values.
	    if (!mStarted) {
		mStartTime = currentTime;
		mStarted   = true;
	    }
	    
	    double delta = currentTime - mStartTime;
	    // Overshoot clamps to the end. With a duration of 1000 and 1040 ms elapsed, the ratio is
	    // exactly 1.0 and the targets are written exactly.
	    if (delta >= mDuration) {
		delta = mDuration;
		animationComplete = true;
	    }

	    bezierValue = delta/mDuration;
	    
	    //Force a redraw of this view so we can see the animation
	    mHostView.setNeedsRedraw(true);
	    
	    // Each property is dispatched on the runtime type of its start value, and exec lets only
	    // the first match run. Types not listed are skipped silently. A target of another type
	    // throws ClassCastException, which is caught and logged.
	    for (Enumeration<String> e = mSetMethods.keys() ; e.hasMoreElements() ;) {
		
		Boolean exec = false;		
		String key = e.nextElement();		
		Object o = getStartValue(key);
		Object r = getTargetValue(key);    
		
		if (o instanceof ViRect) {
		    //Invoke the callback method
		    try {
			// A failing setter is logged, and the remaining properties are still updated.
			mSetMethods.get(key).invoke(mHostView, interpolateValue(bezierValue, (ViRect)o, (ViRect)r));
		    }
		    catch (Exception e1) {
			StreamlinePlugin.error(e1);;
		    }
		    exec = true;
		}
		
    		if (o instanceof ViPoint && !exec) {		
    		//Invoke the callback method
    		try {
    		    mSetMethods.get(key).invoke(mHostView, interpolateValue(bezierValue, (ViPoint)o, (ViPoint) r));
    		}
    		catch (Exception e1) {
    		    StreamlinePlugin.error(e1);;
    		}
    		exec = true;
    	    }
    	    
    	    if (o instanceof ViSize && !exec) {
    		//Invoke the callback method
    		try {
    		    mSetMethods.get(key).invoke(mHostView, interpolateValue(bezierValue, (ViSize)o, (ViSize)r));
    		}
    		catch (Exception e1) {
    		    StreamlinePlugin.error(e1);;
    		}
    		exec = true;
    	    }

    	    if (o instanceof ViColor && !exec) {
    		//Invoke the callback method
    		try {
    		    mSetMethods.get(key).invoke(mHostView, interpolateValue(bezierValue, (ViColor)o, (ViColor)r));
    		}
    		catch (Exception e1) {
    		    StreamlinePlugin.error(e1);;
    		}
    		exec = true;
    	    }

    	    if (o instanceof Integer && !exec) {
    		//Invoke the callback method
    		try {    
    		    int v1 = ((Integer)o).intValue();
		    int v2 = ((Integer)r).intValue();
    		    
    		    // Rounding, not truncation. Going from 10 to 20 at 0.25 gives 12.5, which becomes
    		    // 13.
    		    mSetMethods.get(key).invoke(mHostView, interpolateValue(bezierValue, v1, v2));
    		}
    		catch (Exception e1) {
    		    StreamlinePlugin.error(e1);;
    		}
    		exec = true;
    	    }
    	    
    	    if (o instanceof Double && !exec) {
    		//Invoke the callback method
    		try {    
    		    double v1 = ((Double)o).doubleValue();
		    double v2 = ((Double)r).doubleValue();
    		    
    		    mSetMethods.get(key).invoke(mHostView, interpolateValue(bezierValue, v1, v2));
    		}
    		catch (Exception e1) {
    		    StreamlinePlugin.error(e1);;
    		}
    		exec = true;
    	    }

            if (o instanceof double[][] && !exec) {
                // Invoke the callback method
                try {
                    double[][] v1 = (double[][]) o;
                    double[][] v2 = (double[][]) r;

                    // The result takes its shape from the start array, using the first row's width
                    // for every row. An empty outer array, or a smaller target, throws inside the
                    // try and is logged.
                    double[][] results = new double[v1.length][v1[0].length];
                    for (int i = 0; i < v1.length; i++)
                        for (int j = 0; j < v1[0].length; j++)
                            results[i][j] = interpolateValue(bezierValue, v1[i][j], v2[i][j]);

                    // A double[][] is itself an Object[], so without wrapping, invoke would spread
                    // its rows as separate arguments.
                    mSetMethods.get(key).invoke(mHostView, new Object[] {results});
                } catch (Exception e1) {
                    StreamlinePlugin.error(e1);
                }
                exec = true;
            }

            if (o instanceof int[][] && !exec) {
                // Invoke the callback method
                try {
                    int[][] v1 = (int[][]) o;
                    int[][] v2 = (int[][]) r;

                    int[][] results = new int[v1.length][v1[0].length];
                    for (int i = 0; i < v1.length; i++)
                        for (int j = 0; j < v1[0].length; j++)
                            results[i][j] = interpolateValue(bezierValue, v1[i][j], v2[i][j]);

                    // The array is wrapped for the same reason: an int[][] would otherwise be
                    // spread as arguments.
                    mSetMethods.get(key).invoke(mHostView, new Object[] {results});
                } catch (Exception e1) {
                    StreamlinePlugin.error(e1);
                }
                exec = true;
            }
	    }
	    
	    if (animationComplete) {
	        // The final values are already applied. cleanUp drops the recorded setters and zeroes
	        // the duration and clock.
	        cleanUp();
	    }
	    
	    return animationComplete;    
	}
	
    private Object getStartValue(String key) {
	return mStartValues.get(key);
    }

    public Object getTargetValue(String key) {
	return mTargetValues.get(key);
    }

    private double interpolateValue(double time, double startValue, double endValue)
	{
	    return ((endValue - startValue) * time) + startValue;
	}

    private int interpolateValue(double time, int startValue, int endValue)
	{
	    return (int)Math.round(((endValue - startValue) * time) + startValue);

	}
        
    private ViPoint interpolateValue(double time, ViPoint p, ViPoint z)
	{
	    ViPoint r = new ViPoint();
	    r.x = ((z.x - p.x) * time) + p.x;
	    r.y = ((z.y - p.y) * time) + p.y;
	    return r;
	}
	
    private ViSize interpolateValue(double time, ViSize p, ViSize z)
	{
	    ViSize r = new ViSize();
	    r.width = (z.width - p.width) * time + p.width;
	    r.height = (z.height - p.height) * time + p.height;
	    return r;
	}

    private ViRect interpolateValue(double time, ViRect p, ViRect z)
	{
	    ViRect r = new ViRect();
	    r.point.x = (z.point.x - p.point.x) * time + p.point.x;
	    r.point.y = (z.point.y - p.point.y) * time + p.point.y;
	    r.size.width = (z.size.width - p.size.width) * time + p.size.width;
	    r.size.height = (z.size.height - p.size.height) * time + p.size.height;
	    return r;
	}
    
    private ViColor interpolateValue(double time, ViColor p, ViColor z)
    {
	ViColor r = new ViColor();
	// Each channel is interpolated independently and in a straight line.
	r.setRed(  (z.red()   - p.red())   * time + p.red()  );
	r.setGreen((z.green() - p.green()) * time + p.green());
	r.setBlue( (z.blue()  - p.blue() ) * time + p.blue() );
	return r;
    }
}
