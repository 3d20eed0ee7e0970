/*
 * Shows one analysis or capture document as a row: a poster image on the left, a progress bar or
 * busy spinner while the document is a placeholder, and the title and info text to the right.
 * computeSize sets mImageArea from the poster bounds, and drawImage, the text column and the
 * button position all read it, so sizing must run before those offsets are valid. A placeholder
 * that has not been stopped gets a push button that stops or cancels it; stop disposes the button
 * and repacks the parent. The panel is the document's progress monitor and repaints on updates,
 * and it forwards mouse and key input to the owning view.
 */
package com.belbelio.streamline.views.documents;

import com.belbelio.eclipse.toolkit.utility.Platform;
import com.belbelio.eclipse.toolkit.utility.text.NumberUtils;
import com.belbelio.eclipse.toolkit.utility.text.TextMeasurer;
import com.belbelio.streamline.widget.Colors;
import com.belbelio.eclipse.toolkit.widget.CompositeUtils;
import com.belbelio.streamline.widget.Fonts;
import com.belbelio.eclipse.toolkit.widget.SafeRedraw;
import com.belbelio.streamline.model.session.SampleRate;
import com.belbelio.streamline.application.StreamlinePlugin;
import com.belbelio.streamline.application.preferences.StreamlinePreferences;

import java.text.DateFormat;
import java.util.Date;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

