/*
 * Wraps an SWT Text in a double-buffered composite, with an optional ImageButton pinned to its
 * right edge. TextFieldLayout sizes and places both children and corrects platform quirks in the
 * Text's height. The composite paints a focus-coloured frame around itself. When the Text paints,
 * the composite draws the watermark itself for multi-line fields. Most text, selection, font,
 * focus and key calls are forwarded straight to the Text. Button clicks and text modifications are
 * relayed to this class's own listener sets. The mNotify flag stops relaying while the layout
 * edits the text only to measure it.
 */
package com.belbelio.streamline.widget;

import com.belbelio.streamline.gcwrapper.GC;
import com.belbelio.streamline.hacks.ControlHacks;
import com.belbelio.streamline.utility.text.TextDrawing;
import com.belbelio.utils.Platform;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Layout;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.actions.ActionFactory;

public class TextField extends Composite implements PaintListener, ImageButton.IClickListener, FocusListener, ModifyListener
{
    /**
     * Gap in pixels left on each side of the image button, used both when sizing it and when
     * placing it.
     */
    private static final int IMAGE_MARGIN = 1;

    /**
     * Places the image button, if any, against the right edge and gives the Text the remaining
     * width from the left edge, centring each vertically.
     */
    class TextFieldLayout extends Layout
    {
        @Override
        protected Point computeSize(Composite composite, int wHint, int hHint, boolean flushCache)
        {
            Point size = new Point(0, 0);

            if (mImageButton != null)
            {
                // Starts from the button's preferred size plus a margin on every side, so a 16x16
                // button contributes 18x18.
                size = mImageButton.computeSize(SWT.DEFAULT, SWT.DEFAULT);
                size.x += 2 * IMAGE_MARGIN;
                size.y += 2 * IMAGE_MARGIN;
            }

            // The width left for the text is the hint minus the button. Clamping at SWT.DEFAULT
            // keeps an unconstrained hint unconstrained: wHint -1 with an 18-pixel button gives
            // -19, which becomes -1 again, while wHint 200 gives 182.
            Point textSize = computeTextFieldSize(Math.max(wHint - size.x, SWT.DEFAULT));

            // Widths add because the children sit side by side, and the height is the taller of
            // the two.
            size.x += textSize.x;
            if (size.y < textSize.y)
                size.y = textSize.y;

            return size;
        }

        @Override
        protected void layout(Composite composite, boolean flushCache)
        {
            Rectangle bounds = TextField.this.getClientArea();
            int x = bounds.x;
            int adjustment = 0;

            ImageButton imageButton = TextField.this.mImageButton;
            if (imageButton != null)
            {
                Point imgSize = imageButton.computeSize(SWT.DEFAULT, SWT.DEFAULT);
                // The button is given a height equal to its larger dimension, but never taller
                // than the client area.
                int imageHeight = Math.min(bounds.height, Math.max(imgSize.x, imgSize.y));
                // The left edge is the client area's right edge minus the button width and one
                // margin; the top is offset by half the leftover height to centre it.
                imageButton.setBounds(x + bounds.width - (imgSize.x + IMAGE_MARGIN), bounds.y + ((bounds.height - imageHeight) / 2), imgSize.x, imageHeight);

                // Reserves the button plus a margin on both sides; the Text gets the rest.
                adjustment = IMAGE_MARGIN + imgSize.x + IMAGE_MARGIN;
            }

            int width = bounds.width - adjustment;
            // Only the height of this result is used, since the Text always takes the full
            // remaining width.
            Point size = computeTextFieldSize(width);

            mTextField.setBounds(x, bounds.y + ((bounds.height - size.y) / 2), width, size.y);
        }

        /**
         * Measures the Text at the given width, then patches the platform-specific height errors
         * handled below.
         */
        private Point computeTextFieldSize(int width)
        {
            Point size = mTextField.computeSize(width, SWT.DEFAULT, true);

            /* Explicit work-arounds for SWT Multi-Line fields computing height incorrectly */

            String text = mTextField.getText();
            switch (Platform.getPlatform())
            {
            case MACINTOSH:
                /* If the field is multi-line, but with an empty string, then only one line is used to measure the height */
                if (text.isEmpty())
                {
                    // Enforces at least one line of the current font plus two pixels.
                    int min = FontInfo.get(mTextField.getFont()).getHeight() + 2;
                    if (size.y < min)
                        size.y = min;
                }
                break;

            case WINDOWS:
                /* If the content ends with a newline then not correct height is returned */
                if (text.endsWith("\n"))
                {
                    // The text is changed and restored only to measure it. Clearing mNotify stops
                    // modifyText from reporting these two temporary edits to field-modified
                    // listeners, and the selection is saved and put back so the caret does not
                    // move.
                    mNotify = false;
                    Point selection = mTextField.getSelection();
                    mTextField.setText(text + " ");
                    size = mTextField.computeSize(width, SWT.DEFAULT, true);
                    mTextField.setText(text);
                    mTextField.setSelection(selection);
                    mNotify = true;
                }
                break;

            case LINUX:
            }

            return size;
        }
    }

