/*
 * Renders one editable row of a chart configuration list: four text boxes for a series' name,
 * description, expression and units, plus a colour swatch, a drag grip and add/remove buttons over
 * a tiled background. Mouse handlers record press, hover and drag state in boolean fields, and
 * mouseUp reads them to add a series after this row, remove this row or end a drag through the
 * owning GraphConfigurationView. Text box edits reach modified and are passed on to this row's own
 * listeners, except tab-index and bring-to-front requests, which go to the config view. setFrame
 * derives the bounds, and setBounds lays out the labels and boxes from left to right, giving the
 * expression box the spare width. save copies the current texts and colour into a ChartConfig.
 */
package com.belbelio.streamline.editortabs.timeline.graph.configuration;

import com.belbelio.eclipse.toolkit.plugin.ToolkitPlugin;
import com.belbelio.eclipse.toolkit.utility.text.TextMeasurer;
import com.belbelio.streamline.widget.Fonts;
import com.belbelio.streamline.editortabs.timeline.TimelineScene;
import com.belbelio.streamline.editortabs.timeline.genericviews.TextBox;
import com.belbelio.streamline.editortabs.timeline.graph.configuration.snippets.model.GraphConfigSnippetSeries;
import com.belbelio.streamline.model.timeline.ChartConfig;
import com.belbelio.streamline.model.timeline.VariableContentProposalProvider;
import com.belbelio.streamline.application.StreamlinePlugin;
import com.belbelio.streamline.vision.ViColor;
import com.belbelio.streamline.vision.ViMouseEvent;
import com.belbelio.streamline.vision.ViRect;
import com.belbelio.streamline.vision.ViSpriteAtlas;
import com.belbelio.streamline.vision.ViView;
import com.belbelio.streamline.visionwidgets.ViEvent;
import com.belbelio.streamline.visionwidgets.ViModifyListener;

import java.util.ArrayList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.ColorDialog;
import org.eclipse.swt.widgets.MessageBox;

