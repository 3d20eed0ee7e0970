package com.belbelio.streamline.widget.lightweight;

import com.belbelio.streamline.gcwrapper.GC;
import com.belbelio.streamline.utility.CommandAction;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;

/**
 * A lightweight widget: a rectangle drawn on the canvas of its {@link BlockRoot}, with child
 * blocks inside it. Bounds are relative to the parent; painting and mouse positions are in the
 * block's own (local) coordinates, with (0, 0) at its top left corner.
 */
public class Block
{
    /**
     * What kind of panel a block is, for code that treats some kinds specially.
     */
    public enum BlockType
    {
        GENERIC,
        HEAT_MAP_PANEL
    }

    private Block mParent;
    private final List<Block> mChildren = new ArrayList<>();
    private final Rectangle mBounds = new Rectangle(0, 0, 0, 0);
    private IBlockLayout mLayout;
    private Object mLayoutData;
    private Color mBackgroundColor;
    private Cursor mCursor;
    private String mToolTip;
    private boolean mVisible = true;
    private boolean mEnabled = true;
    private boolean mAttached;
    private boolean mFocusable;
    private boolean mRemovesOtherFocus;
    private BlockType mType = BlockType.GENERIC;

    // Tree

    public Block getParent()
    {
        return mParent;
    }

    /**
     * @return the children, first painted first
     */
    public Block[] getChildren()
    {
        return mChildren.toArray(new Block[mChildren.size()]);
    }

    public int getChildCount()
    {
        return mChildren.size();
    }

    public Block getChild(int _index)
    {
        return mChildren.get(_index);
    }

    /**
     * Appends a child; it is painted over the children before it.
     */
    public void add(Block _child)
    {
        add(_child, mChildren.size());
    }

    public void add(Block _child, int _index)
    {
        if (_child.mParent != null)
        {
            _child.mParent.remove(_child);
        }
        _child.mParent = this;
        mChildren.add(Math.max(0, Math.min(_index, mChildren.size())), _child);
        if (mAttached)
        {
            _child.attach();
        }
        repaint(_child.mBounds.x, _child.mBounds.y, _child.mBounds.width, _child.mBounds.height);
    }

    public void remove(Block _child)
    {
        if (_child.mParent != this)
        {
            return;
        }
        _child.repaint();
        if (_child.mAttached)
        {
            _child.detach();
        }
        mChildren.remove(_child);
        _child.mParent = null;
    }

    /**
     * Removes the child at _index.
     */
    public void remove(int _index)
    {
        remove(mChildren.get(_index));
    }

    /**
     * Removes all children.
     */
    public void clear()
    {
        for (Block child : new ArrayList<>(mChildren))
        {
            remove(child);
        }
    }

    public void removeFromParent()
    {
        if (mParent != null)
        {
            mParent.remove(this);
        }
    }

    /**
     * @return all descendants, each before its own children
     */
    public Stream<Block> getFlattenedChildren()
    {
        List<Block> all = new ArrayList<>();
        collectDescendants(all);
        return all.stream();
    }

    private void collectDescendants(List<Block> _into)
    {
        for (Block child : mChildren)
        {
            _into.add(child);
            child.collectDescendants(_into);
        }
    }

    /**
     * Moves _child to just before _insertBefore, or to the end when that is null.
     *
     * @return true when the order changed
     */
    public boolean move(Block _child, Block _insertBefore)
    {
        int from = mChildren.indexOf(_child);
        if (from < 0 || _child == _insertBefore)
        {
            return false;
        }
        mChildren.remove(from);
        int to = _insertBefore == null ? -1 : mChildren.indexOf(_insertBefore);
        if (to < 0)
        {
            to = mChildren.size();
        }
        mChildren.add(to, _child);
        if (to == from)
        {
            return false;
        }
        layout();
        repaint();
        return true;
    }

    /**
     * @return the root of the tree this block is in, or null while it is not in one
     */
    public BlockRoot getRoot()
    {
        Block block = this;
        while (block.mParent != null)
        {
            block = block.mParent;
        }
        return block instanceof BlockRoot ? (BlockRoot) block : null;
    }

