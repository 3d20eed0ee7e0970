/*
 * Header is a double-buffered SWT canvas drawn above an Outline. It paints each visible column's
 * header cell with one-pixel dividers, lets the user drag dividers to resize columns, and lets the
 * user click a header to sort or expand hierarchical columns. It also builds a context menu for
 * showing and hiding columns. A press in mouseDown only arms a resize, sort or expand; mouseMove
 * applies the resize drag, and mouseUp ends it and acts only if the release is over the same
 * column region. The menu is built by turning column group and hierarchy prefixes into a
 * VirtualHierarchyTreeNode tree, which is then emitted as nested cascade menus whose command IDs
 * come back through handleCommand. Nearly every method calls neverNull on mOwner, so setOwner must
 * have supplied an outline before painting, mouse input or menus happen.
 */
package com.belbelio.streamline.widget.outline;

import static com.belbelio.streamline.common.utility.Ternary.FALSE;
import static com.belbelio.streamline.common.utility.Ternary.MAYBE;
import static com.belbelio.streamline.common.utility.Ternary.TRUE;
import static com.belbelio.utils.NullChecking.neverNull;

import com.belbelio.streamline.common.utility.Ternary;
import com.belbelio.streamline.gcwrapper.GC;
import com.belbelio.streamline.hacks.ControlHacks;
import com.belbelio.streamline.widget.Colors;
import com.belbelio.streamline.widget.SafeUpdate;
import com.belbelio.streamline.widget.contextmenu.ContextMenu;
import com.belbelio.streamline.widget.contextmenu.IContextMenuContributor;
import com.belbelio.streamline.widget.contextmenu.IContextMenuSelectionResolver;
import com.belbelio.utils.collections.ObjIntPair;
import com.belbelio.utils.collections.Pair;
import com.belbelio.utils.text.BasicNumberUtils;
import com.belbelio.utils.text.SWTLabelFilter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.MouseTrackListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.MenuItem;

/**
 * Renders the header for an outline
 * @param <C> the column type
 * 
 * @category Widget
 */
public class Header<C extends Column<C>> extends Canvas implements IContextMenuSelectionResolver, IContextMenuContributor, ControlListener, PaintListener, MouseListener, MouseMoveListener, MouseTrackListener {

    private static final String ID_RESET_COLUMNS = "RESET_COLUMNS"; //$NON-NLS-1$
    private static final String ID_SHOW_ALL_COLUMNS = "SHOW_ALL_COLUMNS"; //$NON-NLS-1$    
    /**
     * Prefix followed by a column ID; handleCommand reads the number after it with startsWith and
     * substring.
     */
    private static final String ID_SHOW_COLUMN = "SHOW_COLUMN_"; //$NON-NLS-1$
    /**
     * Prefix for cascade menu IDs, followed by the sanitized dot-separated group path built in the
     * private prepareMenu.
     */
    private static final String ID_PARENT_COLUMN = "PARENT_COLUMN_"; //$NON-NLS-1$
    /**
     * Command IDs starting with this carry a Runnable in the MenuItem's data, which handleCommand
     * runs.
     */
    private static final String ID_ACTION_MENU = "ACTION_MENU"; //$NON-NLS-1$