public class DocumentPanel
			extends Composite
			implements ProgressMonitor,
					   SelectionListener,
					   MouseListener, KeyListener, PaintListener
{
	/**
	 * Diameter of each of the eight spinner dots and their distance from the spinner center; the
	 * MINI values are used in compact mode.
	 */
	private static final int BUSY_CIRCLE_SIZE = 8;
	private static final int BUSY_CIRCLE_DISTANCE = 16;
	private static final int MINI_BUSY_CIRCLE_SIZE = 4;
	private static final int MINI_BUSY_CIRCLE_DISTANCE = 8;
	
	private static final int HMARGIN = 4;
	/**
	 * Gap between the button and the text column, also added after the text when computing width.
	 */
	private static final int HGAP = 4;
	/**
	 * Added to the largest poster dimension to give mImageArea.
	 */
	private static final int IMG_MARGIN = 8;
	
	private DocumentsView mOwner;
	private AnalysisDocument mDocument;
	private Button mButton;
	
	/**
	 * Width of the image column, recomputed on each computeSize call and zero before the first
	 * one.
	 */
	private int mImageArea;

	public DocumentPanel(DocumentsView owner, Composite panel, AnalysisDocument document) {
		super(panel, SWT.DOUBLE_BUFFERED);
		mOwner = owner;
		mDocument = document;
		GridDataFactory.fillDefaults().grab(true, false).applyTo(this);
		setBackground(Colors.getSystemWhite());
		// Three cases: an in-progress placeholder, a readable document, or an unreadable one whose
		// tooltip gives the reason.
		if (mDocument.isPlaceholder()) {
			// A stopped placeholder gets no button, so mButton stays null and no space is reserved
			// for it in sizing or painting.
			if (!mDocument.hasBeenStopped()) {
				mButton = new Button(this, SWT.PUSH);
				mButton.setBackground(Colors.getSystemWhite());
				mButton.setText(mDocument.isAnalysis() ? DocumentPanel_LS.CANCEL : DocumentPanel_LS.STOP);
				mButton.setToolTipText(mDocument.isAnalysis() ? DocumentPanel_LS.CANCEL_TOOLTIP : DocumentPanel_LS.STOP_TOOLTIP);
				mButton.addSelectionListener(this);
				final Point size = mButton.computeSize(SWT.DEFAULT, SWT.DEFAULT);
				mButton.setSize(size);
				// This call also fills mImageArea, so the button's x on the next line lands just
				// right of the image column; compact mode moves it down one pixel.
				final Point panelSize = computeSize(SWT.DEFAULT, SWT.DEFAULT);
				mButton.setLocation(mImageArea, (panelSize.y - size.y) / 2 + (StreamlinePreferences.useCompactDataView()?1:0));
			}
			setToolTipText(mDocument.isAnalysis() ? DocumentPanel_LS.ANALYSIS_PLACEHOLDER : DocumentPanel_LS.CAPTURE_PLACEHOLDER);
			mDocument.setProgressMonitor(this);
		} else if (mDocument.canRead()) {
			setToolTipText(mDocument.isAnalysis() ? DocumentPanel_LS.ANALYSIS : DocumentPanel_LS.CAPTURE);
		} else {
			String reason = mDocument.invalidReason();
			// A null or empty reason falls back to the generic bad-data text.
			if (reason == null || reason.isEmpty())
				reason = DocumentPanel_LS.BAD_DATA;
			setToolTipText(reason);
		}
		
		addMouseListener(this);
		addKeyListener(this);
		addPaintListener(this);
		
		mOwner.createContextMenu(this);
	}
	
	public DocumentsView getOwner() {
		return mOwner;
	}

	public AnalysisDocument getDocument() {
		return mDocument;
	}

	@Override
	public void widgetDefaultSelected(SelectionEvent e) {
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		// A button click tells the document to stop but keeps its data.
		boolean notifyDocument = true, discard = false;
		stop(notifyDocument, discard);
	}
	
	/**
	 * Does nothing once the button is gone, so a second call never reaches mDocument.stop again;
	 * notifyDocument false removes only the button.
	 */
	public void stop(boolean notifyDocument, boolean discard) {
		if (mButton != null) {
			if (notifyDocument)
				mDocument.stop(discard);
			mButton.dispose();
			mButton = null;
			// Removing the button changes the preferred width, so the parent is repacked before
			// repainting.
			CompositeUtils.packAndForceLayout(getParent());
			redraw();
		}
	}

	@Override
	public void mouseDoubleClick(MouseEvent e) {
		mDocument.open();
	}

	@Override
	public void mouseDown(MouseEvent e) {
		mOwner.handleMouseDown(e, mDocument);
	}

	@Override
	public void mouseUp(MouseEvent e) {
		mOwner.handleMouseUp();
	}

	/**
	 * Centers the image in the mImageArea column and vertically in the client area, e.g. a
	 * 64-pixel-wide image in a 72-pixel column starts 4 pixels in.
	 */
	private void drawImage(GC gc, Image image) {
		final Rectangle bounds = getClientArea();
		final Rectangle imageBounds = image.getBounds();
		final int imgY = bounds.y + (bounds.height - imageBounds.height) / 2;
		gc.drawImage(image, bounds.x + (mImageArea - imageBounds.width) / 2, imgY);
	}
	
	@Override
	public void paintControl(PaintEvent e) {
		final boolean compact = StreamlinePreferences.useCompactDataView();
		final GC gc = e.gc;
		final Rectangle bounds = getClientArea();
		final Image image;
		if (mDocument.isAnalysis())
			image = StreamlinePlugin.getImage(compact ? "MiniAnalysisPoster.png" : "AnalysisPoster.png");
		else
			image = StreamlinePlugin.getImage(compact ? "MiniCapturePoster.png" : "CapturePoster.png");
		final boolean isPlaceholder = mDocument.isPlaceholder();
		final boolean selected = mOwner.isSelected(mDocument);
		final Color background = selected ? Colors.getSystemSelection(true) : getBackground();
		gc.setBackground(background);
		gc.fillRectangle(bounds);
		// Keeps the button background equal to the row so selection colors it too.
		if (mButton != null && (!background.equals(mButton.getBackground()))) {
			mButton.setBackground(background);
		}
		// Unselected rows get a horizontal gradient from a light blue-cyan blend to the
		// background, spanning twice the image column.
		if (!selected) {
	        final RGB rgb = Colors.blend(Colors.getSystemBlue().getRGB(), Colors.getSystemCyan().getRGB(), 50).getRGB();
			gc.setForeground(Colors.COLORS.create(Colors.lighter(rgb, 85)));
	        gc.setBackground(getBackground());
	        gc.fillGradientRectangle(bounds.x, bounds.y, mImageArea * 2, bounds.height, false);
		}
		if (isPlaceholder) {
			// Center of the image column, used by both the progress text and the spinner.
			final int cx = bounds.x + mImageArea / 2, cy = bounds.y + bounds.height / 2;
			final double progress = mDocument.getProgress();
			// Progress is a percentage; positive values draw a bar, zero or less draws the spinner
			// instead.
			if (progress > 0.0) {
				drawImage(gc, image);
				String text;
				Point extent;
				// Compact mode draws no percentage text and uses a fixed 6-pixel bar height.
				if (compact) {
					text = null;
					extent = new Point(0, 6);
				} else {
					text = String.format("%d%%", (int) progress);
					gc.setFont(Fonts.getSmall());
					extent = gc.stringExtent(text);
				}
				// The bar starts 6 pixels into the column and is 13 pixels narrower than it; at
				// progress 40 a 59-pixel bar fills 23 pixels.
				final int barWidth = mImageArea - 13, x = bounds.x + 6, y = cy - extent.y / 2, barHeight = extent.y;
				final int progressWidth = (int) (barWidth * progress / 100.0);
				gc.setBackground(Colors.getSystemWhite());
				gc.fillRectangle(x, y, barWidth, barHeight);
				gc.drawRectangle(x, y, barWidth, barHeight);
				if (progressWidth > 0) {
					gc.setBackground(Colors.getProgressBarFill());
					gc.fillRectangle(x, y, progressWidth, barHeight);
				}
				gc.setForeground(Colors.getSystemBlack());
				gc.drawRectangle(x, y, barWidth, barHeight);
				if (!compact) {
					gc.drawString(text, cx - extent.x / 2, cy - extent.y / 2 + (Platform.isLinux() ? 1 : 0), true);
				}
			} else {
				drawBusy(gc, cx, cy, selected, compact);
			}
		} else {
			drawImage(gc, image);
			if (mDocument.canRead()) {
				if (!compact) {
					String top = null;
					// The top-right label shows EBS first and otherwise a non-normal sample rate.
					if (mDocument.usesEBS())
						top = DocumentPanel_LS.USES_EBS;
					else if (mDocument.getSampleRate() != SampleRate.NORMAL)
						top = mDocument.getSampleRate().toString();
					if (top != null) {
						gc.setFont(Fonts.getTiny());
						final Point extent = gc.stringExtent(top);
						gc.setForeground(Colors.getSystemBlack());
						gc.drawString(top, bounds.x + mImageArea - (extent.x + 6), bounds.y + 8, true);
					}
					if (mDocument.isAnalysis()) {
						String msg;
						// Resolution label at the bottom right of the image column: 1000 gives
						// milliseconds, 1000000 microseconds, any other value an empty label.
						switch (mDocument.getResolution()) {
							case 1000: msg = "1ms"; break;
							case 1000000: msg = "1\u00b5s"; break;
							default: msg = ""; break;
						}
						gc.setFont(Fonts.getTiny());
						final Point extent = gc.stringExtent(msg);
						gc.setForeground(Colors.getSystemBlack());
						gc.drawString(msg, bounds.x + mImageArea - (extent.x + 6), bounds.y + mImageArea - (extent.y + 8), true);
					}
				}
			} else
				drawImage(gc, StreamlinePlugin.getImage(compact?"MiniBad.png":"Bad.png"));
		}
		gc.setForeground(Colors.getSystemText(selected));
		gc.setFont(Fonts.getNormalStandout());
		int x = bounds.x + mImageArea, y;
		final int mainFontHeight = TextMeasurer.getHeight(Fonts.getNormalStandout());
		int height = mainFontHeight;
		final String targetDescription = mDocument.getTargetDescription();
		final int smallFontHeight = TextMeasurer.getHeight(Fonts.getSmall());
		if (!compact) {
			// The text block is the title plus two small lines, plus one more for a non-empty
			// target description, and is centered vertically.
			height += smallFontHeight * 2;
			if (!targetDescription.isEmpty())
				height += smallFontHeight;
		}
		y = bounds.y + (bounds.height - height) / 2;
		if (mButton != null) {
			final Point size = mButton.getSize();
			// Text starts after the button when one is present.
			x += size.x + HGAP;
		}
		gc.drawString(mDocument.toString(), x, y, true);
		if (!compact) {
			y += mainFontHeight;
			final String text = getInfoLine();
			gc.setFont(Fonts.getSmall());
			if (!text.isEmpty()) {
				gc.drawString(text, x, y, true);
				y += smallFontHeight;
			}
			if (!targetDescription.isEmpty()) {
				gc.drawString(mDocument.getTargetDescription(), x, y, true);
				y += smallFontHeight;
			}
			// The third small line is the folder holding the document file.
			gc.drawString(mDocument.getFile().getParent(), x, y, true);
		}
		// Separator on the last pixel row; computeSize adds one to the height for it.
		y = bounds.y + bounds.height - 1;
		gc.setForeground(Colors.getSystemGray());
		gc.drawLine(bounds.x, y, bounds.x + bounds.width, y);
	}

	/**
	 * Eight dots at 45-degree steps, the first directly below the center; alpha runs from 180 down
	 * to 40 and the busy index rotates which dot is brightest, e.g. at index 0 dot 0 is 180 and
	 * dot 7 is 40. GC alpha, antialias and background are restored afterwards.
	 */
	private void drawBusy(GC gc, int cx, int cy, boolean selected, boolean compact) {
		final int position = DocumentScanner.INSTANCE.getBusyIndex();
		final int size = compact ? MINI_BUSY_CIRCLE_SIZE : BUSY_CIRCLE_SIZE;
		final int distance = compact ? MINI_BUSY_CIRCLE_DISTANCE : BUSY_CIRCLE_DISTANCE;
		final int halfSize = size / 2;
		final int savedAA = gc.getAntialias();
		final int savedAlpha = gc.getAlpha();
		final Color savedBackground = gc.getBackground();
		gc.setAntialias(SWT.ON);
		gc.setBackground(Colors.getSystemText(selected));
		for (int i = 0; i < 8; i++) {
			final double angle = Math.toRadians(i * 45);
			final int x = cx + (int) (Math.sin(angle) * distance);
			final int y = cy + (int) (Math.cos(angle) * distance);
			gc.setAlpha(20 + (8 - (i + position) % 8) * 20);
			gc.fillOval(x - halfSize, y - halfSize, size, size);
		}
		gc.setAlpha(savedAlpha);
		gc.setAntialias(savedAA);
		gc.setBackground(savedBackground);
	}

	@Override
	public Point computeSize(int wHint, int hHint, boolean changed) {
		final boolean compact = StreamlinePreferences.useCompactDataView();
		final Image img1 = StreamlinePlugin.getImage(compact ? "MiniAnalysisPoster.png" : "AnalysisPoster.png");
		final Image img2 = StreamlinePlugin.getImage(compact ?"MiniCapturePoster.png" : "CapturePoster.png");
		final Rectangle imgBounds1 = img1.getBounds(), imgBounds2 = img2.getBounds();
		// Reset before taking the maximum so switching to the smaller compact posters can shrink
		// the column.
		mImageArea = 0;
		adjustImageArea(imgBounds1.width);
		adjustImageArea(imgBounds2.width);
		adjustImageArea(imgBounds1.height);
		adjustImageArea(imgBounds2.height);
		final Font titleFont = Fonts.getNormalStandout();
		int textHeight = TextMeasurer.getHeight(titleFont);
		final int buttonWidth = mButton != null ? (mButton.getSize().x + HGAP) : 0;
		int width = TextMeasurer.getExtent(titleFont, mDocument.toString()).x;
		int height = Math.max(mImageArea, textHeight);
		if (compact) {
			if (mButton != null)
				height = Math.max(mButton.getSize().y, height);
			width += mImageArea + buttonWidth + HGAP;
		} else {
			final Font smallFont = Fonts.getSmall();
			final int smallFontHeight = TextMeasurer.getHeight(smallFont);
			textHeight += smallFontHeight * 2;
			width = Math.max(width, TextMeasurer.getExtent(smallFont, getInfoLine()).x);
			final String targetDescription = mDocument.getTargetDescription();
			if (!targetDescription.isEmpty()) {
				width = Math.max(width, TextMeasurer.getExtent(smallFont, targetDescription).x);
				textHeight += smallFontHeight;
			}
			width = mImageArea + buttonWidth + Math.max(width, TextMeasurer.getExtent(smallFont, mDocument.getFile().getParent()).x) + HGAP;
			height = Math.max(height, textHeight);
		}
		return new Point(width, height + 1);
	}
	
	/**
	 * Keeps a running maximum, so mImageArea covers both posters in either orientation.
	 */
	private void adjustImageArea(int size) {
		if (size + IMG_MARGIN > mImageArea)
			mImageArea = size + IMG_MARGIN;
	}

	/**
	 * The small text line under the title, as paintControl draws it and computeSize measures it.
	 */
	private String getInfoLine() {
		// Version zero or below gives no version text, below 1000 the normal format with version
		// and version plus one, and 1000 or above the development format.
		final int version = mDocument.getVersion();
		String text;
		if (version <= 0)
			text = "";
		else if (version < 1000)
			text = String.format(DocumentPanel_LS.VERSION, version, version + 1);
		else
			text = String.format(DocumentPanel_LS.DEV_VERSION, version);
		// Finished documents prefix the duration and creation time.
		if (!mDocument.isPlaceholder())
			text = getDurationAndCreatedOn() + "; " + text;
		return text;
	}

	/**
	 * Static estimate without an instance: the taller poster or the title plus two small lines,
	 * without margin, target description, button or separator.
	 */
	public static final int getTypicalHeight() {
		final boolean compact = StreamlinePreferences.useCompactDataView();
		int textHeight = TextMeasurer.getHeight(Fonts.getNormalStandout());
		if (!compact)
			textHeight += TextMeasurer.getHeight(Fonts.getSmall()) * 2;
		final Image img1 = StreamlinePlugin.getImage(compact ? "MiniAnalysisPoster.png" : "AnalysisPoster.png");
		final Image img2 = StreamlinePlugin.getImage(compact ?"MiniCapturePoster.png" : "CapturePoster.png");
		return Math.max(Math.max(img1.getBounds().height, img2.getBounds().height), textHeight);
	}
	
	/**
	 * createdOn is in seconds, so it is multiplied by 1000 for Date; -1 means unknown.
	 */
	private String getDurationAndCreatedOn() {
		final long createdOn = mDocument.getCreatedOn();
		if (createdOn == -1)
			return DocumentPanel_LS.UNKNOWN;
		final String createdOnText = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM).format(new Date(createdOn * 1000L));
		if (mDocument.isAnalysis()) {
			// Duration is in seconds, clamped at zero and passed as milliseconds, e.g. 2.5 becomes
			// 2500.
			double duration = Math.max(mDocument.getDuration(), 0.0);
			final String durationText = NumberUtils.formatMilliseconds((long) (duration * 1000.0), 3, true);
			return durationText + " @ " + createdOnText; 
		}
		return createdOnText;
	}

	@Override
	public void keyPressed(KeyEvent e) {
		mOwner.handleKeyDown(e);
	}

	@Override
	public void keyReleased(KeyEvent e) {
	}

	@Override
	public void progressUpdated() {
		// Repaints so the bar or spinner shows the new progress.
		SafeRedraw.exec(this);
	}

	/**
	 * Repositions the button from the current height and the mImageArea of the latest computeSize.
	 */
	public void adjustToCompactViewChange() {
		if (mButton != null)
			mButton.setLocation(mImageArea, (getSize().y - mButton.getSize().y) / 2 + (StreamlinePreferences.useCompactDataView()?1:0));
	}

}
