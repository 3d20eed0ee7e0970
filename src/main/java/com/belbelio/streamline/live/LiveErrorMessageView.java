package com.belbelio.streamline.live;

import com.belbelio.eclipse.toolkit.utility.text.TextFilter;
import com.belbelio.eclipse.toolkit.utility.text.TextMeasurer;
import com.belbelio.streamline.widget.Fonts;
import com.belbelio.streamline.vision.ViColor;
import com.belbelio.streamline.vision.ViRect;
import com.belbelio.streamline.vision.ViView;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;

/**
 * View that displays an error message centered in its bounds.
 */
public class LiveErrorMessageView extends ViView {

	private static final ViColor BACKGROUND_COLOR = ViColor.whiteColor();
	
	private static final ViColor TEXT_COLOR = ViColor.midGrayColor();

	/**
	 * Instantiates a new live error message view.
	 *
	 * @param parentView the parent view
	 * @param frame      the frame
	 * @param message    the message
	 */
	LiveErrorMessageView(ViView parentView, ViRect frame, String message) {
		super(parentView);
		this.setMessage(message);
		init(frame);
	}

	/**
	 * The message text to be displayed.
	 */
	private String mMessage = "";

	/** The rectangle the message text is drawn into. */
	private ViRect mTextRect = new ViRect();

	/* (non-Javadoc)
	 * @see com.belbelio.streamline.vision.ViView#draw(org.eclipse.swt.graphics.GC, com.belbelio.streamline.vision.ViRect)
	 */
	@Override
	public void draw(GC gc, ViRect inRect) {
		// fill the bg
		setBackgroundColor(BACKGROUND_COLOR, gc);
		setForegroundColor(TEXT_COLOR, gc);
		fillRectangle(getBounds(), gc);

		// setup the font
		setFont(Fonts.getNormal(), gc);

		// collect text to get wrapped
		String output = TextFilter.wrap(mMessage,
				(int) getBounds().size.width / TextMeasurer.getMaxCharacterWidth(Fonts.getNormal()));

		// draw the text centered
		drawTextInRect(gc, output, mTextRect, SWT.CENTER, false, true);
	}

	/* (non-Javadoc)
	 * @see com.belbelio.streamline.vision.ViView#setFrame(com.belbelio.streamline.vision.ViRect)
	 */
	@Override
	public void setFrame(ViRect frame) {
		super.setFrame(frame);
		this.setBounds(frame.clone(true, true, false, false));
	}

	/* (non-Javadoc)
	 * @see com.belbelio.streamline.vision.ViView#setBounds(com.belbelio.streamline.vision.ViRect)
	 */
	@Override
	public void setBounds(ViRect bounds) {
		super.setBounds(bounds);
		// The text occupies the middle half horizontally at full height. For example, a width of
		// 400 gives x 100 and width 200.
		mTextRect = new ViRect(getBounds().size.width / 4, 0, getBounds().size.width / 2, getBounds().size.height);
	}

	/**
	 * Gets the message.
	 *
	 * @return the message
	 */
	public String getMessage() {
		return mMessage;
	}

	/**
	 * Sets the message.
	 *
	 * @param value the new message
	 */
	public void setMessage(String value) {
		this.mMessage = value;
	}
}