    /**
     * Tree of menu groups: nestedHierarchy maps a group label to its subnode, and childColumns
     * holds columns listed directly in that group; both keep insertion order, and the set drops
     * duplicate columns.
     */
    private record VirtualHierarchyTreeNode<C extends Column<C>>(@SuppressWarnings("null")
        @NonNull Map<@NonNull String, @NonNull VirtualHierarchyTreeNode<C>> nestedHierarchy,
        @SuppressWarnings("null")
        @NonNull Set<@NonNull C> childColumns) {
        public VirtualHierarchyTreeNode() {
            this(new LinkedHashMap<>(), new LinkedHashSet<>());
        }

        /**
         * Walks or creates one node per path element, then places the columns in the final node;
         * an empty path is allowed only with hierarchy, which places them in this node itself. For
         * example, path ["A","B"] yields root -> A -> B. Reassigning path to subList never changes
         * the caller's list.
         */
        public void add(@SuppressWarnings("null") @NonNull List<@NonNull String> path, @NonNull List<@NonNull C> columns, boolean hierarchy) {
            assert hierarchy || !path.isEmpty();
            @SuppressWarnings("null")
            @NonNull VirtualHierarchyTreeNode<@NonNull C> node = this;
            while (true) {
                if (path.isEmpty()) {
                    if (hierarchy) {
                        addColumnsRecursive(node, columns);
                    } else {
                        node.childColumns.addAll(columns);
                    }
                    return;
                }
                final String key = path.get(0);
                node = node.nestedHierarchy.computeIfAbsent(key, k -> new VirtualHierarchyTreeNode<>());
                path = path.subList(1, path.size());
            }
        }

        /**
         * Columns hidden from the UI are skipped, but their children are promoted into the same
         * node; leaf columns go straight into the node. A column with children gets a subnode
         * keyed by its sanitized name, and that subnode holds the column itself followed by its
         * descendants.
         */
        private static <C extends Column<C>> void addColumnsRecursive(@NonNull VirtualHierarchyTreeNode<C> node, @SuppressWarnings("null") @NonNull List<@NonNull C> columns) {
            for (final C column : columns) {
                if (column.isHiddenFromUi()) {
                    addColumnsRecursive(node, column.getHierarchicalChildColumns());
                } else if (column.getHierarchicalChildColumns().isEmpty()) {
                    node.childColumns.add(column);
                } else {
                    VirtualHierarchyTreeNode<@NonNull C> childNode =
                        node.nestedHierarchy.computeIfAbsent(column.getSanitizedName(), k -> new VirtualHierarchyTreeNode<>());
                    childNode.childColumns.add(column);
                    addColumnsRecursive(childNode, column.getHierarchicalChildColumns());
                }
            }
        }

        /**
         * Returns TRUE if every column in this subtree is visible, FALSE if none is, MAYBE if they
         * are mixed, and null if the subtree holds no columns. It stops early once MAYBE is
         * reached, because nothing later can change it.
         */
        public @Nullable Ternary allChildrenVisible() {
            Ternary result = null;
            for (final C child : this.childColumns) {
                result = mergeVisible(result, child.isVisible() ? TRUE : FALSE);
                if (result == MAYBE) {
                    return MAYBE;
                }
            }
            for (final VirtualHierarchyTreeNode<C> node : this.nestedHierarchy.values()) {
                result = mergeVisible(result, node.allChildrenVisible());
                if (result == MAYBE) {
                    return MAYBE;
                }
            }
            return result;
        }

        /**
         * A null value means nothing seen yet and is absorbed: (null, TRUE) gives TRUE and (TRUE,
         * null) gives TRUE, while (TRUE, FALSE) gives MAYBE.
         */
        private static @Nullable Ternary mergeVisible(final Ternary current, final Ternary next) {
            if (next == null) {
                return current;
            } else if (current == null) {
                return next;
            } else if (current != next) {
                return MAYBE;
            }
            return current;        
        }
    }

    /**
     * offset is the x distance from the column's left edge. The expander zone is a 12-pixel band
     * that starts 16 pixels before the right edge; for a width of 100, offsets 84 to 95 hit it. A
     * column whose header cell is not expandable never hits.
     */
    private static <C extends Column<C>> boolean isMouseInHeaderExpanderClickArea(@NonNull Outline<C> mOwner, @NonNull C column, int offset) {
        if (column.getHeaderCell().isExpandable()) {
            final int width = mOwner.getColumnWidth(column);
            final int from = width - 16;
            final int to = from + 12;
            if (offset >= from && offset < to) {
                return true;
            }
        }
        return false;
    }

    /**
     * Goes post-order through the whole subtree and hides every column except primary ones that
     * are not hidden from the UI, so primary columns stay or become visible.
     */
    private static <C extends Column<C>> void setColumnsHidden(@NonNull VirtualHierarchyTreeNode<C> node) {
        for (final VirtualHierarchyTreeNode<C> nested : node.nestedHierarchy.values()) {
            setColumnsHidden(nested);
        }
        for (final C child : node.childColumns) {
            child.setVisible(child.isPrimary() && !child.isHiddenFromUi());
        }
    }

    /**
     * Reaches only this node's own columns and the columns of its immediate nested nodes. Nested
     * columns stay visible if already visible, primary or not a component of their parent, and
     * direct columns are all shown; columns hidden from the UI always end up invisible.
     */
    private static <C extends Column<C>> void setColumnsVisible(@NonNull VirtualHierarchyTreeNode<C> node) {
        for (final VirtualHierarchyTreeNode<C> nested : node.nestedHierarchy.values()) {
            for (final C child : nested.childColumns) {
                child.setVisible((child.isVisible() || child.isPrimary() || !child.isComponentOfParent()) && !child.isHiddenFromUi());
            }
        }
        for (final C child : node.childColumns) {
            child.setVisible( !child.isHiddenFromUi());
        }
    }

