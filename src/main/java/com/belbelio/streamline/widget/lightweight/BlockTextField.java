package com.belbelio.streamline.widget.lightweight;

import com.belbelio.streamline.common.utility.Task;
import com.belbelio.streamline.gcwrapper.GC;
import com.belbelio.streamline.utility.CommandAction;
import com.belbelio.streamline.utility.text.TextDrawing;
import com.belbelio.streamline.utility.text.TextDrawingState;
import com.belbelio.streamline.widget.Colors;
import com.belbelio.streamline.widget.FontInfo;
import com.belbelio.streamline.widget.Fonts;
import com.belbelio.utils.Platform;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jface.bindings.keys.KeyStroke;
import org.eclipse.jface.fieldassist.FieldDecoration;
import org.eclipse.jface.fieldassist.FieldDecorationRegistry;
import org.eclipse.jface.fieldassist.IContentProposal;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.graphics.TextLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.ui.actions.ActionFactory;

/// @ingroup widget-lightweight
public class BlockTextField extends Block implements IBlockLayout, Runnable, SelectionListener
{
    /// @name Private Constants
    /// @{
    private static final long BLINK_RATE = 560; ///< The blinking rate in ms.
    /// @}
    
    /// @name Layout Constants
    /// @{
    private static final int IMAGE_MARGIN = 1;  ///< The margin between the text and image.
    /**
     * fromSelectionIndex, toSelectionIndex, autoScroll, paintSelf and getSize all use this margin
     * together with the one-pixel border, so they must change together.
     */
    private static final int H_MARGIN = 4;      ///< The horizontal margin to indent the text by.
    private static final int V_MARGIN = 1;      ///< The vertical margin to indent the text by.
    /// @}

    private StringBuilder mBuffer = new StringBuilder();

    /// The mTextLayout is used to represent the mBuffer with mFont applied to it.  It is cached by this
    /// field for performance reasons.
    ///
    private TextLayout mTextLayout;

    /// The cursor position.  Usually all three values are the same.  The exception is if
    /// mSelectionStart is less than mSelectionEnd.  Then the text between mSelectionStart and
    /// (mSelectionEnd - 1) is selected.
    ///
    private int mSelectionStart;
    /**
     * setSelection(int, int, int) keeps 0 <= mSelectionStart <= mSelectionAnchor <= mSelectionEnd
     * <= mBuffer.length(). Code that edits mBuffer directly must call it afterwards.
     */
    private int mSelectionEnd;
    
    /// The selection anchor.
    ///
    private int mSelectionAnchor;

    /// If this field is set, the initial double-click is extended by word.
    ///
    private boolean mExtendByWord;

    /// The mFont used to draw the text.  By default this is the normal font.
    ///
    private Font mFont = Fonts.getNormal();

    /// If mHasBorder is set, a line is drawn around the block.
    ///
    private boolean mHasBorder = true;

    /// If mImageButton is set, an image button will be drawn on the right side of the field.
    ///
    private BlockImageButton mImageButton;

    /// This set has objects added to and removed from it.  The objects are call back references that
    /// are notified when the image button is clicked on.
    ///
    private Set<IClickListener> mClickListeners = new HashSet<>();

    /// This set has objects added to and removed from it.  The objects are call back references that
    /// are notified when the field content changes.
    ///
    private Set<IFieldModifiedListener> mFieldModifiedListeners = new HashSet<>();

    /// If set, mWatermark is drawn in a grey color when the field is empty.
    ///
    private String mWatermark;

    /// This color is used by the text widget to draw text in.  By default, this is the list foreground
    /// color; setValid() sets it red to signal an invalid value.
    ///
    private Color mForegroundColor = Colors.getListForeground();

    /// If set to false, modification events are not sent to mFieldModifiedListeners.
    ///
    protected boolean mNotify = true;

    /// If set to true, a cursor is drawn.
    ///
    private boolean mShowCursor;

    /// If set, forces the cursor to be displayed for a short period of time.
    ///
    private long mForceShowUntil;

    /// The optional provider of content proposals for this field.
    ///
    private IBlockContentProposalProvider mProposalProvider;

    /// The mScrollOffset value is the number of pixels to offset the text by to the left.  It is usually
    /// 0 unless mMultiLine is off and the current text is too wide to fit into the text field.
    private int mScrollOffset;

    /// Set once the field has been painted; allows autoscroll when the field is resized.
    ///
    private boolean mAllowAutoScrollDuringResize;

    /// Set this field to transform the text field into a multi-line text view.
    ///
    private boolean mMultiLine;

    /// Set this field to wrap text at the given width.
    ///
    private int mWrapWidth;

    /**
     * When set, cut() only copies and the context menu has no Cut item.
     */
    private boolean ignoreCut = false;

    /**
     * When set, keyPressed consumes no keys.
     */
    private boolean ignoreKeyPress = false;

    /**
     * When set, paste() does nothing and the context menu has no Paste item.
     */
    private boolean ignorePaste = false;

    /**
     * When false, neither selection changes nor keyboard focus scroll the field into view or
     * change mScrollOffset.
     */
    private boolean enableAutoscroll = true;

    /// Creates a new text field without an image button.
    ///
    public BlockTextField()
    {
        setFocusable(true);
        setLayout(this);
        setBackgroundColor(Colors.getListBackground());
    }

    /// Creates a new text field with an image button.
    ///
    /// @param image the image to draw in the button.
    ///
    public BlockTextField(Image image)
    {
        this();
        mImageButton = new BlockImageButton(image);
        // As in notifyOfModification, the set is copied under the lock and the callbacks run on
        // the copy, so a listener may unregister while being notified.
        mImageButton.addClickListener(button -> {
            IClickListener[] listeners;
            synchronized (BlockTextField.this) {
                listeners = mClickListeners.toArray(new IClickListener[mClickListeners.size()]);
            }
            for (IClickListener listener : listeners) {
                listener.buttonClicked(BlockTextField.this);
            }
        });
    }

    /// @param text the text to display in the field.
    ///
    public BlockTextField(String text)
    {
        this();
        setText(text);
        // setText moves the caret to the end, which may scroll; resetting the offset makes a new
        // field show the start of its text.
        mScrollOffset = 0;
    }

    public BlockTextField(String text, Image image)
    {
        this(image);
        setText(text);
        mScrollOffset = 0;
    }

    /// @param listener the object to be notified of image clicks.
    ///
    public final synchronized void addClickListener(IClickListener listener)
    {
        mClickListeners.add(listener);
    }

    /// @param listener the object to be notified of changes to the buffer content.
    ///
    public final synchronized void addFieldModifiedListener(IFieldModifiedListener listener)
    {
        mFieldModifiedListeners.add(listener);
    }

    /// Copies the selected characters (if any) to the clipboard.
    ///
    public final void copy()
    {
        if (hasSelectionRange()) {
            // A clipboard is opened per call and disposed right after, because it holds a native
            // handle.
            Clipboard clipboard = new Clipboard(getDisplay());
            try {
                clipboard.setContents(new Object[] { getSelectionText() },
                        new Transfer[] { TextTransfer.getInstance() });
            } finally {
                clipboard.dispose();
            }
        }
    }