    /**
     * @return the control the tree is drawn on, or null while the block is not in a tree
     */
    public BlockComposite getOwner()
    {
        BlockRoot root = getRoot();
        return root != null ? root.getControl() : null;
    }

    /**
     * @return the display of the tree's control, or null while the block is not in a tree
     */
    public Display getDisplay()
    {
        Composite owner = getOwner();
        return owner != null && !owner.isDisposed() ? owner.getDisplay() : null;
    }

    /**
     * @return the shell of the tree's control, or null while the block is not in a tree
     */
    public Shell getShell()
    {
        Composite owner = getOwner();
        return owner != null && !owner.isDisposed() ? owner.getShell() : null;
    }

    /**
     * @return the nearest ancestor that scrolls this block, or null
     */
    public ScrollingBlock getContainingScrollingBlock()
    {
        for (Block block = mParent; block != null; block = block.mParent)
        {
            if (block instanceof ScrollingBlock)
            {
                return (ScrollingBlock) block;
            }
        }
        return null;
    }

    void attach()
    {
        mAttached = true;
        wasAdded(mParent);
        for (Block child : new ArrayList<>(mChildren))
        {
            child.attach();
        }
    }

    void detach()
    {
        for (Block child : new ArrayList<>(mChildren))
        {
            child.detach();
        }
        mAttached = false;
        wasRemoved(mParent);
    }

    boolean isAttached()
    {
        return mAttached;
    }

    /**
     * Called when the block becomes part of a tree with a root, so it may reach the root.
     */
    protected void wasAdded(Block _parent)
    {
    }

    /**
     * Called when the block leaves its tree.
     */
    protected void wasRemoved(Block _parent)
    {
    }

    // Appearance

    public Color getBackgroundColor()
    {
        return mBackgroundColor;
    }

    /**
     * @param _color the fill behind the block's content, or null to let the parent show through
     */
    /**
     * @return the colour this block appears on: its own background, else the nearest ancestor's
     */
    public Color getLogicalBackgroundColor()
    {
        for (Block block = this; block != null; block = block.mParent)
        {
            if (block.mBackgroundColor != null)
            {
                return block.mBackgroundColor;
            }
        }
        BlockComposite owner = getOwner();
        return owner != null ? owner.getBackground() : null;
    }

    public void setBackgroundColor(Color _color)
    {
        mBackgroundColor = _color;
        repaint();
    }

    public void setCursor(Cursor _cursor)
    {
        mCursor = _cursor;
        BlockRoot root = getRoot();
        if (root != null)
        {
            root.cursorChanged(this);
        }
    }

    Cursor getCursor()
    {
        return mCursor;
    }

    public void setToolTip(String _toolTip)
    {
        mToolTip = _toolTip;
        BlockRoot root = getRoot();
        if (root != null)
        {
            root.toolTipChanged(this);
        }
    }

    /**
     * @return the tool tip at _where (local coordinates); by default the one set on the block
     */
    public String getToolTip(Point _where)
    {
        return mToolTip;
    }

    public BlockType getType()
    {
        return mType;
    }

    public void setType(BlockType _type)
    {
        mType = _type;
    }

    public boolean isVisible()
    {
        return mVisible;
    }

    public void setVisible(boolean _visible)
    {
        if (mVisible != _visible)
        {
            mVisible = _visible;
            if (mParent != null)
            {
                mParent.repaint(mBounds.x, mBounds.y, mBounds.width, mBounds.height);
            }
        }
    }

    /**
     * @param _focusable whether a click gives this block the keyboard focus of its tree
     */
    public void setFocusable(boolean _focusable)
    {
        mFocusable = _focusable;
    }

    boolean isFocusable()
    {
        return mFocusable;
    }

