package com.belbelio.streamline.editortabs.timeline.genericviews;

import com.belbelio.eclipse.toolkit.utility.Platform;
import com.belbelio.eclipse.toolkit.utility.task.UITask;
import com.belbelio.streamline.widget.Colors;
import com.belbelio.streamline.editortabs.timeline.TimelineScene;
import com.belbelio.streamline.editortabs.timeline.undo.UndoCompoundItem;
import com.belbelio.streamline.editortabs.timeline.undo.UndoController;
import com.belbelio.streamline.editortabs.timeline.undo.UndoItem;
import com.belbelio.streamline.editortabs.timeline.undo.UndoType;
import com.belbelio.streamline.model.timeline.VariableContentProposalProvider;
import com.belbelio.streamline.vision.ViColor;
import com.belbelio.streamline.vision.ViEventObject;
import com.belbelio.streamline.vision.ViMenu;
import com.belbelio.streamline.vision.ViMouseEvent;
import com.belbelio.streamline.vision.ViPoint;
import com.belbelio.streamline.vision.ViRect;
import com.belbelio.streamline.vision.ViView;
import com.belbelio.streamline.visionwidgets.ViEvent;
import com.belbelio.streamline.visionwidgets.ViModifyListener;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.eclipse.jface.fieldassist.IContentProposal;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.widgets.MenuItem;

/**
 * A ViView based text box.
 *
 */
public class TextBox extends ViView implements ViModifyListener, SelectionListener, Runnable {

	/** Descriptor used for modify events to change the tabbing order of this view. */
	public static final String SET_TAB_INDEX_DESCRIPTOR = "setTabIndex"; //$NON-NLS-1$
	
	/** Descriptor used for modify events to let the owner of the text box to bring
	 * their content to front.
	 */
	public static final String BRING_TO_FRONT_DESCRIPTOR = "bringToFront"; //$NON-NLS-1$
	
	/** Descriptor used when the user has hit the return button. */
	public static final String RETURN_KEY_DESCRIPTOR = "CRLF"; //$NON-NLS-1$
	
	/** Descriptor used when the user hit escape while modifying text. */
	public static final String ESCAPE_KEY_DESCRIPTOR = "ESC"; //$NON-NLS-1$

	/** Descriptor used to ask the listeners to show the proposal list. */
	public static final String SHOW_LIST_DESCRIPTOR = "showList"; //$NON-NLS-1$
	
	// left margin of the text box
	private static final double MARGIN_LEFT = 3.0; 

	// milliseconds to wait until the cursor changes status--blinking
	private static final int BLINK_DELAY = 500;
	
	private Font mFont;							// font used
	
	private ViColor mForegroundColor = null;			// color of the text
	private ViColor mBackgroundColor  = ViColor.whiteColor();	// background color 
	private ViColor mSelectionColor = null;			// selection color
	private ViColor mBorderColor = null;					// border color 
	private ViColor mForegroundSelectedColor = null;   
	
	private ViRect mTextRect = new ViRect(); //< the rectangle the text is drawn in
	private String mText = ""; //< the text the textbox works on
	
	
	private int mMaxLength = 200;				// maximum length of the text
	
	private int mSelectionStart = -1;			// selection start -1 indicates no selection
	private int mSelectionEnd = -1;				// selection end
	private int mCursorDirection = 0;			// -1 = extending to the left, 0 none, +1 extending to the right
	private ViRect mSelectionRect = null;			// selection rectangle

	private ViMouseEvent mLastMouseEvent = null; 	// last mouse event (for moving outside the text box)
	private ViMouseEvent mMouseDownEvent = null;	// first mouse down event (for selection)
	private int mMouseClickCount = 0;			// mouse click count
	private long mMouseDownTime = -1;			// time of last mouse down
	private int mMouseMoveDirection = 0;		// keeps track on which direction the user is moving the mouse
	
	private int[] mProposalListChars = new int[0]; // characters that cause the proposal list to be shown
	private ArrayList<ViModifyListener> mListeners = new ArrayList<ViModifyListener>(); //< modify listeners
	
	private boolean mUpdateSelectionViaMouse = false; // indicates whether the selection has been created by mouse
	private boolean mUpdateSelectionViaKeyboard = false; // indicates whether the selection has been created by keyboard
	
	private boolean mDrawBorder = true; //< indicates whether a single line border is drawn
	
	private double mScroll = MARGIN_LEFT;						// determines the left margin scrolled currently
	
	private UndoController mUndoController = null;			// undo controller
	private char mLastTypedChar = '\0'; 					//< last character typed
	
	private VariableContentProposalProvider mProposalProvider = null; //< content proposal provider

	private ListView mListView;					// the list view for content proposal
	private ComboBox mComboBox = null; 			// if text box is a element of another view, this is the parent
	private boolean mKeepListView = false; 		// indicates whether the list view should be kept (if CTM is updated)
	
	/** Blink state of the cursor; the cursor is hidden while set. */
	private boolean mBlink;

	private UITask mBlinkTask;
	
