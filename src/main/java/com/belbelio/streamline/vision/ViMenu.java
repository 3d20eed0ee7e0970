/*
 * Wraps an SWT pop-up Menu created on the canvas of a scene and registers itself as that menu's
 * listener. When the menu hides, it tells the scene to reset its mouse target; showing does
 * nothing.
 */
package com.belbelio.streamline.vision;

import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.MenuListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Menu;

public class ViMenu implements MenuListener {
    private Menu mMenu;
    private ViScene mScene;
    
    // Initializer
    public ViMenu(ViScene scene) throws Exception {
        super();
        
        mScene = scene;
        ViCanvas canvas = scene.getCanvas();

        // A scene not yet attached to a canvas gives the menu no parent control, so construction
        // fails with an Exception.
        if (canvas != null) {
            mMenu = new Menu(canvas);
            mMenu.addMenuListener(this);
        } else {
          throw new Exception("ViScene is not assigned to a ViCanvas");  
        }
    }
    
    // Accessors
    public Menu getSWTMenu() {
        return mMenu;
    }    
    
    public void setLocation(ViPoint point) {
        // Coordinates are truncated to ints for SWT.
        mMenu.setLocation(new Point((int) point.x, (int) point.y));
    }
    
    public void setVisible(boolean shouldBeVisible) {
        mMenu.setVisible(shouldBeVisible);
    }
    
    // Event Register
    public void menuHidden(MenuEvent menuEvent)	{
        mScene.resetMouseTarget();
    }

    public void menuShown(MenuEvent menuEvent) {
    }    
    
}