    /// Copies the selected characters (if any) to the clipboard and then deletes them from the
    /// buffer.
    ///
    public final void cut()
    {
        // With ignoreCut set, cut only copies, and the context menu leaves out Cut.
        if (hasSelectionRange()) {
            copy();
            if (!ignoreCut) {
                mBuffer.delete(mSelectionStart, mSelectionEnd);
                // The layout is disposed before setSelection, which may measure through it; a
                // stale layout would still hold the deleted text.
                disposeTextLayout();
                setSelection(mSelectionStart, mSelectionStart);
                notifyOfModification();
            }
        }
    }

    /// Deletes the selected range of characters.
    ///
    public final void deleteSelection()
    {
        if (hasSelectionRange()) {
            mBuffer.delete(mSelectionStart, mSelectionEnd);
            disposeTextLayout();
            setSelection(mSelectionStart);
            notifyOfModification();
        }
    }

    @Override
    public final void focusGained(boolean fromKeyboard)
    {
        super.focusGained(fromKeyboard);
        mShowCursor = true;
        scheduleBlink();
        // Only focus gained from the keyboard scrolls here.
        if (fromKeyboard) {
            scrollIntoViewAndAutoScroll();
        }
    }

    private void scrollIntoViewAndAutoScroll()
    {
        // With enableAutoscroll off, selection changes scroll neither the enclosing view nor the
        // text offset.
        if (!enableAutoscroll) {
            return;
        }

        scrollIntoView();
        autoScroll();
    }

    /// Forces the text widget to scroll the text content to the beginning.
    ///
    public final void forceScrollToBeginning()
    {
        if (mScrollOffset != 0) {
            mScrollOffset = 0;
            repaint();
        }
    }

    /// @param selectionIndex the index to be translated.
    ///
    /// @return the point whose x is the left edge of the character at the given position and whose y
    /// is the top of that character.
    ///
    public final Point fromSelectionIndex(int selectionIndex)
    {
        // Find the left edge of the text and offset it by mScrollOffset.
        Rectangle bounds = getLocalBounds();
        int x = bounds.x + H_MARGIN + mScrollOffset;
        if (mHasBorder) {
            x += 1;
        }

        // Find the top edge of the text.
        prepareTextLayout();
        int top = bounds.y;
        int height = bounds.height;
        if (mHasBorder) {
            ++top;
            height -= 2;
        }
        ++top;
        height -= 2;
        // Example with a border: a 24-pixel-high block leaves 22 inside the border and 20 inside
        // the margin. A 16-pixel layout then moves down (20 - 16) / 2 = 2, so the text starts 4
        // pixels below bounds.y.
        top += (height - mTextLayout.getBounds().height) / 2;

        if (selectionIndex > 0) {
            // If the index is not at the beginning of the string (which always has a 0 x), then
            // pin it to the end of the string if it is larger than the string length.
            int length = mBuffer.length();
            if (selectionIndex > length) {
                selectionIndex = length;
            }

            prepareTextLayout();
            Point where = mTextLayout.getLocation(selectionIndex, false);
            where.x += x;
            where.y += top;

            return where;
        }
        return new Point(x, top);
    }

    @Override
    public final IBlockContentProposalProvider getContentProposalProvider()
    {
        return mProposalProvider;
    }

    @Override
    public final String getContentsForProposal()
    {
        return getText();
    }

    @Override
    public final int getCursorPositionForProposal()
    {
        return mSelectionStart;
    }

    @Override
    public final Point getCursorRangeForProposal()
    {
        return new Point(mSelectionStart, mSelectionEnd);
    }

    @Override
    public final Rectangle getFocusArea()
    {
        return getLocalBounds();
    }

    /// @return mFont used by the block to draw text with.
    ///
    public final Font getFont()
    {
        return mFont;
    }

    /// @return The current foreground color to draw the text in.
    ///
    public final Color getForegroundColor()
    {
        return mForegroundColor;
    }

    /// @return the tool tip text for the mImageButton in the field.  This could be null.
    ///
    public final String getImageToolTip()
    {
        return mImageButton != null ? mImageButton.getToolTip() : null;
    }

    @Override
    public final Rectangle getInsertionBoundsForProposal()
    {
        // Requires mProposalProvider to be set, and returns null when it gives no proposals. The
        // box is as wide as the widest label plus 26 pixels, at least 300, and 200 high, centred
        // on the caret below its line. Labels up to 180 pixels give 206, which is raised to 300.
        IContentProposal[] proposals =
                mProposalProvider.getProposals(getContentsForProposal(), getCursorPositionForProposal());
        if (proposals != null) {
            FontInfo fi = FontInfo.get(JFaceResources.getDialogFont());
            int width = 0;
            for (IContentProposal proposal : proposals) {
                Point extent = fi.getExtent(proposal.getLabel());
                if (width < extent.x) {
                    width = extent.x;
                }
            }
            width += 26;
            if (width < 300) {
                width = 300;
            }

            Point where = fromSelectionIndex(mSelectionStart);
            Rectangle bounds = getLocalBounds();
            bounds.x = where.x - width / 2;
            bounds.y = where.y + getLineHeightForOffset(mSelectionStart);
            bounds.width = width;
            bounds.height = 200;
            return toRoot(bounds);
        }
        return null;
    }

    @Override
    public final Point getMinimumSize(Block target, int widthHint, int heightHint)
    {
        return getSize(true);
    }

    @Override
    public final Point getPreferredSize(Block target, int widthHint, int heightHint)
    {
        return getSize(false);
    }

    /// @return the range of selected values.  The x value is the selection start and the y value is
    /// the selection end.
    ///
    public final Point getSelection()
    {
        return new Point(mSelectionStart, mSelectionEnd);
    }

    /// @return the number of selected characters.
    ///
    public final int getSelectionCount()
    {
        return mSelectionEnd - mSelectionStart;
    }

    /// @return The characters between mSelectionStart and (mSelectionEnd - 1).
    ///
    public final String getSelectionText()
    {
        return mBuffer.substring(mSelectionStart, mSelectionEnd);
    }

    /// @return the current text contents.
    ///
    public final @NonNull String getText()
    {
        return mBuffer.toString();
    }

    @Override
    public final String getToolTip(Point where)
    {
        // The hint appears only over the proposal decoration in the top right corner, placed as
        // paintSelf draws it and one pixel further in with a border.
        if (hasFocus() && mProposalProvider != null) {
            FieldDecoration fieldDecoration = FieldDecorationRegistry.getDefault().getFieldDecoration(
                    FieldDecorationRegistry.DEC_CONTENT_PROPOSAL);
            Rectangle bounds = fieldDecoration.getImage().getBounds();
            bounds.x = getX() + getWidth() - bounds.width - 1;
            bounds.y += 1;
            if (mHasBorder) {
                bounds.x -= 1;
                bounds.y += 1;
            }
            if (bounds.contains(where)) {
                return String.format(LightweightMessages.CONTENT_PROPOSAL, fieldDecoration.getDescription(),
                        KeyStroke.getInstance(SWT.CTRL, ' '));
            }
        }
        return super.getToolTip(where);
    }

    /// @return the mWatermark text used by the field when the field is empty.
    ///
    public final String getWatermark()
    {
        return mWatermark;
    }