    public interface IFieldModifiedListener
    {
        void fieldModified(TextField textField);
    }

    public interface IClickListener
    {
        void buttonClicked(TextField textField);
    }

    /**
     * Foreground colours swapped by setValid.
     */
    private final Color validTextColour = Colors.getWidgetForeground();
    private final Color invalidTextColour = Colors.getRed();

    /**
     * Minimum pixel width for the text part; getRecommendedMinimumWidth adds the button width to
     * it.
     */
    private int mDesiredMinimumTextWidth = 20;

    final @NonNull Text mTextField;
    @Nullable ImageButton mImageButton;

    /**
     * Both listener sets are guarded by this object's lock; because they are sets, adding the same
     * listener twice registers it once.
     */
    private Set<IClickListener> mClickListeners = new HashSet<IClickListener>();
    private Set<IFieldModifiedListener> mFieldModifiedListeners = new HashSet<IFieldModifiedListener>();

    /**
     * Background restored when the field is re-enabled; captured from the Text at construction and
     * refreshed by setTextBackground.
     */
    private Color mEnabledBackground;
    /**
     * Kept alongside the Text's native message so paintControl can draw the hint itself for
     * multi-line fields.
     */
    private String mWatermark;

    /**
     * While false, modifyText forwards nothing; it is cleared only around the Windows measuring
     * edit.
     */
    protected boolean mNotify = true;

    public TextField(Composite parent)
    {
        this(parent, SWT.NONE);
    }

    public TextField(Composite parent, Image image)
    {
        this(parent, image, SWT.NONE);
    }

    /**
     * The button is created after the delegated constructor has built the Text, so mImageButton is
     * null during that construction and the layout picks the button up from then on.
     */
    public TextField(Composite parent, Image image, int style)
    {
        this(parent, style);

        mImageButton = new ImageButton(this, image);
        mImageButton.addClickListener(this);
    }

    /**
     * Only the listed style bits reach the Text; the composite itself is always created
     * double-buffered, whatever style is passed.
     */
    public TextField(Composite parent, int style)
    {
        super(parent, SWT.DOUBLE_BUFFERED);

        // Goes through super because setLayout in this class does nothing, so this is the only
        // place a layout is installed.
        super.setLayout(new TextFieldLayout());

        // The same paint handler serves the composite (frame) and, below, the Text (watermark);
        // paintControl tells them apart by the event's widget.
        addPaintListener(this);

        int fieldStyle = style & (SWT.SINGLE | SWT.READ_ONLY | SWT.WRAP | SWT.LEFT | SWT.RIGHT | SWT.CENTER | SWT.PASSWORD);

        // A field without WRAP is forced single-line; with WRAP it stays multi-line, the case the
        // watermark painting and the height work-arounds deal with.
        if ((fieldStyle & SWT.WRAP) == 0)
            fieldStyle |= SWT.SINGLE;
        fieldStyle |= SWT.BORDER | SWT.DOUBLE_BUFFERED;
        mTextField = new Text(this, fieldStyle);
        mTextField.addModifyListener(this);
        mTextField.addPaintListener(this);

        // Copies the Text's initial background so setEnabled can restore it after greying the
        // field.
        mEnabledBackground = Colors.create(mTextField.getBackground().getRGB());

        // Focus changes on the Text trigger a redraw of the composite's frame.
        mTextField.addFocusListener(this);

        setCursor(getDisplay().getSystemCursor(SWT.CURSOR_IBEAM));
    }

    public synchronized void addClickListener(IClickListener listener)
    {
        mClickListeners.add(listener);
    }

    public synchronized void addFieldModifiedListener(IFieldModifiedListener listener)
    {
        mFieldModifiedListeners.add(listener);
    }

    @Override
    public void addFocusListener(FocusListener listener)
    {
        mTextField.addFocusListener(listener);
    }

    @Override
    public void addKeyListener(KeyListener listener)
    {
        mTextField.addKeyListener(listener);
    }

    /**
     * Copies the listeners under the lock and calls them outside it, so a listener may add or
     * remove listeners during the callback without disturbing this iteration.
     */
    @Override
    public void buttonClicked(ImageButton button)
    {
        IClickListener[] snapshot;
        synchronized (this)
        {
            snapshot = mClickListeners.toArray(new IClickListener[mClickListeners.size()]);
        }

        for (IClickListener listener : snapshot)
            listener.buttonClicked(this);
    }