    /**
     * @param _removesOtherFocus whether a click on this block, when it cannot take the focus
     *            itself, takes it away from the block that has it
     */
    public void setRemovesOtherFocus(boolean _removesOtherFocus)
    {
        mRemovesOtherFocus = _removesOtherFocus;
    }

    boolean removesOtherFocus()
    {
        return mRemovesOtherFocus;
    }

    public boolean isEnabled()
    {
        return mEnabled;
    }

    public void setEnabled(boolean _enabled)
    {
        if (mEnabled != _enabled)
        {
            mEnabled = _enabled;
            repaint();
        }
    }

    // Geometry

    /**
     * @return the bounds relative to the parent
     */
    public Rectangle getBounds()
    {
        return new Rectangle(mBounds.x, mBounds.y, mBounds.width, mBounds.height);
    }

    /**
     * @return (0, 0, width, height)
     */
    public Rectangle getLocalBounds()
    {
        return new Rectangle(0, 0, mBounds.width, mBounds.height);
    }

    public int getX()
    {
        return mBounds.x;
    }

    public int getY()
    {
        return mBounds.y;
    }

    public int getWidth()
    {
        return mBounds.width;
    }

    public int getHeight()
    {
        return mBounds.height;
    }

    public Point getSize()
    {
        return new Point(mBounds.width, mBounds.height);
    }

    public void setBounds(Rectangle _bounds)
    {
        setBounds(_bounds.x, _bounds.y, _bounds.width, _bounds.height);
    }

    /**
     * Places the block in its parent; a change of size lays it out again.
     */
    public void setBounds(int _x, int _y, int _width, int _height)
    {
        _width = Math.max(0, _width);
        _height = Math.max(0, _height);
        if (mBounds.x == _x && mBounds.y == _y && mBounds.width == _width && mBounds.height == _height)
        {
            return;
        }
        if (mParent != null)
        {
            mParent.repaint(mBounds.x, mBounds.y, mBounds.width, mBounds.height);
        }
        boolean resized = mBounds.width != _width || mBounds.height != _height;
        mBounds.x = _x;
        mBounds.y = _y;
        mBounds.width = _width;
        mBounds.height = _height;
        if (resized)
        {
            layout();
            wasResized();
        }
        repaint();
    }

    public void setSize(int _width, int _height)
    {
        setBounds(mBounds.x, mBounds.y, _width, _height);
    }

    public void setLocation(int _x, int _y)
    {
        setBounds(_x, _y, mBounds.width, mBounds.height);
    }

    /**
     * Called after the block's size changed and it was laid out.
     */
    protected void wasResized()
    {
    }

    /**
     * @return the position of this block's origin on the root
     */
    private Point getRootOrigin()
    {
        int x = 0;
        int y = 0;
        for (Block block = this; block != null && !(block instanceof BlockRoot); block = block.mParent)
        {
            x += block.mBounds.x;
            y += block.mBounds.y;
        }
        return new Point(x, y);
    }

    public Point toRoot(int _x, int _y)
    {
        Point origin = getRootOrigin();
        return new Point(_x + origin.x, _y + origin.y);
    }

    public Rectangle toRoot(Rectangle _rect)
    {
        Point origin = getRootOrigin();
        return new Rectangle(_rect.x + origin.x, _rect.y + origin.y, _rect.width, _rect.height);
    }

    public Point fromRoot(Point _point)
    {
        Point origin = getRootOrigin();
        return new Point(_point.x - origin.x, _point.y - origin.y);
    }

    public int toRootX(int _x)
    {
        return _x + getRootOrigin().x;
    }

    public int toRootY(int _y)
    {
        return _y + getRootOrigin().y;
    }

    public int fromRootX(int _x)
    {
        return _x - getRootOrigin().x;
    }

    public int fromRootY(int _y)
    {
        return _y - getRootOrigin().y;
    }

    /**
     * @return the local point _x, _y on the display, or the root position while not in a tree
     */
    public Point toDisplay(int _x, int _y)
    {
        Point point = toRoot(_x, _y);
        Composite owner = getOwner();
        return owner != null ? owner.toDisplay(point) : point;
    }