	/**
	 * Creates a new text box view.
	 * @param parentView the parent view to add the text box to.
	 * @param frame the frame to be used.
	 * @param font the font to be used.
	 * @param scene the scene that owns this view.
	 */
	public TextBox(ViView parentView, ViRect frame, Font font, TimelineScene scene) {
		super(parentView);
		
		mFont = font;
				
		init(frame); 

		registerForMouseEvents();
		
		// setup the default color scheme
		mSelectionColor = new ViColor(Colors.getSystemSelection(true));
		mForegroundColor = new ViColor(Colors.getSystemText(false));
		mForegroundSelectedColor = new ViColor(Colors.getSystemText(true));
		

		setTakeFocus(true);
		getScene().registerMouseDownListener(this);
		
		// create undo controller
		mUndoController = new UndoController(scene);
		// Registering this view lets modified() receive the undo controller's events and apply the
		// restored text.
		mUndoController.registerListener(this);		
		
		mBlinkTask = new UITask(this);
	}
	
	
	/** Disposes this text box. */
	public void dispose() {
		// The undo controller is disposed before the view itself.
		mUndoController.dispose();
		super.dispose();
	}
	
	
	/* (non-Javadoc)
	 * @see com.belbelio.streamline.vision.ViView#draw(org.eclipse.swt.graphics.GC, com.belbelio.streamline.vision.ViRect)
	 */
	public void draw(GC gc, ViRect inRect) {
		setFont(mFont, gc);

		// calculate the selection
		calculateSelection(gc);
		
		// set default color
		setForegroundColor(mForegroundColor, gc);
		
		// draw the background
		if (mDrawBorder) {
			// The darkened fill is left showing as a 2-pixel edge at the top and left and a
			// 1-pixel edge at the right and bottom. With a 100 x 20 box the inner fill is 97 x 17
			// at (2, 2).
			setBackgroundColor(ViColor.darkenColor(mBackgroundColor, 0.2), gc);
			fillRectangle(getBounds(), gc);
			setBackgroundColor(mBackgroundColor, gc);
			fillRectangle(new ViRect(getBounds().point.x + 2.0, getBounds().point.y + 2.0, 
					getBounds().size.width - 3.0,
					getBounds().size.height - 3.0), gc);
		} else {		
			setBackgroundColor(mBackgroundColor, gc);
			fillRectangle(getBounds(), gc);
		}
		
		if (mText != null) {
			drawStringInRect(gc, mText, mTextRect, SWT.LEFT, false, false);
	
			// selection?
			if (mSelectionRect != null) {
				// Width 1.0 marks the caret, which is painted in the text color and hidden while
				// mBlink is set. Any wider rectangle is a selection.
				if (mSelectionRect.size.width == 1.0) {
					if (!mBlink) {
						setBackgroundColor(mForegroundColor, gc);
						fillRectangle(mSelectionRect, gc);
					}
				} else {
					setBackgroundColor(mSelectionColor, gc);
					fillRectangle(mSelectionRect, gc);
				}

				// draw selected text with clipping rectangle set
				if (mSelectionEnd > mSelectionStart) {
					// The text is painted a second time in the selected-text color, clipped to the
					// selection rectangle, so only the highlighted glyphs change color. The
					// previous clipping is restored afterwards.
					ViRect clipping = getCurrentClipping().clone();
					setClipping(gc, ViRect.intersectionRect(clipping, translateRect(mSelectionRect)));
					setForegroundColor(mForegroundSelectedColor, gc);
					drawStringInRect(gc, mText, mTextRect, SWT.LEFT, false, false);
					setClipping(gc, clipping);
				}
			}
		}
		
		// draw border
		if (mDrawBorder) {
			// With no border color set, the border is the background darkened by 50%.
			if (getBorderColor() == null) {
				setForegroundColor(ViColor.darkenColor(mBackgroundColor, 0.5), gc);
			} else {
				setForegroundColor(getBorderColor(), gc);
			}
			setLineWidth(1.0, gc);
			drawRectangle(new ViRect(getBounds().point.x, 0.0, getBounds().size.width - 1.0, getBounds().size.height - 1.0), gc);
		}
	}
	
	
	// calculate the text selection
	private void calculateSelection(GC gc) {
		if (mUpdateSelectionViaMouse) {
			double selectionStartX = -1, selectionEndX = -1;

			int max = mText.length();

			mSelectionRect = null;
			// The click count selects the mode: 1 places the caret or a drag range, 2 selects a
			// word, 3 selects the whole text.
			if (mMouseClickCount == 1) {
				double xLeft, xRight;
				xLeft = Math.min(mMouseDownEvent.localPoint().x, 
						mLastMouseEvent.localPoint().x);
				xRight  = Math.max(mMouseDownEvent.localPoint().x, 
						mLastMouseEvent.localPoint().x);

				// distances[i] is the pixel width of the first i characters, so "ab" with 7-pixel
				// glyphs gives {0, 7, 14}. Both drag ends are then clamped into [0,
				// distances[max]], so dragging past the end still finds an index.
				int[] distances = new int[max + 1];
				distances[0] = 0;

				setFont(mFont, gc);
				for (int i = 0; i < max; ++i)
					distances[i + 1] = gc.stringExtent(mText.substring(0, i + 1)).x;

				// update selection by comparing x coordinates
				xLeft = Math.max(0.0, Math.min(distances[max], xLeft));
				xRight = Math.max(0.0, Math.min(distances[max], xRight));

				// adjust the coordinates by one pixel on Windows
				if (Platform.isWindows()) {
					xLeft += 1.0;
					xRight += 1.0;
				}
				
				// Both ends are reset so the scan below can fill each one once, at its first
				// matching index.
				mSelectionStart = mSelectionEnd = -1;

				for (int i = 0; i <= max; ++i) {
					// The caret index is the first character whose midpoint, rounded and plus one
					// pixel, reaches the x position. With distances {0, 7, 14} the midpoints are
					// 5, 12 and 15, so x = 6 gives index 1 and x = 13 gives index 2. For the last
					// index the min() makes the span zero, so a point past the text end maps to
					// the text length.
					double mid = Math.round(
							distances[i] + (distances[Math.min(max, i + 1)] - distances[i]) / 2.0) + 1L; 

					if (mSelectionStart == -1 && mid >= xLeft) {
						mSelectionStart = i;
						selectionStartX = distances[i];
					}

					if (mSelectionEnd == -1 && mid >= xRight) {
						mSelectionEnd = i;
						selectionEndX = distances[i];
					}

					if (mSelectionStart != -1 && mSelectionEnd != -1) {
						break;
					}
				}
				// A collapsed selection gets a one-pixel-wide rectangle. draw() treats width 1.0
				// as the blinking caret rather than a highlighted range.
				if (mSelectionStart != -1 && mSelectionEnd != -1 && mSelectionStart == mSelectionEnd) {
					selectionEndX = selectionStartX + 1.0;
				}

			} else if (mMouseClickCount == 2) {
				// select word
				boolean found = false;
				int maxIndex = mText.length() - 1;

				if (maxIndex > -1) {
					// The scan walks backwards from the caret left by the preceding single click.
					// min() keeps the index valid when the caret sits at the text end. If no
					// junction is found, or there is no caret, the word starts at 0.
					for (int i = mSelectionStart; i >= 0; --i) {
						if (isJunction(mText.charAt(Math.min(i, maxIndex)))) {
							mSelectionEnd = mSelectionStart = i + 1;
							found = true;
							break;
						}	
					}
				}
				if (!found) {
					mSelectionStart = 0;
				}

				found = false;
				// Scans forward for the next junction. If none is found, the word runs to the end
				// of the text.
				for (int i = mSelectionStart + 1; i < mText.length(); ++i) {
					if (isJunction(mText.charAt(Math.min(i, maxIndex)))) {
						// on Windows the following junction characters are selected as well
						if (Platform.isWindows()) {
							// On Windows the run of junction characters after the word is selected
							// too. If that run reaches the end of the text, the end stays at the
							// first junction.
							boolean done = false;
							for (int j = i + 1; j < mText.length(); j++) {
								if (!isJunction(mText.charAt(Math.min(j, maxIndex)))) {
									mSelectionEnd = Math.min(j, maxIndex);
									done = true;
									break;
								}
							}
							if (!done) {
								mSelectionEnd = i;
							}
						} else {
							mSelectionEnd = i;
						}
						found = true;
						break;
					}
				}
				if (!found) {
					mSelectionEnd = mText.length();
				}

				// keep the selection start at or before the selection end
				mSelectionStart = Math.min(mSelectionStart, mSelectionEnd);
				
				selectionStartX = gc.stringExtent(mText.substring(0, mSelectionStart)).x;
				selectionEndX = gc.stringExtent(mText.substring(0, mSelectionEnd)).x;

			} else if (mMouseClickCount == 3) {
				mSelectionStart = 0;
				mSelectionEnd = mText.length();
				selectionStartX = gc.stringExtent(mText.substring(0, mSelectionStart)).x;
				selectionEndX = gc.stringExtent(mText.substring(0, mSelectionEnd)).x;				
			}
			// The measured widths are relative to the text start and are shifted by the left
			// margin into view coordinates.
			selectionStartX += MARGIN_LEFT;
			selectionEndX += MARGIN_LEFT;
			selectionEndX = Math.max(selectionEndX, selectionStartX + 1.0);					

			mSelectionRect = new ViRect(selectionStartX,
					0.0, selectionEndX - selectionStartX, getBounds().size.height);

			// Bounds.point.x acts as the horizontal scroll offset. While dragging right past the
			// edge the view scrolls so the selection end sits at the right edge, and while
			// dragging left it scrolls so the selection start sits at the left edge.
			if (mMouseMoveDirection == 1 && selectionEndX > ViRect.right(getBounds())) {
				ViRect bounds = getBounds().clone();
				bounds.point.x = selectionEndX - bounds.size.width;
				setBounds(bounds);
			} else if (mMouseMoveDirection == -1 && selectionStartX < getBounds().point.x) {
				ViRect bounds = getBounds().clone();
				bounds.point.x = selectionStartX;
				setBounds(bounds);
			}
			
			mUpdateSelectionViaMouse = false;
		} else if (mUpdateSelectionViaKeyboard) {
			// Only a non-negative selection start gets a rectangle. -1 means no caret, and the
			// rectangle is cleared.
			if (mSelectionStart > -1) {
				double selectionStartX = gc.stringExtent(mText.substring(0, mSelectionStart)).x;
				selectionStartX += MARGIN_LEFT;
				double selectionEndX = gc.stringExtent(mText.substring(0, mSelectionEnd)).x;
				selectionEndX += MARGIN_LEFT;
				
				mSelectionRect = new ViRect(selectionStartX,
						0.0, Math.max(selectionEndX - selectionStartX, 1.0), getBounds().size.height);
				
				// Scrolls to keep the selection end visible. If the text now ends left of the
				// right edge, the view scrolls back, but never below 0.
				if (selectionEndX > ViRect.right(getBounds())) {
					ViRect bounds = getBounds().clone();
					bounds.point.x = selectionEndX - bounds.size.width;
					setBounds(bounds);
				} else if (selectionEndX <= getBounds().point.x) {
					ViRect bounds = getBounds().clone();
					if (selectionEndX > bounds.size.width) {
						bounds.point.x = selectionEndX;
					} else {
						bounds.point.x = 0.0;
					}
					setBounds(bounds);
				} else {
					
					if (gc.stringExtent(mText).x + MARGIN_LEFT < ViRect.right(getBounds())) {
						ViRect bounds = getBounds().clone();
						bounds.point.x = Math.max(gc.stringExtent(mText).x - bounds.size.width, 0.0);
						setBounds(bounds);
					}
				}
				
			} else {
				mSelectionRect = null;
			}
			mUpdateSelectionViaKeyboard = false;		
		}
	}
	
