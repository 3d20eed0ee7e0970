/*
 * Keeps one lazily created shared director that tracks the scenes currently loaded into canvases.
 * loadSceneIntoCanvas swaps a canvas's scene, dropping and disposing the old one, then links the
 * new scene to the director and to the canvas frame.
 */
package com.belbelio.streamline.vision;

import java.util.ArrayList;

public class ViDirector {
    // Singleton
    private static ViDirector instance = null;
    
    public static ViDirector getInstance() {
        if (instance == null) {
            instance = new ViDirector();
        }
        
        return instance;
    }    

    // Variables
    private ArrayList<ViScene> mScenes;		

    // Constructor
    protected ViDirector() {
        super();

        mScenes = new ArrayList<ViScene>();
    }
    
    // Methods
    public void loadSceneIntoCanvas(ViScene scene, ViCanvas canvas, boolean hasTransition) {
        // Only the no-transition path is handled; with hasTransition true the call changes
        // nothing.
        if (!hasTransition) {
            if ((canvas.getScene() != null) && (canvas.getScene() != scene)) {
                (mScenes).remove(canvas.getScene());

                canvas.getScene().dispose();
            }
                    
            // Reloading the scene already on the canvas does not add it to the list a second time.
            if (canvas.getScene() != scene) {
                (mScenes).add(scene);
            }

            canvas.setScene(scene);
            scene.setDirector(this);

            scene.setFrame(canvas.mFrame);
        }
    }


    public ArrayList<ViScene> getScenes() {
        return this.mScenes;
    }

    public void removeScene(ViScene scene) {
  	    (mScenes).remove(scene);
    }    
}
