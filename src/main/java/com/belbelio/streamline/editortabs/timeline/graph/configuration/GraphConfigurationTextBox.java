/*
 * Draws an editable text field on the timeline canvas and, for editing, lays a hidden SWT Text
 * over it that appears when the pointer hovers or focus is set. Each key release copies the
 * overlay text into mValue and adds an entry to this box's own undo stack. Undo and redo come back
 * through modified() with the "Undo/Redo" descriptor. Enter, a mouse down on another view, or
 * leaving the overlay ends the session through removeFocus(), which trims the text and hides the
 * overlay. Listeners hear of it only when the text differs from the mCurrentValue snapshot taken
 * when editing began.
 */
package com.belbelio.streamline.editortabs.timeline.graph.configuration;

import com.belbelio.eclipse.toolkit.utility.Platform;
import com.belbelio.eclipse.toolkit.utility.text.TextMeasurer;
import com.belbelio.streamline.widget.Fonts;
import com.belbelio.streamline.editortabs.timeline.TimelineScene;
import com.belbelio.streamline.editortabs.timeline.undo.UndoCompoundItem;
import com.belbelio.streamline.editortabs.timeline.undo.UndoController;
import com.belbelio.streamline.editortabs.timeline.undo.UndoItem;
import com.belbelio.streamline.editortabs.timeline.undo.UndoType;
import com.belbelio.streamline.vision.ViColor;
import com.belbelio.streamline.vision.ViMouseEvent;
import com.belbelio.streamline.vision.ViPoint;
import com.belbelio.streamline.vision.ViRect;
import com.belbelio.streamline.vision.ViView;
import com.belbelio.streamline.visionwidgets.ViEvent;
import com.belbelio.streamline.visionwidgets.ViModifyListener;

import java.util.ArrayList;

import org.eclipse.jface.fieldassist.ContentProposalAdapter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;

public class GraphConfigurationTextBox extends ViView implements MouseListener, KeyListener, TraverseListener, ViModifyListener
{
	private static final ViColor BACKGROUND_COLOR = new ViColor(1.0, 1.0, 1.0);

	/**
	 * Hidden except while editing; set to null by dispose(), which the null checks below rely on.
	 */
	Text mSwtText;

	private String mValue = ""; //$NON-NLS-1$
	/**
	 * Snapshot of mValue taken when an edit session starts; removeFocus() compares against it to
	 * decide whether to notify.
	 */
	private String mCurrentValue = ""; //$NON-NLS-1$

	private TimelineScene mScene;
	private ArrayList<ViModifyListener> mListeners = new ArrayList<ViModifyListener>();

	private Font mFont = Fonts.getNormal();

	private GraphConfigurationTextBox mPreviousTextBox = null;
	private GraphConfigurationTextBox mNextTextBox = null;

	private ContentProposalAdapter mContentProposal = null;

	private UndoController mUndoController = null;
	/**
	 * Last non-null character typed, or '\0' when none since the session start or the last
	 * undo/redo; keyReleased uses it to group keystrokes into undo steps.
	 */
	private char mLastTypedChar;
	private boolean mRequired = false;
	private boolean mHasFocus = false;
	private boolean mEnabled = true;

	/**
	 * True between the overlay's SWT mouseDown and mouseUp, so setSwtTextPosition() does not hide
	 * the overlay during a click.
	 */
	private boolean mMouseDown = false;

	private int mTextHeight = 0;

	public GraphConfigurationTextBox(ViView parentView, ViRect frame, String value, TimelineScene scene)
	{
		super(parentView);
		init(frame);
		registerForMouseEvents();

		// Runs before the Text exists, so setValue() only sets mValue here and skips pushing it
		// into the widget.
		setValue(value);
		mScene = scene;

		mScene.registerMouseDownListener(this);

		mTextHeight = TextMeasurer.getHeight(mFont);

		// The overlay is inset one unit on each side and its height is capped at the font's line
		// height.
		mSwtText = new Text(getScene().getCanvas(), SWT.NONE);
		mSwtText.setFont(mFont);
		mSwtText.setBounds((int) translateX(1.0), (int) translateY(1.0), (int) scaleX(getBounds().size.width - 2.0),
			(int) Math.min(mTextHeight, scaleHeight(getBounds().size.height)));

		mSwtText.addKeyListener(this);
		mSwtText.addTraverseListener(this);
		mSwtText.addMouseListener(this);
		mSwtText.setText(mValue);
		mSwtText.setFont(Fonts.getNormal());
		mSwtText.setVisible(false);

		mUndoController = new UndoController(mScene);
		mUndoController.registerListener(this);

		// A hover-shown overlay that never got keyboard focus is hidden when the pointer leaves
		// it, after an event built for the parent view is passed through modified().
		mSwtText.addListener(SWT.MouseExit, new Listener()
		{
			public void handleEvent(Event event)
			{
				if (!mSwtText.isFocusControl())
				{
					ViEvent viEvent = new ViEvent(parent());
					modified(viEvent);

					mSwtText.setVisible(false);
				}
			}
		});

	}