	private boolean isJunction(char c) {
		// '\b' counts as a junction so backspace edits break word-level undo merging, like a space
		// does.
		if (c == ' ' || c == '.' || c == ',' || c == '+' || c == '-'  || c == '*' || c == '/' || c == '_' || c == '\b')
			return true;
		return false;
	}
	
	
	public void mouseDown(ViMouseEvent event) {
		if (event.button1()) {
			// handle the multi-click
			long time = System.currentTimeMillis();
			// A press within 300 ms of the previous one raises the click count, cycling 1, 2, 3,
			// 1. A slower press restarts at 1.
			if (mMouseDownTime != -1) {
				if (time - mMouseDownTime <= 300) {
					++mMouseClickCount;
					if (mMouseClickCount > 3) {
						mMouseClickCount = 1;
					}
				} else {
					mMouseClickCount = 1;
				}
				mMouseDownTime = time;
			} else {
				mMouseDownTime = time;
				mMouseClickCount = 1;
			}
			
			// The tab-index notification is sent before taking focus, so listeners can update the
			// tab order first.
			if (getScene().getFocusView() != this) {
				setTabIndex();
				getScene().setFocusView(this);				
			}
			
			mLastMouseEvent = event;
			mMouseDownEvent = event;
			mUpdateSelectionViaMouse = true;
			mCursorDirection = 0;
			// Clearing the last typed character makes the next keystroke start a new undo entry
			// instead of merging across the click.
			mLastTypedChar = 0;
			
			setNeedsRedraw(true);
			getScene().redraw();
		}
		
		// The button3 press opens the context menu at the event position.
		if (event.button3()) {
			showMenu(event.devicePoint());
		}
	}
	
