/*
 * Gives visual annotation tracks their own handle view type, which adds nothing to HandleView and
 * passes container, frame, scene and title to its constructor.
 */
package com.belbelio.streamline.editortabs.timeline.visualannotation;

import com.belbelio.streamline.editortabs.timeline.TimelineScene;
import com.belbelio.streamline.editortabs.timeline.genericviews.ContainerView;
import com.belbelio.streamline.editortabs.timeline.genericviews.HandleView;
import com.belbelio.streamline.vision.ViRect;

public class VisualAnnotationHandleView extends HandleView {
	public VisualAnnotationHandleView(ContainerView containerView, ViRect frame, TimelineScene scene, String title) {
		super(containerView, frame, scene, title);
	}
}
