package com.belbelio.streamline.editortabs.callgraph;

import java.util.Set;

/**
 * A graphics element of the call graph with a place of its own: its position and size, and what
 * selecting it selects too.
 */
public abstract class LocatedGraphicsElement extends GraphicsElement {

    public abstract int getX();

    public abstract int getY();

    public abstract int getWidth();

    public abstract int getHeight();

    public abstract int getLeft();

    public abstract int getRight();

    public abstract int getTop();

    public abstract int getBottom();

    /**
     * @return true when a press of _button at x, y selects this element
     */
    public abstract boolean isSelectRegionHit(int x, int y, int button);

    /**
     * Adds the elements that selecting this one selects as well; by default only itself.
     */
    public void getAllSelections(Set<GraphicsElement> allSelections) {
        if (allSelections != null) {
            allSelections.add(this);
        }
    }

    /**
     * Adds the elements that selecting this one marks as half selected; by default none.
     */
    public void getHalfSelections(Set<GraphicsElement> halfSelections) {
    }
}