    private void showMenu(ViPoint location) {
    	ViMenu menu;
    	
    	try {
			// If the menu cannot be created, no menu is shown.
			menu = new ViMenu(getScene());
		} catch (Exception e) {			
			return;
		}
    	MenuItem item;
    	
    	// undo
		item = new MenuItem(menu.getSWTMenu(), SWT.PUSH);
		item.setText(TextBox_LS.MENU_UNDO);
		item.setID(10);
		item.addSelectionListener(this);	
	    	
		// separator
		new MenuItem(menu.getSWTMenu(), SWT.SEPARATOR);
	    

		// cut
		item = new MenuItem(menu.getSWTMenu(), SWT.PUSH);
		item.setText(TextBox_LS.MENU_CUT);
		item.setID(1);
		item.addSelectionListener(this);
		if (mSelectionStart > -1 && mSelectionEnd > mSelectionStart) {
			item.setEnabled(true);
		} else {
			item.setEnabled(false);
		}
		
		// copy
		item = new MenuItem(menu.getSWTMenu(), SWT.PUSH);
		item.setText(TextBox_LS.MENU_COPY);
		item.setID(2);
		item.addSelectionListener(this);
		if (mSelectionStart > -1 && mSelectionEnd > mSelectionStart) {
			item.setEnabled(true);
		} else {
			item.setEnabled(false);
		}
		
		// paste
		item = new MenuItem(menu.getSWTMenu(), SWT.PUSH);
		item.setText(TextBox_LS.MENU_PASTE);
		item.setID(3);
		item.addSelectionListener(this);
		if (mSelectionStart > -1) {
				item.setEnabled(true);
		} else {
				item.setEnabled(false);
		}
		
		// delete
		item = new MenuItem(menu.getSWTMenu(), SWT.PUSH);
		item.setText(TextBox_LS.MENU_DELETE);
		item.setID(4);
		item.addSelectionListener(this);
		if (mSelectionStart > -1) {
			item.setEnabled(true);
		} else {
			item.setEnabled(false);
		}
		
		// separator
		new MenuItem(menu.getSWTMenu(), SWT.SEPARATOR);
		
	  	// select All
		item = new MenuItem(menu.getSWTMenu(), SWT.PUSH);
		item.setText(TextBox_LS.MENU_SELECT_ALL);
		item.setID(5);
		item.addSelectionListener(this);
	    
		// The view's device point is offset by the canvas origin in display coordinates, so the
		// menu pops up under the mouse.
		ViPoint canvasPoint = getScene().getCanvas().toDisplay(new ViPoint(0.0, 0.0));
		
		// set location and make menu visible
		ViPoint pos = new ViPoint(location.x + canvasPoint.x, location.y + canvasPoint.y);
		menu.setLocation(pos);
	    menu.setVisible(true);		
	}

	
	public void mouseMove(ViMouseEvent event) {
		setMouseCursor(SWT.CURSOR_IBEAM);
		if (event.button1()) {
			// The drag direction drives the auto-scroll in calculateSelection(). It is reset on
			// mouse up.
			if (event.localPoint().x > mLastMouseEvent.localPoint().x) {
				mMouseMoveDirection = 1;
			} else if (event.localPoint().x < mLastMouseEvent.localPoint().x) {
				mMouseMoveDirection = -1;
			} else {
				mMouseMoveDirection = 0;
			}			
			
			mLastMouseEvent = event;
			mUpdateSelectionViaMouse = true;
			setNeedsRedraw(true);
			getScene().redraw();
		}
	}
	
	
	public void mouseUp(ViMouseEvent event) {
		mMouseMoveDirection = 0;
	}

