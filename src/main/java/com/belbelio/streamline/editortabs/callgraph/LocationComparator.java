/*
 * Orders located graphics elements by x coordinate, then by y to break ties, in the direction
 * fixed at construction; a null element sorts after every element in ascending order and before
 * every element in descending order.
 */
package com.belbelio.streamline.editortabs.callgraph;

import java.util.Comparator;

public class LocationComparator implements Comparator<LocatedGraphicsElement> {
    
    public static final LocationComparator ASCENDING = new LocationComparator(true);
    public static final LocationComparator DESCENDING = new LocationComparator(false);
    
    
    private boolean mAscending;
    
    /**
     * Private, so these two shared instances are the only comparators.
     */
    private LocationComparator(boolean ascending) {
        this.mAscending = ascending;
    }
    
    @Override
    public int compare(LocatedGraphicsElement element1, LocatedGraphicsElement element2) {
        if (element1 == null || element2 == null) {
            if (element1 == null && element2 == null)
                return 0;
            if (element1 == null)
                return mAscending ? 1 : -1;
            if (element2 == null)
                return mAscending ? -1 : 1;
        }
        
        int x0 = element1.getX();
        int x1 = element2.getX();
        if (x0 != x1) {
            // Comparing rather than subtracting avoids int overflow on extreme coordinates; for x
            // 5 versus 9 ascending gives -1, descending flips it to 1.
            int returnValue = (x0 < x1) ? -1 : 1;
            if (!mAscending) 
                returnValue = -returnValue;
            return returnValue;
        }
        int y0 = element1.getY();
        int y1 = element2.getY();
        
        if (y0 != y1) {
            int returnValue = (y0 < y1) ? -1 : 1;
            if (!mAscending) 
                returnValue = -returnValue;
            return returnValue;
        }
        
        // Equal locations give 0, so a stable sort keeps such elements in input order.
        return 0;
    }

}