    public boolean handleCommand(String command)
    {
        if (hasFocus()) {
            if (command.equals(ActionFactory.SELECT_ALL.getId())) {
                selectAll();
                return true;
            } else if (command.equals(ActionFactory.CUT.getId())) {
                cut();
                return true;
            } else if (command.equals(ActionFactory.COPY.getId())) {
                copy();
                return true;
            } else if (command.equals(ActionFactory.PASTE.getId())) {
                paste();
                return true;
            }
        }
        return false;
    }

    /// @return <i>true</i> if the box around the text widget is to be drawn; <i>false</i> otherwise.
    ///
    public final boolean hasBorder()
    {
        return mHasBorder;
    }

    /// @return <i>true</i> if a range of characters is selected; <i>false</i> otherwise.
    ///
    public final boolean hasSelectionRange()
    {
        if (mSelectionStart < mSelectionEnd) {
            return true;
        }
        return false;
    }

    @Override
    public final void insertProposalContents(String contents, int cursorPosition)
    {
        // The provider decides which range of the text the proposal replaces; the caret ends up
        // after the inserted contents.
        int[] range = mProposalProvider.findRange(getText(), mSelectionStart, mSelectionEnd);
        mBuffer.replace(range[0], range[1], contents);
        disposeTextLayout();
        setSelection(range[0] + contents.length());
        repaint();

        notifyOfModification();
    }

    /// @return <i>true</i> if the field accepts multiple lines of text; <i>false</i> if only a single
    /// line can be entered at a time.
    ///
    public final boolean isMultiLine()
    {
        return mMultiLine;
    }

    @Override
    public final void layout(Block target)
    {
        // The button sits IMAGE_MARGIN plus the border inside the right edge and is centred
        // vertically. For a 200-pixel-wide block at x 0 with a 16-pixel image and a border: 200 -
        // (16 + 1 + 1) = 182.
        if (mImageButton != null) {
            Rectangle bounds = getLocalBounds();
            Point imgSize = mImageButton.getPreferredSize(-1, -1);
            mImageButton.setBounds(bounds.x + bounds.width - (imgSize.x + IMAGE_MARGIN + (mHasBorder ? 1 : 0)),
                    bounds.y + (bounds.height - imgSize.y) / 2, imgSize.x, imgSize.y);
        }
    }

    @Override
    public final boolean obeyCommand(CommandAction action)
    {
        String command = action.getCommand();
        if (ActionFactory.CUT.getId().equals(command)) {
            cut();
            return true;
        }
        if (ActionFactory.COPY.getId().equals(command)) {
            copy();
            return true;
        }
        if (ActionFactory.PASTE.getId().equals(command)) {
            paste();
            return true;
        }
        if (ActionFactory.SELECT_ALL.getId().equals(command)) {
            selectAll();
            return true;
        }
        if (ActionFactory.DELETE.getId().equals(command)) {
            deleteSelection();
            return true;
        }
        return super.obeyCommand(action);
    }

    /// Copies the clipboard contents and overwrites any selected values.
    ///
    public final void paste()
    {
        if (ignorePaste) {
            return;
        }

        Clipboard clipboard = new Clipboard(getDisplay());
        TextTransfer textTransfer = TextTransfer.getInstance();
        String text = sanitize((String)clipboard.getContents(textTransfer));
        clipboard.dispose();

        mBuffer.replace(mSelectionStart, mSelectionEnd, text);
        disposeTextLayout();
        setSelection(mSelectionStart + text.length());
        repaint();
        notifyOfModification();
    }

    /// @param listener the listener to remove.
    ///
    public final synchronized void removeClickListener(IClickListener listener)
    {
        mClickListeners.remove(listener);
    }

    /// @param listener the listener to remove.
    ///
    public final synchronized void removeFieldModifiedListener(IFieldModifiedListener listener)
    {
        mFieldModifiedListeners.remove(listener);
    }

    /// Used to manage the cursor blinking state.
    ///
    @Override
    public final void run()
    {
        // The cursor toggles only after mForceShowUntil, so it stays visible right after a
        // selection change. The next blink is scheduled only while the field has focus, so
        // blinking stops on the first tick after focus is lost.
        if (System.currentTimeMillis() > mForceShowUntil) {
            mShowCursor = !mShowCursor;
            repaint();
        }
        if (getDisplay() != null && hasFocus()) {
            scheduleBlink();
        }
    }

    /// Selects all of the text.
    ///
    public final void selectAll()
    {
        setSelection(0, mBuffer.length());
    }

    @Override
    public final void setCursorPositionForProposal(int index)
    {
        setSelection(index);
    }

    @Override
    public final void setCursorRangeForProposal(Point range)
    {
        setSelection(range.x, range.y);
    }

    @Override
    public final void setEnabled(boolean enabled)
    {
        super.setEnabled(enabled);
        if (mImageButton != null) {
            mImageButton.setEnabled(enabled);
        }
        setBackgroundColor(enabled ? Colors.getWhite() : null);
    }

    /// @param font the font to draw text with.
    ///
    public final void setFont(Font font)
    {
        if (!mFont.equals(font)) {

            mFont = font;
            disposeTextLayout();
            repaint();
        }
    }

    /// Updates the color of the text.
    ///
    /// @param color the color to draw the text in.
    ///
    public final void setForegroundColor(Color color)
    {
        if (!mForegroundColor.equals(color)) {
            mForegroundColor = color;
            repaint();
        }
    }

    /// @param hasBorder <i>true</i> to draw a border around the text widget; <i>false</i> otherwise.
    ///
    public final void setHasBorder(boolean hasBorder)
    {
        if (mHasBorder != hasBorder) {
            mHasBorder = hasBorder;
            // The image button's position depends on the border, so layout runs again.
            layout();
        }
    }

    /// @param tooltip the tool tip text for the mImageButton in the field.  This could be null.
    ///
    public final void setImageToolTip(String tooltip)
    {
        if (mImageButton != null) {
            mImageButton.setToolTip(tooltip);
        }
    }

    /// @param multiLine <i>true</i> if the field accepts multiple lines of text; <i>false</i> if only
    /// a single line can be entered at a time.
    ///
    public final void setMultiLine(boolean multiLine)
    {
        mMultiLine = multiLine;
    }

    @Override
    public final void setProposalContents(String contents, int cursorPosition)
    {
        setText(contents);
    }

    /// @param provider the object that provides the proposal popup functionality (if any).
    ///
    public final void setProposalProvider(IBlockContentProposalProvider provider)
    {
        mProposalProvider = provider;
        repaint();
    }

    /// @param start the anchor and caret position of the selection.
    ///
    public final void setSelection(int start)
    {
        setSelection(start, start);
    }

    /// Sets the selection and anchor point.  The anchor defaults to mSelectionStart.
    ///
    /// @param start the starting character index.
    /// @param end the ending character index, one beyond the last selected character.
    ///
    public final void setSelection(int start, int end)
    {
        setSelection(start, end, start);
    }

    /// @param selection the value range where '(selection.x)..(selection.y - 1)' represents the
    /// characters selected.
    ///
    public final void setSelection(Point selection)
    {
        setSelection(selection.x, selection.y);
    }

    /// Forces the selection to be set after the text contents.
    ///
    public final void setSelectionToEnd()
    {
        setSelection(Integer.MAX_VALUE, Integer.MAX_VALUE);
    }