	public void keyPress(KeyEvent event) {
		if (event.keyCode == SWT.ESC) {
			removeListView();
			notifyListeners(new ViEventObject(ESCAPE_KEY_DESCRIPTOR));
		} else if (event.keyCode == SWT.TAB) {
			if ((event.stateMask & SWT.SHIFT) == 0) {
				getScene().tabForward(this);
			} else {
				getScene().tabBackward(this);
			}
		} else if (event.keyCode == SWT.ARROW_RIGHT) {
			int start = mSelectionStart, end = mSelectionEnd;
			if ((event.stateMask & SWT.SHIFT) != 0) {
				// mCursorDirection records which end Shift+arrow moves. When both ends meet it
				// returns to 0, so the next Shift+arrow grows the selection from the caret again.
				if (mCursorDirection == 1 || start == end) {
					end++;
					mCursorDirection = 1;
				} else {
					start = Math.min(start + 1, end);
				}
				if (start == end) {
					mCursorDirection = 0;
				}
			} else if ((event.stateMask & SWT.CTRL) != 0) {
				mSelectionStart = mText.length();
				mSelectionEnd = mText.length();
				mCursorDirection = 0;
				mUpdateSelectionViaKeyboard = true;				
			} else {
				if (start != end) {
					start = end;
				} else {
					start = ++end;
				}				
			}
			
			setSelection(start, end);
			mUpdateSelectionViaKeyboard = true;
		} else if (event.keyCode == SWT.ARROW_LEFT) {
			int start = mSelectionStart, end = mSelectionEnd;
			if ((event.stateMask & SWT.SHIFT) != 0) {
				// While extending to the right, Shift+Left shrinks from the end. Otherwise it
				// grows to the left, stopping at 0.
				if (mCursorDirection == 1) {
					end = Math.max(end - 1, start);
				} else {
					start = Math.max(start - 1, 0);					
					mCursorDirection = -1;
				}
				if (start == end) {
					mCursorDirection = 0;
				}
			} else if ((event.stateMask & SWT.CTRL) != 0) {
				mSelectionStart = 0;
				mSelectionEnd = 0;
				mCursorDirection = 0;
				mUpdateSelectionViaKeyboard = true;				
			} else {
				if (start != end) {
					end = start;
				} else {
					start = Math.max(start - 1, 0);
					end = start;
				}				
			}
			
			setSelection(start, end);
			mUpdateSelectionViaKeyboard = true;
			
		} else if (event.keyCode == SWT.ARROW_UP) {
			if (mListView != null) {
				mListView.keyPress(event);
			}
		} else if (event.keyCode == SWT.ARROW_DOWN) {
			if (mListView != null) {
				mListView.keyPress(event);
			}
		} else if (event.keyCode == SWT.HOME) {
			mSelectionStart = 0;
			if ((event.stateMask & SWT.SHIFT) == 0) {
				mSelectionEnd = 0;
			}
			mCursorDirection = 0;
			mUpdateSelectionViaKeyboard = true;
		} else if (event.keyCode == SWT.END) {
			if ((event.stateMask & SWT.SHIFT) == 0) {
				mSelectionStart = mText.length();
			}
			mSelectionEnd = mText.length();
			mCursorDirection = 0;
			mUpdateSelectionViaKeyboard = true;
		} else if (event.keyCode == SWT.CR || event.keyCode == SWT.KEYPAD_CR) {
			if (mListView != null) {
				String label = mListView.getSelectedLabel();
				// Return accepts the highlighted proposal. With no label selected,
				// acceptProposal() does nothing.
				acceptProposal(label != null ? label : null);
			} else {
				notifyListeners(new ViEventObject(RETURN_KEY_DESCRIPTOR));
			}
		} else if (event.keyCode == SWT.BS && mSelectionStart == mSelectionEnd && mSelectionStart > -1) {
			// Backspace with a caret removes the character before it. At position 0 nothing
			// changes.
			if (mText.length() > 0 && mSelectionStart > 0) {
				String newText = mText.substring(0, mSelectionStart - 1);
				newText += mText.substring(mSelectionEnd, mText.length());
				setText(newText);
				setSelection(mSelectionStart - 1, mSelectionStart - 1);
				mUpdateSelectionViaKeyboard = true;
				doContentProposal();
				addToUndoStack(event.character);
			}
		} else if (event.keyCode == SWT.DEL && mSelectionStart == mSelectionEnd && mSelectionStart < mText.length()) {
			String newText = mText.substring(0, mSelectionStart);
			newText += mText.substring(mSelectionEnd + 1, mText.length());
			setText(newText);
			setSelection(mSelectionStart, mSelectionStart);
			mUpdateSelectionViaKeyboard = true;
			addToUndoStack(event.character);
			
		} else if (event.keyCode == SWT.BS || event.keyCode == SWT.DEL) {
			// With a range selected, Backspace and Delete both remove the range and leave the
			// caret at its start.
			String newText = mText.substring(0, mSelectionStart);
			if (mSelectionEnd < mText.length()) {
				newText += mText.substring(mSelectionEnd, mText.length());
			}
			setText(newText);
			setSelection(mSelectionStart, mSelectionStart);
			mUpdateSelectionViaKeyboard = true;					
			doContentProposal();
			addToUndoStack(event.character);			
		} else if ((event.stateMask & SWT.CTRL) != 0) {
			if (event.keyCode == 'X' || (event.keyCode == 'x' && mSelectionEnd > mSelectionStart)) {
				// cut
				cut();
				mUpdateSelectionViaKeyboard = true;
			} else if (event.keyCode == 'C' || (event.keyCode == 'c' && mSelectionEnd > mSelectionStart)) {
				// copy
				copy();
				mUpdateSelectionViaKeyboard = true;
			} else if (event.keyCode == 'V' || (event.keyCode == 'v' && mSelectionStart != -1)) {
				// paste
				paste();
				mUpdateSelectionViaKeyboard = true;
			} else if (event.keyCode == 'A' || event.keyCode == 'a') {
				mSelectionStart = 0;
				mSelectionEnd = mText.length();
				mCursorDirection = 0;
				mUpdateSelectionViaKeyboard = true;
			} else if (event.keyCode == ' ') {
				if (mProposalProvider != null) {
					IContentProposal[] p = mProposalProvider.getProposals(mText, Math.min(mSelectionStart, mText.length()));
					if (p.length > 0) {
						// mKeepListView is held true while the list is built and raised, so a
						// CTMupdated() call meanwhile does not remove it.
						mKeepListView = true;
						createListView();
						mListView.setRestrictedClipping(false);
						for (IContentProposal element : p) {
							mListView.addItem(element.getContent(), element.getDescription());
						}
						
						bringToFront();
						notifyListeners(new ViEventObject(BRING_TO_FRONT_DESCRIPTOR));						
						setZOrder(0);
						mListView.setZOrder(0);
						mListView.setNeedsRedraw(true);	
						
						mKeepListView = false;
					}
				}
			} else if (event.keyCode == 'z') {
				undo();
			} else if (event.keyCode == 'y') {
				redo();
			}
		} else if ((event.keyCode >= ' ' && event.keyCode <= '~') ||
				(event.keyCode >= SWT.KEYPAD_MULTIPLY && event.keyCode <= SWT.KEYPAD_EQUAL)) {


			// A trigger character opens the proposal list before the character is inserted.
			// doContentProposal() below then refills the list for the new text, since it only acts
			// on an existing list.
			for (int i : mProposalListChars) {
				if (event.character == i) {
					if (mProposalProvider != null) {
						IContentProposal[] p = mProposalProvider.getProposals(mText, Math.min(mSelectionStart, mText.length()));
						if (p.length > 0) {
							mKeepListView = true;
							createListView();
							mListView.setRestrictedClipping(false);
							for (IContentProposal element : p) {
								mListView.addItem(element.getContent(), element.getDescription());
							}
							
							bringToFront();						
							notifyListeners(new ViEventObject(BRING_TO_FRONT_DESCRIPTOR));
							setZOrder(0);
							mListView.setZOrder(0);
							mListView.setNeedsRedraw(true);	
							
							mKeepListView = false;
						}
					}
					break;
				}
			}

			// The typed character replaces the selected range. min() keeps both positions within
			// the text, and the caret ends one past the insertion point.
			String newText = mText.substring(0, Math.min(mSelectionStart, mText.length()));
			newText += event.character;
			newText += mText.substring(Math.min(mSelectionEnd, mText.length()), mText.length());
			if (newText.length() > mMaxLength) {
				getScene().redraw();
				return;
			}
			setText(newText);
			setSelection(mSelectionStart + 1, mSelectionStart + 1);
			doContentProposal();
			addToUndoStack(event.character);		
			mUpdateSelectionViaKeyboard = true;
		}
		setNeedsRedraw(true);
		getScene().redraw();
	}
	
	
	// add text to undo stack, judge whether to combine the edit intelligently
	private void addToUndoStack(char character) {
		// merge with the previous entry while typing within a word
		if (!(isJunction(mLastTypedChar)) && 
				mLastTypedChar != 0 && !(isJunction(character))) {
			// While typing inside a word, the previous undo entry is dropped and replaced below. A
			// whole word therefore undoes in one step: typing "ab" leaves one entry "" to "ab"
			// instead of two.
			mUndoController.popUndoStack();
		}
		
		String oldValue;
		// The old value comes from the new value of the current top entry, after any pop, so
		// consecutive entries chain without gaps. gotFocus() and lostFocus() seed a baseline entry
		// for this. With an empty stack the current text is used.
		UndoCompoundItem item = mUndoController.getUndoManager().getTopUndoItem();
		if (item == null) {
			oldValue = mText;
		} else {
			oldValue = (String)item.getNewItem().getObject();
		}
		
		mUndoController.addToUndo( 
				new UndoItem(UndoType.STRING, oldValue), 
				new UndoItem(UndoType.STRING, mText)
				);	
		
		// remember the last typed character
		if (character != 0) {
			// Keys without a character, which deliver 0, leave the last typed character unchanged
			// for the next merge decision.
			mLastTypedChar = character;
		}
	}
	
	
	// update the content proposal list if it is shown
	private void doContentProposal() {
		// This only refreshes a list that is already shown. It never opens one.
		if (mListView != null) {
			// let see whether we can find some proposals
			mListView.clearAllItems();
			IContentProposal[] p = mProposalProvider.getProposals(mText, Math.min(mSelectionStart, mText.length()));
			if (p.length > 0) {
				createListView();
				mListView.setRestrictedClipping(false);
				for (IContentProposal element : p) {
					mListView.addItem(element.getContent(), element.getDescription());
				}
				
				// bring us to front
				List<ViView> path = getParentHierarchyPathReverseOrder();
				// Every ancestor is raised before this view and the list, so the list is not drawn
				// underneath sibling views.
				for (int i = 0; i < path.size(); i++) {
					path.get(i).setZOrder(0);
				}
				setZOrder(0);
				mListView.setZOrder(0);
				mListView.setNeedsRedraw(true);						
			}
		}
	}
	
	
	/** Show the content proposal for this view. */
	public void showContentProposal() {
		if (mProposalProvider != null) {
			// Proposals are requested as for empty text at offset 0, regardless of the current
			// contents.
			IContentProposal[] p = mProposalProvider.getProposals("", 0); //$NON-NLS-1$
			if (p.length > 0) {
				createListView();
				mListView.setRestrictedClipping(false);
				for (IContentProposal element : p) {
					mListView.addItem(element.getContent(), element.getDescription());
				}
				
				// bring us to front
				bringToFront();
				setZOrder(0);
				mListView.setZOrder(0);
				mListView.setNeedsRedraw(true);						
			}
		}		
	}
	
	
	// create the list view that will show all the items available
	private void createListView() {
		if (mListView == null) {
			// The list opens directly below the box. It is as wide as the parent combo box when
			// there is one, and five frame heights tall. An existing list is reused after clearing
			// it.
			mListView = new ListView(this, 
					new ViRect(getBounds().point.x, ViRect.bottom(getBounds()), 
							mComboBox == null ? getBounds().size.width : mComboBox.getBounds().size.width, 
							getFrame().size.height * 5.0), this);
		} else {
			mListView.clearAllItems();
		}
	}


