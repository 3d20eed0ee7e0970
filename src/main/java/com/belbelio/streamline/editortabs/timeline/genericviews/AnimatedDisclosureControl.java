/*
 * Small animated sprite cut from the timeline sprite sheet at a given vertical offset that puts
 * its tooltip text on the scene while the mouse moves over it and clears it when the mouse leaves;
 * reset returns it to frame 0.
 */
package com.belbelio.streamline.editortabs.timeline.genericviews;

import com.belbelio.streamline.application.StreamlinePlugin;
import com.belbelio.streamline.vision.ViAnimatedSprite;
import com.belbelio.streamline.vision.ViMouseEvent;
import com.belbelio.streamline.vision.ViRect;
import com.belbelio.streamline.vision.ViView;

import org.eclipse.swt.SWT;

public class AnimatedDisclosureControl extends ViAnimatedSprite
{
	private String mTooltip;

	public AnimatedDisclosureControl(ViView hostView, ViRect frame, int yOffset, String tooltip)
	{
		super(hostView, frame, StreamlinePlugin.getImage("TimelineSprites.png"), 10, 10, 0, yOffset, 10);

		mTooltip = tooltip;

		setOffset(3.0, 2.0);
		registerForMouseEvents();
	}
	
	@Override
	protected void mouseMove(ViMouseEvent e)
	{
		setMouseCursor(SWT.CURSOR_ARROW);
		// The tooltip is pushed again on every move, so text changed through setToolTip appears on
		// the next mouse move.
		getScene().setToolTip(mTooltip);
	}

	@Override
	protected void mouseLeave(ViMouseEvent e)
	{
		getScene().setToolTip("");
	}

	public void setToolTip(String string)
	{
		mTooltip = string;
	}

	public void reset()
	{
		setCurrentFrame(0);
	}

}