    /**
     * Index into the model's full column list of the divider being dragged, or -1 when no resize
     * is in progress.
     */
    private int mResizeColumn = -1;
    /**
     * Virtual x of the mouse press that started the resize; mouseMove measures the drag from it.
     */
    private int mResizeColumnBaseline;
    /**
     * Column width at the moment the resize started.
     */
    private int mResizeColumnSize;
    private @Nullable Outline<C> mOwner;
    /**
     * Sort and expand candidates armed by mouseDown; at most one is set, and mouseUp consumes and
     * clears both.
     */
    private @Nullable C mSortColumn;
    private @Nullable C mExpandColumn;

    /**
     * Instantiates a new {@link Header}.
     * 
     * @param parent The parent.
     */
    @SuppressWarnings("unused")
    public Header(Composite parent) {
        // SWT.DOUBLE_BUFFERED makes the canvas paint through an offscreen image.
        super(parent, SWT.DOUBLE_BUFFERED);
        ControlHacks.setBackground(this, Colors.getWidgetBackground());

        // The header listens to its own paint and mouse events; registering with the ContextMenu
        // makes prepareMenu and handleCommand receive menu building and commands.
        this.addPaintListener(this);
        addMouseListener(this);
        addMouseMoveListener(this);
        addMouseTrackListener(this);

        final ContextMenu cm = new ContextMenu(this);
        cm.add(this);
    }   

    @Override
    public void cleanup(ContextMenu cm) {
    }

    /**
     * When either hint is SWT.DEFAULT and an owner exists, the height is the tallest preferred
     * header size among visible columns plus 2, and the width is the owner's client width. In any
     * other case the hints are returned unchanged.
     */
    @Override
    public @NonNull Point computeSize(int wHint, int hHint, boolean changed) {
        final Outline<C> mOwner = this.mOwner;

        final Point size = new Point(wHint,hHint);
        if (mOwner != null && (wHint == SWT.DEFAULT || hHint == SWT.DEFAULT)) {
            size.y = 0;

            for(final C col:mOwner.getModel().getColumns()) {
                if (col.isVisible()) {
                    int width = col.getWidth();
                    // Side effect: any visible column whose width is still -1 gets its preferred
                    // width computed and stored here.
                    if (width == -1) {
                        width = col.getPreferredWidth(mOwner);
                        col.setWidth(width);
                    }
                    
                    // The variable named width holds a header height from here on.
                    width = col.getPreferredHeaderSize().y;
                    if (width > size.y) {
                        size.y = width;
                    }
                }
            }
            // These two pixels match the one-pixel downward shift of cells and the bottom divider
            // line in paintControl.
            size.y += 2;
            size.x = mOwner.getClientArea().width;
            return size;
        }
        return size;
    }

    @Override
    public void controlMoved(ControlEvent e) {
    }

    /**
     * setOwner registers this as a control listener on the outline, so resizing the outline
     * repacks the header to its new width.
     */
    @Override
    public void controlResized(ControlEvent e) {
        SafeUpdate.pack(this);
    }

    /**
     * Returns the bounds of the column in the control's coordinates
     * @param column the column
     * @return the bounds
     */
    public @NonNull Rectangle getColumnBounds(@NonNull C column) {
        @NonNull
        Outline<C> mOwner = neverNull(this.mOwner);
        final Rectangle bounds = getClientArea();

        bounds.x = mOwner.fromVirtual(new Point(mOwner.getColumnStart(column),0)).x;
        bounds.width = mOwner.getColumnWidth(column);

        return bounds;
    }

    /**
     * Returns the owner of this header
     * @return The outline whose header this is
     */
    public @Nullable Outline<C> getOwner() {
        return this.mOwner;
    }

    @Override
    public int getPriority() {
        return 0;
    }

    /**
     * The selection is always the header itself, whatever the point.
     */
    @Override
    public @NonNull ISelection getSelection(@SuppressWarnings("unused") Control control, @SuppressWarnings("unused") Point where) {
        return new StructuredSelection(this);
    }

