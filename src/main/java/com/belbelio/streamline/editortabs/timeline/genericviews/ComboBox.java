/*
 * Combo box drawn as a white box with a grey border, holding a borderless TextBox and a
 * half-opaque disclosure arrow at its right edge. Each frame change resets the bounds, and
 * setBounds then recomputes the arrow's rectangle and the text box's inset frame. A primary click
 * on the arrow focuses the text box and shows or hides its proposal list. Text, the proposal
 * provider, the proposal characters and the modify listeners are all forwarded to the inner text
 * box.
 */
package com.belbelio.streamline.editortabs.timeline.genericviews;

import com.belbelio.streamline.editortabs.timeline.TimelineScene;
import com.belbelio.streamline.model.timeline.VariableContentProposalProvider;
import com.belbelio.streamline.application.StreamlinePlugin;
import com.belbelio.streamline.vision.ViColor;
import com.belbelio.streamline.vision.ViMouseEvent;
import com.belbelio.streamline.vision.ViRect;
import com.belbelio.streamline.vision.ViSpriteAtlas;
import com.belbelio.streamline.vision.ViView;
import com.belbelio.streamline.visionwidgets.ViModifyListener;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;

public class ComboBox extends ViView
{
	private static final int SPRITE_WIDTH = 10;
	private static final int SPRITE_HEIGHT = 10;
	private static final double MARGIN = 4;
	private TextBox mTextBox;
	private ViRect mDisclosureRect;
	private ViSpriteAtlas mSprite;
	private TimelineScene mScene;

	public ComboBox(ViView parentView, ViRect frame, Font font, TimelineScene scene)
	{
		super(parentView);
		mScene = scene;
		
		// The text box is created before init(frame) because the overridden setBounds sets its
		// frame.
		mTextBox = new TextBox(this, getBounds(), font, scene);
		mTextBox.setDrawBorder(false);
		mTextBox.setComboBox(this);
		
		mSprite = new ViSpriteAtlas(StreamlinePlugin.getImage("TimelineSprites.png"), SPRITE_WIDTH, SPRITE_HEIGHT, 0);
		
		init(frame);
		registerForMouseEvents();
	}
	
	@Override
	public void setFrame(ViRect frame)
	{		
		super.setFrame(frame);
		setBounds(getFrame().clone(true, true, false, false));
	}
	
	@Override
	public void setBounds(ViRect bounds)
	{
		super.setBounds(bounds);
		// The arrow is placed 4 px from the right edge and centred vertically. For bounds at x 0
		// with width 100 and height 20, it sits at x 86, y 5.
		mDisclosureRect = new ViRect(
			ViRect.right(getBounds()) - SPRITE_WIDTH - MARGIN, 
			getBounds().size.height / 2 - SPRITE_HEIGHT / 2, 
			SPRITE_WIDTH, 
			SPRITE_HEIGHT);
		
		// The text box is inset 1 px and stops short of the arrow and margin. With width 100 and
		// height 20, it gets width 84 and height 18.
		mTextBox.setFrame(new ViRect(1, 1, getBounds().size.width - mDisclosureRect.size.width - MARGIN - 2, getBounds().size.height - 2));
	}
	
	@Override
	public void mouseClick(ViMouseEvent e)
	{
		// Only primary-button clicks inside the arrow rectangle do anything; clicks on the rest of
		// the view are ignored here.
		if (e.button1() && ViRect.isPointInRect(e.localPoint(), mDisclosureRect))
		{
			mScene.setFocusView(mTextBox);

			if (!mTextBox.isProposalListVisible())
				mTextBox.showContentProposal();
			else
				mTextBox.removeListView();
		}
	}
	
	@Override
	public void mouseMove(ViMouseEvent e)
	{
		setMouseCursor(SWT.CURSOR_ARROW);
	}

	@Override
	public void draw(GC gc, ViRect inRect)
	{
		setBackgroundColor(ViColor.whiteColor(), gc);
		fillRectangle(getBounds(), gc);
		
		setDrawingOpacity(0.5, gc);
		// The arrow sprite is drawn at half opacity, and opacity is set back to 1.0 so the border
		// after it is drawn fully opaque.
		drawImage(gc, mSprite.image(), mSprite.getSpriteSourceRect(9, 0), mDisclosureRect);
		setDrawingOpacity(1.0, gc);
		
		setForegroundColor(ViColor.midGrayColor(), gc);
		setLineWidth(1, gc);
		// Width and height are one pixel short, so the 1 px border stays inside the bounds.
		drawRectangle(new ViRect(getBounds().point.x, 0, getBounds().size.width - 1, getBounds().size.height - 1), gc);
	}
	
	public void setContentProposalProvider(VariableContentProposalProvider provider)
	{
		mTextBox.setContentProposalProvider(provider);
	}
	
	public void useAlphaNumericProposalChars()
	{
		mTextBox.useAlphaNumericProposalChars();
	}
	
	public void setText(String text)
	{
		mTextBox.setText(text);
	}
	
	public String getText()
	{
		return mTextBox.getText();
	}
	
	public void addListener(ViModifyListener listener)
	{
		mTextBox.addListener(listener);
	}
	
	public void removeListener(ViModifyListener listener)
	{
		mTextBox.removeListener(listener);
	}

	public TextBox getTextBox()
	{
		return mTextBox;
	}
}