    @Override
    public Point computeSize(int wHint, int hHint, boolean changed)
    {
        // Enforces the recommended minimum on width only; with a 16-pixel button and the default
        // of 20, anything narrower than 38 becomes 38.
        Point size = super.computeSize(wHint, hHint, changed);

        int width = getRecommendedMinimumWidth();
        if (size.x < width)
            size.x = width;

        return size;
    }

    public void copy()
    {
        mTextField.copy();
    }

    public void cut()
    {
        mTextField.cut();
    }

    /**
     * The frame colour depends on isFocused, so the composite is repainted when focus changes.
     */
    @Override
    public void focusGained(FocusEvent event)
    {
        SafeUpdate.redraw(this);
    }

    @Override
    public void focusLost(FocusEvent event)
    {
        SafeUpdate.redraw(this);
    }

    @Override
    public Font getFont()
    {
        return mTextField.getFont();
    }

    public @Nullable String getImageToolTipText()
    {
        return mImageButton != null ? mImageButton.getToolTipText() : null;
    }

    /**
     * Desired text width plus, when a button exists, its preferred width and a margin on each
     * side.
     */
    public int getRecommendedMinimumWidth()
    {
        int width = mDesiredMinimumTextWidth;

        ImageButton imageButton = mImageButton;
        if (imageButton != null)
        {
            Point imageSize = imageButton.computeSize(SWT.DEFAULT, SWT.DEFAULT);
            width += IMAGE_MARGIN + imageSize.x + IMAGE_MARGIN;
        }

        return width;
    }

    public Point getSelection()
    {
        return mTextField.getSelection();
    }

    public int getSelectionCount()
    {
        return mTextField.getSelectionCount();
    }

    public String getSelectionText()
    {
        return mTextField.getSelectionText();
    }

    public String getText()
    {
        return mTextField.getText();
    }

    public Color getTextBackground()
    {
        return mTextField.getBackground();
    }

    public Color getTextForeground()
    {
        return mTextField.getForeground();
    }

    public int getTextLimit()
    {
        return mTextField.getTextLimit();
    }

    @Override
    public @Nullable String getToolTipText()
    {
        return mTextField.getToolTipText();
    }

    @SuppressWarnings("null")
    public @NonNull Text getUnderlyingTextControl()
    {
        return mTextField;
    }

    public String getWatermark()
    {
        return mTextField.getMessage();
    }

    /**
     * Returns true only when the Text has focus and the id is select-all, cut, copy or paste;
     * otherwise the command is left to the caller.
     */
    public boolean handleCommand(String command)
    {
        if (isFocused())
        {
            if (command.equals(ActionFactory.SELECT_ALL.getId()))
            {
                selectAll();
                return true;
            }

            if (command.equals(ActionFactory.CUT.getId()))
            {
                cut();
                return true;
            }

            if (command.equals(ActionFactory.COPY.getId()))
            {
                copy();
                return true;
            }

            if (command.equals(ActionFactory.PASTE.getId()))
            {
                paste();
                return true;
            }
        }

        return false;
    }

    public boolean isFocused()
    {
        return mTextField.isFocusControl();
    }

    /**
     * Reads the Text, because setEnabled changes the Text's enabled state rather than the
     * composite's.
     */
    public boolean isReallyEnabled()
    {
        return mTextField.isEnabled();
    }

    @Override
    public void modifyText(ModifyEvent event)
    {
        // Forwards the Text's modifications to field-modified listeners, taking a snapshot under
        // the lock in the same way as buttonClicked.
        if (!mNotify)
            return;

        IFieldModifiedListener[] snapshot;
        synchronized (this)
        {
            snapshot = mFieldModifiedListeners.toArray(new IFieldModifiedListener[mFieldModifiedListeners.size()]);
        }

        for (IFieldModifiedListener listener : snapshot)
            listener.fieldModified(this);
    }