    /**
     * Converts a local point to display coordinates in place.
     *
     * @return _point
     */
    public Point toDisplay(Point _point)
    {
        Point display = toDisplay(_point.x, _point.y);
        _point.x = display.x;
        _point.y = display.y;
        return _point;
    }

    /**
     * Converts a display point to local coordinates in place.
     *
     * @return _point
     */
    public Point fromDisplay(Point _point)
    {
        Composite owner = getOwner();
        Point root = owner != null ? owner.toControl(_point) : new Point(_point.x, _point.y);
        Point local = fromRoot(root);
        _point.x = local.x;
        _point.y = local.y;
        return _point;
    }

    /**
     * @return the part of the block its containing {@link ScrollingBlock} shows, in local
     *         coordinates; the local bounds when nothing scrolls it
     */
    public Rectangle getViewPortBounds()
    {
        ScrollingBlock scroller = getContainingScrollingBlock();
        if (scroller == null)
        {
            return getLocalBounds();
        }
        Rectangle view = scroller.getViewPortRootBounds();
        Point origin = getRootOrigin();
        view.x -= origin.x;
        view.y -= origin.y;
        return view;
    }

    /**
     * Scrolls the containing {@link ScrollingBlock}s so the whole block shows, as far as it fits.
     */
    public void scrollIntoView()
    {
        scrollIntoView(0, 0, mBounds.width, mBounds.height);
    }

    public void scrollIntoView(Rectangle _rect)
    {
        scrollIntoView(_rect.x, _rect.y, _rect.width, _rect.height);
    }

    /**
     * Scrolls the containing {@link ScrollingBlock}s so the local rectangle shows, as far as it
     * fits.
     */
    public void scrollIntoView(int _x, int _y, int _width, int _height)
    {
        ScrollingBlock scroller = getContainingScrollingBlock();
        if (scroller != null)
        {
            Point origin = getRootOrigin();
            scroller.scrollRootRectIntoView(new Rectangle(origin.x + _x, origin.y + _y, _width, _height));
            scroller.scrollIntoView();
        }
    }

    // Layout

    public void setLayout(IBlockLayout _layout)
    {
        mLayout = _layout;
    }

    public IBlockLayout getLayout()
    {
        return mLayout;
    }

    public Object getLayoutData()
    {
        return mLayoutData;
    }

    public void setLayoutData(Object _layoutData)
    {
        mLayoutData = _layoutData;
    }

    /**
     * Lays out this block and then every descendant.
     */
    public void layoutAll()
    {
        layout();
        for (Block child : new ArrayList<>(mChildren))
        {
            child.layoutAll();
        }
    }

    /**
     * Places the children through the layout, if there is one.
     */
    public void layout()
    {
        if (mLayout != null)
        {
            mLayout.layout(this);
            repaint();
        }
    }

    /**
     * @return the size the block would like: its layout's preferred size, else the hints (0 for
     *         none)
     */
    public Point getPreferredSize(int _widthHint, int _heightHint)
    {
        if (mLayout != null)
        {
            return mLayout.getPreferredSize(this, _widthHint, _heightHint);
        }
        return new Point(Math.max(0, _widthHint), Math.max(0, _heightHint));
    }

    /**
     * @return the smallest useful size: the layout's minimum size, else the preferred size
     */
    public Point getMinimumSize(int _widthHint, int _heightHint)
    {
        if (mLayout != null)
        {
            return mLayout.getMinimumSize(this, _widthHint, _heightHint);
        }
        return getPreferredSize(_widthHint, _heightHint);
    }

    /**
     * Gives the block its preferred size.
     */
    public void pack()
    {
        Point size = getPreferredSize(-1, -1);
        setSize(size.x, size.y);
    }

    // Painting

    /**
     * Asks for the whole block to be painted again.
     */
    public void repaint()
    {
        repaint(0, 0, mBounds.width, mBounds.height);
    }

