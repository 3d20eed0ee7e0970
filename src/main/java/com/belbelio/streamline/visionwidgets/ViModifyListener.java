/*
 * Callback taking a ViEvent; ViButton calls it after each completed click.
 */
package com.belbelio.streamline.visionwidgets;

import java.util.EventListener;

public interface ViModifyListener extends EventListener {

    public void modified(ViEvent event_p);

}