    /**
     * Show All makes every column visible except those hidden from the UI, and Reset applies the
     * default config. Each visibility change calls requestLayout and then lazyAdjust on the owner.
     */
    @Override
    public void handleCommand(@SuppressWarnings("unused") ContextMenu cm, MenuItem menuItem, @SuppressWarnings("unused") String menuID, String commandID) {
        @NonNull
        Outline<C> mOwner = neverNull(this.mOwner);
        if (ID_SHOW_ALL_COLUMNS.equals(commandID)) {
            for(final C column:mOwner.getModel().getColumns()) {
                if (!column.isHiddenFromUi()) {
                    column.setVisible(true);
                }
            }
            requestLayout();
            mOwner.lazyAdjust();
        } else if (ID_RESET_COLUMNS.equals(commandID)) {
            mOwner.applyConfig(mOwner.getDefaultConfig(), false, true);
            requestLayout();
            mOwner.lazyAdjust();
        } else if (commandID.startsWith(ID_SHOW_COLUMN)) {
            // Recovers the column ID appended by prepareMenu, passing 0 as the fallback to the
            // integer parser; an unknown ID gives null and nothing changes.
            final C column = mOwner.getModel().getColumnWithID(BasicNumberUtils.getNonLocalizedInteger(commandID.substring(ID_SHOW_COLUMN.length()),0));
            if (column != null) {
                column.setVisible(!column.isVisible());
                requestLayout();
                mOwner.lazyAdjust();
            }
        } else if (commandID.startsWith(ID_ACTION_MENU)) {
            // The Runnable was attached by the private prepareMenu for Show All and Hide All
            // items.
            neverNull((Runnable) menuItem.getData()).run();
        }
    }

    /**
     * Acts only when the press before it landed on a divider, which set mResizeColumn. It restores
     * the column's default preferred width. The max width is saved, cleared while the new width is
     * computed and applied, and then put back.
     */
    @Override
    public void mouseDoubleClick(@SuppressWarnings("unused") MouseEvent e) {
        if (mResizeColumn != -1) {
            @NonNull
            Outline<C> mOwner = neverNull(this.mOwner);

            @NonNull C column = mOwner.getModel().getColumns().get(mResizeColumn);

            int maxWidth = column.getMaxWidth();
            column.setNoMaxWidth();
            column.setPreferredWidth(column.getDefaultPreferredWidth());
            column.setWidth(column.getPreferredWidth(mOwner));
            column.setMaxWidth(maxWidth);
            mOwner.adjustScrollBarsForContent();
            mOwner.redrawAll();
        }
    }

    @Override
    public void mouseDown(@SuppressWarnings("unused") MouseEvent e) {
        // Only the left button starts a resize, sort or expand.
        if (e.button == 1) {
            @NonNull Outline<C> mOwner = neverNull(this.mOwner);
            // Determine whether this is the start of a resize
            final int x = mOwner.toVirtual(new Point(e.x,e.y)).x;
            // Hit tests in virtual coordinates, so horizontal scrolling is accounted for; the
            // result is a column index, or -1.
            mResizeColumn = mOwner.overColumnDivider(x);
            if (mResizeColumn != -1) {
                mResizeColumnBaseline = x;
                mResizeColumnSize = mOwner.getColumnWidth(mOwner.getModel().getColumns().get(mResizeColumn));
            } else {
                // Determine what column this is selecting
                final @Nullable ObjIntPair<C> colAndXOffset = mOwner.overColumnWithOffset(x);
                // Both candidates are cleared first, so a press over empty space or a non-sortable
                // header arms nothing.
                mSortColumn = null;
                mExpandColumn = null;
                if ( colAndXOffset != null) {
                    final @NonNull C column = colAndXOffset.first;
                    final int offset = colAndXOffset.second;
                    if (isMouseInHeaderExpanderClickArea(mOwner, column, offset)) {
                        mExpandColumn = column;
                    } else if (column.getHeaderCell().isSortAllowed()) {
                        mSortColumn = column;
                    }
                }
            }
        }
    }

    /**
     * Updates the cursor and tooltip at once on entry instead of waiting for the first move.
     */
    @Override
    public void mouseEnter(@SuppressWarnings("unused") MouseEvent e) {
        mouseMove(e);
    }

    @Override
    public void mouseExit(@SuppressWarnings("unused") MouseEvent e) {
    }

    @Override
    public void mouseHover(@SuppressWarnings("unused") MouseEvent e) {
    }

