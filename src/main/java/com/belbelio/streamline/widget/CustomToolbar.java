/*
 * Implements a toolbar Composite whose children are placed in rows by a built-in layout that
 * setLayout cannot replace. Each child's optional LayoutData steers that layout. computeSize sums
 * row widths and heights to get the preferred size. layout splits the children into rows, and
 * layoutRow positions each row: it grows fill controls or flexible gaps when width is left over,
 * and it shrinks controls that have a minimum width, through trimSpace, when width runs short.
 * getClientArea and computeTrim shift the client area down one pixel and, with borders on, free a
 * pixel row at the bottom, and paintControl draws the border lines in those strips.
 */
package com.belbelio.streamline.widget;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;
import org.eclipse.jface.action.Action;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.graphics.Region;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Layout;

public class CustomToolbar extends Composite implements PaintListener {
    /**
     * Per-child settings read by the layout. The setters return this, so calls chain, as in new
     * LayoutData().setFlexibleGap(). layoutRow treats a control with no LayoutData as if it had a
     * default instance, with every field zero or false.
     */
    public static class LayoutData {
        /**
         * Pixels left after this control before the next one; the gap of a row's last control is
         * not counted in that row's width.
         */
        public int mGap;
        /**
         * Width floor. layoutRow widens narrower controls up to it, and trimSpace never shrinks a
         * control below it. Zero or less means no minimum, and such a control is never shrunk.
         * computeSize does not read this field.
         */
        public int mMinimumWidth;
        /**
         * When positive, replaces the control's computed width in both computeSize and layoutRow.
         */
        public int mPreferredWidth;
        /**
         * Stretches the control to the row's tallest height plus two pixels, centered so that it
         * reaches one pixel above and one below the row.
         */
        public boolean mFillRowHeight;
        /**
         * Gives the control an equal share of the leftover row width. Fill controls take all of
         * that width, so flexible gaps in the same row then get none.
         */
        public boolean mFill;
        /**
         * When the row has no fill control, its leftover width is split among the controls with
         * this flag, as extra space after each of them.
         */
        public boolean mFlexibleGap;
        /**
         * Starts a new row at this control unless the current row is still empty, so a flag on a
         * row's first control never makes a blank row.
         */
        public boolean mStartNewRow;
        /**
         * When set, a hidden control is skipped by both computeSize and layout. Without it, a
         * hidden control still takes up space.
         */
        public boolean mExcludeHidden;

        public LayoutData setFill() {
            mFill = true;
            return this;
        }

        public LayoutData setFillRowHeight() {
            mFillRowHeight = true;
            return this;
        }

        public LayoutData setFlexibleGap() {
            mFlexibleGap = true;
            return this;
        }

        public LayoutData setGap(int gap) {
            mGap = gap;
            return this;
        }

        public LayoutData setMinimumWidth(int width) {
            mMinimumWidth = width;
            return this;
        }

        public LayoutData setPreferredWidth(int width) {
            mPreferredWidth = width;
            return this;
        }

        public LayoutData setStartNewRow() {
            mStartNewRow = true;
            return this;
        }

        public LayoutData setExcludeHidden() {
            mExcludeHidden = true;
            return this;
        }
    }

    /**
     * Works on the enclosing toolbar's children, margins and spacing rather than on the composite
     * argument, and it ignores size hints and flushCache.
     */
    class CustomToolbarLayout extends Layout {
        @Override
        protected Point computeSize(Composite composite, int wHint, int hHint, boolean flushCache) {
            // Builds up one row at a time: rowWidth sums widths plus gaps, and rowHeight keeps the
            // tallest child. Finishing a row drops its trailing gap and keeps the widest row in
            // width.
            int width = 0, height = 0, rowWidth = 0, rowHeight = 0, rows = 1, count = 0, lastGap = 0;
            for (Control control : getChildren()) {
                int gap = 0;
                Point size = control.computeSize(SWT.DEFAULT, SWT.DEFAULT);
                Object ld = control.getLayoutData();
                if (ld instanceof LayoutData) {
                    LayoutData ltd = (LayoutData) ld;
                    if (ltd.mExcludeHidden && !control.getVisible()) {
                        continue;
                    }
                    if (ltd.mStartNewRow) {
                        height += rowHeight;
                        rowWidth -= lastGap;
                        if (rowWidth > width) {
                            width = rowWidth;
                        }
                        // The first row is counted from the start, so a new-row flag on the first
                        // counted child does not add another row.
                        if (rows != 1 || count != 0) {
                            rows++;
                        }
                        count = 0;
                        rowHeight = 0;
                        rowWidth = 0;
                        lastGap = 0;
                    }
                    if (ltd.mPreferredWidth > 0) {
                        size.x = ltd.mPreferredWidth;
                    }
                    gap = ltd.mGap;
                }
                rowWidth += size.x + gap;
                if (rowHeight < size.y) {
                    rowHeight = size.y;
                }
                count++;
                lastGap = gap;
            }
            rowWidth -= lastGap;
            if (rowWidth > width) {
                width = rowWidth;
            }
            // Height is the sum of the row heights plus vSpacing above each row and once more
            // below the last, which matches how layout advances top. For example, rows 20 and 22
            // high with spacing 1 give 20 + 22 + 3 = 45.
            return new Point(getLeftMargin() + width + getRightMargin(), height + rowHeight
                    + getVSpacing() * (1 + rows));
        }