    /// Forces the selection to be set to the beginning of the mText string.
    ///
    public final void setSelectionToStart()
    {
        setSelection(0, 0);
    }

    /// Updates the mText buffer to the requested string and moves the selection to its end.
    ///
    /// @param text the string to set into the field.
    ///
    /// @return <i>true</i> if the text changed; <i>false</i> if the same text was provided.
    ///
    public final boolean setText(String text)
    {
        // Sanitizing before the comparison checks against what would be stored, so text that
        // differs only in stripped line breaks reports no change and sends no event.
        text = sanitize(text);
        if (!mBuffer.toString().equals(text)) {
            mBuffer = new StringBuilder(text);
            disposeTextLayout();
            setSelectionToEnd();
            repaint();
            notifyOfModification();

            return true;
        }
        return false;
    }

    /// Updates the text color to be drawn in.
    ///
    /// @param valid <i>true</i> if the text to be shown is valid user input.
    ///
    public final void setValid(boolean valid)
    {
        setForegroundColor(valid ? Colors.getListForeground() : Colors.getRed());
    }

    /// Updates the mWatermark string.
    ///
    /// @param watermark the string to be drawn in a grey color if the field is completely empty.
    ///
    public final void setWatermark(String watermark)
    {
        if (mWatermark != null ? !mWatermark.equals(watermark) : watermark != null) {
            mWatermark = watermark;
            repaint();
        }
    }

    /// Updates the wrap width.
    ///
    /// @param width the width in pixels to wrap the text at; 0 or less disables wrapping.
    ///
    public final void setWrapWidth(int width)
    {
        if (mWrapWidth != width) {
            mWrapWidth = width;
            // Only the layout is dropped, to be rebuilt at the next paint or measurement; nothing
            // repaints here.
            disposeTextLayout();
        }
    }

    /// @param x the x-coordinate in widget-local space to translate.
    /// @param y the y-coordinate in widget-local space to translate.
    ///
    /// @return the character index closest to the location (x, y).
    ///
    public final int toSelectionIndex(int x, int y)
    {
        // Find the left edge of the text and offset it by mScrollOffset.
        Rectangle bounds = getLocalBounds();
        // This geometry must mirror fromSelectionIndex and paintSelf: H_MARGIN, one pixel for the
        // border, a one-pixel top margin, then the layout centred vertically. Changing only one of
        // them makes clicks land beside the drawn text.
        x -= bounds.x + H_MARGIN + mScrollOffset;
        if (mHasBorder) {
            x -= 1;
        }

        // Find the top edge of the text.
        prepareTextLayout();
        int top = bounds.y;
        int height = bounds.height;
        if (mHasBorder) {
            ++top;
            height -= 2;
        }
        ++top;
        height -= 2;
        top += (height - mTextLayout.getBounds().height) / 2;

        // getOffset reports a trailing count when the point falls in the right half of a
        // character. That count is added only when it stays on the same line, so clicking past the
        // middle of a line's last character keeps the caret on that line instead of the start of
        // the next. The result is then clamped into 0..length.
        int[] trailing = new int[1];
        int pos = mTextLayout.getOffset(x, y - top, trailing);

        // If the trailing position is on a different line, then do NOT advance the position by
        // the trailing value.
        if (mTextLayout.getLineIndex(pos) == mTextLayout.getLineIndex(pos + trailing[0])) {
            pos += trailing[0];
        }
        if (pos < 0) {
            pos = 0;
        }
        else if (pos > mBuffer.length()) {
            pos = mBuffer.length();
        }
        return pos;
    }

    @Override
    public final void widgetDefaultSelected(SelectionEvent event)
    {
        // Ignore.
    }

    @Override
    public final void widgetSelected(SelectionEvent event)
    {
        // Items are told apart by label, so these must be the same strings addMenuItem was given.
        String text = ((MenuItem)event.widget).getText();
        if (LightweightMessages.CUT.equals(text)) {
            cut();
        }
        else if (LightweightMessages.COPY.equals(text)) {
            copy();
        }
        else if (LightweightMessages.PASTE.equals(text)) {
            paste();
        }
        else if (LightweightMessages.SELECT_ALL.equals(text)) {
            selectAll();
        }
    }

    @Override
    protected final boolean keyPressed(int code, char ch, int location, int stateMask)
    {
        // With ignoreKeyPress set, every key is left unconsumed, navigation keys included.
        if (ignoreKeyPress) {
            return false;
        }

        // Shift (MOD2) extends selections and is the only modifier that still allows typing, so
        // shifted characters are inserted. With any other modifier the code skips to the
        // word-movement branch or returns false.
        boolean extend = (stateMask & SWT.MOD2) == SWT.MOD2;
        if ((stateMask & SWT.MODIFIER_MASK & ~SWT.MOD2) == 0) {
            // Try and insert a character into the buffer if it is a printable character, deleting the
            // current selection first if there is one.
            //
            if ((mMultiLine && (ch == '\r' || ch == '\n')) || !Character.isISOControl(ch)) {
                if (hasSelectionRange()) {
                    mBuffer.delete(mSelectionStart, mSelectionEnd);
                }
                // Return is stored as '\n', so the buffer holds only '\n' line breaks and each
                // typed break counts as one character.
                if (ch == '\r') {
                    ch = '\n';
                }
                // The deletion above leaves mSelectionStart in place, so the character goes where
                // the selection began.
                mBuffer.insert(mSelectionStart, ch);
                disposeTextLayout();
                setSelection(mSelectionStart + 1);
                notifyOfModification();
                return true;
            }

            // Try and handle non-printable and special characters.
            //
            switch (code) {
                // Navigation keys carry an ISO control ch, so they skip the insertion above and
                // are handled here by key code.
                case SWT.BS: {
                    if (hasSelectionRange()) {
                        deleteSelection();
                    }
                    else if (mSelectionStart > 0) {
                        mBuffer.delete(mSelectionStart - 1, mSelectionStart);
                        disposeTextLayout();
                        setSelection(mSelectionStart - 1);
                        notifyOfModification();
                    }
                    return true;
                }
                case SWT.DEL: {
                    if (hasSelectionRange()) {
                        deleteSelection();
                    }
                    else if (mSelectionStart < mBuffer.length()) {
                        mBuffer.delete(mSelectionStart, mSelectionStart + 1);
                        disposeTextLayout();
                        // The caret does not move, so setSelection would change nothing and would
                        // not repaint; hence the explicit repaint.
                        repaint();
                        notifyOfModification();
                    }
                    return true;
                }
                case SWT.ARROW_UP: {
                    handleArrowUp(extend);
                    return true;
                }
                case SWT.ARROW_RIGHT: {
                    handleArrowRight(extend, false);
                    return true;
                }
                case SWT.ARROW_DOWN: {
                    handleArrowDown(extend);
                    return true;
                }
                case SWT.ARROW_LEFT: {
                    handleArrowLeft(extend, false);
                    return true;
                }
                // Page Up and Page Down act as Home and End, in multi-line mode too.
                case SWT.PAGE_UP:
                case SWT.HOME: {
                    handleHome(extend);
                    return true;
                }
                case SWT.PAGE_DOWN:
                case SWT.END: {
                    handleEnd(extend);
                    return true;
                }
                default: {
                    return super.keyPressed(code, ch, location, stateMask);
                }
            }
        }
        // With MOD1 held, the left and right arrows move by word; Shift may also be held to
        // extend.
        if ((stateMask & SWT.MOD1) == SWT.MOD1) {
            switch (code) {
                case SWT.ARROW_LEFT: {
                    handleArrowLeft(extend, true);
                    return true;
                }
                case SWT.ARROW_RIGHT: {
                    handleArrowRight(extend, true);
                    return true;
                }
                default: {
                    return super.keyPressed(code, ch, location, stateMask);
                }
            }
        }
        // Any other modifier combination without MOD1 is left unconsumed.
        return false;
    }