	// cuts the current selection to the clipboard
	private void cut() {
		Clipboard clipboard = new Clipboard(getScene().getCanvas().getDisplay());
		TextTransfer textTransfer = TextTransfer.getInstance();
		Transfer[] transfers = new Transfer[] { textTransfer };
		// The selection end is capped at the text length for the copied text. Cut then removes the
		// same range and leaves the caret at its start.
		Object[] data = new Object[]{mText.substring(mSelectionStart, Math.min(mSelectionEnd, mText.length()))};
		try {
			clipboard.setContents(data, transfers);
		} finally {
			clipboard.dispose();
		}
		
		
		// adjust our data
		String newText = mText.substring(0, mSelectionStart);
		if (mSelectionEnd < mText.length()) {
			newText  += mText.substring(mSelectionEnd, mText.length());
		}
		setText(newText);
		setSelection(mSelectionStart, mSelectionStart);
	}

	
	// copies the currently selected values to the clipboard
	private void copy() {
		Clipboard clipboard = new Clipboard(getScene().getCanvas().getDisplay());
		TextTransfer textTransfer = TextTransfer.getInstance();
		Transfer[] transfers = new Transfer[] { textTransfer };
		Object[] data = new Object[]{mText.substring(mSelectionStart, Math.min(mSelectionEnd, mText.length()))};

		
		try {
			clipboard.setContents(data, transfers);
		} finally {
			clipboard.dispose();
		}
	}
	
	
	// paste the clipboards content into the current selection
	private void paste() {
		Clipboard clipboard = new Clipboard(getScene().getCanvas().getDisplay());			
		TextTransfer textTransfer = TextTransfer.getInstance();
		// Line breaks are removed so the box stays single-line. An empty clipboard inserts
		// nothing, and the caret moves past the pasted text.
		String textData = sanitizeString((String) clipboard.getContents(textTransfer)); 
		clipboard.dispose();
		// Only as much text is inserted as fits within the maximum length.
		int room = mMaxLength - mText.length() + Math.min(mSelectionEnd, mText.length()) - Math.min(mSelectionStart, mText.length());
		textData = textData.substring(0, Math.max(0, Math.min(textData.length(), room)));

		String newText = mText.substring(0, Math.min(mSelectionStart, mText.length()));
		newText += textData;
		newText += mText.substring(Math.min(mSelectionEnd, mText.length()), mText.length());
		setText(newText);
		setSelection(mSelectionStart + textData.length(), mSelectionStart + textData.length());
	}
	
	// removes line-feeds and carriage returns; no clipboard text gives an empty string
	private String sanitizeString(String data) {
		if (data == null) {
			return ""; //$NON-NLS-1$
		}
		String output = data.replace("\n", ""); //$NON-NLS-1$ //$NON-NLS-2$
		output = output.replace("\r", ""); //$NON-NLS-1$ //$NON-NLS-2$
		return output;
	}
	
	
	/** User accepted a proposal, handle that.
	 * @param value The value accepted by the user.
	 */
	public void acceptProposal(String value) {
		if (value != null) {
			// The provider supplies the range to replace, range[0] to range[1]. The caret lands
			// right after the inserted value. Without a caret the whole text is replaced.
			int[] range = mProposalProvider.findRange(mText, mSelectionStart);
			if (mSelectionStart > -1) {
				StringBuilder buffer = new StringBuilder(mText);
				String replacement = value; 
				// At least one position at the caret is removed before the range replacement is
				// applied.
				buffer.delete(mSelectionStart, Math.max(mSelectionEnd, mSelectionStart + 1));
				buffer.replace(range[0], range[1], replacement);
				
				setText(buffer.toString());
				setSelection(range[0] + replacement.length(), range[0] + replacement.length());
			} else {				
				setText(value);
				setSelection(mText.length(), mText.length());
			}
			mUpdateSelectionViaKeyboard = true;

			removeListView();
			notifyListeners(null);		
			
			setNeedsRedraw(true);
			getScene().redraw();
		}
	}
	
