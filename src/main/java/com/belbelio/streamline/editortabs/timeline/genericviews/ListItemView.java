/*
 * Draws one row of a list: its label as plain text, or over a filled highlight in the system
 * selection colors when selected. A primary-button click reports the row to its ListView through
 * itemSelected, and hovering shows the description as the scene tooltip. The selected flag is only
 * stored by setSelection, so whoever changes it also has to cause the redraw.
 */
package com.belbelio.streamline.editortabs.timeline.genericviews;

import com.belbelio.streamline.widget.Colors;
import com.belbelio.streamline.widget.Fonts;
import com.belbelio.streamline.vision.ViColor;
import com.belbelio.streamline.vision.ViMouseEvent;
import com.belbelio.streamline.vision.ViRect;
import com.belbelio.streamline.vision.ViView;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;

public class ListItemView extends ViView {

    private ListView mListView;
    
    private String mLabel;
    
    private String mDescription;
    
    private ViColor mBackgroundSelectionColor;
    
    private ViColor mForegroundSelectionColor;
    
    private boolean mSelected = false;
    
    public ListItemView(ViView parentView, ViRect frame, ListView listView, String label, String description) {
        super(parentView);
        
        mListView = listView;
        mLabel = label;
        mDescription = description;
        // System selection colors are read once, at construction.
        mBackgroundSelectionColor = new ViColor(Colors.getSystemSelection(true));
        mForegroundSelectionColor = new ViColor(Colors.getSystemText(true));
        
        init(frame);
        
        setTakeFocus(false);
        registerForMouseEvents();
    }
    

    @Override
    public void draw(GC gc, ViRect inRect) {
        
        // An unselected row draws black text with no fill; a selected one fills its whole bounds
        // first.
        if(mSelected == false) {
            setForegroundColor(ViColor.blackColor(), gc);
        }
        else {
            setForegroundColor(mForegroundSelectionColor, gc);
            setBackgroundColor(mBackgroundSelectionColor, gc);
            
            fillRectangle(getBounds(), gc);
        }
        
        setFont(Fonts.getNormal(), gc);
        
        // Only the label is drawn; the description appears only as the tooltip.
        drawStringInRect(gc, mLabel, getBounds(), SWT.LEFT, true, false);
    }
    
    
    @Override
    public void setFrame(ViRect frame) {
        super.setFrame(frame);
        
        setBounds(frame.clone(true, true, false, false));
    }
    
    
    public boolean isSelected() {
        return mSelected;
    }
    
    
    public void setSelection(boolean value) {
        
        // Only stores the flag and requests no redraw, unlike HandleView.setSelected.
        mSelected = value;
        
    }
    
    
    public String getLabel() {
        return mLabel;
    }
    
    
    public void setLabel(String value) {
        mLabel = value;
    }


    public String getDescription() {
        return mDescription;
    }
    
    
    public void setDescription(String value) {
        mDescription = value;
    }
    
    
    @Override
    public void mouseClick(ViMouseEvent event) {
        // Only the primary button reports the click; the ListView decides what selection follows.
        if(event.button1() == true) {
            mListView.itemSelected(this);
        }
    }
    
    
    @Override
    public void mouseMove(ViMouseEvent event) {
        setMouseCursor(SWT.CURSOR_ARROW);

        // The tooltip is set, and cleared on leave, only when the label is non-null.
        if(getLabel() != null) {
            getScene().setToolTip(getDescription());
        }
    }
    
    
    @Override
    public void mouseLeave(ViMouseEvent event) {
        if(getLabel() != null) {
            getScene().setToolTip("");
        }
    }
    
}