    public void repaint(Rectangle _rect)
    {
        repaint(_rect.x, _rect.y, _rect.width, _rect.height);
    }

    /**
     * Asks for a local rectangle to be painted again.
     */
    public void repaint(int _x, int _y, int _width, int _height)
    {
        BlockRoot root = getRoot();
        if (root == null || !isShowing())
        {
            return;
        }
        Point origin = getRootOrigin();
        root.repaintRoot(new Rectangle(origin.x + _x, origin.y + _y, _width, _height));
    }

    private boolean isShowing()
    {
        for (Block block = this; block != null; block = block.mParent)
        {
            if (!block.mVisible)
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Paints the block's content under its children; by default fills the background colour.
     */
    protected void paintSelf(GC _gc)
    {
        if (mBackgroundColor != null)
        {
            _gc.setBackground(mBackgroundColor);
            _gc.fillRectangle(0, 0, mBounds.width, mBounds.height);
        }
    }

    /**
     * Paints over the block's children; by default nothing.
     */
    protected void paintSelfOver(GC _gc)
    {
    }

    /**
     * Paints this block and its children within _clip (root coordinates).
     */
    void paint(GC _gc, Rectangle _clip)
    {
        paintAt(_gc, _clip, getRootOrigin());
    }

    /**
     * Paints this block and its children as if it were the root, with its top left corner at
     * (0, 0) of _gc.
     */
    public void paintAsRoot(GC _gc)
    {
        paintAt(_gc, getLocalBounds(), new Point(0, 0));
        _gc.setTranslate(0, 0);
    }

    /**
     * @param _clip the area to paint, in the coordinates of _gc
     * @param _origin where the block's top left corner lies in those coordinates
     */
    private void paintAt(GC _gc, Rectangle _clip, Point _origin)
    {
        if (!mVisible)
        {
            return;
        }
        Rectangle area = new Rectangle(_origin.x, _origin.y, mBounds.width, mBounds.height).intersection(_clip);
        if (area.isEmpty())
        {
            return;
        }
        prepare(_gc, area, _origin);
        paintSelf(_gc);
        for (Block child : new ArrayList<>(mChildren))
        {
            child.paintAt(_gc, area, new Point(_origin.x + child.mBounds.x, _origin.y + child.mBounds.y));
        }
        prepare(_gc, area, _origin);
        paintSelfOver(_gc);
    }

    /**
     * Clips to _area and moves the origin to _origin, both in the coordinates of the GC's target.
     */
    private static void prepare(GC _gc, Rectangle _area, Point _origin)
    {
        _gc.setTranslate(0, 0);
        _gc.setClipping(_area);
        _gc.setTranslate(_origin.x, _origin.y);
        _gc.setAlpha(255);
    }

    // Input

    /**
     * Shows _menu at the local point _where.
     */
    public void showContextMenu(Menu _menu, Point _where)
    {
        showContextMenuInDisplayCoords(_menu, toDisplay(_where.x, _where.y));
    }

    public void showContextMenuInDisplayCoords(Menu _menu, Point _where)
    {
        _menu.setLocation(_where);
        _menu.setVisible(true);
    }

    /**
     * @param _deep find the deepest block there; else only a direct child
     * @return the visible, enabled child block at the local point, or null
     */
    public Block findBlockAt(Point _where, boolean _deep)
    {
        for (int i = mChildren.size() - 1; i >= 0; i--)
        {
            Block child = mChildren.get(i);
            int x = _where.x - child.mBounds.x;
            int y = _where.y - child.mBounds.y;
            Block found = _deep ? child.findBlockAt(x, y)
                    : (child.mVisible && child.mEnabled && child.getLocalBounds().contains(x, y) ? child : null);
            if (found != null)
            {
                return found;
            }
        }
        return null;
    }

    /**
     * @return the deepest visible, enabled block at the local point, this block included, or null
     */
    Block findBlockAt(int _x, int _y)
    {
        if (!mVisible || _x < 0 || _y < 0 || _x >= mBounds.width || _y >= mBounds.height)
        {
            return null;
        }
        for (int i = mChildren.size() - 1; i >= 0; i--)
        {
            Block child = mChildren.get(i);
            Block found = child.findBlockAt(_x - child.mBounds.x, _y - child.mBounds.y);
            if (found != null)
            {
                return found;
            }
        }
        return mEnabled ? this : null;
    }

    protected void mouseDown(Point _where, int _button, int _stateMask, int _count)
    {
    }

    /**
     * The mouse moved with a button held after a press on this block; by default passed on
     * without the button.
     */
    protected void mouseDrag(Point _where, int _button, int _stateMask)
    {
        mouseDrag(_where, _stateMask);
    }

    protected void mouseDrag(Point _where, int _stateMask)
    {
    }

    protected void mouseUp(Point _where, int _button, int _stateMask, int _count)
    {
    }

    /**
     * The mouse moved over this block with no button held.
     */
    protected void mouseMove(Point _where, int _stateMask)
    {
    }

    protected void mouseEnter(Point _where, int _stateMask)
    {
    }

    protected void mouseExit()
    {
    }

    /**
     * The wheel turned over this block; a block that does not use it lets its parent try.
     *
     * @param _amount the wheel count, positive away from the user
     * @return true when the block used it
     */
    protected boolean mouseScrolled(Point _where, int _stateMask, int _amount, boolean _vertical)
    {
        return false;
    }

    /**
     * A button was released where it was pressed, without a drag; a block that does not use it
     * lets its parent try.
     *
     * @return true when the block used it
     */
    public boolean handleMouseUpWithoutDrag(Point _where, int _button, int _stateMask, int _count)
    {
        return false;
    }

    /**
     * A key was pressed while this block, or a child of it, had the focus.
     *
     * @return true when the block used it
     */
    protected boolean keyPressed(int _keyCode, char _character, int _location, int _stateMask)
    {
        return false;
    }

    /**
     * @return whether this block has the keyboard focus of its tree and the tree's control has
     *         the focus
     */
    public boolean hasFocus()
    {
        BlockRoot root = getRoot();
        return root != null && root.getFocusBlock() == this && root.getControl().isFocusControl();
    }

    /**
     * Called when this block takes the keyboard focus of its tree.
     *
     * @param _fromKeyboard true when the focus came from the keyboard rather than a click
     */
    public void focusGained(boolean _fromKeyboard)
    {
    }

    /**
     * @return the local area to mark when the block has the focus, or null for none
     */
    public Rectangle getFocusArea()
    {
        return null;
    }

    /**
     * Carries out an edit command (copy, select all...) while the block has the focus.
     *
     * @return true when the block carried it out
     */
    public boolean obeyCommand(CommandAction _action)
    {
        return false;
    }

    // Content proposals: a block that offers completions while it has the focus answers these
    // for the proposal popup of its BlockComposite.

    /**
     * @return the provider of completions for this block, or null for none
     */
    public IBlockContentProposalProvider getContentProposalProvider()
    {
        return null;
    }

    public String getContentsForProposal()
    {
        return ""; //$NON-NLS-1$
    }

    public int getCursorPositionForProposal()
    {
        return 0;
    }

    public void setCursorPositionForProposal(int _index)
    {
    }

    /**
     * @return the selected range of the contents, start and end
     */
    public Point getCursorRangeForProposal()
    {
        int position = getCursorPositionForProposal();
        return new Point(position, position);
    }

    public void setCursorRangeForProposal(Point _range)
    {
    }

    /**
     * @return where, in root coordinates, the proposal popup should appear, or null
     */
    public Rectangle getInsertionBoundsForProposal()
    {
        return null;
    }

    /**
     * Replaces the contents with a chosen proposal.
     */
    public void setProposalContents(String _contents, int _cursorPosition)
    {
    }

    /**
     * Inserts a chosen proposal at the cursor.
     */
    public void insertProposalContents(String _contents, int _cursorPosition)
    {
    }
}
