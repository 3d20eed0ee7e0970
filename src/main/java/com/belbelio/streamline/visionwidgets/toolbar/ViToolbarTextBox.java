/*
 * Wraps an SWT Text control as a toolbar item. The control is made lazily on the scene's canvas
 * the first time any method that needs it runs while a scene is set. Before that, its methods do
 * nothing and getText returns null. Text edits reach the control's ModifyListener, here
 * modifyText, and are passed on as ViEvents to the listeners in mModifyListeners. Layout calls
 * keep the native control over the item's translated and scaled bounds.
 */
package com.belbelio.streamline.visionwidgets.toolbar;

import com.belbelio.streamline.vision.ViColor;
import com.belbelio.streamline.vision.ViRect;
import com.belbelio.streamline.vision.ViSize;
import com.belbelio.streamline.visionwidgets.ViEvent;
import com.belbelio.streamline.visionwidgets.ViModifyListener;

import java.util.Vector;

import org.eclipse.jface.action.Action;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.widgets.Text;

public class ViToolbarTextBox extends ViToolbarItem implements ModifyListener {
    private Text mText;
    /**
     * Minimum width and height reported by defaultSize; the height may grow once the control
     * exists.
     */
    private double mMinWidth,mMinHeight;
    private Vector<ViModifyListener> mModifyListeners=new Vector<ViModifyListener>();
    /**
     * SWT style bits passed to the Text control when it is made; defaults to a bordered box.
     */
    private int mStyle=SWT.BORDER;
    
    private static final double DEFAULT_MIN_WIDTH=50.;
    private static final double DEFAULT_MIN_HEIGHT=20.;
    
    public ViToolbarTextBox() {
        super();
        mMinWidth=DEFAULT_MIN_WIDTH;
        mMinHeight=DEFAULT_MIN_HEIGHT;
    }
    public ViToolbarTextBox(int alignment) {
        super(alignment);
        mMinWidth=DEFAULT_MIN_WIDTH;
        mMinHeight=DEFAULT_MIN_HEIGHT;
    }
    public ViToolbarTextBox(int alignment, int SWTstyle) {
        super(alignment);
        mMinWidth=DEFAULT_MIN_WIDTH;
        mMinHeight=DEFAULT_MIN_HEIGHT;
        mStyle=SWTstyle;
    }
    public ViToolbarTextBox(Action action) {
        super(action);
        mMinWidth=DEFAULT_MIN_WIDTH;
        mMinHeight=DEFAULT_MIN_HEIGHT;
    }
    public ViToolbarTextBox(Action action, int SWTstyle) {
        super(action);
        mMinWidth=DEFAULT_MIN_WIDTH;
        mMinHeight=DEFAULT_MIN_HEIGHT;
        mStyle=SWTstyle;
    }
    public ViToolbarTextBox(Action action, int alignment, int SWTstyle) {
        super(action,alignment);
        mMinWidth=DEFAULT_MIN_WIDTH;
        mMinHeight=DEFAULT_MIN_HEIGHT;
        mStyle=SWTstyle;        
    }
    
    
    
    @Override
    public void dispose() {
        if(mText!=null) {
            mText.dispose();
            mText=null;
        }
        // Listeners are dropped, so the listener methods must not be used after dispose.
        mModifyListeners=null;
        super.dispose();
    }
    
    public Text getTextControl() { return mText; }

    /**
     * Makes the control only once, and only with a scene, so it can be called on every access. The
     * tooltip stored earlier is applied here. The height becomes the larger of 20 and the
     * control's preferred height at the minimum width.
     */
    private void setUpSWTText() {
        if(mText==null && getScene()!=null) {
            mText=new Text(getScene().getCanvas(),mStyle);
            mText.addModifyListener(this);
            mText.setToolTipText(mTooltip);
            mMinHeight=Math.max(DEFAULT_MIN_HEIGHT,mText.computeSize((int) mMinWidth,SWT.DEFAULT).y);
        }
    }
    
    @Override public void applyCursor() {
        setMouseCursor(SWT.CURSOR_IBEAM);
    }
    
    @Override
    public void draw(GC gc,ViRect inRect) {
    	// Drawing is left to the native control; this only makes sure it exists.
    	setUpSWTText();
    }
    
    public void setMinWidth(double value) { mMinWidth=value; }
    
    @Override
    public void setFrame(ViRect frame) {
        super.setFrame(frame);
        // Hands bounds built from the frame's clone to setBounds, so the native control follows
        // frame changes.
        setBounds(frame.clone(true,true,false,false));
    }
    @Override
    public void setBounds(ViRect bounds) {
        super.setBounds(bounds);
        setUpSWTText();
        if(mText!=null) {
            // Origin (0,0) goes through translateX/translateY and the size through scaleX/scaleY,
            // then is cut to int pixels for SWT.
            mText.setBounds((int)translateX(0),(int)translateY(0),(int)scaleX(bounds.size.width),(int)scaleY(bounds.size.height));
        }
    }
    
    @Override
    public ViSize defaultSize() { return new ViSize(mMinWidth,mMinHeight); }
    
    @Override
    public void setTooltip(String value) {
        // Stored via super first so that a control made later still gets the tooltip.
        super.setTooltip(value);
        setUpSWTText();
        if(mText!=null) {
            mText.setToolTipText(value);
        }
    }
    public void setText(String value) {
        setUpSWTText();
        if(mText!=null) {
            mText.setText(value);
        }
    }
    public String getText() {
    	setUpSWTText();
    	if(mText!=null)
    		return mText.getText();
    	else
    		return null;
    }
    public void selectAll() {
        setUpSWTText();
        if(mText!=null) {
            mText.selectAll();
        }
    }
    public void copy() {
        setUpSWTText();
        if(mText!=null) {
            mText.copy();
        }
    }
    public void setFocus() {
        setUpSWTText();
        if(mText!=null) {
            mText.setFocus();
        }
    }
    public void setWatermark(String value) {
        setUpSWTText();
        if(mText!=null) {
            mText.setMessage(value);
        }        
    }
    
    public void setTextColor(ViColor color) {
        mText.setForeground(new Color(getScene().getCanvas().getDisplay(),color.red8(),color.green8(),color.blue8()));
    }
    
    @Override
    public void modifyText(ModifyEvent e) {
        // One ViEvent with this item as source is sent to each registered listener in turn.
        ViEvent event=new ViEvent(this);
        for(ViModifyListener i:mModifyListeners) { i.modified(event); }
    }
    
    public void addModifyListener(ViModifyListener listener) {
        mModifyListeners.addElement(listener);
        
    }
    public void removeModifyListener(ViModifyListener listener) {
        mModifyListeners.removeElement(listener);
    }
}