public class GraphConfigurationRowView extends ViView
				implements GraphConfigurationRowViewInterface, ViModifyListener {

	// ==========================================================
	// Constants
	// ==========================================================

	private static final int ROW_SPRITE_WIDTH = 30;
	/**
	 * Each sprite cell in the row atlas is ROW_SPRITE_WIDTH by this height, and draw always paints
	 * the background at this height whatever the bounds height is.
	 */
	public static final int ROW_SPRITE_HEIGHT = 36;
	/**
	 * Checked in mouseUp before adding: once this many rows exist, a message box is shown instead
	 * of a new row.
	 */
	private static final int MAX_SERIES_COUNT = 8;

	/**
	 * Swatch area in local coordinates; draw gives it a one-pixel black border, and a left click
	 * inside it opens the colour dialog.
	 */
	private static final ViRect COLOR_SWATCH_RECT = new ViRect(35, 12, 10, 10);

	// ==========================================================
	// Fields
	// ==========================================================

	private ViSpriteAtlas mAddRemoveButtons;
	/**
	 * Row 0 holds three sprites: column 0 is the left cap, column 2 the right cap and column 1 the
	 * tile repeated between them.
	 */
	private ViSpriteAtlas mBackgroundAtlas;

	/**
	 * Owning view that adds, removes, reorders and arranges the rows and receives this row's
	 * tab-index and z-order requests.
	 */
	private GraphConfigurationView mChartConfigView;
	
	/**
	 * Starting positions only; setBounds replaces both rects so the buttons sit at the row's right
	 * edge.
	 */
	private ViRect mAddButtonRect = new ViRect(783, 8, 18, 18);
	private ViRect mRemoveButtonRect = new ViRect(760, 8, 18, 18);
	/**
	 * "Depressed" means the press began on the button, and "hover" means the pointer is over it
	 * while the button is held; mouseUp acts on hover, so releasing off the button cancels the
	 * action.
	 */
	private boolean mAddButtonDepressed = false;
	private boolean mAddButtonHover = false;
	private boolean mRemoveButtonDepressed = false;
	private boolean mRemoveButtonHover = false;
	/**
	 * Drag handle at the row's top-left corner; a press here starts a row drag.
	 */
	private ViRect mGripRect = new ViRect(0, 0, 22, 30);
	
	/**
	 * Cleared by animationComplete, together with the config view's matching flag.
	 */
	private boolean mAddingSeries = false;
	/**
	 * Set by a press on the grip and cleared only in animationComplete, not in mouseUp; while it
	 * is set, clicks on the swatch are ignored.
	 */
	private boolean mDragging = false;
	/**
	 * Pointer device y and frame y captured at the grip press; mouseMove moves the frame by the
	 * pointer's travel since then.
	 */
	private double mMouseDownY = 0, mMouseDownFrameY = 0;
	
	/**
	 * Applied by draw to the whole row, including labels and buttons.
	 */
	private double mBackgroundOpacity = 1.0;
	/**
	 * False until the constructor finishes and again from the start of dispose, so draw does
	 * nothing in those periods.
	 */
	private boolean mAllowDrawing = false;
	private boolean mDrawBackground = false;

	/**
	 * Series colour: red when the constructor receives null, later replaced by the colour dialog
	 * or a snippet.
	 */
	private ViColor mColor;

	private TextBox mTextSeriesName, mTextSeriesDesc, mTextSeriesExpression, mTextSeriesUnits;

	/**
	 * Receive a ViEvent with this row as its source; addListener rejects duplicates.
	 */
	private ArrayList<ViModifyListener> mListeners = new ArrayList<>();

	// Labels
	private ViRect mLabelNameRect = new ViRect(), mLabelDescRect = new ViRect(), mLabelExpressionRect = new ViRect(),
					mLabelUnitsRect = new ViRect();


	// ==========================================================
	// Constructors
	// ==========================================================

	public GraphConfigurationRowView(ViView parentView, ViRect frame, GraphConfigurationView configView, ViColor color,
					String name, String tooltip, String expression, String unit, TimelineScene scene) {
		super(parentView);
		
		mChartConfigView = configView;

		// These frames are provisional; setBounds later moves and resizes every text box.
		mTextSeriesName = new TextBox(this, new ViRect(100, 25, 100, 20), Fonts.getNormal(), scene);
		mTextSeriesName.setText(name);

		mTextSeriesDesc = new TextBox(this, new ViRect(270, 25, 100, 20), Fonts.getNormal(), scene);
		mTextSeriesDesc.setText(tooltip);

		mTextSeriesExpression = new TextBox(this, new ViRect(465, 25, 200, 20), Fonts.getNormal(), scene);
		mTextSeriesExpression.setText(expression);
		// Only '$' is registered as a proposal character for the expression box, with variable
		// names as the suggestions.
		mTextSeriesExpression.setContentProposalProvider(new VariableContentProposalProvider());
		mTextSeriesExpression.setProposalListChars(new int[] { '$' });

		mTextSeriesUnits = new TextBox(this, new ViRect(710, 25, 40, 20), Fonts.getNormal(), scene);
		mTextSeriesUnits.setText(unit);

		// Name is capped at 50 characters and units at 5; description and expression get no limit
		// here.
		mTextSeriesName.setMaxLength(50);
		mTextSeriesUnits.setMaxLength(5);

		mAddRemoveButtons = new ViSpriteAtlas(StreamlinePlugin.getImage("ChartConfigAddRemoveButtons.png"), 18, 18, 0); //$NON-NLS-1$
		mBackgroundAtlas = new ViSpriteAtlas(StreamlinePlugin.getImage("ChartConfigRow.png"), ROW_SPRITE_WIDTH, //$NON-NLS-1$
						ROW_SPRITE_HEIGHT, 0);

		// The row listens to its own boxes so that every edit passes through modified.
		mTextSeriesName.addListener(this);
		mTextSeriesDesc.addListener(this);
		mTextSeriesExpression.addListener(this);
		mTextSeriesUnits.addListener(this);

		// Tab order within the row: name, description, expression, units.
		getScene().setTabIndex(mTextSeriesName, 0);
		getScene().setTabIndex(mTextSeriesDesc, 1);
		getScene().setTabIndex(mTextSeriesExpression, 2);
		getScene().setTabIndex(mTextSeriesUnits, 3);
		
		if (color != null)
			mColor = color;
		else
			mColor = ViColor.redColor();
		
		init(frame);
		registerForMouseEvents();

		// Drawing is enabled only once init and mouse registration are done.
		mAllowDrawing = true;
	}
	
	@Override
	public void dispose() {
		// Drawing is switched off first, so a redraw during teardown does not reach the text boxes
		// as they are nulled.
		mAllowDrawing = false;
		
		if (mTextSeriesName != null) {
			mTextSeriesName.dispose();
			mTextSeriesName = null;
		}
		
		if (mTextSeriesDesc != null) {
			mTextSeriesDesc.dispose();
			mTextSeriesDesc = null;
		}
		
		if (mTextSeriesExpression != null) {
			mTextSeriesExpression.dispose();
			mTextSeriesExpression = null;
		}
		
		if (mTextSeriesUnits != null) {
			mTextSeriesUnits.dispose();
			mTextSeriesUnits = null;
		}

		super.dispose();
	}


	/**
	 * Returns the boxes in tab order; after dispose, the list holds four nulls.
	 */
	public ArrayList<TextBox> getFocusViews() {

		ArrayList<TextBox> textBoxes = new ArrayList<>();

		textBoxes.add(mTextSeriesName);
		textBoxes.add(mTextSeriesDesc);
		textBoxes.add(mTextSeriesExpression);
		textBoxes.add(mTextSeriesUnits);

		return textBoxes;
	}

	// ==========================================================
	// Methods
	// ==========================================================

	@Override
	public void draw(GC gc, ViRect inRect) {

		if (!mAllowDrawing)
			return;
		
		// Opacity covers everything drawn below until it is reset to 1.0 at the end.
		setDrawingOpacity(mBackgroundOpacity, gc);

		// Draw background
		drawImage(gc, mBackgroundAtlas.image(), mBackgroundAtlas.getSpriteSourceRect(0, 0), new ViRect(0, 0,
						ROW_SPRITE_WIDTH, ROW_SPRITE_HEIGHT));
		// The right cap ends at the right edge of the bounds.
		drawImage(gc, mBackgroundAtlas.image(), mBackgroundAtlas.getSpriteSourceRect(2, 0), new ViRect(
						ViRect.right(getBounds()) - ROW_SPRITE_WIDTH, 0, ROW_SPRITE_WIDTH, ROW_SPRITE_HEIGHT));

		// Example: bounds width 100 gives maxWidth 70; tiles are drawn at x=30 (width 30) and
		// x=60, where width is min(30, 10) = 10.
		int maxWidth = (int)(ViRect.right(getBounds()) - ROW_SPRITE_WIDTH);

		for (int x = ROW_SPRITE_WIDTH; x < maxWidth; x += ROW_SPRITE_WIDTH) {

			double width = Math.min(ROW_SPRITE_WIDTH, (maxWidth - x));

			ViRect sourceRect = mBackgroundAtlas.getSpriteSourceRect(1, 0);
			// The source width is cut to match, so a short last tile is cropped rather than
			// squeezed.
			sourceRect.size.width = Math.min(width, sourceRect.size.width);

			drawImage(gc, mBackgroundAtlas.image(), sourceRect, new ViRect(x, 0, width, ROW_SPRITE_HEIGHT));
		}
		
		setBackgroundColor(ViColor.blackColor(), gc);
		// A black rect one pixel larger on every side, drawn first, shows as a border around the
		// colour fill.
		fillRectangle(new ViRect(COLOR_SWATCH_RECT.point.x - 1, COLOR_SWATCH_RECT.point.y - 1, COLOR_SWATCH_RECT.size.width + 2, COLOR_SWATCH_RECT.size.height + 2), gc);
		setBackgroundColor(mColor, gc);
		fillRectangle(COLOR_SWATCH_RECT, gc);

		setFont(Fonts.getNormal(), gc);
		setForegroundColor(ViColor.blackColor(), gc);

		drawStringInRect(gc, GraphConfigurationRowView_LS.LABEL_NAME, mLabelNameRect, SWT.RIGHT, false, false);

		drawStringInRect(gc, GraphConfigurationRowView_LS.LABEL_DESC, mLabelDescRect, SWT.RIGHT, false, false);

		drawStringInRect(gc, GraphConfigurationRowView_LS.LABEL_EXPRESSION, mLabelExpressionRect, SWT.RIGHT, false,
						false);

		drawStringInRect(gc, GraphConfigurationRowView_LS.LABEL_UNIT, mLabelUnitsRect, SWT.RIGHT, false, false);

		// +/- buttons
		if (mChartConfigView.getRowContainerView().getChartRowCount() > 1) {

			// The remove button appears only while more than one row exists, the same test
			// mouseDown uses. Sprite row 1 holds remove and row 0 add; column 1 is the hover look
			// and column 0 the normal look.
			if (mRemoveButtonHover)
				drawImage(gc, mAddRemoveButtons.image(), mAddRemoveButtons.getSpriteSourceRect(1, 1), mRemoveButtonRect);
			else
				drawImage(gc, mAddRemoveButtons.image(), mAddRemoveButtons.getSpriteSourceRect(0, 1), mRemoveButtonRect);
		}

		if (mAddButtonHover)
			drawImage(gc, mAddRemoveButtons.image(), mAddRemoveButtons.getSpriteSourceRect(1, 0), mAddButtonRect);
		else
			drawImage(gc, mAddRemoveButtons.image(), mAddRemoveButtons.getSpriteSourceRect(0, 0), mAddButtonRect);

		setDrawingOpacity(1.0, gc);
	}

	@Override
	public void mouseClick(ViMouseEvent event) {
		if(event.button1()) {
			
			// Click on color swatch...
			if (!mDragging && ViRect.isPointInRect(event.localPoint(), COLOR_SWATCH_RECT)) {
				// Modal dialog on the canvas shell, seeded with the current colour; a null result
				// means the user cancelled, so the colour and listeners stay unchanged, but the
				// row is still redrawn.
				ColorDialog dialog = new ColorDialog(getScene().getCanvas().getShell());
				dialog.setRGB(new RGB(mColor.red8(), mColor.green8(), mColor.blue8()));

				RGB rgb = dialog.open();
				if (rgb != null)
				{
					mColor = new ViColor(rgb.red, rgb.green, rgb.blue);
					notifyListeners();
				}
				setNeedsRedraw(true);
				getScene().redraw();
			}
		}
	}
	
	@Override
	public void mouseDown(ViMouseEvent event) {
		if(event.button1()) {
			
			// Any left press raises the config view.
			mChartConfigView.setZOrder(0);
			
			// Click on grip...
			if (ViRect.isPointInRect(event.localPoint(), mGripRect)) {
				mDragging = true;
				// Clipping is relaxed while dragging, and mouseUp restores it.
				setRestrictedClipping(false);
				// Device coordinates are used because local points shift as the frame moves during
				// the drag.
				mMouseDownY = event.devicePoint().y;
				mMouseDownFrameY = getFrame().point.y;
				mChartConfigView.parent().setZOrder(0);
				setMouseCursor(ToolkitPlugin.getClosedHandCursor());
				setZOrder(0);
			}
			// Click on + button....
			else if (ViRect.isPointInRect(event.localPoint(), mAddButtonRect)) {
				mAddButtonDepressed = true;
				mAddButtonHover = true;
				setNeedsRedraw(true);
			}
			// Click on - button
			else if (mChartConfigView.getRowContainerView().getChartRowCount() > 1) {
				// A press on remove counts only while more than one row exists, matching draw.
				if (ViRect.isPointInRect(event.localPoint(), mRemoveButtonRect)) {
					mRemoveButtonDepressed = true;
					mRemoveButtonHover = true;
					setNeedsRedraw(true);
				}
			}
		}
		// trigger redraw via normal loop
		if(getNeedsRedraw())
			getScene().redraw();
	}

	@Override
	public void mouseMove(ViMouseEvent event) {
		// Off the grip and not dragging gives the default cursor; otherwise a closed hand while
		// the button is held and an open hand when it is not.
		if (!ViRect.isPointInRect(event.localPoint(), mGripRect) && !mDragging)
			setMouseCursor(0);
		else if (event.button1())
			setMouseCursor(ToolkitPlugin.getClosedHandCursor());
		else
			setMouseCursor(ToolkitPlugin.getOpenHandCursor());
		

		if (event.button1()) {
			if (mDragging) {
				ViRect frame = getFrame().clone();

				// Example: pressed at device y 200 with frame y 80; the pointer now at 230 gives
				// frame y 110.
				frame.point.y = mMouseDownFrameY + event.devicePoint().y - mMouseDownY;
				setFrame(frame);
				// Lets the config view reorder rows as this one passes them.
				mChartConfigView.adjustRowOrder(this);
			} else if (mAddButtonDepressed) {
				// Hover changes only on entering or leaving the button, so a redraw is requested
				// only then.
				if (ViRect.isPointInRect(event.localPoint(), mAddButtonRect)) {
					if (!mAddButtonHover) {
						mAddButtonHover = true;
						setNeedsRedraw(true);
					}
				} else {
					if (mAddButtonHover) {
						mAddButtonHover = false;
						setNeedsRedraw(true);
					}
				}
			}

			// A separate if rather than else-if, so it is checked even during a drag.
			if (mRemoveButtonDepressed) {
				if (ViRect.isPointInRect(event.localPoint(), mRemoveButtonRect)) {
					if (!mRemoveButtonHover) {
						mRemoveButtonHover = true;
						setNeedsRedraw(true);
					}
				} else {
					if (mRemoveButtonHover) {
						mRemoveButtonHover = false;
						setNeedsRedraw(true);
					}
				}
			}
		}
	}

	@Override
	public void mouseUp(ViMouseEvent event) {
		// The drag ends visually here, but mDragging stays true until animationComplete.
		if (mDragging) {
			mMouseDownY = 0;
			mMouseDownFrameY = 0;

			mChartConfigView.arrangeRows(true, -1);
			setRestrictedClipping(true);
		}

		// Add fires only if the pointer is still over the button at release. Example: with 8 rows
		// a message appears; with 3 rows and this row at index 1, the new series goes in at index
		// 2.
		if (mAddButtonHover) {
			mAddButtonHover = false;
			mAddButtonDepressed = false;

			if (mChartConfigView.getRowContainerView().getChartRowCount() < MAX_SERIES_COUNT) {

				mChartConfigView.addSeries(true, mChartConfigView.getRowContainerView().getIndexOfRow(this) + 1);
				notifyListeners();

			} else {
				MessageBox box = new MessageBox(getScene().getCanvas().getShell(), SWT.ICON_INFORMATION);
				box.setMessage(String.format(GraphConfigurationRowView_LS.MAX_SERIES_MESSAGE, MAX_SERIES_COUNT));
				box.open();
			}
		}

		// Removal is delegated; this row does not notify its own listeners here.
		if (mRemoveButtonHover) {
			mRemoveButtonHover = false;
			mRemoveButtonDepressed = false;

			mChartConfigView.removeSeries(this);
		}

		// Both pressed flags are cleared on every release, including releases away from the
		// buttons.
		mAddButtonDepressed = false;
		mRemoveButtonDepressed = false;
		
		if (ViRect.isPointInRect(event.localPoint(), mGripRect)) {
			setMouseCursor(ToolkitPlugin.getOpenHandCursor());
		}
		else {
			setMouseCursor(0);
		}
		
		setNeedsRedraw(true);
		getScene().redraw();
	}

	@Override
	public void mouseLeave(ViMouseEvent event) {
		if (mDrawBackground) {
			mDrawBackground = false;
			setNeedsRedraw(true);
			getScene().redraw();
		}
	}

	@Override
	public void setFrame(ViRect frame) {
		super.setFrame(frame);
		// The bounds come from a clone of the frame made with these flags, and setBounds then
		// redoes the layout.
		setBounds(frame.clone(true, true, false, false));
	}

	@Override
	public void setBounds(ViRect bounds) {
		super.setBounds(bounds);
		double expressionWidth;
		// Shared top for every label and box; each is 20 high.
		double y = 7;
		double unitTextBoxWidth = 40;
		// Room kept at the right for the two buttons: add starts at right-53, and remove 8 px
		// after add's right edge, at right-27, ending at right-9.
		double buttonAreaWidth = 53;

		// Label widths are measured in the normal font, so the layout follows the localized label
		// lengths.
		double nameLabelWidth = TextMeasurer
						.getExtent(Fonts.getNormal(), GraphConfigurationRowView_LS.LABEL_NAME).x;

		double descLabelWidth = TextMeasurer
						.getExtent(Fonts.getNormal(), GraphConfigurationRowView_LS.LABEL_DESC).x;

		double expressionLabelWidth = TextMeasurer.getExtent(Fonts.getNormal(),
						GraphConfigurationRowView_LS.LABEL_EXPRESSION).x;

		double unitsLabelWidth = TextMeasurer
						.getExtent(Fonts.getNormal(), GraphConfigurationRowView_LS.LABEL_UNIT).x;

		double usedWidth = 0;

		// LAYOUT

		// Name
		mLabelNameRect = new ViRect(55, y, nameLabelWidth, 20);

		if (mTextSeriesName != null)
			mTextSeriesName.setFrame(new ViRect(ViRect.right(mLabelNameRect) + 5, y, 100, 20));

		// Description
		mLabelDescRect = new ViRect(ViRect.right(mTextSeriesName.getFrame()) + 10, y, descLabelWidth, 20);

		if (mTextSeriesDesc != null)
			mTextSeriesDesc.setFrame(new ViRect(ViRect.right(mLabelDescRect) + 5, y, 100, 20));

		// Expression
		mLabelExpressionRect = new ViRect(ViRect.right(mTextSeriesDesc.getFrame()) + 10, y, expressionLabelWidth, 20);

		if (mTextSeriesExpression != null) {
			// The fixed terms add up to 403 plus the four label widths. Example: labels totalling
			// 150 in bounds 800 give usedWidth 553 and an expression box 247 wide; an expression
			// box is never narrower than 100.
			usedWidth = (55 + nameLabelWidth + 5 + 100 + 10 + descLabelWidth + 5 + 100 + 10 + expressionLabelWidth
							+ 10 + unitsLabelWidth + 5 + unitTextBoxWidth + 10 + buttonAreaWidth);

			expressionWidth = (getBounds().size.width - usedWidth);
			expressionWidth = Math.max(100, expressionWidth);
			mTextSeriesExpression.setFrame(new ViRect(ViRect.right(mLabelExpressionRect) + 5, y, expressionWidth, 20));

			// The min width counts the expression box at its minimum 100 plus its 5 px gap; it
			// stays 0 if the expression box is null.
			usedWidth += 100 + 5;
		}

		// Unit
		mLabelUnitsRect = new ViRect(ViRect.right(mTextSeriesExpression.getFrame()) + 10, y, unitsLabelWidth, 20);

		if (mTextSeriesUnits != null)
			mTextSeriesUnits.setFrame(new ViRect(ViRect.right(mLabelUnitsRect) + 5, y, unitTextBoxWidth, 20));

		mAddButtonRect = new ViRect((ViRect.right(getBounds()) - buttonAreaWidth), 8, 18, 18);
		mRemoveButtonRect = new ViRect(ViRect.right(mAddButtonRect) + 8, 8, 18, 18);

		// Tells the config view how narrow the row can get before the layout stops fitting.
		mChartConfigView.setMinWidth(usedWidth);
	}

	// ==========================================================
	// Getter and Setters
	// ==========================================================
	
	@Override
	public double getBackgroundOpacity() {
		return mBackgroundOpacity;
	}

	@Override
	public void setBackgroundOpacity(double value) {
		mBackgroundOpacity = value;
	}

	@Override
	public GraphConfigurationRowViewInterface animator() {
		// Narrows the inherited animator so callers can animate the background opacity.
		return (GraphConfigurationRowViewInterface)super.animator();
	}
	
	@Override
	public void animationComplete() {
		
		// The config view is told first; a finished drag then notifies listeners once, and any
		// pending add flag is cleared on both views.
		mChartConfigView.animationComplete();
		
		if (mDragging) {
			mDragging = false;
			notifyListeners();
		}
		
		if (isAddingSeries()) {
			setAddingSeries(false);
			mChartConfigView.setAddingSeries(false);
		}
	}

	public void save(ChartConfig chartConfig) {

		// Appends one series configuration; the colour is passed as an SWT RGB.
		chartConfig.addSeriesConfiguration(mTextSeriesName.getText(), mTextSeriesDesc.getText(), mTextSeriesExpression.getText(), mTextSeriesUnits.getText(),
						mColor.toSWTRGB());
	}

	/**
	 * Name and expression must be non-empty; description and units may be empty.
	 */
	public boolean isValid() {
		boolean value = true;

		if (mTextSeriesName.getText().length() == 0) {
			value = false;
		}

		if (mTextSeriesExpression.getText().length() == 0) {
			value = false;
		}

		return value;
	}

	public ViColor getColor() {
		return mColor;
	}
	
	public String getName() {
		return mTextSeriesName.getText();
	}
	
	public String getExpression() {
		return mTextSeriesExpression.getText();
	}
	
	public String getDescription() {
		return mTextSeriesDesc.getText();
	}
	
	public String getUnits() {
		return mTextSeriesUnits.getText();
	}
	
	public boolean isAddingSeries() {
		return mAddingSeries;
	}
	
	public void setAddingSeries(boolean value) {
		mAddingSeries = value;
	}

	public void enableAllTextBoxes(boolean value) {
		
	}
	
	/**
	 * Overwrites the colour and texts without notifying listeners or requesting a redraw.
	 */
	public void setUpWithSnippet(GraphConfigSnippetSeries series) {
		mColor = series.getColor();
		
		mTextSeriesName.setText(series.getName());
		mTextSeriesDesc.setText(series.getDescription());
		mTextSeriesExpression.setText(series.getExpression());
		mTextSeriesUnits.setText(series.getUnit());
	}
	
	// ==========================================================
	// Listeners
	// ==========================================================

	public void addListener(ViModifyListener listener) {
		if (!mListeners.contains(listener))
			mListeners.add(listener);
	}

	public void removeListener(ViModifyListener listener) {
		mListeners.remove(listener);
	}

	public void notifyListeners() {
		for (ViModifyListener listener : mListeners) {
			// A new event is built for each listener.
			listener.modified(new ViEvent(this));
		}
	}

	@Override
	public void modified(ViEvent event) {

		// Events tagged "setTabIndex" or "bringToFront" are handled here and not forwarded;
		// everything else, including events without an eventObject, goes to this row's listeners.
		if (event.eventObject != null) {
			String eventDesc = event.eventObject.getDescriptor();

			if (eventDesc.equals("setTabIndex")) { //$NON-NLS-1$

				mChartConfigView.setUpTabIndexes();
				return;
			} else if (eventDesc.equals("bringToFront")) { //$NON-NLS-1$

				// Raises this row, its config view and that view's container.
				setZOrder(0);
				mChartConfigView.setZOrder(0);
				mChartConfigView.getContainer().setZOrder(0);
				return;
			}
		}

		notifyListeners();
	}

}