    @Override
    protected final void mouseDown(Point where, int button, int stateMask, int count)
    {
        // Only button 1 changes the selection and only button 3 opens the menu.
        if (button == 1) {
            mExtendByWord = false;
            // A double-click selects the word under the pointer and switches dragging to word
            // steps. On whitespace the word is empty and only the caret moves.
            if (count == 2) {
                setSelection(findWordAt(toSelectionIndex(where.x, where.y)));
                mExtendByWord = true;
            }
            else if (count == 3) {
                selectAll();
            }
            else {
                int oldAnchor = mSelectionAnchor;
                // A plain click makes the clicked index the anchor. With Shift the range spans
                // from the previous anchor to the click, and the click becomes the new anchor.
                mSelectionAnchor = toSelectionIndex(where.x, where.y);
                boolean extend = (stateMask & SWT.MOD2) == SWT.MOD2;
                int start, end;
                if (extend) {
                    if (oldAnchor > mSelectionAnchor) {
                        start = mSelectionAnchor;
                        end = oldAnchor;
                    }
                    else {
                        start = oldAnchor;
                        end = mSelectionAnchor;
                    }
                }
                else {
                    start = mSelectionAnchor;
                    end = mSelectionAnchor;
                }
                setSelection(start, end, mSelectionAnchor);
            }
        }
        else if (button == 3) {
            Menu menu = new Menu(getOwner());

            if (!ignoreCut) {
                addMenuItem(menu, LightweightMessages.CUT, hasSelectionRange());
            }

            addMenuItem(menu, LightweightMessages.COPY, hasSelectionRange());
            // The clipboard is read only to enable or disable Paste. After sanitize, single-line
            // clipboard text made only of line breaks counts as empty.
            Clipboard clipboard = new Clipboard(getDisplay());
            TextTransfer textTransfer = TextTransfer.getInstance();
            String text = sanitize((String)clipboard.getContents(textTransfer));
            clipboard.dispose();

            if (!ignorePaste) {
                addMenuItem(menu, LightweightMessages.PASTE, !text.isEmpty());
            }

            new MenuItem(menu, SWT.SEPARATOR).setData(null);
            // Select All is disabled only when the whole buffer is already selected, which
            // includes an empty buffer.
            addMenuItem(menu, LightweightMessages.SELECT_ALL,
                    mSelectionStart != 0 || mSelectionEnd != mBuffer.length());
            showContextMenu(menu, where);
        }
    }

    @Override
    protected final void mouseDrag(Point where, int button, int stateMask)
    {
        // Uses the anchor fixed by mouseDown; the button is not checked here.
        int oldAnchor = mSelectionAnchor;
        int pos = toSelectionIndex(where.x, where.y);
        Point range;
        // In word mode the initial word stays selected. The search starts at the pointer and steps
        // toward that word until it finds a non-empty word, then joins it with the initial word;
        // if the search reaches the initial word first, only that word is kept. In "ab  cd" with
        // "ab" initial, dragging to index 5 gives (0, 6), and dragging to index 3 gives (0, 2).
        if (mExtendByWord) {
            Point initialRange = findWordAt(oldAnchor);
            int dir = pos > initialRange.x ? -1 : 1;
            do {
                range = findWordAt(pos);
                if (range.x != range.y) {
                    if (range.x > initialRange.x) {
                        range.x = initialRange.x;
                    }
                    if (range.y < initialRange.y) {
                        range.y = initialRange.y;
                    }
                    setSelection(range.x, range.y, oldAnchor);
                    return;
                }
                pos += dir;
            } while (!(dir > 0 && pos >= initialRange.x) && !(dir < 0 && pos <= initialRange.y));
            range.x = initialRange.x;
            range.y = initialRange.y;
        }
        else if (pos > oldAnchor) {
            range = new Point(oldAnchor, pos);
        }
        else {
            range = new Point(pos, oldAnchor);
        }
        setSelection(range.x, range.y, oldAnchor);
    }