	@Override
	public void dispose()
	{
		if (mSwtText != null)
		{
			mSwtText.dispose();
			mSwtText = null;
		}
		// The SWT Text is disposed and nulled first so later null checks skip it.
		mUndoController.dispose();
		super.dispose();
	}

	@Override
	public void draw(GC gc, ViRect inRect)
	{
		ViPoint textPos = new ViPoint(3.0, 2.0);
		if (Platform.isWindows())
		{
			textPos.x = 4.0;
			textPos.y = 2.0;
		}
		// The y offset is rounded in device space and mapped back, the same rounding
		// setSwtTextPosition() uses for the overlay.
		textPos.y = translateScreenY((int) Math.round(translateY(textPos.y)));

		// Gray fill with a white rectangle inset by one unit gives a one-unit border.
		setBackgroundColor(ViColor.midGrayColor(), gc);
		fillRectangle(getBounds(), gc);

		setBackgroundColor(BACKGROUND_COLOR, gc);
		fillRectangle(new ViRect(1.0, 1.0, getBounds().size.width - 2.0, getBounds().size.height - 2.0), gc);

		setFont(mFont, gc);
		if (mValue.length() > 0)
		{
			setForegroundColor(ViColor.blackColor(), gc);

			drawStringInRect(gc, mValue, new ViRect(textPos.x, textPos.y, getBounds().size.width - 3.0, Math.min(
				mTextHeight, scaleHeight(getBounds().size.height))), SWT.LEFT, false, false);
		}
		else if (isRequired())
		{
			setForegroundColor(ViColor.midGrayColor(), gc);
			drawStringInRect(gc, GraphConfigurationTextBox_LS.REQUIRED_MESSAGE, new ViRect(textPos.x, textPos.y,
				getBounds().size.width - 3.0, Math.min(mTextHeight, scaleHeight(getBounds().size.height))),
				SWT.LEFT, false, false);
		}
	}

	@Override
	public void mouseMove(ViMouseEvent event)
	{
		ViRect selfRect = translateRect(getBounds());

		// Hovering shows the overlay only if it is hidden, the box is enabled, and the box does
		// not overlap the popup, divider or bottom view frames.
		if (!mSwtText.getVisible() && isEnabled())
		{
			if (!ViRect.intersects(selfRect, mScene.getSnippetPopupView().getFrame()))
			{
				if (!ViRect.intersects(selfRect, mScene.getDividerView().getFrame()))
				{
					if (!ViRect.intersects(selfRect, mScene.getBottomView().getFrame()))
					{
						mSwtText.setText(mValue);
						setSwtTextPosition();
						mSwtText.setVisible(true);

						mCurrentValue = mValue;
						// Set without keyboard focus, so the following mouseLeave does not end the
						// session.
						mHasFocus = true;
					}
				}
			}
		}
	}

	@Override
	public void mouseLeave(ViMouseEvent event)
	{
		if (!mHasFocus)
		{
			removeFocus();
		}
	}

	@Override
	public void keyPressed(KeyEvent event)
	{
		// Any key press turns proposals back on after CTMupdated() switched them off.
		if (mContentProposal != null)
		{
			mContentProposal.setEnabled(true);
		}

		if (event.keyCode == SWT.KEYPAD_CR || event.keyCode == SWT.CR)
		{
			// While the proposal popup is open, Enter is left to the popup instead of committing.
			if (allowReturn())
			{
				if (!mSwtText.isDisposed())
				{
					mValue = mValue.trim();
					removeFocus();
				}
			}
		}
	}

	/**
	 * These separators end an undo group; any other typed character extends the current one.
	 */
	private boolean isKeyCharacter(char c)
	{
		if (c == ' ' || c == '*' || c == '/' || c == '-' || c == '+' || c == '.')
		{
			return true;
		}
		return false;
	}

	private boolean allowReturn()
	{
		if (mContentProposal != null)
		{
			if (mContentProposal.isProposalPopupOpen())
			{
				return false;
			}
		}
		return true;
	}