        @Override
        protected void layout(Composite composite, boolean flushCache) {
            @NonNull List<@NonNull List<@NonNull Control>> rows = new ArrayList<List<Control>>();
            Control[] children = getChildren();
            List<@NonNull Control> currentRow = new ArrayList<Control>();
            // Groups the children into rows in child order. Children hidden with mExcludeHidden
            // set are dropped, and a new-row flag closes the current row only if that row holds
            // something.
            for (Control element : children) {
                @Nullable Object ld = element.getLayoutData();
                @Nullable LayoutData ltd = ld instanceof LayoutData ? (LayoutData) ld : null;
                Control control = element;
                if (ltd == null || !ltd.mExcludeHidden || control.getVisible()) {
                    if (ltd != null) {
                        if (ltd.mStartNewRow) {
                            if (!currentRow.isEmpty()) {
                                rows.add(currentRow);
                                currentRow = new ArrayList<Control>();
                            }
                        }
                    }
                    currentRow.add(control);
                }
            }
            if (!currentRow.isEmpty()) {
                rows.add(currentRow);
            }
            Rectangle bounds = getClientArea();
            int vSpacing = getVSpacing();
            // Starts one spacing below the top of the client area. After each row, top advances by
            // that row's height plus the spacing.
            int top = bounds.y + vSpacing;
            int left = bounds.x + getLeftMargin();
            int width = bounds.width - (getLeftMargin() + getRightMargin());
            for (List<Control> row : rows) {
                top += layoutRow(row, top, left, width) + vSpacing;
            }
        }

