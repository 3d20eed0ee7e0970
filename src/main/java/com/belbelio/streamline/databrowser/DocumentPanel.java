/*
 * Draws one capture as a row in a documents list: a coloured status stripe, a disclosure arrow,
 * the title, optional detail lines, a progress bar, and stop/discard and refresh buttons.
 * paintControl records the button hit rectangles, and the mouse handlers test against them, so a
 * click can only map to a button after a paint has placed it. A press on a button sets pressed
 * flags, mouseMove keeps the pressed image in step with the pointer, and mouseUp acts only if the
 * release lands in the same rectangle; every other click goes to the owning DocumentsView. The
 * panel is its capture's progress monitor, and while progress is unknown it reschedules run()
 * every 100 ms to animate a busy bar.
 */
package com.belbelio.streamline.databrowser;

import com.belbelio.streamline.application.StreamlineImages;
import com.belbelio.streamline.application.StreamlinePlugin;
import com.belbelio.streamline.common.report.model.ResolutionMode;
import com.belbelio.streamline.common.utility.Task;
import com.belbelio.streamline.gcwrapper.GC;
import com.belbelio.streamline.hacks.ControlHacks;
import com.belbelio.streamline.model.session.SampleRate;
import com.belbelio.streamline.utility.text.TextDrawing;
import com.belbelio.streamline.widget.Colors;
import com.belbelio.streamline.widget.FontInfo;
import com.belbelio.streamline.widget.Fonts;
import com.belbelio.streamline.widget.SafeUpdate;

import java.text.DateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.MouseTrackListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;

