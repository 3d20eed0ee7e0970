/*
 * Lays out a row of segmented toolbar buttons that share one action. addButton places each button
 * to the right of the last, sets its edge style and keeps it in mButtons, which dispose walks.
 * defaultSize is worked out from the element hint given to the constructor, not from the buttons
 * actually added.
 */
package com.belbelio.streamline.visionwidgets.toolbar;

import com.belbelio.streamline.vision.ViRect;
import com.belbelio.streamline.vision.ViSize;

import java.util.ArrayList;

import org.eclipse.jface.action.Action;

public class ViToolbarSegmentedContainer extends ViToolbarItem {
    private ArrayList<ViToolbarSegmentedButton> mButtons=new ArrayList<ViToolbarSegmentedButton>();
    /**
     * Expected button count, used only by defaultSize.
     */
    private int mElementsHint=0;
    
    public ViToolbarSegmentedContainer(int alignment,int numElements, Action action) { 
        super(action,alignment);
        mElementsHint=numElements;
    }

    public ViToolbarSegmentedContainer(int alignment,int numElements) {
        super(alignment);
        mElementsHint=numElements;      
    }
    
    @Override
    public void dispose() {
        for(ViToolbarSegmentedButton i:mButtons) {
            i.dispose();
        }
    }
    
    public void addButton(ViToolbarSegmentedButton button) {
        // Given only when the container was built with an action, so every button then triggers
        // that same action.
        if(mAction!=null)
            button.setAction(mAction);
        // First button gets LEFT alone, and every later one gets LEFT|RIGHT. From the third on,
        // the previous last button is reset to MIDDLE, so the first button keeps LEFT.
        int style=ViToolbarSegmentedButton.BUTTON_LEFT;
        if(mButtons.size()>0)
            style|=ViToolbarSegmentedButton.BUTTON_RIGHT;
        if(mButtons.size()>1) /* If it is not the first item, make the previous one non-end */
            mButtons.get(mButtons.size()-1).setStyle(ViToolbarSegmentedButton.BUTTON_MIDDLE);
        button.setStyle(style);
        addSubview(button);
        // x is the button's index times the button width, e.g. the third button (index 2) starts
        // at 2*width, with y always 0.
        button.setUp(new ViRect(mButtons.size()*ViToolbarSegmentedButton.buttonSize().width,0,ViToolbarSegmentedButton.buttonSize().width,ViToolbarSegmentedButton.buttonSize().height));
        mButtons.add(button);
    }

    @Override
    public ViSize defaultSize() {
        ViSize rs=ViToolbarSegmentedButton.buttonSize();
        // With a hint of 3, the width is three button widths, whatever the real count.
        rs.width*=mElementsHint;
        return rs;
    }
}