	@Override
	public void keyReleased(KeyEvent event)
	{
		boolean processInput = true;

		// Shift with a printable character and Ctrl combinations other than the three listed
		// characters are not recorded.
		if ((event.stateMask & SWT.SHIFT) != 0 && (event.character != '\0'))
		{
			processInput = false;
		}
		else if ((event.stateMask & SWT.CTRL) != 0)
		{
			if (!(event.character == '\3' || event.character == '\26' || event.character == 24))
			{
				processInput = false;
			}
		}

		if (processInput)
		{

			// Unless the last typed character was a separator or none, the top entry is popped and
			// replaced. Starting from value v, typing "ab c" leaves v→"ab " and "ab "→"ab c", so
			// one undo returns to "ab ".
			if ((!isKeyCharacter(mLastTypedChar)) && (mLastTypedChar != '\0'))
			{
				mUndoController.popUndoStack();
			}

			UndoCompoundItem item = mUndoController.getUndoManager().getTopUndoItem();
			String oldValue;
			if (item == null)
			{
				oldValue = mValue;
			}
			else
			{
				// Chaining from the top entry's new value keeps entries continuous; mValue is used
				// only when the stack is empty.
				oldValue = (String) item.getNewItem().getObject();
			}

			mUndoController.addToUndo(new UndoItem(UndoType.STRING, oldValue), new UndoItem(UndoType.STRING,
					mSwtText.getText()));
			mValue = mSwtText.getText();

			// Keys with no character, such as arrows, keep the current grouping.
			if (event.character != '\0')
			{
				mLastTypedChar = event.character;
			}
		}
	}

	@Override
	public void keyTraversed(TraverseEvent e)
	{
		if (e.keyCode == SWT.TAB)
		{
			// Unlike removeFocus(), Tab neither notifies listeners nor resigns this box from the
			// scene.
			mValue = mSwtText.getText().trim();
			mSwtText.setVisible(false);
			setNeedsRedraw(true);
			getScene().redraw();
		}
	}

	@Override
	public void modified(ViEvent event)
	{
		if (event.eventObject != null)
		{
			if (event.eventObject.getDescriptor() == "mouse_down")
			{
				if (mSwtText != null && !mSwtText.isDisposed())
				{
					// A mouse down on any other view while the overlay is visible ends editing and
					// notifies listeners even if the value is unchanged.
					if (event.view != this)
					{
						if (mSwtText.isVisible())
						{
							removeFocus();
							notifyListeners();
						}
					}
				}
			}

			if (event.eventObject.getDescriptor() == "Undo/Redo")
			{
				// The caret goes to the end when all text was selected or the restored value is
				// longer. Redoing "ab" to "ab c" puts it at 4.
				int selection = mSwtText.getCaretPosition();
				if (mSwtText.getSelectionCount() == mSwtText.getCharCount())
				{
					selection = mSwtText.getCharCount();
				}

				String newValue = (String) mUndoController.getUndoManager().getCurrent().getObject();
				if (newValue.length() > mValue.length())
				{
					selection = newValue.length();
				}

				mValue = newValue;
				mSwtText.setText(mValue);
				mSwtText.setSelection(selection);
				// The next keystroke starts a new undo group.
				mLastTypedChar = '\0';
			}
		}
	}

	/**
	 * Starts an edit session. The stack is reset and seeded with an entry from value to value, so
	 * keyReleased always finds a top item.
	 */
	public void mouseDownFocus()
	{

		if (isEnabled())
		{
			mCurrentValue = mValue;
			mLastTypedChar = '\0';
			mUndoController.reset();
			mUndoController.addToUndo(new UndoItem(UndoType.STRING, new String(mValue)), new UndoItem(UndoType.STRING,
					new String(mValue)));
			mScene.setCurrentTextBox(this);
		}
	}

	/**
	 * Same session start as mouseDownFocus(), plus showing the overlay and giving it keyboard
	 * focus.
	 */
	public void setFocus()
	{
		if (isEnabled())
		{
			mSwtText.setText(mValue);
			setSwtTextPosition();
			mSwtText.setVisible(true);
			mSwtText.setFocus();

			mCurrentValue = mValue;
			mHasFocus = true;
			mLastTypedChar = '\0';

			mUndoController.reset();
			mUndoController.addToUndo(new UndoItem(UndoType.STRING, new String(mValue)), new UndoItem(UndoType.STRING,
					new String(mValue)));

			mScene.setCurrentTextBox(this);
		}
	}

	private void setSwtTextPosition()
	{
		// Repositioning hides the overlay unless the mouse is held; mouseMove and setFocus show it
		// again, CTMupdated() does not.
		if (mSwtText.isVisible() && !mMouseDown)
		{
			mSwtText.setVisible(false);
		}

		// On Windows and Linux the overlay sits one unit lower, two device pixels narrower, and
		// its height is capped against four units less.
		if (Platform.isWindows() || Platform.isLinux())
		{
			mSwtText.setBounds((int) translateX(1.0), (int) Math.round(translateY(2.0)), (int) scaleX(getBounds().size.width) - 2,
				(int) Math.min(TextMeasurer.getHeight(mFont), scaleHeight(getBounds().size.height - 4.0)));
		}
		else
		{
			mSwtText.setBounds((int) translateX(1.0), (int) Math.round(translateY(1.0)), (int) scaleX(getBounds().size.width - 2.0),
				(int) Math.min(TextMeasurer.getHeight(mFont), scaleHeight(getBounds().size.height - 2.0)));
		}

	}