	/** Sets the frame and updates the bounds and the text rectangle. */
	public void setFrame(ViRect value) {
		super.setFrame(value);
		setBounds(value.clone(true, true, false, false));
		// The text rectangle starts at the current scroll offset, which is initially the left
		// margin.
		mTextRect = new ViRect(mScroll, 0.0, getBounds().size.width - 3.0, getBounds().size.height);
	}
	
	

	@Override
	public void CTMupdated() {
		// remove the proposal list unless it is explicitly kept
		if (!mKeepListView &&
				mListView != null) {
			removeListView();
		}
	}


	/** 
	 * Sets the selection color of the text box.
	 * @param color the new selection color to be used.
	 */
	public void setSelectionColor(ViColor color) {
		mSelectionColor = color;
	}
	
	
	/** 
	 * Sets the background color of the text box.
	 * @param color the new background color to be used.
	 */
	public void setBackgroundColor(ViColor color) {
		mBackgroundColor = color;
	}
	
	
	/**
	 * Sets the foreground color of the text box.
	 * @param color the new foreground color to be used.
	 */
	public void setForegroundColor(ViColor color) {
		mForegroundColor = color;
	}
	
	/** Note: If a null color is set, the darkened background color is used.
	 * @return the borderColor
	 */
	public ViColor getBorderColor() {
		return mBorderColor;
	}

	/**
	 * @param borderColor the borderColor to set
	 */
	public void setBorderColor(ViColor borderColor) {
		mBorderColor = borderColor;
	}

	/** 
	 * Indicates whether a single line rectangle is drawn around the box or not.
	 * @param value true if a line should be drawn, false otherwise.
	 */
	public void setDrawBorder(boolean value) {
		mDrawBorder = value;
	}
	
	
	/**
	 * @return true if the proposal list is visible (and being manipulated). 
	 */
	public boolean isProposalListVisible() {
		return mListView != null;
	}
	
	
	/** 
	 * Sets the current text selection of the text box.
	 * @param start start position of the text box selection (-1 resets the selection).
	 * @param end the end of the text box to be selected.
	 */
	public void setSelection(int start, int end) {
		// Both ends are clamped to [-1, text length], so setSelection(5, 9) on "abc" gives 3, 3.
		// -1 means no selection.
		this.mSelectionStart = Math.min(Math.max(-1, start), mText.length());
		this.mSelectionEnd = Math.min(Math.max(-1, end), mText.length());
	}
	
	
	/** Selects all entries in this text box. */
	public void selectAll() {
		setSelection(0, mText.length());
		mUpdateSelectionViaKeyboard = true;
		setNeedsRedraw(true);
		getScene().redraw();
	}

	
	/**
	 * @return the text the text box contains.
	 */
	public String getText() {
		return mText;
	}
	
	
	/**  
	 * Sets the text the text box contains.
	 * @param value the new text to be set. If null, an empty string is assumed.
	 */
	public void setText(String value) {
		if (value != null) {
			mText = value;
		} else {
			mText = ""; //$NON-NLS-1$
		}
		// Resetting the bounds from the frame undoes any horizontal scroll. calculateSelection()
		// scrolls again on the next draw.
		setBounds(getFrame().clone(true, true, false, false));
		
		setNeedsRedraw(true);
		getScene().redraw();
	}

	
	/**
	 * @return the font used by the text box.
	 */
	public Font getFont() {
		return mFont;
	}
	
	
	/**
	 * @param value the font to be used by the text box.
	 */
	public void setFont(Font value) {
		mFont = value;
	}
	
	
	/**
	 * @return the maximum length of the text box.
	 */
	public int getMaxLength() {
		return mMaxLength;
	}
	
	
	/**
	 * @param value the maximum length of the text box.
	 */
	public void setMaxLength(int value) {
		mMaxLength = value;
	}

	/** If the text box is a child of a combo box, this is the parent combo box.
	 * @return the comboBox
	 */
	public ComboBox getComboBox() {
		return mComboBox;
	}

	/** If the text box is a child of a combo box, this is the parent combo box.
	 * @param comboBox the comboBox to set
	 */
	public void setComboBox(ComboBox comboBox) {
		this.mComboBox = comboBox;
	}
	
	/**
	 * @return the characters that needs to be typed for the combo box to show up a selection list
	 * in order to support auto-complete.
	 */
	public int[] getProposalListChars() {
		return mProposalListChars;
	}


	/**
	 * @param proposalListChars the characters that needs to be typed for the combo box to show up a selection list
	 * in order to support auto-complete.
	 */
	public void setProposalListChars(int[] proposalListChars) {
		this.mProposalListChars = proposalListChars;
	}
	
	
	/** Use only 0-9, a-z, A-Z as trigger for content proposal. */
	public void useAlphaNumericProposalChars() {
		// 10 digits + 26 upper-case + 26 lower-case letters = 62 entries.
		mProposalListChars = new int[62];
		int index = 0;
		for (int i = '0'; i < '9' + 1; i++) {
			mProposalListChars[index++] = i;
		}
		for (int i = 'A'; i < 'Z' + 1; i++) {
			mProposalListChars[index++] = i;
		}
		for (int i = 'a'; i < 'z' + 1; i++) {
			mProposalListChars[index++] = i;
		}
		
	}
	
	/** If the focus has been lost, reset the scroll. */
	public void lostFocus() {
		mSelectionStart = mSelectionEnd = -1;
		mMouseMoveDirection = 0;
		mLastTypedChar = 0;
		mUpdateSelectionViaKeyboard = true;

    	// The undo history is cleared and seeded with a text-to-text entry. Edits after this chain
    	// from the current text, and undo cannot reach earlier values.
    	mUndoController.reset();
    	mUndoController.addToUndo(new UndoItem(UndoType.STRING, mText), 
    			new UndoItem(UndoType.STRING, mText));
		
		// Scrolls back to the start of the text once focus has left.
		ViRect bounds = getBounds().clone();
		bounds.point.x = 0.0;
		setBounds(bounds);
		removeListView();
		notifyListeners(null);
		setNeedsRedraw(true);
		getScene().redraw();
	}
	