    @Override
    public void paintControl(PaintEvent event)
    {
        GC gc = new GC(event.gc);

        // The composite's client area is used in both branches, including when the Text is the
        // widget being painted.
        Rectangle bounds = getClientArea();
        // Painting the composite draws a one-pixel frame inside the client area, darkened by 20
        // from the selection colour when focused and from the widget background otherwise.
        if (event.widget == this)
        {
            gc.setForeground(Colors.darken((isFocused() ? Colors.getListSelection() : Colors.getWidgetBackground()), 20));
            gc.drawRectangle(bounds.x, bounds.y, bounds.width - 1, bounds.height - 1);
        }
        else if (mWatermark != null && (mTextField.getStyle() & SWT.SINGLE) == 0 && mTextField.getText().isEmpty())
        {
            // Reached when the Text paints: the hint is drawn only for multi-line fields with no
            // text, 5 pixels in from the left, in dark grey and the Text's font.
            gc.setFont(mTextField.getFont());
            gc.setForeground(Colors.getDarkGray());

            TextDrawing.drawString(gc, mWatermark, bounds.x + 5, bounds.y);
        }
    }

    public void paste()
    {
        mTextField.paste();
    }

    public synchronized void removeClickListener(IClickListener listener)
    {
        mClickListeners.remove(listener);
    }

    public synchronized void removeFieldModifiedListener(IFieldModifiedListener listener)
    {
        mFieldModifiedListeners.remove(listener);
    }

    @Override
    public void removeFocusListener(FocusListener listener)
    {
        mTextField.removeFocusListener(listener);
    }

    @Override
    public void removeKeyListener(KeyListener listener)
    {
        mTextField.removeKeyListener(listener);
    }

    public void selectAll()
    {
        mTextField.selectAll();
    }

    public void setCompositeTipText(String tooltip)
    {
        super.setToolTipText(tooltip);
    }

    /** Sets the desired minimum width in which the text field should attempt to display the text */
    public void setDesiredMinimumTextWidth(int minimum)
    {
        mDesiredMinimumTextWidth = minimum;
    }

    /**
     * Acts only while the Text is not disposed and only when its state actually changes. The
     * disabled look comes from swapping the Text background to the widget background; the
     * composite itself is not disabled.
     */
    @Override
    public void setEnabled(boolean enabled)
    {
        if (!mTextField.isDisposed() && enabled != mTextField.isEnabled())
        {
            Color color = enabled ? mEnabledBackground : Colors.getWidgetBackground();

            mTextField.setEnabled(enabled);

            ControlHacks.setBackground(mTextField, color);

            if (mImageButton != null)
                mImageButton.setEnabled(enabled);

            SafeUpdate.redraw(this);
        }
    }

    @Override
    public void setFont(Font font)
    {
        mTextField.setFont(font);
    }

    public void setImageToolTipText(String tooltip)
    {
        if (mImageButton != null)
            mImageButton.setToolTipText(tooltip);
    }

    /**
     * Ignores any layout so TextFieldLayout, installed in the constructor, keeps control of the
     * children.
     */
    @Override
    public void setLayout(Layout layout)
    {
    }

    public void setSelection(int start)
    {
        mTextField.setSelection(start);
    }

    public void setSelection(int start, int end)
    {
        mTextField.setSelection(start, end);
    }

    public void setSelection(Point selection)
    {
        mTextField.setSelection(selection);
    }

    /**
     * Integer.MAX_VALUE serves as a position past any text length, putting the caret after the
     * last character.
     */
    public void setSelectionToEnd()
    {
        mTextField.setSelection(Integer.MAX_VALUE);
    }

    public void setSelectionToStart()
    {
        mTextField.setSelection(0);
    }

    /**
     * Returns false and leaves the Text untouched when the text is equal, so no modify event
     * reaches listeners; returns true after replacing it.
     */
    public boolean setText(String text)
    {
        if (mTextField.getText().equals(text))
            return false;

        mTextField.setText(text);
        return true;
    }

    /**
     * Reads the colour back from the Text after setting it and stores a copy as the enabled
     * background, so setEnabled restores this colour; the composite gets the same background.
     */
    public void setTextBackground(Color color)
    {
        ControlHacks.setBackground(mTextField, color);
        mEnabledBackground = Colors.create(mTextField.getBackground().getRGB());
        ControlHacks.setBackground(this, mEnabledBackground);
    }

    public void setTextForeground(Color color)
    {
        mTextField.setForeground(color);
    }

    public void setTextLimit(int limit)
    {
        mTextField.setTextLimit(limit);
    }

    @Override
    public void setToolTipText(@Nullable String string)
    {
        mTextField.setToolTipText(string);
    }

    public void setValid(boolean valid)
    {
        // Switches between the widget foreground and red.
        setTextForeground(valid ? validTextColour : invalidTextColour);
    }

    public void setWatermark(String watermark)
    {
        // Sets both the Text's native message and the stored copy used by paintControl, then
        // repaints.
        mTextField.setMessage(watermark);
        mWatermark = watermark;

        SafeUpdate.redraw(this);
    }

    public void addVerifyListener(VerifyListener object)
    {
        mTextField.addVerifyListener(object);
    }
}