    @Override
    protected final void paintSelf(GC gc)
    {
        // Records that a paint has happened; wasResized autoscrolls only after this. Resizes
        // during initial layout therefore keep the offset the constructors set.
        mAllowAutoScrollDuringResize = true;

        // Draw the background.
        super.paintSelf(gc);

        // Save the current clip rectangle.  It will be changed when drawing strings.
        Rectangle clipBounds = gc.getClipping();
        // Antialiasing is off for the border and decoration image and restored afterwards. It is
        // restored again at the end, after the text is drawn with it on.
        int savedAA = gc.getAntialias();
        gc.setAntialias(SWT.OFF);

        // Draw the border if there is one.
        Rectangle bounds = getLocalBounds();
        int x = bounds.x;
        int y = bounds.y;
        int width = bounds.width;
        int height = bounds.height;
        boolean hasFocus = hasFocus();
        if (mHasBorder) {
            gc.setForeground(Colors.darken(hasFocus ? Colors.getListSelection() : Colors.getWidgetBackground(),
                    20));
            gc.drawRectangle(x, y, width - 1, height - 1);
            ++x;
            ++y;
            width -= 2;
            height -= 2;
        }

        // Draw the content proposal image.
        //
        if (mProposalProvider != null) {
            BlockComposite owner = getOwner();
            if (hasFocus || (owner != null && owner.isProposalPopupOpen())) {
                FieldDecoration fieldDecoration = FieldDecorationRegistry.getDefault().getFieldDecoration(
                        FieldDecorationRegistry.DEC_CONTENT_PROPOSAL);
                Image img = fieldDecoration.getImage();
                gc.drawImage(img, x + width - img.getBounds().width - IMAGE_MARGIN, y + IMAGE_MARGIN);
            }
        }
        gc.setAntialias(savedAA);

        // Set the clip rectangle to the inside of the text widget, not including the margins or optional
        // image.
        //
        x += H_MARGIN;
        width -= 2 * H_MARGIN;
        if (mImageButton != null) {
            width -= mImageButton.getWidth() + IMAGE_MARGIN;
        }
        ++y;
        height -= 2;
        // Intersecting with the incoming clip keeps drawing inside both the text area and the
        // region being repainted. Text shifted by mScrollOffset therefore cannot overdraw the
        // border or the image button.
        gc.setClipping(new Rectangle(x, y, width, height).intersection(clipBounds));
        gc.setAntialias(SWT.ON);

        // Draw the contents.  Note that the selection is drawn inverse to the surrounding text.
        TextDrawingState state = new TextDrawingState(gc);
        prepareTextLayout();

        int top = y + (height - mTextLayout.getBounds().height) / 2;
        int length = mBuffer.length();
        // The watermark appears only when the buffer is empty, with or without focus, and is
        // centred in the whole inner area rather than placed at the layout's top.
        if (length == 0) {
            if (mWatermark != null) {
                gc.setForeground(Colors.getDarkGray());
                gc.setFont(getFont());
                TextDrawing.drawString(gc, mWatermark, x, y, width, height, SWT.LEFT, SWT.CENTER);
            }
        }
        else {
            gc.setForeground(mForegroundColor);
            gc.setBackground(getLogicalBackgroundColor());
            if (hasSelectionRange()) {
                // TextLayout.draw takes an inclusive selection end, hence mSelectionEnd - 1. The
                // selection colours depend on focus.
                mTextLayout.draw(gc.getRaw(false), x + mScrollOffset, top, mSelectionStart, mSelectionEnd - 1,
                        Colors.getText(hasFocus), Colors.getSelection(hasFocus));
            }
            else {
                mTextLayout.draw(gc.getRaw(false), x + mScrollOffset, top);
            }
        }

        // If there is no selection area, then draw the cursor.
        //
        if (!hasSelectionRange() && hasFocus) {
            // The cursor is drawn only with focus and no range selected. Its colour is picked
            // against the background's darkness so it stays visible.
            if (mShowCursor) {
                prepareTextLayout();
                gc.setForeground(Colors.isDark(getBackgroundColor()) ? Colors.getWhite() : Colors.getBlack());
                gc.setAntialias(SWT.OFF);
                // The cursor's height and vertical position come from the line holding
                // mSelectionEnd, since wrapped or multi-line text can have lines of different
                // heights.
                Rectangle lineBounds = mTextLayout.getLineBounds(mTextLayout.getLineIndex(mSelectionEnd));
                top += lineBounds.y;
                int left = x + mScrollOffset;
                // a special case: when the cursor is placed after a trailing '\n' on macOS,
                // move it down to the next line instead of using the returned location
                if (Platform.isMacintosh() && length > 0 && length == mSelectionEnd && mBuffer.charAt(length - 1) == '\n')
                    top += mTextLayout.getBounds(mSelectionEnd, mSelectionEnd).height;
                else
                    left += mTextLayout.getLocation(mSelectionEnd, false).x;
                gc.drawLine(left, top, left, top + lineBounds.height - 1);
                gc.setAntialias(savedAA);
            }
            // Each such paint schedules another blink, so blinking resumes whenever the cursor is
            // shown.
            scheduleBlink();
        }
        // Restores what TextDrawingState captured, then the antialias and clip saved before the
        // border was drawn.
        state.restore();
        gc.setAntialias(savedAA);
        gc.setClipping(clipBounds);
    }

    @Override
    protected final void wasAdded(Block parent)
    {
        super.wasAdded(parent);
        setCursor(Display.getCurrent().getSystemCursor(SWT.CURSOR_IBEAM));
    }

    @Override
    protected final void wasRemoved(Block parent)
    {
        super.wasRemoved(parent);
        disposeTextLayout();
    }

    @Override
    protected final void wasResized()
    {
        super.wasResized();
        if (mAllowAutoScrollDuringResize) {
            autoScroll();
        }
    }

    /// @param menu the menu to add the menu item to.
    /// @param title the text of the menu item
    /// @param enabled <i>true</i> if the menu item is to be enabled; <i>false</i> otherwise
    ///
    private final void addMenuItem(Menu menu, String title, boolean enabled)
    {
        MenuItem item = new MenuItem(menu, SWT.PUSH);
        item.setText(title);
        item.setEnabled(enabled);
        item.addSelectionListener(this);
    }

    /// @param index a character offset into mText to translate.
    ///
    /// @return the character index one line below the given index.
    ///
    private final int adjustDown(int index)
    {
        // Moves one line by mapping the index to a point, shifting y by that line's height and
        // mapping back. This relies on fromSelectionIndex and toSelectionIndex sharing one
        // geometry. The x stays fixed, so the column follows the pixel position, not the character
        // count.
        Point where = fromSelectionIndex(index);
        return toSelectionIndex(where.x, where.y + getLineHeightForOffset(index));
    }

    /// @param index a character offset into mText to translate.
    ///
    /// @return the character index one line above the given index.
    ///
    private final int adjustUp(int index)
    {
        Point where = fromSelectionIndex(index);
        return toSelectionIndex(where.x, where.y - getLineHeightForOffset(index));
    }

    /// Scrolls a single-line field horizontally so that the cursor or the selection start is visible,
    /// keeping the offset within the text bounds.
    ///
    private final void autoScroll()
    {
        if (!enableAutoscroll) {
            return;
        }

        Rectangle bounds = getLocalBounds();
        // Only single-line fields scroll horizontally, and a field with no width yet is left
        // alone.
        if (bounds.width > 0 && !mMultiLine) {
            bounds.x += H_MARGIN;
            bounds.width -= 2 * H_MARGIN;
            if (mHasBorder) {
                bounds.x += 1;
                bounds.width -= 2;
            }
            if (mImageButton != null) {
                bounds.width -= mImageButton.getWidth() + IMAGE_MARGIN;
            }

            int original = mScrollOffset;
            // With the anchor on the start (a plain caret or a selection grown rightward) the end
            // is kept visible, otherwise the start. Example: an inner area starting at 5 and 100
            // pixels wide, with the caret at 300 unscrolled, gives 5 + 100 - 1 - 300 = -196, which
            // puts the caret on pixel 104, the last visible one.
            if (mSelectionStart == mSelectionAnchor) {
                int right = fromSelectionIndex(mSelectionEnd).x;
                if (right < bounds.x) {
                    // Zero the offset first. fromSelectionIndex adds mScrollOffset, so with it at
                    // 0 the result is the unscrolled position; the three branches below rely on
                    // the same trick.
                    mScrollOffset = 0;
                    mScrollOffset = bounds.x - fromSelectionIndex(mSelectionEnd).x;
                }
                else if (right >= bounds.x + bounds.width) {
                    mScrollOffset = 0;
                    mScrollOffset = bounds.x + bounds.width - 1 - fromSelectionIndex(mSelectionEnd).x;
                }
            }
            else {
                int left = fromSelectionIndex(mSelectionStart).x;
                if (left < bounds.x) {
                    mScrollOffset = 0;
                    mScrollOffset = bounds.x - fromSelectionIndex(mSelectionStart).x;
                }
                else if (left >= bounds.x + bounds.width) {
                    mScrollOffset = 0;
                    mScrollOffset = bounds.x + bounds.width - 1 - fromSelectionIndex(mSelectionStart).x;
                }
            }

            // Clamp the chosen offset into [min, max], both measured unscrolled. min lets the end
            // of the text reach the right inner edge and no further, and it becomes 0 when the
            // text fits. max works out to 0, because bounds.x here and fromSelectionIndex(0).x at
            // zero offset are computed the same way, so text never shifts right of its margin.
            int save = mScrollOffset;
            mScrollOffset = 0;
            int min = bounds.x + bounds.width - 1 - fromSelectionIndex(mBuffer.length()).x;
            if (min > 0) {
                min = 0;
            }
            int max = bounds.x - fromSelectionIndex(0).x;
            if (max < 0) {
                max = 0;
            }
            if (save < min) {
                save = min;
            }
            else if (save > max) {
                save = max;
            }
            mScrollOffset = save;
            if (original != mScrollOffset) {
                repaint();
            }
        }
    }

