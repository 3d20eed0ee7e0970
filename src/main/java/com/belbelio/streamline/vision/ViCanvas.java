package com.belbelio.streamline.vision;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.MouseWheelListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

/**
 * A swt canvas for use with the layer based draw engine 
 */
// TODO: does this really need to be a Canvas...we are drawing
// everything to the canvas and it isn't really functioning as a control...
public class ViCanvas extends Canvas implements DisposeListener, MouseListener, 
	MouseMoveListener, MouseWheelListener, KeyListener
{
    protected Composite mOwner;
    
    //The scene graph
    protected ViSceneSWT mScene = null;
        
    protected ViRect mFrame;
        
    //The paint bitmaps
    protected Image mBuffer1, mBuffer2;
    
    //The buffer we're drawing to...
    protected int mBufferId = 0;
    
    //The client area
    protected Rectangle mClientArea;
    
    //Canvas size WRT columnn width etc.
    protected int mWidth = -1, mHeight = -1;
    
    protected boolean mGrabFocus = false;
    protected boolean mIsPainting = false;
    
    /**
     * Widget
     * @param owner
     * @param grabFocus
     */
    public ViCanvas(Composite owner, boolean grabFocus)
	{
	// With NO_BACKGROUND, SWT does not clear the area before painting, so every paint must cover
	// the whole canvas. The full-buffer blit in swapBuffers does this.
	super(owner, SWT.NO_BACKGROUND);

	this.mOwner = owner;
	mScene = null;
	mGrabFocus = grabFocus;
	
	mFrame = new ViRect(getClientArea());
	
	//Create the buffer
	mBuffer1 = new Image(getDisplay(), 1, 1);
	
	// These are 1x1 placeholders, so resize and dispose can free both buffers unconditionally.
	mBuffer2 = new Image(getDisplay(), 1, 1);
	
	//Add as mouse listener
	addMouseListener(this);
	addMouseMoveListener(this);
	addMouseWheelListener(this);
	addDisposeListener(this);
	// Only this constructor tells the scene when the pointer leaves the canvas.
	addListener(SWT.MouseExit, new Listener() {
	    public void handleEvent(Event event) {
		// The scene may not be set yet, or may already be cleared by dispose.
		if (getScene() != null)
		    getScene().mouseLeave();
	    }
	});
	
	if (mGrabFocus == true)
		addKeyListener(this);
	
	//Register the paint listener
	addPaintListener( new PaintListener() {
	    public void paintControl(PaintEvent e) {
		paintCanvas(e.gc);
	    }
	} );
	}
    
    /**
     * Constructor 
     * @param owner - The SWT composite which owns the canvas
     * @param width - The width of the canvas
     * @param height - The height of the canvas
     */
    public ViCanvas(Composite owner, int width, int height, boolean grabFocus)
	{
		super(owner, SWT.NO_BACKGROUND);
		
		// When positive, the defined sizes replace the layout hints in computeSize.
		setDefinedWidth(width);
		setDefinedHeight(height);
		
		this.mOwner = owner;
		mScene = null;
		mGrabFocus = grabFocus;
		
		mFrame = new ViRect(getClientArea());
		
		//Create the buffer
		mBuffer1 = new Image(getDisplay(), 1, 1);
		
		mBuffer2 = new Image(getDisplay(), 1, 1);
		
		//Add as mouse listener
		addMouseListener(this);
		addMouseMoveListener(this);
		addMouseWheelListener(this);
		addDisposeListener(this);
		
		if (mGrabFocus == true)
			addKeyListener(this);
		
		//Register the paint listener
		addPaintListener( new PaintListener() {
		    public void paintControl(PaintEvent e) {
			paintCanvas(e.gc);
		    }
		} );
	}

    /*
     * Set the scene graph for the canvas
     *
     * @param inScene - The ViSceneSWT for the view graph
     */
    public void setScene(ViScene inScene)
	{
		// Any other scene type throws ClassCastException here. The scene gets a back-reference to
		// this canvas.
		mScene = (ViSceneSWT)inScene;
		
		mScene.setCanvas(this);
	}
    
    public ViScene getScene()
	{
	return (ViScene)mScene;
	}
    
    /**
     * Paints the scene to the canvas through the back buffer
     * @param gc
     */
    protected void paintCanvas(GC gc)
	{
	mIsPainting = true;
	
	//Perform any resize operations
	mClientArea = getClientArea();
	
	// did the size change?
	if( mClientArea.width != mFrame.size.width || mClientArea.height != mFrame.size.height )
		{
		// keep the frame up-to-date with the client area
		mFrame.size.width = (double)mClientArea.width;
		// The scene frame is updated before redraw. Both buffers are recreated at least 1x1
		// because SWT rejects zero-sized images, and their old contents are lost.
		mFrame.size.height = (double)mClientArea.height;
		
		// update the scene bounds
		mScene.setFrame(mFrame);

		// release the first buffer
		mBuffer1.dispose();
		
		// create a new buffer, don't ever let buffers have an invalid null size 
		mBuffer1 = new Image(gc.getDevice(), Math.max(1, mClientArea.width), Math.max(1, mClientArea.height));
		
		// now the second
		mBuffer2.dispose();

	    // create a new buffer, same as the first
	    mBuffer2 = new Image(gc.getDevice(), Math.max(1, mClientArea.width), Math.max(1, mClientArea.height));
		}

	//Update the back buffer
	GC tGc = backBuffer();
	
	//Draw the scene
	mScene.redraw(tGc);
	
	//Do the blit
	swapBuffers(gc);
	
	// Each paint opens a fresh GC on the buffer image, and it must be freed here.
	tGc.dispose();
	
	mIsPainting = false;
	}
    
    /**
     * Return a GC we can draw to
     * @return
     */
    private GC backBuffer()
    {
	GC tempGc;
	
	// The last shown frame is copied into the back buffer first, so views that skip drawing still
	// appear in the output.
	if( mBufferId == 0)
		{
	    	tempGc = new GC(mBuffer1);
		tempGc.drawImage(mBuffer2, 0, 0);
		}
	else
	{
	    	tempGc = new GC(mBuffer2);
		tempGc.drawImage(mBuffer1, 0, 0);
	}
	
	return tempGc;
    }
    
    /**
     * Swap our buffers on screen
     */
    private void swapBuffers(GC gc)
    {
	// The id flips only after the blit, so the next paint draws into the other image and copies
	// this one.
	if( mBufferId == 0)
	    {
		gc.drawImage(mBuffer1, 0, 0);
		mBufferId = 1;
	    }
	else
	    {
		gc.drawImage(mBuffer2, 0, 0);
		mBufferId = 0;
	    }
    }

	public void mouseDown(MouseEvent event)
	{
		// if requested, grab the keyboard focus
		if( mGrabFocus )
			setFocus();

		// grab the mouse
		setCapture(true);
		// mScene is used without a null check, so setScene must come before any input.
		mScene.mouseDown(event);
	}
	public void mouseMove(MouseEvent event)
		{
		mScene.mouseMove(event);
		}
	public void mouseUp(MouseEvent event)
		{
		// release the mouse
		setCapture(false);
		
		mScene.mouseUp(event);
		}
	public void mouseDoubleClick(MouseEvent event)
		{ 
		mScene.mouseDoubleClick(event);
		}
	public void mouseScrolled(MouseEvent event)
		{
		mScene.mouseScrolled(event);
		}
	public void keyPressed(KeyEvent e)
		{
		mScene.keyPress(e);
		}

	public void keyReleased(KeyEvent e)
		{
		mScene.keyRelease(e);
		}

	/**
	 * return a Point implemented with a ViPoint
	 * @see org.eclipse.swt.widgets.Control#toDisplay(org.eclipse.swt.graphics.Point)
	 */
	public ViPoint toDisplay(ViPoint point)
		{
		// conert to Point, argument
		Point p = super.toDisplay(new Point((int)point.x, (int)point.y));
		
		// result is returned in p, now convert to ViPoint
		return new ViPoint(p);
		}
	
	public void setCursorType(int cursorType)
	{
	    // cursorType is an SWT cursor constant. The display owns system cursors, so they are not
	    // disposed here.
	    setCursor( mOwner.getDisplay().getSystemCursor(cursorType) );
	}
	
	public Composite getOwner()
		{
		return mOwner;
		}

	public ViRect getFrame()
	    {
		return mFrame;
	    }
	
	public int getDefinedWidth()         
	{
	    return mWidth;
	}
	
	public void setDefinedWidth(int value)
	{
	    mWidth = value;
	}
	
	public int getDefinedHeight()
	{
	    return mHeight;
	}
	
	public void setDefinedHeight(int value)
	{
	    mHeight = value;
	}
	
	public boolean isPainting()
	{
	    return mIsPainting;
	}
	
	
    /**
     * Dispose our resources
     */
    public void widgetDisposed(DisposeEvent event)
	{
	    if (mScene != null)
		{
		    // The scene is disposed before the buffers. mBuffer2 is freed under mBuffer1's check
		    // because the two are always allocated together.
		    mScene.dispose();
		    mScene = null;
		}

	    if (mBuffer1 != null)
		{
		    mBuffer1.dispose();
		    mBuffer1 = null;

		    mBuffer2.dispose();
		    mBuffer2 = null;
		}

	    mOwner = null;
	}

    @Override
    public Point computeSize(int wHint, int hHint, boolean changed)
    {
	int w = 0;
	// The default of -1 falls through to the hint, or to the inherited size when the hint is SWT.DEFAULT.
	if(mWidth > 0){
	
	    w = mWidth;
	}
	else{
	    w = (wHint != SWT.DEFAULT) ? wHint : super.computeSize(wHint, hHint, changed).x;
	}
	int h = 0;
	if(mHeight > 0){
		
            h = mHeight;
	}
	else{
	    h = (hHint != SWT.DEFAULT) ? hHint : super.computeSize(wHint, hHint, changed).y;
	}
	
	return new Point(w,h);
    }
    
}
