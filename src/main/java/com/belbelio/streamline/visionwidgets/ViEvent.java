package com.belbelio.streamline.visionwidgets;

import com.belbelio.streamline.vision.ViEventObject;
import com.belbelio.streamline.vision.ViView;

import java.util.EventObject;

/**
 * Event raised by widgets, event objects and views.
 */
public class ViEvent extends EventObject {

    /**
     * The widget that the event occurred on.
     */
    public ViWidget widget;

    /**
     * The event object that the event occurred on.
     */
    public ViEventObject eventObject;

    /**
     * The view that the event occurred on.
     */
    public ViView view;

    /**
     * Create the event with the widget that caused the event and assign it to
     * the source ivar.
     * 
     * @param object The object that the event occurred on.
     */
    public ViEvent(ViWidget object) {
        // Only widget is set. eventObject and view stay null, so receivers can tell the source
        // kind by the non-null field. EventObject rejects a null source with
        // IllegalArgumentException.
        super(object);

        // save widget
        widget = object;
    }

    /**
     * Create the event with the event object that caused the event and assign
     * it to the source ivar.
     * 
     * @param object The object that the event occurred on.
     */
    public ViEvent(ViEventObject object) {
        // Only eventObject is set; widget and view stay null.
        super(object);

        // save event object
        eventObject = object;
    }

    /**
     * Create the event with the view that caused the event and assign it to the
     * source ivar.
     * 
     * @param object The view that the event occurred on.
     */
    public ViEvent(ViView object) {
        // Only view is set; widget and eventObject stay null.
        super(object);

        // save view
        view = object;
    }

}