    @Override
    public void mouseMove(@SuppressWarnings("unused") MouseEvent e) {
        final Point point = new Point(e.x,e.y);
        @NonNull
        Outline<C> mOwner = neverNull(this.mOwner);
        final int x = mOwner.toVirtual(point).x;
        // The resize cursor stays while a drag is active even after the pointer leaves the
        // divider.
        if (mResizeColumn != -1 || mOwner.overColumnDivider(x) != -1) {
            // if start of a resize then force cursor
            setCursor(getDisplay().getSystemCursor(SWT.CURSOR_SIZEWE));
            if (mResizeColumn != -1) {
                // New width is the starting width plus the drag distance, floored at 10. For
                // example, a start width of 120 at baseline 300 gives 80 at x 260, and at x 180
                // gives 0, which is clamped to 10.
                final int size = Math.max(mResizeColumnSize + x - mResizeColumnBaseline, 10);
                final C column = mOwner.getModel().getColumns().get(mResizeColumn);
                // Both the preferred and the current width are set, so the dragged size is kept.
                column.setPreferredWidth(size);
                column.setWidth(size);
                mOwner.adjustScrollBarsForContent();
                mOwner.redrawAll();
            }
        } else {
            setCursor(getDisplay().getSystemCursor(SWT.CURSOR_ARROW));
        }
        String tip = null;
        final @Nullable ObjIntPair<C> colAndXOffset = mOwner.overColumnWithOffset(x);
        if (colAndXOffset != null) {
            @NonNull C column = colAndXOffset.first;
            tip = column.getHeaderCell().getToolTipText(mOwner, point, null, column);
        }
        String oldTip = getToolTipText();
        // Compares null-safely and calls setToolTipText only when the text has changed.
        if (tip == null ? oldTip != null : !tip.equals(oldTip)) {
            setToolTipText(SWTLabelFilter.filterForToolTip(tip));
        }
    }

    @Override
    public void mouseUp(@SuppressWarnings("unused") MouseEvent event) {
        if (event.button == 1) {
            // Releasing the left button always ends a resize drag.
            mResizeColumn = -1;
            final C mSortColumn = this.mSortColumn;
            final C mExpandColumn = this.mExpandColumn;
            // Candidates are taken and cleared before acting, so a later click cannot reuse them.
            this.mExpandColumn = null;
            this.mSortColumn = null;

            if (mSortColumn != null || mExpandColumn != null) {
                @NonNull Outline<C> mOwner = neverNull(this.mOwner);
                // The release is hit-tested again; the action happens only if it is over the same
                // column, and in the same expander or body region, as the press.
                final @Nullable ObjIntPair<C> colAndXOffset = mOwner.overColumnWithOffset(mOwner.toVirtual(new Point(event.x, event.y)).x);
                if (colAndXOffset != null) {
                    final C column = colAndXOffset.first;
                    final int offset = colAndXOffset.second;
                    if (isMouseInHeaderExpanderClickArea(mOwner, column, offset)) {
                        if (column == mExpandColumn) {
                            // user clicked on expand icon.
                            final boolean setVisible = column.getHeaderCell().isExpanded() == FALSE;
                            final OutlineModel<C> model = mOwner.getModel();
                            List<C> columns = model.getColumns();
                            final Set<C> children = new HashSet<>();
                            final Set<C> descendants = new HashSet<>();
                            boolean allChildenAreComponents = true;
                            boolean modified = true;
                            // Fixed-point pass: each column's parent chain is walked up until it
                            // reaches the clicked column or a known descendant, and passes repeat
                            // until none adds anything, so list order does not matter. With column
                            // X and list [G, C], where G's parent is C and C's parent is X, pass
                            // one adds C, pass two adds G, and pass three ends the loop.
                            while(modified) {
                                modified = false;
                                for (C col : columns) {
                                    C currentCol = col;
                                    C parentCol = col.getHierarchicalParentColumn();
                                    while (parentCol != null) {
                                        if (parentCol == column) {
                                            modified |= descendants.add(currentCol);
                                            // Only a column whose own parent is the clicked column
                                            // counts as a direct child.
                                            if (currentCol == col) {
                                                children.add(currentCol);
                                                // Stays true only while every direct child is a
                                                // component of its parent.
                                                allChildenAreComponents &= currentCol.isComponentOfParent();
                                            }
                                            break;
                                        } else if (descendants.contains(parentCol)) {
                                            modified |= descendants.add(currentCol);
                                            break;
                                        }
                                        currentCol = parentCol;
                                        parentCol = parentCol.getHierarchicalParentColumn();
                                    }
                                }
                            }
                            if (descendants.isEmpty()) {
                                // no children to expand
                                column.getHeaderCell().setExpandable(false);
                            } else {
                                if (setVisible) {
                                    // Expanding shows only direct children: all of them when every
                                    // one is a component, otherwise only the non-component ones.
                                    final boolean childenAreComponents = allChildenAreComponents;
                                    children.forEach(c -> {
                                        if (childenAreComponents || !c.isComponentOfParent()) {
                                            c.setVisible(true);
                                        }
                                    });
                                } else {
                                    // Collapsing hides descendants at every depth.
                                    descendants.forEach(c -> c.setVisible(false));
                                }                                    
                            }
                            requestLayout();
                            mOwner.lazyAdjust();
                        }
                    } else if (column == mSortColumn) {
                        final boolean sortAscending;
                        // Sequence -1 means the column is not in the current sort, so its stored
                        // direction is used; otherwise the direction is flipped. The Shift state
                        // is passed as setSort's third argument.
                        if (column.getSortSequence() == -1) {
                            sortAscending = column.isSortAscending();
                        } else {
                            sortAscending = !column.isSortAscending();
                        }
                        mOwner.setSort(column, sortAscending, (event.stateMask & SWT.SHIFT) != 0);
                    }
                }
            }
        }
    }