public class DocumentPanel extends Composite
		implements Runnable, IProgressMonitor, MouseListener, MouseMoveListener, MouseTrackListener, KeyListener, PaintListener
{
	// Status colors
	private static final int STATUS_WIDTH = 5;
	private static final int STATUS_DIVIDER_WIDTH = 1;
	/**
	 * paintControl picks ready when a report exists, needs-analysis for placeholders or captures
	 * without a report, and error for invalid captures.
	 */
	private static final Color STATUS_READY_COLOR = Colors.create(69, 201, 238);
	private static final Color STATUS_NEEDS_ANALYSIS_COLOR = Colors.create(0xFF, 0xC6, 0x0C);
	private static final Color STATUS_ERROR_COLOR = Colors.create(0xFF, 0x64, 0x3A);
	
	// Progress colors
	private static final int PROGRESS_HEIGHT = 5;
	private static final Color PROGRESS_FILL_TOP_COLOR = Colors.create(0x80, 0x96, 0xB2);
	private static final Color PROGRESS_FILL_BOTTOM_COLOR = Colors.create(0x4D, 0x63, 0x7F);
	private static final Color PROGRESS_TOP_COLOR = Colors.create(0xE0, 0xE0, 0xE0);
	private static final Color PROGRESS_BOTTOM_COLOR = Colors.create(0xF0, 0xF0, 0xF0);
	
	// Divider color
	private static final Color DIVIDER_COLOR = Colors.isDarkModeUI() ?
			Colors.darken(Colors.getWidgetBackground(), 40) : PROGRESS_BOTTOM_COLOR;

	// Margins and gaps
	private static final int VMARGIN = 6;
	private static final int HMARGIN = 8;
	private static final int HGAP = 4;
	/**
	 * Each hit rectangle grows by this on every side, e.g. a 16 px icon gets a 20 px square.
	 */
	private static final int BUTTON_HIT_SLOP = 2;
	
	private DocumentsView mOwner;
	@NonNull ICapture mDocument;
	/**
	 * These start empty so no click matches a button before the first paint; paint zeroes them
	 * again whenever the button is not shown.
	 */
	private Rectangle mDisclosureHitArea = new Rectangle(0, 0, 0, 0);
	private Rectangle mStopHitArea = new Rectangle(0, 0, 0, 0);
	private Rectangle mOptionsHitArea = new Rectangle(0, 0, 0, 0);
	
	/**
	 * The plain click flags record a press that started inside a button; the DownClick flags
	 * record whether the pointer is over that button right now, which selects the pressed image.
	 */
	private boolean mExpanded;
	private boolean mInDisclosureClick;
	private boolean mInOptionsClick;
	private boolean mInOptionsDownClick;
	private boolean mInStopClick;
	private boolean mInStopDownClick;
	
	/**
	 * Base tooltip plus any expanded detail lines, rebuilt on each paint; shown whenever the
	 * pointer is not over a button.
	 */
	private String mToolTip;

	/**
	 * Declaration order is both the drawing order and the measuring order; a line whose text is
	 * empty is skipped in both.
	 */
	private enum Lines
	{
		DURATION_CREATION_DATE,
		VERSION,
		TARGET_DESCRIPTION,
		RESOLUTION_EBS_SAMPLE_RATE,
		PATH;
	}
	
	/**
	 * Collapsed height with no progress bar; it is 1 px less than computeSize, which also counts
	 * the bottom divider.
	 */
	public static final int getTypicalHeight()
	{
		int margin = VMARGIN;
		return margin + FontInfo.get(Fonts.getNormal()).getHeight() + margin;
	}
	
	public DocumentPanel(DocumentsView owner, Composite parent, @NonNull ICapture document, boolean expanded)
	{
		// Double buffering keeps the 100 ms busy-bar repaints from drawing in visible steps.
		super(parent, SWT.DOUBLE_BUFFERED);
		mOwner = owner;
		mDocument = document;
		mExpanded = expanded;
		
		GridDataFactory.fillDefaults().grab(true, false).applyTo(this);
		ControlHacks.setBackground(this, Colors.getWidgetBackground());
		mToolTip = mDocument.toString();
		// Registering here routes the capture's updates to progressUpdated.
		mDocument.setProgressMonitor(this);

		// Invalid captures show their reason, or the generic bad-data text when the reason is null
		// or empty.
		if (!mDocument.isValid())
		{
			mToolTip = mDocument.getInvalidReason();
			if ((mToolTip == null) || (mToolTip.isEmpty()))
			{
				mToolTip = DocumentsMessages.BAD_DATA;
			}
		}
		setToolTipText(mToolTip);
		addMouseListener(this);
		addMouseMoveListener(this);
		addMouseTrackListener(this);
		addKeyListener(this);
		addPaintListener(this);
		mOwner.createContextMenu(this);
		
		// Set the background of the scroller to match the panels.
		ControlHacks.setBackground(mOwner.mScroller, Colors.getWidgetBackground());
	}

	/**
	 * Hints are ignored. Width is the title width (or the widest detail line when expanded) plus
	 * fixed chrome; height is e.g. 6 + 15 + 6 = 27 for a 15 px font, plus 12 per non-empty small
	 * line, plus 5 while in progress, plus 1 for the divider.
	 */
	@Override
	public Point computeSize(int wHint, int hHint, boolean changed)
	{
		FontInfo fontInfo = FontInfo.get(Fonts.getNormal());
		int width = fontInfo.getWidth(mDocument.toString());
		int height = VMARGIN + fontInfo.getHeight() + VMARGIN;
		
		if (mExpanded)
		{
			fontInfo = FontInfo.get(Fonts.getSmall());
			int smallFontHeight = fontInfo.getHeight();

			for (Lines line : Lines.values())
			{
				String text = getExpandedLine(line);
				if (!text.isEmpty())
				{
					height += smallFontHeight;
					width = Math.max(width, fontInfo.getWidth(text));
				}
			}
			// Leading is added once for the whole block, not per line.
			height += fontInfo.getLeading();
		}
		
		if (mDocument.isInProgress())
		{
			height += PROGRESS_HEIGHT;
		}
	
		width += STATUS_WIDTH + STATUS_DIVIDER_WIDTH + HMARGIN + StreamlinePlugin.getImage(StreamlineImages.DISCLOSURE_UP).getBounds().width + HMARGIN;
		// Room for the refresh icon is always reserved, even when paint does not draw it.
		width += HGAP + StreamlinePlugin.getImage("Refresh.png").getBounds().width + HMARGIN; //$NON-NLS-1$
		return new Point(width, height + STATUS_DIVIDER_WIDTH);
	}
	
	public ICapture getDocument()
	{
		return mDocument;
	}

	/**
	 * Shows another copy of the same capture folder, and hears its progress.
	 */
	public void setDocument(@NonNull ICapture document)
	{
		mDocument = document;
		mDocument.setProgressMonitor(this);
		redraw();
	}

	public DocumentsView getOwner()
	{
		return mOwner;
	}
	
	public boolean isExpanded()
	{
	    return mExpanded;
	}

	@Override
	public void keyPressed(KeyEvent event)
	{
        mOwner.handleKeyDown(event);
	}
	
	@Override
	public void keyReleased(KeyEvent event)
	{
	}

	public void mouseDoubleClick(MouseEvent event)
	{
		// Placeholders and clicks on a button never open the capture.
		boolean placeHolder = mDocument instanceof ILiveCapture && ((ILiveCapture)mDocument).isPlaceholder();
		if ((event.button == 1) &&
			(!placeHolder) &&
			(!inAnyHitArea(event.x, event.y)))
		{
			DocumentsView.open(mDocument);
		}
	}

	/**
	 * Options is checked first and only when not in progress, then stop, then disclosure; anything
	 * else is the owner's. Disclosure has no pressed image, so it needs no redraw.
	 */
	public void mouseDown(MouseEvent event)
	{
		if ((event.button == 1) && mOptionsHitArea.contains(event.x, event.y) && !mDocument.isInProgress())
		{
			mInOptionsClick = true;
			mInOptionsDownClick = true;
			redraw();
		}
		else if ((event.button == 1) && mStopHitArea.contains(event.x, event.y))
		{
			mInStopClick = true;
			mInStopDownClick = true;
			redraw();
		}
		else if ((event.button == 1) && mDisclosureHitArea.contains(event.x, event.y))
		{
			mInDisclosureClick = true;
		}
		else
		{
			mOwner.handleMouseDown(event, mDocument);
		}
	}

	public void mouseEnter(MouseEvent event)
	{
		updateCursorAndTooltipForLocation(event.x, event.y);
	}
	
	public void mouseExit(MouseEvent event)
	{
	}
	
	public void mouseHover(MouseEvent event)
	{
		updateCursorAndTooltipForLocation(event.x, event.y);
	}

	public void mouseMove(MouseEvent event)
	{
		updateCursorAndTooltipForLocation(event.x, event.y);
		// The pressed image may need to change as the pointer enters or leaves the button.
		if (mInOptionsClick || mInStopClick)
		{
			redraw();
		}
	}

	public void mouseUp(MouseEvent event)
	{
		// Flags are copied and cleared before acting, so the repaint shows normal images whatever
		// the action does.
		boolean inOptionsClick = mInOptionsClick;
		boolean inStopClick = mInStopClick;
		mInOptionsClick = false;
		mInOptionsDownClick = false;
		mInStopClick = false;
		mInStopDownClick = false;
		redraw();
		if ((event.button == 1) && inOptionsClick && !mDocument.isInProgress())
		{
			// Releasing outside the rectangle cancels the click.
			if (mOptionsHitArea.contains(event.x, event.y))
			{
				DocumentsView.analyze(mDocument);
			}
		}
		else if ((event.button == 1) && inStopClick)
		{
			if (mStopHitArea.contains(event.x, event.y))
			{
				mDocument.stop(false);
				stopped();
			}
		}
		else if ((event.button == 1) && mInDisclosureClick)
		{
			if (mDisclosureHitArea.contains(event.x, event.y))
			{
				// Toggling changes the preferred height, so the parent is packed, and the cursor
				// is rechecked because the buttons have moved.
				mExpanded = !mExpanded;
				SafeUpdate.pack(getParent());
				updateCursorAndTooltipForLocation(event.x, event.y);
                mOwner.adjustActions();
			}
		}
		else
		{
			mOwner.handleMouseUp();
		}
		// Cleared last because the branch chain above reads it.
		mInDisclosureClick = false;
	}

	@Override
	public void paintControl(PaintEvent event)
	{
		GC gc = new GC(event.gc);
		
		int maxValue;
		Rectangle clientArea = getClientArea();
		boolean isSelected = mOwner.isSelected(mDocument);
		gc.setBackground(isSelected ? Colors.getSelection(true) : getBackground());
		gc.fillRectangle(clientArea);

		boolean placeHolder = mDocument instanceof ILiveCapture && ((ILiveCapture)mDocument).isPlaceholder();
		Color statusColor;
		if (placeHolder)
		{
			statusColor = STATUS_NEEDS_ANALYSIS_COLOR;
		}
		else if (mDocument.isValid())
		{
			statusColor = mDocument.hasReport(true) ? STATUS_READY_COLOR : STATUS_NEEDS_ANALYSIS_COLOR;
		}
		else
		{
			statusColor = STATUS_ERROR_COLOR;
		}
		gc.setBackground(statusColor);
		gc.fillRectangle(clientArea.x, clientArea.y, STATUS_WIDTH, clientArea.height);
		gc.setForeground(DIVIDER_COLOR);
		gc.drawLine(clientArea.x + STATUS_WIDTH, clientArea.y, clientArea.x + STATUS_WIDTH, clientArea.y + clientArea.height);

		Font font = Fonts.getNormal();
		gc.setFont(font);
		FontInfo fontInfo = FontInfo.get(font);
		// The stop area is cleared on every paint and set again only when the stop/discard button
		// is drawn.
		mStopHitArea.width = 0;
		mStopHitArea.height = 0;
		
		if (mDocument.isInProgress())
		{
			int x = clientArea.x + STATUS_WIDTH + STATUS_DIVIDER_WIDTH;
			int y = clientArea.y + clientArea.height - PROGRESS_HEIGHT;
			int w = clientArea.width - (STATUS_WIDTH + STATUS_DIVIDER_WIDTH);
			
			// Progress is a percentage. E.g. 40 with w = 200 fills 80 px dark and the remaining
			// 120 px light.
			double progress = mDocument.getProgress() / 100.0;
			if (progress > 0)
			{
				maxValue = (int)(progress * w);
				int remainingValue = w - maxValue;
				if (remainingValue > 0)
				{
					gc.setForeground(PROGRESS_TOP_COLOR);
					gc.setBackground(PROGRESS_BOTTOM_COLOR);
					gc.fillGradientRectangle(x + maxValue, y, remainingValue,
											  PROGRESS_HEIGHT, true);
				}
				if (maxValue > 0)
				{
					gc.setForeground(PROGRESS_FILL_TOP_COLOR);
					gc.setBackground(PROGRESS_FILL_BOTTOM_COLOR);
					gc.fillGradientRectangle(x, y, maxValue, PROGRESS_HEIGHT,
											  true);
				}
			}
			else
			{
				// Unknown progress: tile an animated busy bar and redraw periodically.
				Image img = StreamlinePlugin.getImage("BusyBar.png"); //$NON-NLS-1$
				int imgWidth = img.getBounds().width;
				
				// The offset moves 1 px per 20 ms and wraps at the image width, e.g. width 40 at
				// 1000 ms gives 50 % 40 = 10, so tiling starts 10 px left of x and still covers
				// the left edge.
				int startPos = -(int)((System.currentTimeMillis()/20) % imgWidth);
				int pos = x+startPos;
				while (pos < (x + w))
				{
					gc.drawImage(img, pos, y);
					pos += imgWidth;
				}
				
				// Each paint in this state books another run(), so the animation lasts only while
				// progress stays at zero or below.
				Task.scheduleOnUIThread(this, "dp"+hashCode(), 100, TimeUnit.MILLISECONDS); //$NON-NLS-1$
			}
			
			if (mDocument.isStoppable())
			{
				// Live placeholders get a stop button and analyses get a discard button; the
				// tooltip logic makes the same split.
				if (placeHolder) 
				{
					drawStopHitAreaImage(gc, clientArea, fontInfo, mInStopDownClick ? "StopSelected.png" : "Stop.png"); //$NON-NLS-1$ //$NON-NLS-2$
				}
				else
				{
					drawStopHitAreaImage(gc, clientArea, fontInfo, mInStopDownClick ? "DiscardSelected.png" : "Discard.png"); //$NON-NLS-1$ //$NON-NLS-2$
				}
			}
		}
		
		Image icon = StreamlinePlugin.getImage(mExpanded ? StreamlineImages.DISCLOSURE_DOWN : StreamlineImages.DISCLOSURE_UP);
		Rectangle bounds = icon.getBounds();
		mDisclosureHitArea.x = clientArea.x + STATUS_WIDTH + HMARGIN;
		// Centres the icon on the title line; the hit area is then widened by the slop.
		mDisclosureHitArea.y = clientArea.y + VMARGIN + (fontInfo.getHeight() - bounds.height) / 2;
		gc.drawImage(icon, mDisclosureHitArea.x, mDisclosureHitArea.y);
		mDisclosureHitArea.x -= BUTTON_HIT_SLOP;
		mDisclosureHitArea.y -= BUTTON_HIT_SLOP;
		mDisclosureHitArea.width = BUTTON_HIT_SLOP + bounds.width + BUTTON_HIT_SLOP;
		mDisclosureHitArea.height = BUTTON_HIT_SLOP + bounds.height + BUTTON_HIT_SLOP;
		
		int x = clientArea.x + STATUS_WIDTH + STATUS_DIVIDER_WIDTH + HMARGIN + bounds.width + 5;
		Image gearIcon = StreamlinePlugin.getImage(mInOptionsDownClick ? "RefreshSelected.png" : "Refresh.png"); //$NON-NLS-1$ //$NON-NLS-2$
		Rectangle gearBounds = gearIcon.getBounds();
		// maxValue is reused as the width left for text between the disclosure icon and the
		// refresh button.
		maxValue = clientArea.width - (STATUS_WIDTH + STATUS_DIVIDER_WIDTH + HMARGIN + bounds.width + HMARGIN + HGAP + gearBounds.width + HMARGIN);
		gc.setForeground(Colors.getText(isSelected));
		TextDrawing.drawString(gc, TextDrawing.truncateString(font, mDocument.toString(), maxValue, SWT.RIGHT), x, clientArea.y + VMARGIN, SWT.LEFT);
		mToolTip = getBaseToolTip();
		
		mOptionsHitArea.width = 0;
		mOptionsHitArea.height = 0;
		if (mExpanded)
		{
			int y = clientArea.y + VMARGIN + fontInfo.getHeight();
			font = Fonts.getSmall();
			gc.setFont(font);
			fontInfo = FontInfo.get(font);
			for (Lines line : Lines.values())
			{
				String text = getExpandedLine(line);
				if (!text.isEmpty())
				{
					TextDrawing.drawString(gc, TextDrawing.truncateString(font, text, maxValue, SWT.RIGHT), x, y, SWT.LEFT);
					y += fontInfo.getHeight();
					mToolTip += "\n" + text;
				}
			}
			
			// The options area exists only for expanded, valid, non-placeholder captures. It stays
			// set while in progress with the icon hidden, so the handlers also check isInProgress.
			if (!placeHolder && mDocument.isValid())
			{
				mOptionsHitArea.x = clientArea.x + clientArea.width - (gearBounds.width + HMARGIN);
				mOptionsHitArea.y = clientArea.y + clientArea.height - (gearBounds.height + 2 * VMARGIN);
				if (!mDocument.isInProgress())
				{
					gc.drawImage(gearIcon, mOptionsHitArea.x, mOptionsHitArea.y);
				}
				mOptionsHitArea.x -= BUTTON_HIT_SLOP;
				mOptionsHitArea.y -= BUTTON_HIT_SLOP;
				mOptionsHitArea.width = BUTTON_HIT_SLOP + gearBounds.width + BUTTON_HIT_SLOP;
				mOptionsHitArea.height = BUTTON_HIT_SLOP + gearBounds.height + BUTTON_HIT_SLOP;
			}
		}
		
		// x is reused as the y coordinate of the bottom divider line.
		x = clientArea.y + clientArea.height - STATUS_DIVIDER_WIDTH;
		gc.setForeground(DIVIDER_COLOR);
		gc.drawLine(clientArea.x - STATUS_DIVIDER_WIDTH, x, clientArea.x + clientArea.width, x);
	}

	/**
	 * Places the button at the right end of the title row, centred on its text height, and records
	 * its widened hit area.
	 */
	private void drawStopHitAreaImage(GC gc, Rectangle clientArea, FontInfo fontInfo, String imageId) {
		Image icon = StreamlinePlugin.getImage(imageId);
		Rectangle bounds = icon.getBounds();
		mStopHitArea.x = clientArea.x + clientArea.width - (bounds.width + HMARGIN);
		mStopHitArea.y = clientArea.y + VMARGIN + (fontInfo.getHeight() - bounds.height) / 2;
		gc.drawImage(icon, mStopHitArea.x, mStopHitArea.y);
		mStopHitArea.x -= BUTTON_HIT_SLOP;
		mStopHitArea.y -= BUTTON_HIT_SLOP;
		mStopHitArea.width = BUTTON_HIT_SLOP + bounds.width + BUTTON_HIT_SLOP;
		mStopHitArea.height = BUTTON_HIT_SLOP + bounds.height + BUTTON_HIT_SLOP;
	}

	@Override
	public void progressUpdated() {
		// Progress can add or remove the bar, so the owner relays out before the repaint.
		mOwner.reLayout();
		SafeUpdate.redraw(this);
	}

	@Override
	public void run()
	{
		// A scheduled busy-bar run may fire after the panel is disposed.
		if (!isDisposed())
		{
			redraw();
		}
	}
	
	/**
	 * Neither packs nor redraws; the caller must relayout.
	 */
	public void setExpanded(boolean expanded)
	{
		mExpanded = expanded;
	}
	
	public void stopped()
	{
		// Repacking drops the progress bar's height once the work ends.
		if(!isDisposed())
		{
			SafeUpdate.pack(getParent());
		}
	}
	
	/**
	 * Returns an empty string when the line should be omitted.
	 */
	private String getExpandedLine(Lines which)
	{
		StringBuilder buffer = new StringBuilder();
		boolean placeHolder = mDocument instanceof ILiveCapture && ((ILiveCapture)mDocument).isPlaceholder();
		
		switch(which)
		{
			case DURATION_CREATION_DATE:
				if (!placeHolder)
				{
					long time = mDocument.getCreatedOnSeconds();
					// -1 marks an unknown creation time; missing data gets its own message.
					if (time == -1)
					{
						buffer.append(mDocument.isDataMissing() ? DocumentsMessages.DATA_MISSING : DocumentsMessages.UNKNOWN);
					}
					else
					{
						long duration = mDocument.getDurationInTimeUnits();
						com.belbelio.streamline.common.model.@Nullable TimeUnit timeUnit = mDocument.getTimeUnit();
						// The duration prefix appears only when it is positive and a unit is
						// known; the seconds timestamp is scaled to milliseconds for Date.
						if ((duration > 0) && (timeUnit != null))
						{
							buffer.append(timeUnit.formatInBase(duration, 1000.0, com.belbelio.streamline.common.model.TimeUnit.Style.SYMBOL_UNIT, false));
							buffer.append(DocumentsMessages.AT);
						}
						buffer.append(DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM).format(new Date(time * 1000L)));
					}
				}
				break;
				
			case TARGET_DESCRIPTION:
				buffer.append(mDocument.getTargetDescription());
				break;

			case VERSION:
				buffer.append(mDocument.getHumanReadableVersion());
				break;

			case RESOLUTION_EBS_SAMPLE_RATE:
				if (!placeHolder && mDocument.isValid())
				{
					ResolutionMode rmode = mDocument.getResolutionMode();
					if (rmode != null)
					{
						// High resolutions read as microsecond and normal or summary as
						// millisecond; any other mode throws.
						switch (rmode)
						{
							case ULTRAHIGH:
							case HIGH:
								buffer.append(DocumentsMessages.MICROSECOND);
								break;
								
							case NORMAL:
							case SUMMARY:
								buffer.append(DocumentsMessages.MILLISECOND);
								break;
								
							default:
								throw new AssertionError(rmode);
						}
					}

					if (mDocument.usesEBS())
					{
						// Separators go only between pieces, e.g. HIGH with EBS and a non-normal
						// rate gives microsecond, separator, EBS, separator, then the rate text.
						if (buffer.length() > 0)
						{
							buffer.append(DocumentsMessages.SEPARATOR);
						}
						buffer.append(DocumentsMessages.USES_EBS);
					}

					if (mDocument.getSampleRate() != SampleRate.NORMAL)
					{
						if (buffer.length() > 0)
						{
							buffer.append(DocumentsMessages.SEPARATOR);
						}
						buffer.append(DocumentsMessages.SAMPLE_RATE);
						buffer.append(" ");
						buffer.append(mDocument.getSampleRate());
					}
				}
				break;
				
			case PATH:
				// Shows the folder that contains the capture directory.
				buffer.append(mDocument.getApcDirectory().getParent());
				break;
		}
		
		return buffer.toString();
	}
	
	private String getBaseToolTip()
	{
		if (mDocument.isValid())
		{
			return mDocument.toString();
		}
		String reason = mDocument.getInvalidReason();
		return ((reason == null) || reason.isEmpty()) ? DocumentsMessages.BAD_DATA : reason;
	}

	private boolean inAnyHitArea(int x, int y)
	{
		// Options counts only when not in progress, matching mouseDown so the hand cursor never
		// promises a dead button.
		if ((mOptionsHitArea.contains(x, y) && !mDocument.isInProgress()) || 
			mStopHitArea.contains(x, y) || 
			mDisclosureHitArea.contains(x, y))
		{
			return true;
		}
		return false;
	}
	
	private void updateCursorAndTooltipForLocation(int x, int y)
	{
		// We show the hand cursor when inside any of the hit areas.
		setCursor(getDisplay().getSystemCursor(inAnyHitArea(x, y) ? SWT.CURSOR_HAND : SWT.CURSOR_ARROW));
		
		// Pressed images are cleared, then set again only for the button under the pointer while
		// its press is active.
		mInOptionsDownClick = false;
		mInStopDownClick = false;
		String tooltip;
		if (mOptionsHitArea.contains(x, y) && !mDocument.isInProgress())
		{
			tooltip = DocumentsMessages.OPTIONS_TOOLTIP;
			mInOptionsDownClick = mInOptionsClick;
		}
		else if (mStopHitArea.contains(x, y))
		{
			if (mDocument.isInProgress())
			{
    			boolean placeHolder = mDocument instanceof ILiveCapture && ((ILiveCapture)mDocument).isPlaceholder();
				tooltip = placeHolder ? DocumentsMessages.STOP_CAPTURE_TOOLTIP : DocumentsMessages.CANCEL_ANALYSIS_TOOLTIP;
			}
			else
			{
				// The stop area can outlast the capture's progress until the next paint, so no
				// tooltip is given then.
				tooltip = ""; //$NON-NLS-1$
			}
			mInStopDownClick = mInStopClick;
		}
		else
		{
			tooltip = mToolTip;
		}
		// Set only on change, so moves within one area do not reassign the same text.
		if (!tooltip.equals(getToolTipText()))
		{
			setToolTipText(tooltip);
		}
	}

}
