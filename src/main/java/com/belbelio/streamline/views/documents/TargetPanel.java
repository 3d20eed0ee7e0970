/*
 * Shows one labeled text field for the target host inside a titled group, kept in step with the
 * owner's session. initializeContent copies the session's target address into the field. Each edit
 * to the field is written back to the session through the owner, and the document is marked dirty.
 * The mSyncAllowed flag is the state that gates this write-back, and focusing the field selects
 * its text.
 */
package com.belbelio.streamline.views.documents;

import com.belbelio.eclipse.toolkit.utility.text.TextFilter;
import com.belbelio.streamline.databrowser.TargetAddressString;
import com.belbelio.streamline.model.session.Session;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Widget;

/**
 * Configuration panel shown for remote capture over the network
 */
public class TargetPanel extends Composite implements ModifyListener, FocusListener {

    private SessionOwner mOwner;
    
    private Text mTargetAddress;
  
    /**
     * Gates modifyText's write-back; it is cleared while the panel itself sets the field's text,
     * so loading a session does not mark the document dirty.
     */
    private boolean mSyncAllowed = true;
    
    public TargetPanel(Composite parent, SessionOwner owner) {
        super(parent, SWT.NONE);
        
        GridLayoutFactory.fillDefaults().applyTo(this);
        
        mOwner = owner;
        
        Group group = new Group(this, SWT.SHADOW_NONE);
        group.setText(TargetPanel_LS.TARGET_SETTINGS);
        GridLayoutFactory.swtDefaults().numColumns(2).applyTo(group);
        GridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).applyTo(group);
      
        createLabel(group, TargetPanel_LS.TARGET_HOST, TargetPanel_LS.TARGET_HOST_TOOLTIP);
        mTargetAddress = createField(group, TargetPanel_LS.TARGET_HOST_TOOLTIP);
    }
    
    /**
     * Initialize the panel's content
     */
    public void initializeContent() {
        // Saves and restores the earlier flag value rather than forcing it to true, so a nested
        // call keeps an outer suppression; the finally block restores it even if the session
        // lookup throws.
        boolean state = mSyncAllowed;
        mSyncAllowed = false;
        
        try {
            // setText fires modifyText at once, which without the cleared flag would write the
            // same address back and mark the document dirty.
            mTargetAddress.setText(mOwner.getSession().getTargetAddress().toString());
        }
        finally {
            mSyncAllowed = state;
        }
    }
    
    private Label createLabel(Composite parent, String name, String tooltip) {
        Label label = new Label(parent, SWT.RIGHT);
        label.setText(name);
        label.setToolTipText(TextFilter.filterForToolTip(tooltip));
        GridDataFactory.swtDefaults().align(SWT.RIGHT, SWT.CENTER).applyTo(label);
        
        return label;
    }
    
    private Text createField(Composite parent, String tooltip) {
        Text text = new Text(parent, SWT.SINGLE | SWT.BORDER | SWT.LEFT);
        text.setToolTipText(TextFilter.filterForToolTip(tooltip));
        // The panel is its own listener, so every keystroke in the field goes through modifyText.
        text.addModifyListener(this);
        text.addFocusListener(this);
        GridDataFactory.swtDefaults().minSize(50, SWT.DEFAULT).align(SWT.FILL, SWT.CENTER).grab(true, false).applyTo(text);
        
        return text;
    }

    /**
     * @return an error message text if the panel's content is invalid, otherwise null
     */
    public String checkValidity() {
        // Always returns null, so any host text is accepted.
        return null;
    }
    
    @Override
    public void focusGained(FocusEvent e) {
        Widget w = e.widget;
        
        // Selecting all text on focus lets new typing replace the whole address.
        if (w instanceof Text) {
            ((Text) w).selectAll();
        }
    }

    @Override
    public void focusLost(FocusEvent e) {}

    @Override
    public void modifyText(ModifyEvent e) {
        
        /*
         * Auto-save the session properties to the document when modified
         */
        
        if (mSyncAllowed) {
            Session session = mOwner.getSession();
          
            // A new TargetAddressString is built from the raw text on every change, so partial
            // input is stored exactly as typed.
            session.setTargetAddress(new TargetAddressString(mTargetAddress.getText()));
           
            mOwner.markDirty();
        }
    }

}