    /**
     * Columns are laid out left to right starting at the negative scroll offset, each followed by
     * a one-pixel divider. With offset 50 and a first width of 100, the cell spans -50 to 50, the
     * divider is at 50, and the next column starts at 51.
     */
    @Override
    public void paintControl(PaintEvent e) {
        @NonNull Outline<C> mOwner = neverNull(this.mOwner);
        final Rectangle temp = getClientArea();
        final Color dividerColor = Colors.getDivider();
        final int startPixel = e.x;
        final int endPixel = e.x+e.width;
        final int position = temp.y+temp.height-1; 
        final int width = temp.width;
        final Point offset = mOwner.toVirtual(new Point(0, 0));

        // Wraps the event's graphics context; all drawing below goes through this wrapper.
        final GC gc = new GC(e.gc);
        temp.x = -offset.x;
        // The cell height is reduced by one, and cells are drawn one pixel lower.
        --temp.height;

        for (final C col : mOwner.getModel().getColumns()) {
            if(col.isVisible()) {
                temp.width = mOwner.getColumnWidth(col);
                // Only cells that intersect the damaged range from e.x to e.x+e.width are drawn,
                // but x advances and dividers are drawn for every visible column.
                if(temp.x <= endPixel && (temp.x+temp.width) >= startPixel) {
                    ++temp.y;
                    col.drawHeaderCell(gc, temp);
                    --temp.y;
                }
                temp.x += temp.width;

                // Draw divider to the right
                gc.setForeground(dividerColor);
                gc.drawLine(temp.x, temp.y, temp.x, position);
                ++temp.x;                
            }
        }

        gc.setForeground(dividerColor);
        // Horizontal line across the full width on the last row of the client area.
        gc.drawLine(0, position, width, position);
    }