        private int layoutRow(@NonNull List<@NonNull Control> row, int top, int left, int width) {
            // Sizes and places one row and returns its height. The first pass applies preferred
            // and minimum widths and sums the row's extent in x, counting gaps between controls.
            // The leftover or missing width is then spread, and a last pass sets the bounds.
            Point[] sizes = new Point[row.size()];
            LayoutData[] layout = new LayoutData[row.size()];
            int x = left, y = top;
            int fill = 0, flexGaps = 0, minimumWidth = 0, row_height = 0;
            for (int i = 0; i < row.size(); i++) {
                @NonNull Control control = row.get(i);
                @Nullable Object ld = control.getLayoutData();
                @Nullable LayoutData ltd = ld instanceof LayoutData ? (LayoutData) ld : null;
                if (ltd != null) {
                    assert control.getVisible() || !ltd.mExcludeHidden;
                    layout[i] = ltd;
                    if (ltd.mFill) {
                        fill++;
                    }
                    if (ltd.mFlexibleGap) {
                        flexGaps++;
                    }
                    if (ltd.mMinimumWidth > 0) {
                        minimumWidth++;
                    }
                } else {
                    layout[i] = new LayoutData(); // dummy value
                }
                sizes[i] = control.computeSize(SWT.DEFAULT, SWT.DEFAULT);
                if (layout[i].mPreferredWidth > 0) {
                    sizes[i].x = layout[i].mPreferredWidth;
                }
                // After the loop, minimumWidth counts the controls with a minimum that were not
                // raised up to it, which are the ones that may have width to give back. A count of
                // zero skips shrinking entirely.
                if (layout[i].mMinimumWidth > 0) {
                    if (sizes[i].x < layout[i].mMinimumWidth) {
                        sizes[i].x = layout[i].mMinimumWidth;
                        minimumWidth--;
                    }
                }
                x += sizes[i].x;
                if (i != row.size() - 1) {
                    x += layout[i].mGap;
                }
                if (sizes[i].y > row_height) {
                    row_height = sizes[i].y;
                }
            }
            int[] extraGaps = new int[row.size()];
            int spaceRemaining = width - (x - left);
            if (spaceRemaining > 0) {
                // Fill controls take precedence; flexible gaps share the space only when the row
                // has no fill control. The remainder after even division goes one pixel each to
                // the first claimants, so 10 pixels over 3 fill controls gives 4, 3 and 3.
                if (fill > 0) {
                    // hand out extra space to cells that request it
                    int extraSpace = spaceRemaining / fill;
                    int extra = spaceRemaining - (extraSpace * fill);
                    for (int i = 0; i < row.size(); i++) {
                        if (layout[i].mFill) {
                            sizes[i].x += extraSpace;
                            if (extra > 0) {
                                sizes[i].x++;
                                extra--;
                            }
                        }
                    }
                } else if (flexGaps > 0) {
                    int extraSpace = spaceRemaining / flexGaps;
                    int extra = spaceRemaining - (extraSpace * flexGaps);
                    for (int i = 0; i < row.size(); i++) {
                        if (layout[i].mFlexibleGap) {
                            extraGaps[i] += extraSpace;
                            if (extra > 0) {
                                extraGaps[i]++;
                                extra--;
                            }
                        }
                    }
                }
            } else if (spaceRemaining < 0) {
                // When the row is too wide, fill controls are trimmed first, and other controls
                // with a minimum only for what remains. Controls without a minimum never shrink,
                // so the row can still end up wider than the space.
                if (minimumWidth > 0) {
                    spaceRemaining = -spaceRemaining;
                    if (fill > 0) {
                        spaceRemaining = trimSpace(row, layout, sizes, spaceRemaining, true);
                    }
                    if (spaceRemaining > 0) {
                        spaceRemaining = trimSpace(row, layout, sizes, spaceRemaining, false);
                    }
                }
            }
            x = left;
            for (int i = 0; i < row.size(); i++) {
                // Centering uses integer division. With mFillRowHeight the offset is -1, so the
                // control starts one pixel above the row.
                int vSize = layout[i].mFillRowHeight ? row_height + 2 : sizes[i].y;
                row.get(i).setBounds(x, y + (row_height - vSize) / 2, sizes[i].x, vSize);
                // A flexible gap's extra space goes after its own control, so a Filler pushes
                // every control after it toward the row's right end.
                x += sizes[i].x + layout[i].mGap + extraGaps[i];
            }
            return row_height;
        }

        /**
         * Shrinks controls toward their minimum widths to recover spaceRemaining pixels and
         * returns the part it could not recover. A control's shrinkable width is its width minus
         * its minimum. Only controls with a minimum count, and when onFillers is set, only fill
         * controls among them.
         */
        private int trimSpace(@NonNull List<@NonNull Control> row, LayoutData[] layout, Point[] sizes,
                int spaceRemaining, boolean onFillers) {
            int[] available = new int[row.size()];
            int availableSpace = 0, useableSpace = 0;
            for (int i = 0; i < row.size(); i++) {
                availableSpace = (!onFillers || layout[i].mFill) && layout[i].mMinimumWidth > 0 ? sizes[i].x
                        - layout[i].mMinimumWidth : 0;
                if (availableSpace > 0) {
                    available[i] = availableSpace;
                    useableSpace += availableSpace;
                }
            }
            if (useableSpace <= spaceRemaining) {
                // if available area wouldn't meet the need, use it all
                for (int i = 0; i < row.size(); i++) {
                    if (available[i] > 0) {
                        sizes[i].x -= available[i];
                        spaceRemaining -= available[i];
                    }
                }
            } else {
                // reclaim the space proportionally
                double percentage;
                int toRecover = spaceRemaining;
                for (int i = 0; i < row.size(); i++) {
                    availableSpace = available[i];
                    if (availableSpace > 0) {
                        // Each share is truncated, so a few pixels may stay unrecovered. For
                        // example, 10 pixels needed from 7, 7 and 7 reclaims 3 from each and
                        // returns 1.
                        percentage = (double) availableSpace / useableSpace;
                        int reclaim = (int) (toRecover * percentage);
                        if (reclaim > availableSpace) {
                            reclaim = availableSpace;
                        }
                        sizes[i].x -= reclaim;
                        spaceRemaining -= reclaim;
                    }
                }
            }
            return spaceRemaining;
        }
    }

    public static final int DEFAULT_H_MARGIN = 3;
    public static final int DEFAULT_V_SPACING = 1;

