/*
 * Holds the state every block in the tree shares: the focus block, the block that took the current
 * press and the block under the pointer. A press fixes the pressed block and moves the focus;
 * moves then go to it as drags until release, and with no button held they update the hover block,
 * canvas cursor and tool tip instead. A release with no drag, a wheel turn and a key press each
 * bubble from a starting block up its parents until one reports it used the event. Keys that no
 * block uses are offered to the code handlers and then the character handlers, each in
 * registration order.
 */
package com.belbelio.streamline.widget.lightweight;

import com.belbelio.streamline.gcwrapper.GC;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Event;

/**
 * The top block of a tree, filling the {@link BlockComposite} it is drawn on. It paints the tree
 * and hands the composite's mouse and key events to the blocks: a press goes to the block under
 * the pointer, which then gets the drags and the release; keys go to the block with the focus and
 * up its parents, then to the key handlers registered here.
 */
public class BlockRoot extends Block
{
    /** Movement, in pixels, after which a press counts as a drag. */
    private static final int DRAG_THRESHOLD = 3;

    /**
     * The modifiers are stored already masked with SWT.MODIFIER_MASK so keyEvent can compare them
     * with ==.
     */
    private record KeyCodeHandler(Runnable action, int keyCode, int stateMask)
    {
    }

    /**
     * Holds the copy of the characters made in addKeyHandler.
     */
    private record KeyHandler(Runnable action, char[] characters)
    {
    }

    private final BlockComposite mCanvas;
    private final List<KeyCodeHandler> mKeyCodeHandlers = new ArrayList<>();
    private final List<KeyHandler> mKeyHandlers = new ArrayList<>();
    private Block mFocusBlock;
    /**
     * The block that took the last press; it gets the drags and the release, and is null when no
     * button is held.
     */
    private Block mMouseBlock;
    /**
     * Last block the pointer entered; it gets mouseExit when another block replaces it.
     */
    private Block mHoverBlock;
    private int mMouseButton;
    /**
     * While non-null it overrides block cursors: cursorChanged and setHoverBlock leave the canvas
     * cursor alone.
     */
    private Cursor mAppliedCursor;
    /**
     * Press point in root coordinates, measured against to decide when a press becomes a drag.
     */
    private Point mMouseDownAt;
    /**
     * Set once movement passes DRAG_THRESHOLD and kept until the next press; it stops the release
     * from bubbling as a click.
     */
    private boolean mDragged;

    BlockRoot(BlockComposite _canvas)
    {
        mCanvas = _canvas;
        attach();
    }

    BlockComposite getControl()
    {
        return mCanvas;
    }

    /**
     * Shows _cursor over the whole tree, whatever the blocks ask for, until it is set to null.
     */
    void applyCursor(Cursor _cursor)
    {
        mAppliedCursor = _cursor;
        // Clearing falls back to the hover block's cursor, or to the default cursor when no block
        // is hovered.
        mCanvas.setCursor(_cursor != null ? _cursor : (mHoverBlock != null ? mHoverBlock.getCursor() : null));
    }

    /**
     * Runs _action when the key _keyCode is pressed with exactly the modifiers _stateMask and no
     * block with the focus used it.
     */
    public void addKeyCodeHandler(Runnable _action, int _keyCode, int _stateMask)
    {
        // For example a state mask of SWT.CTRL | SWT.BUTTON1 keeps only CTRL, so a held mouse
        // button never stops a match.
        mKeyCodeHandlers.add(new KeyCodeHandler(_action, _keyCode, _stateMask & SWT.MODIFIER_MASK));
    }

    /**
     * Runs _action when one of _characters is typed without Ctrl, Alt or Command and no block
     * with the focus used it.
     */
    public void addKeyHandler(Runnable _action, char... _characters)
    {
        // The array is copied, so changing it after registration has no effect.
        mKeyHandlers.add(new KeyHandler(_action, _characters.clone()));
    }

    Block getFocusBlock()
    {
        return mFocusBlock;
    }

    /**
     * Gives the keyboard focus of the tree to _block.
     */
    private void setFocusBlock(Block _block)
    {
        // The canvas takes the keyboard focus even when the focus block is unchanged, so key
        // events reach handleEvent.
        if (!mCanvas.isFocusControl())
        {
            mCanvas.setFocus();
        }
        // Both the old and the new block repaint, and the composite then enables or disables its
        // proposal popup for the new block.
        if (mFocusBlock != _block)
        {
            Block old = mFocusBlock;
            mFocusBlock = _block;
            if (old != null)
            {
                old.repaint();
            }
            if (_block != null)
            {
                _block.focusGained(false);
                _block.repaint();
            }
            mCanvas.focusBlockChanged(_block);
        }
    }