	private void removeFocus()
	{
		if (isEnabled())
		{
			mHasFocus = false;
			if (mSwtText != null)
			{
				// Trailing spaces are dropped: snapshot "abc" and overlay "abc " compare equal, so
				// no notification is sent.
				mValue = mSwtText.getText().trim();
				mSwtText.setVisible(false);
				mSwtText.clearSelection();
			}
			if (!mValue.equals(mCurrentValue))
			{
				notifyListeners();
			}
			mCurrentValue = mValue;
			mScene.resignCurrentTextBox(this);
			setNeedsRedraw(true);
			getScene().redraw();
		}
	}

	public String getValue()
	{
		return mValue;
	}

	/**
	 * A null value becomes empty. Neither listeners nor the mCurrentValue snapshot are touched.
	 */
	public void setValue(String value)
	{
		if (value != null)
		{
			mValue = value.trim();
		}
		else
		{
			mValue = ""; //$NON-NLS-1$
		}

		if (mSwtText != null)
		{
			mSwtText.setText(mValue);
		}
		setNeedsRedraw(true);
		getScene().redraw();
	}

	public Point getSelection()
	{
		return mSwtText.getSelection();
	}

	public void setSelection(int start)
	{
		mSwtText.setSelection(start);
	}

	public Text getSWTText()
	{
		return mSwtText;
	}

	/**
	 * Needs the overlay still undisposed, because mSwtText is used directly.
	 */
	public void setFont(Font font)
	{
		mFont = font;
		mSwtText.setFont(mFont);
	}

	public GraphConfigurationTextBox getPreviousTextBox()
	{
		return mPreviousTextBox;
	}

	public void setPreviousTextBox(GraphConfigurationTextBox previousTextBox)
	{
		mPreviousTextBox = previousTextBox;
	}

	public GraphConfigurationTextBox getNextTextBox()
	{
		return mNextTextBox;
	}

	public void setNextTextBox(GraphConfigurationTextBox nextTextBox)
	{
		mNextTextBox = nextTextBox;
	}

	public void setMaxLength(int value)
	{
		mSwtText.setTextLimit(value);
	}

	public ContentProposalAdapter getContentProposal()
	{
		return mContentProposal;
	}

	public void setContentProposal(ContentProposalAdapter contentProposal)
	{
		mContentProposal = contentProposal;
	}

	public boolean isRequired()
	{
		return mRequired;
	}

	public void setRequired(boolean value)
	{
		mRequired = value;
		setNeedsRedraw(true);
		getScene().redraw();
	}

	public boolean isEnabled()
	{
		return mEnabled;
	}

	public void setEnabled(boolean enabled)
	{
		mEnabled = enabled;
	}

	@Override
	public void undo()
	{
		mUndoController.undo();
	}

	@Override
	public void redo()
	{
		mUndoController.redo();
	}

	@Override
	public void setFrame(ViRect frame)
	{
		super.setFrame(frame);
		setBounds(frame.clone(true, true, false, false));
	}

	/**
	 * After a transform change a visible overlay is moved, and an open proposal popup is hidden
	 * and disabled until the next key press.
	 */
	@Override
	public void CTMupdated()
	{
		if (mSwtText != null)
		{
			if (mSwtText.isVisible())
			{
				setSwtTextPosition();
			}
		}

		if (mContentProposal != null)
		{
			if (mContentProposal.isProposalPopupOpen())
			{
				mContentProposal.getControl().setVisible(false);
				mContentProposal.setEnabled(false);
			}
		}
	}

	public void addListener(ViModifyListener listener)
	{
		// Duplicate registrations are ignored.
		if (!mListeners.contains(listener))
		{
			mListeners.add(listener);
		}
	}

	public void removeListener(ViModifyListener listener)
	{
		mListeners.remove(listener);
	}

	public void notifyListeners()
	{
		for (ViModifyListener listener : mListeners)
		{
			// Each listener gets a fresh event with this box as its source.
			listener.modified(new ViEvent(this));
		}
	}

	@Override
	public void mouseDoubleClick(MouseEvent e)
	{
		//do nothing
	}

	@Override
	public void mouseDown(MouseEvent e)
	{
		if (isEnabled())
		{
			// Flags are set before the scene is told and the session is started.
			mMouseDown = true;
			mHasFocus = true;
			mScene.mouseDown(this);
			mouseDownFocus();
		}
	}

	@Override
	public void mouseUp(MouseEvent e)
	{
		mMouseDown = false;
	}

}