    /**
     * Read on every layout pass. The setters below do not trigger a relayout, so a change shows
     * only after the next layout.
     */
    private int mLeftMargin = DEFAULT_H_MARGIN, mRightMargin = DEFAULT_H_MARGIN, mVSpacing = DEFAULT_V_SPACING;
    private boolean mDrawBorder;

    public CustomToolbar(Composite parent) {
        this(parent, true);
    }

    public CustomToolbar(Composite parent, boolean drawBorders) {
        super(parent, SWT.DOUBLE_BUFFERED);
        // Goes through super because this class's setLayout ignores its argument; within this
        // class, this is the only place a layout is installed.
        super.setLayout(new CustomToolbarLayout());
        addPaintListener(this);
        mDrawBorder = drawBorders;
    }

    public ImageButton addAction(Action action) {
        // The button is created with this toolbar as its parent, so it joins the children and is
        // laid out after the controls added before it.
        return new ImageButton(this, action);
    }

    public void addFlexibleSpace() {
        // The Filler's flexible gap lets it take up the leftover width in its row when that row
        // has no fill control.
        new Filler(this).setLayoutData(new LayoutData().setFlexibleGap());
    }

    @Override
    public Rectangle computeTrim(int x, int y, int width, int height) {
        Rectangle bounds = super.computeTrim(x, y, width, height);
        // Mirrors getClientArea: the trim moves up one pixel and, with borders, gains two pixels
        // of height for the lines.
        bounds.y -= 1;
        bounds.height += mDrawBorder ? 2 : 0;
        return bounds;
    }

    public void drawBackground(GC gc, int x, int y, int width, int height, int offsetX, int offsetY) {
        // Clips to the requested rectangle while filling the client area with the widget
        // background. The previous clip is saved into a Region owned here, restored afterwards and
        // then disposed.
        Region oldRegion = new Region();
        gc.getClipping(oldRegion);
        gc.setClipping(x, y, width, height);
        Rectangle r = getClientArea();
        gc.setBackground(Colors.getWidgetBackground());
        gc.fillRectangle(r);
        gc.setClipping(oldRegion);
        oldRegion.dispose();
    }

    public void forceAllImageButtonsToSameSize() {
        // Runs in two passes. The first finds the largest preferred image width and height among
        // the ImageButton children, and the second sets every ImageButton to that size; other
        // children are left alone. Layout and redraw follow so the new sizes take effect.
        int w = 0;
        int h = 0;
        for (Control child : getChildren()) {
            if (child instanceof ImageButton) {
                ImageButton imageButton = (ImageButton) child;
                w = Math.max(imageButton.getPreferredImageWidth(), w);
                h = Math.max(imageButton.getPreferredImageHeight(), h);
            }
        }

        for (Control child : getChildren()) {
            if (child instanceof ImageButton) {
                ImageButton imageButton = (ImageButton) child;
                imageButton.setPreferredImageSize(w, h);
            }
        }
        layout();
        redraw();
    }

    @Override
    public Rectangle getClientArea() {
        Rectangle bounds = super.getClientArea();
        // The client area always starts one pixel down, but it loses two pixels of height only
        // when borders are drawn, which leaves room for the top and bottom lines.
        bounds.y += 1;
        bounds.height -= mDrawBorder ? 2 : 0;
        return bounds;
    }

    public int getLeftMargin() {
        return mLeftMargin;
    }

    public int getRightMargin() {
        return mRightMargin;
    }

    public int getVSpacing() {
        return mVSpacing;
    }

    @Override
    public void paintControl(PaintEvent e) {
        com.belbelio.streamline.gcwrapper.GC gc = new com.belbelio.streamline.gcwrapper.GC(e.gc);
        Rectangle bounds = getClientArea();
        gc.setBackground(Colors.getWidgetBackground());
        gc.fillRectangle(bounds);
        if (mDrawBorder) {
            int y;
            // The top line sits in the pixel row just above the client area and the bottom line
            // just below it, so both lie outside the area filled above.
            y = bounds.y - 1;
            gc.setForeground(Colors.getWidgetNormalShadow());
            gc.drawLine(bounds.x, y, bounds.x + bounds.width - 1, y);
            y = bounds.y + bounds.height;
            gc.drawLine(bounds.x, y, bounds.x + bounds.width - 1, y);
        }
    }

    @Override
    public void setLayout(Layout layout) {
        // do nothing - always use CustomToolbarLayout.class
    }

    public void setLeftMargin(int width) {
        mLeftMargin = width;
    }

    public void setRightMargin(int width) {
        mRightMargin = width;
    }

    public void setVSpacing(int vSpacing) {
        mVSpacing = vSpacing;
    }
}