    void repaintRoot(Rectangle _area)
    {
        // Skips empty areas and a disposed canvas, where redraw would be useless or fail.
        if (!mCanvas.isDisposed() && !_area.isEmpty())
        {
            mCanvas.redraw(_area.x, _area.y, _area.width, _area.height, false);
        }
    }

    void cursorChanged(Block _block)
    {
        // Only the hovered or pressed block can change the visible cursor; cursor changes of other
        // blocks are ignored.
        if (mAppliedCursor == null && (_block == mHoverBlock || _block == mMouseBlock))
        {
            mCanvas.setCursor(_block.getCursor());
        }
    }

    void toolTipChanged(Block _block)
    {
        // Called without a pointer position, so each block is asked for its tip at its own origin.
        if (_block == mHoverBlock)
        {
            updateToolTip(_block, null);
        }
    }

    private void updateToolTip(Block _block, Point _local)
    {
        String tip = null;
        // Walks up from _block until one returns a tip; _local is mapped through root coordinates
        // into each ancestor's own coordinates before asking.
        for (Block block = _block; block != null && tip == null; block = block.getParent())
        {
            Point where = _local != null ? block.fromRoot(_block.toRoot(_local.x, _local.y)) : new Point(0, 0);
            tip = block.getToolTip(where);
        }
        // Sets the text only on a change, leaving an unchanged tip alone.
        if (!Objects.equals(tip, mCanvas.getToolTipText()))
        {
            mCanvas.setToolTipText(tip);
        }
    }

    void handleEvent(Event _event)
    {
        switch (_event.type)
        {
            case SWT.Paint:
                // Fills the damaged area with the canvas background first, because the canvas is
                // created with SWT.NO_BACKGROUND and paints no background of its own.
                GC gc = new GC(_event.gc);
                gc.setBackground(mCanvas.getBackground());
                gc.fillRectangle(_event.x, _event.y, _event.width, _event.height);
                paint(gc, new Rectangle(_event.x, _event.y, _event.width, _event.height));
                gc.dispose();
                break;
            case SWT.Resize:
                Rectangle area = mCanvas.getClientArea();
                // The root always sits at 0,0 and takes the whole client area.
                setBounds(0, 0, area.width, area.height);
                break;
            case SWT.MouseDown:
                mouseDownEvent(_event);
                break;
            case SWT.MouseMove:
                mouseMoveEvent(_event);
                break;
            case SWT.MouseUp:
                mouseUpEvent(_event);
                break;
            case SWT.MouseExit:
                // While a button is held the hover block stays, so leaving the canvas mid-drag
                // does not send mouseExit to the block being dragged.
                if (mMouseBlock == null)
                {
                    setHoverBlock(null, _event);
                }
                break;
            case SWT.MouseVerticalWheel:
            case SWT.MouseHorizontalWheel:
                wheelEvent(_event);
                break;
            case SWT.KeyDown:
                keyEvent(_event);
                break;
            case SWT.Traverse:
                // Arrow keys and Return stay with the blocks.
                if (_event.detail == SWT.TRAVERSE_RETURN || _event.detail == SWT.TRAVERSE_ARROW_NEXT
                        || _event.detail == SWT.TRAVERSE_ARROW_PREVIOUS)
                {
                    // Cancelling the traversal keeps the focus on the canvas and lets these keys
                    // arrive as KeyDown events.
                    _event.doit = false;
                }
                break;
            case SWT.FocusIn:
            case SWT.FocusOut:
                // Repaints the focus block when the canvas gains or loses focus, so it can redraw
                // its focused look.
                if (mFocusBlock != null)
                {
                    mFocusBlock.repaint();
                }
                break;
            default:
                break;
        }
    }

    private Block blockAt(int _x, int _y)
    {
        Block block = findBlockAt(_x, _y);
        // Falls back to the root when no child is hit, so callers never get null.
        return block != null ? block : this;
    }

    private void mouseDownEvent(Event _event)
    {
        Block block = blockAt(_event.x, _event.y);
        mMouseBlock = block;
        mMouseButton = _event.button;
        mMouseDownAt = new Point(_event.x, _event.y);
        mDragged = false;
        if (!mCanvas.isFocusControl())
        {
            mCanvas.setFocus();
        }
        // Walks up from the pressed block: the first focusable block takes the focus, a block that
        // removes other focus met first clears it, and if neither is found the focus stays as it
        // was.
        for (Block target = block; target != null; target = target.getParent())
        {
            if (target.isFocusable())
            {
                setFocusBlock(target);
                break;
            }
            if (target.removesOtherFocus())
            {
                setFocusBlock(null);
                break;
            }
        }
        // Runs after the focus update, so a focusable block already holds the focus when it gets
        // the press.
        block.mouseDown(block.fromRoot(new Point(_event.x, _event.y)), _event.button, _event.stateMask, _event.count);
    }