    /// Disposes the text layout if it was ever allocated.  This code should be invoked when:
    ///
    /// 1.  The mBuffer character sequence is modified.
    /// 2.  The font or wrap width changes, or the block is removed.
    ///
    private final void disposeTextLayout()
    {
        // mTextLayout holds native resources, so it is disposed rather than just dropped;
        // wasRemoved calls this as well.
        if (mTextLayout != null) {
            mTextLayout.dispose();
            mTextLayout = null;
        }
    }

    /// @param pos an index into mBuffer whose ends need to be found.
    ///
    /// @return the point value where x is the starting character index--inclusive--and y is the
    /// ending character--exclusive--of the given word.
    ///
    private final Point findWordAt(int pos)
    {
        // Clamp 0 <= pos < length.
        int length = mBuffer.length();
        // Clamps pos into 0..length-1. A word is a maximal run of non-whitespace: in "ab cd",
        // index 4 gives (3, 5), while index 2, a space, gives the empty range (2, 2). An empty
        // buffer yields (-1, -1), which setSelection clamps to 0.
        if (pos < 0) {
            pos = 0;
        }
        else if (pos >= length) {
            pos = length - 1;
        }

        // Find the start of the word.
        int start = pos;
        int end = pos;
        if (length > 0) {
            if (!Character.isWhitespace(mBuffer.charAt(start))) {
                while (start > 0 && !Character.isWhitespace(mBuffer.charAt(start - 1))) {
                    --start;
                }
                while (end < length && !Character.isWhitespace(mBuffer.charAt(end))) {
                    ++end;
                }
            }
        }
        return new Point(start, end);
    }

    /// @param index a character offset into mText to translate.
    ///
    /// @return the line height at the specified char offset in the text widget.
    ///
    private int getLineHeightForOffset(int index)
    {
        return mTextLayout.getLineMetrics(mTextLayout.getLineIndex(index)).getHeight();
    }

    /// @param minimum <i>true</i> to return the smallest size needed; <i>false</i> to return the
    /// preferred size.
    ///
    /// @return the best height and width for this widget.
    ///
    private final Point getSize(boolean minimum)
    {
        // Calculate the width of the optional embedded image.
        Point size;
        // The image button adds its width plus 1 and its height plus 2; the margins add 2 *
        // H_MARGIN, and a border adds 2 each way. With no button, a border and 100 x 16 text:
        // width 8 + 100 + 2 = 110, height 16 + 2 + 2 = 20.
        if (mImageButton != null) {
            size = mImageButton.getPreferredSize(-1, -1);
            ++size.x; // Add a right border.
            size.y += 2; // Add top and bottom borders.
        }
        else {
            size = new Point(0, 0);
        }
        size.x += 2 * H_MARGIN;
        Rectangle bounds;
        if (minimum) {
            // The minimum width is that of one ellipsis in mFont. This temporary layout holds
            // native resources, so it is disposed at once.
            TextLayout layout = new TextLayout(getDisplay());
            layout.setFont(mFont);
            layout.setText("\u2026");
            bounds = layout.getBounds();
            layout.dispose();
        }
        else {
            prepareTextLayout();
            bounds = mTextLayout.getBounds();
        }
        size.x += bounds.width;
        int height = bounds.height + 2 * 1; // Add two margin borders.
        if (size.y < height) {
            size.y = height;
        }
        if (mHasBorder) {
            size.x += 2;
            size.y += 2;
        }
        return size;
    }

    /// Handles a keystroke of the down arrow.  If multi-line is not set, this code goes to End.
    ///
    /// @param extend <i>true</i> if the selection is to be extended; <i>false</i> otherwise.
    ///
    private final void handleArrowDown(boolean extend)
    {
        // A single-line field treats Down as End. Without Shift, a range collapses onto the line
        // below its end.
        if (mMultiLine) {
            prepareTextLayout();
            if (hasSelectionRange()) {
                if (extend) {
                    int anchor = mSelectionAnchor;
                    if (mSelectionEnd == anchor) {
                        setSelection(adjustDown(mSelectionStart), anchor, anchor);
                    }
                    else {
                        setSelection(anchor, adjustDown(mSelectionEnd), anchor);
                    }
                }
                else {
                    setSelection(adjustDown(mSelectionEnd));
                }
            }
            else {
                if (extend) {
                    setSelection(mSelectionStart, adjustDown(mSelectionEnd));
                }
                else {
                    setSelection(adjustDown(mSelectionEnd));
                }
            }
        }
        else {
            handleEnd(extend);
        }
    }

    /// Handles a keystroke of the left arrow.
    ///
    /// @param extend <i>true</i> if the selection is to be extended; <i>false</i> otherwise.
    /// @param byWord <i>true</i> if the cursor is to be moved by word; <i>false</i> to move by
    /// character.
    ///
    private final void handleArrowLeft(boolean extend, boolean byWord)
    {
        // With a range and Shift, the end opposite the anchor moves, and a word step stops at a
        // word start but never past the anchor. Without Shift the range collapses to its start.
        if (hasSelectionRange()) {
            if (extend) {
                int anchor = mSelectionAnchor;
                if (mSelectionStart == anchor) {
                    int pos = mSelectionEnd - 1;
                    if (byWord) {
                        pos = Math.min(Math.max(findWordAt(pos).x, anchor), pos);
                    }
                    setSelection(anchor, pos, anchor);
                }
                else {
                    int pos = mSelectionStart - 1;
                    if (byWord) {
                        pos = Math.min(findWordAt(pos).x, pos);
                    }
                    setSelection(pos, anchor, anchor);
                }
            }
            else {
                setSelection(mSelectionStart);
            }
        }
        else {
            // pos may be -1 here, and setSelection clamps it to 0. On whitespace findWordAt
            // returns an empty range, so a word step moves one character.
            int pos = mSelectionStart - 1;
            if (byWord) {
                pos = Math.min(findWordAt(pos).x, pos);
            }
            if (extend) {
                // Passing the old caret as the third argument makes it the anchor.
                setSelection(pos, mSelectionStart, mSelectionEnd);
            }
            else {
                setSelection(pos);
            }
        }
    }

    /// Handles a keystroke of the right arrow.
    ///
    /// @param extend <i>true</i> if the selection is to be extended; <i>false</i> otherwise.
    /// @param byWord <i>true</i> if the cursor is to be moved by word; <i>false</i> to move by
    /// character.
    ///
    private final void handleArrowRight(boolean extend, boolean byWord)
    {
        // Mirrors handleArrowLeft. pos may exceed the length and is clamped by setSelection;
        // without Shift the range collapses to its end.
        if (hasSelectionRange()) {
            if (extend) {
                int anchor = mSelectionAnchor;
                if (mSelectionEnd == anchor) {
                    int pos = mSelectionStart + 1;
                    if (byWord) {
                        pos = Math.max(Math.min(findWordAt(pos).y, anchor), pos);
                    }
                    setSelection(pos, anchor, anchor);
                }
                else {
                    int pos = mSelectionEnd + 1;
                    if (byWord) {
                        pos = Math.max(findWordAt(pos).y, pos);
                    }
                    setSelection(anchor, pos, anchor);
                }
            }
            else {
                setSelection(mSelectionEnd);
            }
        }
        else {
            int pos = mSelectionEnd + 1;
            if (byWord) {
                pos = Math.max(findWordAt(pos).y, pos);
            }
            if (extend) {
                // The two-argument form makes the old caret, mSelectionStart, the anchor.
                setSelection(mSelectionStart, pos);
            }
            else {
                setSelection(pos);
            }
        }
    }