	/** Select all when the focus was entered. */
	public void gotFocus() {
		selectAll();
		mUpdateSelectionViaKeyboard = true;
		mLastTypedChar = 0;

    	mUndoController.reset();
    	mUndoController.addToUndo(new UndoItem(UndoType.STRING, mText), 
    			new UndoItem(UndoType.STRING, mText));

    	// Starts the caret blink. run() keeps rescheduling itself only while this view has focus.
    	mBlinkTask.schedule(BLINK_DELAY, TimeUnit.MILLISECONDS);
	}
	
	/**
	 * @param provider the content proposal provider to be used.
	 */
	public void setContentProposalProvider(VariableContentProposalProvider provider) {
		mProposalProvider = provider;
	}

	/** Adds a modify listener to the text box.
	 * @param listener modify listener to be added.
	 */
	public void addListener(ViModifyListener listener) {
		// A listener is added only once, so it is notified once per event.
		if (!mListeners.contains(listener)) {
			mListeners.add(listener);
		}
	}

	/** Removes a modify listener from this text box.
	 * @param listener modify listener to be removed.
	 */
	public void removeListener(ViModifyListener listener) {
		mListeners.remove(listener);
	}

	/** Notifies all listeners attached to this text box.
	 * @param eventObject event object to be used, null if no special object is desired.
	 */
	public void notifyListeners(ViEventObject eventObject) {
		for (ViModifyListener listener : mListeners) {
			// When embedded in a combo box, listeners see the combo box as the source rather than
			// the text box.
			ViEvent event = new ViEvent(mComboBox == null ? (ViView) this : (ViView) mComboBox);
			event.eventObject = eventObject;
			listener.modified(event);
		}
	}
	
	/** Notifies all listeners that the tab index has changed. */
	public void setTabIndex() {
		for (ViModifyListener listener : mListeners) {
			// This event carries no source view, only the descriptor.
			listener.modified(new ViEvent(new ViEventObject(SET_TAB_INDEX_DESCRIPTOR)));
		}		
	}
	
	
	// the target will be asked to bring the list view to front--use setZOrder(0)
	private void bringToFront() {
		for (ViModifyListener listener : mListeners) {
			listener.modified(new ViEvent(new ViEventObject(SHOW_LIST_DESCRIPTOR)));
		}			
	}	

	@Override
	public void modified(ViEvent event) {
		if (event.eventObject.getDescriptor() == "Undo/Redo") { //$NON-NLS-1$
			// apply item to text box
			int selection = mSelectionStart;
			// If the whole text was selected, the caret goes to the end of the restored text.
			// Otherwise it keeps its start position, capped to the new length below.
			if (mSelectionEnd - mSelectionStart == mText.length()) {
				selection = Integer.MAX_VALUE;
			}
			
			String newValue = (String)mUndoController.getUndoManager().getCurrent().getObject();
			// if the text got longer, keep the selection within the new text
			if (newValue.length() > mText.length()) {
				selection = Math.min(selection, newValue.length());
			}
			setText(newValue);
			// Prevents the next keystroke from being merged into the entry just restored.
			mLastTypedChar = 0;
			
			// update selection
			selection = Math.min(mText.length(), selection);
			mSelectionStart = selection;
			mSelectionEnd = selection;
			mUpdateSelectionViaKeyboard = true;
						
			
			setNeedsRedraw(true);
			getScene().redraw();
		} else if (mListView != null) {
			// While the list is open, a modify event from any view other than this box, its list,
			// its items or its combo box closes the list through lostFocus().
			if (event.view == this || event.view == mListView || event.view == mComboBox) {
				// ignore these targets...
			} else {
				for (ListItemView v : mListView.getItemViews()) {
					if (v == event.view) {
						return;
					}
				}
				lostFocus();
			}						
		}		
	}

	
	// remove the list view from this text box
	public void removeListView() {
		if (mListView != null) {
			// The list's area is queued for redraw before removal, so the region it covered is
			// repainted.
			this.getScene().addRedrawFrame(mListView.translateRect(mListView.getBounds()));
			removeSubview(mListView);
			mListView = null;
			getScene().redraw();
		}
	}

	@Override 
	public void undo() {
		mUndoController.undo();
	}

	@Override
	public void redo() {
		mUndoController.redo();
	}

	/* (non-Javadoc)
	 * @see org.eclipse.swt.events.SelectionListener#widgetSelected(org.eclipse.swt.events.SelectionEvent)
	 */
	public void widgetSelected(SelectionEvent e) {
		MenuItem item = (MenuItem)e.widget;
		
		// The IDs match those assigned in showMenu().
		switch(item.getID()) {
		case 1:
			// cut
			cut();
			break;
		case 2:
			// copy
			copy();
			break;
		case 3: 
			// paste
			paste();
			break;
		case 4:
			if(mSelectionStart < mText.length()){
				if(mSelectionStart == mSelectionEnd){
					String newText = mText.substring(0, mSelectionStart);
					newText += mText.substring(mSelectionEnd+1, mText.length());
					setText(newText);
					setSelection(mSelectionStart, mSelectionStart);
					mUpdateSelectionViaKeyboard = true;
				}else{
					String newText = mText.substring(0, mSelectionStart);
					if (mSelectionEnd < mText.length()) {
						newText  += mText.substring(mSelectionEnd, mText.length());
					}
					setText(newText);
					setSelection(mSelectionStart, mSelectionStart);
					mUpdateSelectionViaKeyboard = true;
				}
			}
			break;
		case 5:
			// select all
			mSelectionStart = 0;
			mSelectionEnd = mText.length();
			break;
		case 10:
			// undo
			undo();
			break;
		}
		// The next draw recomputes the rectangle from the indices just set, not from the last
		// mouse positions.
		mUpdateSelectionViaMouse = false; // indicates whether the selection has been created by mouse
		mUpdateSelectionViaKeyboard = true;		
		
		setNeedsRedraw(true);
		getScene().redraw();
	}

	@Override
	public void widgetDefaultSelected(SelectionEvent e) {
		// do nothing
	}

	@Override
	public void run() {
		// Toggling hides and shows the caret on alternate runs, every BLINK_DELAY milliseconds.
		mBlink = !mBlink;
		// Once focus has moved elsewhere the task is not rescheduled, so blinking stops after one
		// last toggle.
		if (getScene().getFocusView() == this) {
    		mBlinkTask.schedule(BLINK_DELAY, TimeUnit.MILLISECONDS);
    	}
		setNeedsRedraw(true);
		getScene().redraw();
	}
	
}