    /**
     * Builds the column menu: nested group cascades first, then the root's own columns as items,
     * then Show All, enabled when some column is hidden, and Reset, enabled when the config
     * differs from the default.
     */
    @Override
    public void prepareMenu(@NonNull ContextMenu cm) {
        assert cm != null;
        @NonNull
        Outline<C> mOwner = neverNull(this.mOwner);
        final OutlineModel<C> model = mOwner.getModel();
        final int count = model.getVisibleColumnCount();

        final List<C> columns = model.getColumns();
        // build mapping of column hierarchy to virtual tag hierarchy
        final List<MappedHeaderDetails<C>> columnHeaderDetails = columns.stream()
                .filter(c->!c.isHiddenFromUi())
                .map(c->MappedHeaderDetails.make(c))
                .toList();

        // Top-level columns that have a hierarchy prefix are grouped by that prefix in first-seen
        // order. List.of is immutable, so the merge copies both lists into a new ArrayList; two
        // columns with prefix ["Net"] become one entry ["Net"] -> [c1, c2].
        final ArrayList<Map.Entry<List<String>, List<C>>> rootColumnsByPrimaryGroupLabel =
            new ArrayList<>(
                columnHeaderDetails.stream()
                .filter(c->c.column().getHierarchicalParentColumn() == null && c.hierarchyPrefix() != null)
                .map(c->new Pair<>(neverNull(c.hierarchyPrefix()), c.column()))
                .collect(Collectors.toMap(p->p.first, p-> List.of(p.second), (a,b)->{
                    final ArrayList<C> result = new ArrayList<>();
                    result.addAll(a);
                    result.addAll(b);
                    return result;
                }, LinkedHashMap::new))
                .entrySet()
            );

        // Columns with a non-empty group prefix are grouped the same way; the non-empty filter
        // keeps add's assertion for non-hierarchy paths true.
        final ArrayList<Map.Entry<List<String>, List<C>>> columnsByVirtualHierarchy =
                new ArrayList<>(
                    columnHeaderDetails.stream()
                    .filter(c->{
                        final List<String> g = c.groupPrefix();
                        return g != null && !g.isEmpty();
                    })
                    .map(c->new Pair<>(neverNull(c.groupPrefix()), c.column()))
                    .collect(Collectors.toMap(p->p.first, p-> List.of(p.second), (a,b)->{
                        final ArrayList<C> result = new ArrayList<>();
                            result.addAll(a);
                            result.addAll(b);
                            return result;
                    }, LinkedHashMap::new))
                    .entrySet()
                );

        // True when every column with a group prefix is internal, and also true when there are
        // none.
        final boolean tagsJustInternal = columnHeaderDetails.stream()
            .filter(c-> {
                final List<String> g = c.groupPrefix();
                return g != null && !g.isEmpty();
            })
            .allMatch(c -> c.internal());

        final VirtualHierarchyTreeNode<C> root = new VirtualHierarchyTreeNode<>();

        rootColumnsByPrimaryGroupLabel.forEach(e->root.add(e.getKey(),e.getValue(), true));
        // Group prefixes are added only when there are at least two distinct groups and not all
        // grouped columns are internal.
        if (columnsByVirtualHierarchy.size() > 1 && !tagsJustInternal) {
            columnsByVirtualHierarchy.forEach(e->root.add(e.getKey(),e.getValue(), false));
        }

        final Map<@NonNull C, @NonNull MenuItem> allMenus = new HashMap<>();
        prepareMenu(cm, null, "", "", root.nestedHierarchy, allMenus, count);

        // Puts a separator before the first root-level column item only, so no separator appears
        // when the root has no direct columns.
        boolean first = true;

        for (final C column : root.childColumns) {
            if (first) {
                cm.createConditionalSeparator();
                first = false;
            }
            // handleCommand parses this ID back to the column; each item is passed !primary and
            // the column's current visibility.
            final @NonNull String newMenuItemID = ID_SHOW_COLUMN+column.getID();
            final boolean primary = column.isPrimary();
            final boolean visible = column.isVisible();

            cm.createMenuItem(this, column.getSanitizedName(), newMenuItemID, !primary, visible);
        }
        
        cm.createConditionalSeparator();

        cm.createMenuItem(this, OutlineMessages.SHOW_ALL_COLUMNS, ID_SHOW_ALL_COLUMNS, count != model.getColumnCount());
        cm.createMenuItem(this, OutlineMessages.RESET_COLUMNS, ID_RESET_COLUMNS, !mOwner.getConfig().equals(mOwner.getDefaultConfig()));
    }

    /**
     * Sets the owner of this header
     * @param outline the outline
     */
    public void setOwner(@Nullable Outline<C> outline) {
        // Moves the control listener from the old outline to the new one, and repacks when a new
        // outline is set; setting the same outline does nothing.
        final Outline<C> mOwner = this.mOwner;
        if (mOwner != outline) {
            if(mOwner != null) {
                mOwner.removeControlListener(this);
            }
            this.mOwner = outline;
            if(outline != null) {
                outline.addControlListener(this);
                SafeUpdate.pack(this);
            }
        }
    }