    /// Handles a keystroke of the up arrow.  If multi-line is not set, this code goes to Home.
    ///
    /// @param extend <i>true</i> if the selection is to be extended; <i>false</i> otherwise.
    ///
    private final void handleArrowUp(boolean extend)
    {
        // A single-line field treats Up as Home. Without Shift, a range collapses to its start
        // without moving up a line.
        if (mMultiLine) {
            prepareTextLayout();
            if (hasSelectionRange()) {
                if (extend) {
                    int anchor = mSelectionAnchor;
                    if (mSelectionStart == anchor) {
                        setSelection(anchor, adjustUp(mSelectionEnd), anchor);
                    }
                    else {
                        setSelection(adjustUp(mSelectionStart), anchor, anchor);
                    }
                }
                else {
                    setSelection(mSelectionStart);
                }
            }
            else {
                if (extend) {
                    setSelection(adjustUp(mSelectionStart), mSelectionStart, mSelectionEnd);
                }
                else {
                    setSelection(adjustUp(mSelectionStart));
                }
            }
        }
        else {
            handleHome(extend);
        }
    }

    /// @param extend <i>true</i> if the selection is to be extended; <i>false</i> otherwise.
    ///
    private final void handleEnd(boolean extend)
    {
        // Shift+End extends from the current start to the end of the text, anchored at the start.
        if (extend) {
            setSelection(mSelectionStart, Integer.MAX_VALUE);
        }
        else {
            setSelectionToEnd();
        }
    }

    /// @param extend <i>true</i> if the selection is to be extended; <i>false</i> otherwise.
    ///
    private final void handleHome(boolean extend)
    {
        // Shift+Home selects from the start of the text to the current end, anchored at that end.
        if (extend) {
            setSelection(0, mSelectionEnd, mSelectionEnd);
        }
        else {
            setSelectionToStart();
        }
    }

    /// Notifies mFieldModifiedListeners of a mText modification.
    ///
    private final void notifyOfModification()
    {
        // Setting mNotify to false suppresses every modification event, including those from
        // setText. Listeners are copied under the lock and called outside it, so a listener may
        // add or remove listeners during its callback, and no callback runs while holding this
        // object's monitor.
        if (mNotify) {
            IFieldModifiedListener[] listeners;
            synchronized (this) {
                listeners = mFieldModifiedListeners.toArray(
                        new IFieldModifiedListener[mFieldModifiedListeners.size()]);
            }
            for (IFieldModifiedListener listener : listeners) {
                listener.fieldModified(this);
            }
        }
    }

    /// If mTextLayout was previously freed via disposeTextLayout(), then creates a new instance using
    /// the current content.
    ///
    private final void prepareTextLayout()
    {
        // Built lazily from the current mBuffer, mFont and mWrapWidth; a width of -1 turns
        // wrapping off. Any change to those must go through disposeTextLayout so the next use
        // rebuilds the layout.
        if (mTextLayout == null) {
            mTextLayout = new TextLayout(getDisplay());
            mTextLayout.setFont(mFont);
            mTextLayout.setWidth(mWrapWidth > 0 ? mWrapWidth : -1);
            mTextLayout.setText(mBuffer.toString());
        }
    }

    /// @param text the text to sanitize.
    ///
    /// @return the text with line terminators removed if mMultiLine is not set.
    ///
    private final String sanitize(String text)
    {
        // Null becomes "", so the result is never null. Without mMultiLine every CR and LF is
        // removed, which joins lines: "a\r\nb" becomes "ab".
        if (text == null) {
            text = "";
        }
        if (!mMultiLine) {
            text = text.replace("\n", "").replace("\r", "");
        }
        return text;
    }

    /// Schedules the next cursor blink to occur after BLINK_RATE milliseconds.
    ///
    private final void scheduleBlink()
    {
        Task.scheduleOnUIThread(this, String.valueOf(hashCode()), BLINK_RATE, TimeUnit.MILLISECONDS);
    }

    /// Sets a new selection with clamping.  The start is always less than or equal to the anchor,
    /// which is always less than or equal to the end.
    ///
    /// @param start the starting character index.
    /// @param end the ending character index.
    /// @param anchor the selection anchor.
    ///
    private final void setSelection(int start, int end, int anchor)
    {
        // Clamps into 0 <= start <= anchor <= end <= length, in that order, so out-of-range
        // arguments are accepted. For a 5-character buffer, (7, 3, 9) becomes (5, 5, 5) and (2, 1,
        // 0) becomes (2, 2, 2), which is why Integer.MAX_VALUE means "end of text".
        int length = mBuffer.length();
        if (start < 0) {
            start = 0;
        }
        else if (start > length) {
            start = length;
        }
        if (end < start) {
            end = start;
        }
        else if (end > length) {
            end = length;
        }
        if (anchor < start) {
            anchor = start;
        }
        else if (anchor > end) {
            anchor = end;
        }
        // Nothing happens when the clamped values equal the current ones: no repaint, no cursor
        // reset and no scrolling. Code that changes mBuffer without moving the caret must repaint
        // itself.
        if (mSelectionStart != start || mSelectionEnd != end || mSelectionAnchor != anchor) {
            mSelectionStart = start;
            mSelectionEnd = end;
            mSelectionAnchor = anchor;

            // Keeps the cursor solid for one blink period after every move, because run() toggles
            // it only once this time has passed.
            mForceShowUntil = System.currentTimeMillis() + BLINK_RATE;
            mShowCursor = true;
            repaint();

            // This can reach fromSelectionIndex, which rebuilds mTextLayout from mBuffer. Editing
            // code therefore disposes the old layout before calling setSelection.
            scrollIntoViewAndAutoScroll();
        }
    }

    public void setIgnoreKeyPress(boolean state)
    {
        ignoreKeyPress = state;
    }

    public void setIgnoreCut(boolean state)
    {
        ignoreCut = state;
    }

    public void setIgnorePaste(boolean state)
    {
        ignorePaste = state;
    }

    public void enableAutoScroll(boolean state)
    {
        enableAutoscroll = state;
    }

    /// This interface is implemented by classes that wish to be notified when mImageButton has been
    /// clicked.
    ///
    public static interface IClickListener
    {
        /// Notifies the receiver that the button was clicked.
        ///
        /// @param field the field that was clicked.
        ///
        void buttonClicked(BlockTextField field);
    }

    /// This interface is implemented by classes that wish to be notified when the field contents have
    /// changed.
    ///
    public static interface IFieldModifiedListener
    {
        /// Notifies the receiver that the field contents were edited.
        ///
        /// @param field the field that was modified.
        ///
        void fieldModified(BlockTextField field);
    }
}
