/*
 * Declares one callback that receives a ViEvent describing a click.
 */
package com.belbelio.streamline.visionwidgets;

import java.util.EventListener;

public interface ViClickListener extends EventListener {

    public void clicked(ViEvent event_p);

}