    private void mouseMoveEvent(Event _event)
    {
        if ((_event.stateMask & SWT.BUTTON_MASK) == 0)
        {
            // No button is down: the release went elsewhere, as to a context menu opened by the press.
            mMouseBlock = null;
        }
        if (mMouseBlock != null)
        {
            // For example a press at (10,10) is not yet a drag at (13,12) but is at (14,10).
            if (!mDragged && (Math.abs(_event.x - mMouseDownAt.x) > DRAG_THRESHOLD
                    || Math.abs(_event.y - mMouseDownAt.y) > DRAG_THRESHOLD))
            {
                mDragged = true;
            }
            Block block = mMouseBlock;
            // Passes the button from the press, since move events carry no button.
            block.mouseDrag(block.fromRoot(new Point(_event.x, _event.y)), mMouseButton, _event.stateMask);
            return;
        }
        Block block = blockAt(_event.x, _event.y);
        setHoverBlock(block, _event);
        Point where = block.fromRoot(new Point(_event.x, _event.y));
        block.mouseMove(where, _event.stateMask);
        // The tool tip is looked up at the same local point the hover block was given.
        updateToolTip(block, where);
    }

    private void mouseUpEvent(Event _event)
    {
        Block block = mMouseBlock;
        if (block == null)
        {
            return;
        }
        // Cleared before any callback, so moves after the release are treated as hovering again.
        mMouseBlock = null;
        Point root = new Point(_event.x, _event.y);
        block.mouseUp(block.fromRoot(root), _event.button, _event.stateMask, _event.count);
        // Only a release without drag bubbles; each ancestor gets the point in its own
        // coordinates, and blocks already detached, for example by an earlier handler, are skipped
        // without stopping the walk.
        if (!mDragged)
        {
            for (Block target = block; target != null; target = target.getParent())
            {
                if (target.isAttached()
                        && target.handleMouseUpWithoutDrag(target.fromRoot(root), _event.button, _event.stateMask, _event.count))
                {
                    break;
                }
            }
        }
        // Hover tracking was frozen during the press, so the block now under the pointer is worked
        // out again.
        setHoverBlock(blockAt(_event.x, _event.y), _event);
    }

    private void setHoverBlock(Block _block, Event _event)
    {
        if (mHoverBlock == _block)
        {
            return;
        }
        // A hover block that has been detached gets no mouseExit.
        if (mHoverBlock != null && mHoverBlock.isAttached())
        {
            mHoverBlock.mouseExit();
        }
        mHoverBlock = _block;
        if (_block != null)
        {
            _block.mouseEnter(_block.fromRoot(new Point(_event.x, _event.y)), _event.stateMask);
            if (mAppliedCursor == null)
            {
                mCanvas.setCursor(_block.getCursor());
            }
        }
    }

    private void wheelEvent(Event _event)
    {
        boolean vertical = _event.type == SWT.MouseVerticalWheel;
        Point root = new Point(_event.x, _event.y);
        // Bubbles from the block under the pointer up its parents; the first block that returns
        // true uses the turn and its doit is cleared.
        for (Block block = blockAt(_event.x, _event.y); block != null; block = block.getParent())
        {
            if (block.mouseScrolled(block.fromRoot(root), _event.stateMask, _event.count, vertical))
            {
                _event.doit = false;
                return;
            }
        }
    }

    private void keyEvent(Event _event)
    {
        // Bubbles from the focus block upward; detached blocks are skipped but the walk goes on to
        // their parents.
        for (Block block = mFocusBlock; block != null; block = block.getParent())
        {
            if (block.isAttached() && block.keyPressed(_event.keyCode, _event.character, _event.keyLocation, _event.stateMask))
            {
                _event.doit = false;
                return;
            }
        }
        // For example Ctrl+Shift+S matches only a handler registered with CTRL | SHIFT, not one
        // with CTRL alone.
        int modifiers = _event.stateMask & SWT.MODIFIER_MASK;
        // The first match in registration order runs and ends handling; a copy is iterated so an
        // action may register more handlers.
        for (KeyCodeHandler handler : new ArrayList<>(mKeyCodeHandlers))
        {
            if (handler.keyCode() == _event.keyCode && handler.stateMask() == modifiers)
            {
                handler.action().run();
                return;
            }
        }
        // Shift is allowed, so a character typed with Shift, such as an upper-case letter, still
        // matches.
        if ((modifiers & (SWT.CTRL | SWT.ALT | SWT.COMMAND)) == 0)
        {
            for (KeyHandler handler : new ArrayList<>(mKeyHandlers))
            {
                for (char character : handler.characters())
                {
                    if (character == _event.character)
                    {
                        handler.action().run();
                        return;
                    }
                }
            }
        }
    }
}