    /**
     * Emits one cascade per group node in tree order, deriving menu IDs from the group path and
     * nesting cascades by passing the new cascade's ID down as parentMenuID.
     */
    private void prepareMenu(@NonNull ContextMenu cm, @Nullable String parentMenuID, @NonNull String parentIDPath, @NonNull String prefix, @SuppressWarnings("null") @NonNull Map<@NonNull String, @NonNull VirtualHierarchyTreeNode<C>> nodes, @NonNull Map<@NonNull C, @NonNull MenuItem> allMenus, int count) {
        for(final Map.Entry<@NonNull String, 
                @NonNull VirtualHierarchyTreeNode<C>> entry : nodes.entrySet()) {
            final @NonNull String name = entry.getKey();
            final @NonNull VirtualHierarchyTreeNode<C> node = entry.getValue();
            // Characters outside letters, digits, underscore and hyphen become underscores: parent
            // path ".Net" with name "Rx bytes" gives ".Net.Rx_bytes".
            final @NonNull String thisIDPath = parentIDPath + "." + name.replaceAll("[^0-9A-Za-z_\\-]", "_");
            final @NonNull String nestedName = prefix.isBlank() ? name : String.format("%s -> %s", prefix, name);
            // A group with no columns and a single nested group gets no menu of its own; its label
            // is joined with the child's, as in "Net -> Rx", and the child is emitted in its
            // place.
            if (node.childColumns.isEmpty() && node.nestedHierarchy.size() == 1) {
                // single nested node, just prepare recursively.
                prepareMenu(cm, parentMenuID, thisIDPath, nestedName, node.nestedHierarchy, allMenus, count);
            } else {
                final Ternary groupChildrenVisible = node.allChildrenVisible();
                
                final @NonNull String newNestedParentID = ID_PARENT_COLUMN + thisIDPath;
                if (parentMenuID != null) {
                    cm.createCascadeMenu(nestedName, parentMenuID, newNestedParentID, true);
                } else {
                    cm.createCascadeMenu(nestedName, newNestedParentID, true);
                }

                // Nested groups come before this group's own columns; the label prefix resets
                // because the new cascade already shows the parent name.
                prepareMenu(cm, newNestedParentID, thisIDPath, "", node.nestedHierarchy, allMenus, count);
                if (!node.childColumns.isEmpty()) {
                    cm.createConditionalSeparator(newNestedParentID);
                    final int MAX_ITEMS_CASCADE_SINGLE = 5;
                    final int MAX_ITEMS_CASCADE = 20;
                    @NonNull String menuID = newNestedParentID;
                    // Columns move into an extra "Columns" submenu only when nested groups exist,
                    // there are more than 5 columns and more than 20 entries in total. For
                    // example, 3 groups and 18 columns give 21 entries, which uses the submenu.
                    if (!node.nestedHierarchy.isEmpty() && node.childColumns.size() > MAX_ITEMS_CASCADE_SINGLE &&
                            (node.nestedHierarchy.size() + node.childColumns.size()) > MAX_ITEMS_CASCADE) {
                        menuID = newNestedParentID + "._.nested_hierarchy";
                        cm.createCascadeMenu("Columns", newNestedParentID, menuID, true);
                    }
                    for (final C column : node.childColumns) {
                        final @NonNull String newMenuItemID = ID_SHOW_COLUMN+column.getID();
                        final boolean primary = column.isPrimary();
                        final boolean visible = column.isVisible();
                        cm.createCascadeMenuItem(this, menuID, column.getSanitizedName(), newMenuItemID, !primary, visible);
                    }
                }
                // A group holding no columns at any depth gets neither action. FALSE offers only
                // Show All, TRUE only Hide All, and MAYBE offers both.
                if (groupChildrenVisible != null) {
                    cm.createConditionalSeparator(newNestedParentID);
                    if ( (groupChildrenVisible == FALSE || groupChildrenVisible == Ternary.MAYBE)) {
                        final MenuItem toggleAll = cm.createCascadeMenuItem(this, newNestedParentID, "Show All", ID_ACTION_MENU + thisIDPath + "._.show_all", true);
                        // The Runnable captures this node and is run by handleCommand through the
                        // ID_ACTION_MENU prefix.
                        toggleAll.setData(new Runnable() {
                            @Override
                            public void run() {
                                Header.setColumnsVisible(node);
                                Header.this.requestLayout();
                                neverNull(Header.this.mOwner).lazyAdjust();
                            }
                        });
                    }
                    if ( (groupChildrenVisible == TRUE || groupChildrenVisible == Ternary.MAYBE)) {
                        final MenuItem toggleAll = cm.createCascadeMenuItem(this, newNestedParentID, "Hide All", ID_ACTION_MENU + thisIDPath + "._.hide_all", true);
                        toggleAll.setData(new Runnable() {
                            @Override
                            public void run() {
                                Header.setColumnsHidden(node);
                                Header.this.requestLayout();
                                neverNull(Header.this.mOwner).lazyAdjust();
                            }
                        });
                    }
                }
            }
        }
    }
}
